/*
 * Lists merchant groups in a RecyclerView, one row per entry in datas. Each bind creates an
 * OnTheWayMerchantViewOrderSourceListAdapter over the group's orderList, passes it the shared
 * Handler, and sizes the nested ListView to hold every order. The row header shows the waiting and
 * in-delivery counts, the total, and the time left or overdue from ToolBox.getTimeDifference. A
 * tap on foldOutlier swaps between the nested list and the time text. Click and long-click
 * callbacks are optional and apply only to rows bound after they are set.
 */
package com.landevo.android.rider.adapter.order;

import android.app.Activity;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.landevo.android.rider.R;
import com.landevo.android.rider.data.MerchantViewOrderList;
import com.landevo.android.rider.tool.ToolBox;

import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

public class OnTheWayMerchantViewOrderListAdpater extends RecyclerView.Adapter<OnTheWayMerchantViewOrderListAdpater.ViewHolder>  {
    private Activity context;
    public LinkedList<MerchantViewOrderList>  datas =null;
    /**
     * Passed unchanged into every nested adapter, so the state-change messages from all rows reach
     * this one Handler.
     */
    private Handler handler;
    //用来选中项的索引值
    private int selectItemId = -1;

    public OnTheWayMerchantViewOrderListAdpater(Activity context , LinkedList<MerchantViewOrderList> datas, Handler handler){//构造函数
        this.datas=datas;
        this.context = context;
        this.handler = handler;
    }

    /**
     * Only swaps the reference; the RecyclerView redraws from it once the caller calls a notify
     * method such as notifyDataSetChanged.
     */
    public void setData(LinkedList<MerchantViewOrderList>datas) {
        this.datas = datas;

    }
    /**
     * Appends each item in order to the current list, which is the same object the caller passed
     * in, so the caller's list grows too; datas must be non-null, and nothing is notified here.
     */
    public void addData(LinkedList<MerchantViewOrderList> myData){
        for (int i=0;i<myData.size();i++){
            this.datas.add(myData.get(i));
        }
    }
    //设置选中的项ID
    public void setSelectItem(int selectItem) {
        selectItemId = selectItem;
    }


    /**
     * 创建Viewholder，获取list视图中的子元素view
     */
    @Override
    public  ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {//新建view
        //绑定列表项布局文件
        View view = LayoutInflater.from(
                viewGroup.getContext()).inflate(R.layout.on_going_merchant_view_order_list_item,viewGroup,false);
        // The row was inflated with the parent only for its layout params (attachToRoot false),
        // because RecyclerView attaches it itself.
        return  new ViewHolder(view);
    }

    /**
     * 新建ViewHolder继承RocyclerView的ViewHolder，来缓存子元素
     *
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView shopName, orderNum, clientPosition,merchantDistance,clientDistance,chooseThis,leftTime,assignNum,takebNum;
        public View  orderDetail,orderToConfirm,orderType,title,foldOutlier;
        public ListView merchatViewOrderList;
        ImageView fold;
        //viewholder从list中找到控件，并缓存
        public ViewHolder(View itemView) {
            // Each view is looked up once when the row is inflated, so binding a recycled row only
            // sets values.
            super(itemView);
            shopName = (TextView) itemView.findViewById(R.id.shopName);
            merchantDistance = (TextView) itemView.findViewById(R.id.merchantDistance);
            clientDistance = (TextView) itemView.findViewById(R.id.clientDistance);
            orderNum = (TextView) itemView.findViewById(R.id.orderNum);
            clientPosition = (TextView) itemView.findViewById(R.id.clientPosition);
            chooseThis = (TextView) itemView.findViewById(R.id.chooseThis);
            orderDetail = (View)itemView.findViewById(R.id.orderDetail) ;
            orderToConfirm = (View)itemView.findViewById(R.id.orderToConfirm) ;
            orderType =(View) itemView.findViewById(R.id.orderType);
            title = (View) itemView.findViewById(R.id.title);
            merchatViewOrderList = (ListView) itemView.findViewById(R.id.orderList);
            foldOutlier = (View)itemView.findViewById(R.id.foldOutlier);
            fold = (ImageView) itemView.findViewById(R.id.fold);
            leftTime = (TextView) itemView.findViewById(R.id.leftTime);
            assignNum = (TextView) itemView.findViewById(R.id.assignNum);
            takebNum = (TextView) itemView.findViewById(R.id.takenNum);
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder myViewHolder, final int position) {
        //根据position获取数据。
        //设置数据
        // 把子列表的listview放在这里设置
        final OnTheWayMerchantViewOrderSourceListAdapter merchatViewOrderListAdapter = new OnTheWayMerchantViewOrderSourceListAdapter(datas.get(position).orderList,context,handler);
        myViewHolder.merchatViewOrderList.setAdapter(merchatViewOrderListAdapter);

        // The cast requires the ListView's parent to be a LinearLayout. The height is fixed per
        // order, so 3 orders give three times ToolBox.dp2px(context,40), and every order row fits
        // without the nested list scrolling, as long as each order row is that tall.
        LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) myViewHolder.merchatViewOrderList.getLayoutParams();
        params1.height = datas.get(position).orderList.size()*ToolBox.dp2px(context,40);
        myViewHolder.merchatViewOrderList.setLayoutParams(params1);



        myViewHolder.shopName.setText(datas.get(position).shopName);
        // Counts are formatted with Locale.US so the digits stay ASCII whatever the device locale;
        // an assignedOrderCount of 2 gives 待取2单，.
        myViewHolder.assignNum.setText("待取"+ String.format(Locale.US,"%d",datas.get(position).assignedOrderCount)+"单，");
        myViewHolder.takebNum.setText("配送中"+ String.format(Locale.US,"%d",datas.get(position).takenOrderCount)+"单，");

        // The total is orderList.size(), not the sum of the two counts above.
        myViewHolder.orderNum.setText("共" + String.format(Locale.US,"%d",datas.get(position).orderList.size()) + "单");

        //剩余时间差
        Date expiredAt = new Date(Long.valueOf(datas.get(position).expiredAt));
        Date nowTime = new Date(System.currentTimeMillis());
        String[] leftTime = ToolBox.getTimeDifference(nowTime,expiredAt);
        if(leftTime[1].equals("negative")) {
            // Both branches set the colour because the holder is recycled; without the reset, a
            // row bound after an overdue one would keep 0xFFFF4444.
            myViewHolder.leftTime.setTextColor(0xFFFF4444);
            myViewHolder.leftTime.setText("超时" + leftTime[0]);
        }else {
            myViewHolder.leftTime.setText("剩余" + leftTime[0]);
            myViewHolder.leftTime.setTextColor(0xFF333333);
        }

        // The fold area's background marks groups with no orders still waiting to be picked up
        // (assignedOrderCount 0).
        if (datas.get(position).assignedOrderCount==0){
            myViewHolder.foldOutlier.setBackgroundResource(R.drawable.input_background_blue);
        }else {
            myViewHolder.foldOutlier.setBackgroundResource(R.drawable.input_background_has_input);
        }
        myViewHolder.foldOutlier.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fold state lives only in the views; any visibility other than GONE or
                // VISIBLE, such as INVISIBLE, leaves the row unchanged. The arrow is turned 180
                // degrees while the list is open.
                if(myViewHolder.merchatViewOrderList.getVisibility() == View.GONE ){
                    myViewHolder.fold.setRotation(180);
                    myViewHolder.merchatViewOrderList.setVisibility(View.VISIBLE);
                    myViewHolder.leftTime.setVisibility(View.GONE);
                }
                else if (myViewHolder.merchatViewOrderList.getVisibility() == View.VISIBLE){
                    myViewHolder.fold.setRotation(0);
                    myViewHolder.merchatViewOrderList.setVisibility(View.GONE);
                    myViewHolder.leftTime.setVisibility(View.VISIBLE);
                }
            }
        });

        //如果设置了回调，则设置点击事件
        if (itemClickListener != null) {
            myViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getPosition() is read at click time, so the callback gets the row's current
                    // position rather than the one from this bind.
                    itemClickListener.OnItemClickListener(myViewHolder.itemView,myViewHolder.getPosition());
                }
            });
        }

        if (itemLongClickListener != null) {
            myViewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    itemLongClickListener.OnItemLongClickListener(myViewHolder.itemView,myViewHolder.getPosition());
                    //return true 不会再执行单击事件，false 先执行单击事件再执行长按事件
                    return true;
                }
            });
        }
    }


    @Override
    public int getItemCount() {
        // datas must be non-null before the RecyclerView asks for the count.
        return datas.size();
    }


    //设置回调监听
    private OnTheWayMerchantViewOrderListAdpater.MyOnItemClickListener itemClickListener;
    /**
     * Both stay null until their setters run, and null means rows get no click or long-click
     * handler.
     */
    private OnTheWayMerchantViewOrderListAdpater.MyOnItemLongClickListener itemLongClickListener;

    /**
     * 设置点击监听的方法，将监听器设置为全局
     */
    public void setOnItemClickListener(OnTheWayMerchantViewOrderListAdpater.MyOnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnTheWayMerchantViewOrderListAdpater.MyOnItemLongClickListener longClickListener) {
        this.itemLongClickListener = longClickListener;
    }
    /**
     * 自定义监听接口
     */
    public interface MyOnItemClickListener {
        /**
         * Receives the tapped row's itemView and its adapter position.
         */
        void OnItemClickListener(View view, int position);
    }

    public interface MyOnItemLongClickListener {
        void OnItemLongClickListener(View view, int position);
    }
}
