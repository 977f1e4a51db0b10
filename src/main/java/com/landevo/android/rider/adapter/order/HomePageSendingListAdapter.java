/*
 * Binds available delivery packages to home page rows and lets the rider grab one. Each row shows
 * merchants, destination, distances, fee, publish time, a gift-money marker and a countdown to
 * expiry from ToolBox.getTimeDifference. The grab button's look follows the login flag and
 * MainApplication.workType. Pressing it with an active rider status and a non-relax work type
 * sends code 20 to the handler and opens ChooseThisOrderDialog for that package; some other
 * statuses show a toast. checkExpir prunes expired packages and deleteItem removes one row and
 * refreshes. setData, addData and checkExpir do not notify the adapter, so the caller refreshes
 * after them.
 */
package com.landevo.android.rider.adapter.order;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.landevo.android.rider.R;
import com.landevo.android.rider.application.MainApplication;
import com.landevo.android.rider.data.PackageData;
import com.landevo.android.rider.data.constant.RiderStatus;
import com.landevo.android.rider.data.constant.WorkType;
import com.landevo.android.rider.dialog.order.ChooseThisOrderDialog;
import com.landevo.android.rider.tool.ToolBox;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

public class HomePageSendingListAdapter extends RecyclerView.Adapter<HomePageSendingListAdapter.ViewHolder> {
    private Activity context;
    private Handler handler;
    private MyOnItemClickListener itemClickListener;
    private MyOnItemLongClickListener itemLongClickListener;

    /**
     * Held by reference, with no copy made by the constructor or setData, so the caller's list and
     * the rows share the same entries.
     */
    public LinkedList<PackageData> datas = null;

    public HomePageSendingListAdapter(Activity context, LinkedList<PackageData> datas, Handler handler) {
        this.datas = datas;
        this.context = context;
        this.handler = handler;
    }

    public void setData (LinkedList<PackageData> datas)
    {
        this.datas = datas;

    }
    public void addData (final LinkedList<PackageData> myData)
    {

        // Appends in order to the current datas list, which must be non-null.
        for (int i = 0;i < myData.size();i++)
        {
            datas.add(myData.get(i));
        }

    }
    // Removes every package whose expiry time has already passed
    public synchronized void checkExpir()
    {
        // i moves on only when the entry is kept, because remove shifts the next entry into slot
        // i. For [a,b,c,d] with b and c expired: at i=1, b is removed, giving [a,c,d]; c now sits
        // at 1 and is removed, giving [a,d]; then d at 1 is kept.
        int i = 0;
        while (i < datas.size())
        {
            if (i < datas.size()) {
                if (!datas.get(i).expiredAt.equals("null") ) {
                    // expiredAt holds epoch milliseconds as a string. Entries whose value is the
                    // literal "null" are never removed.
                    Date predictTime = new Date(Long.valueOf(datas.get(i).expiredAt));
                    Date nowTime = new Date(System.currentTimeMillis());
                    String[] timeDifference = ToolBox.getTimeDifference(nowTime, predictTime);
                    // Index 1 of the result is the sign marker, and "negative" is what the code
                    // treats as a past expiry.
                    if (timeDifference[1].equals("negative")) {
                        datas.remove(i);
                    } else {
                        i ++;
                    }
                } else {
                    i ++;
                }
            }
            else
                break;

            if (datas.size() == 0)
                break;
        }
    }
    public void deleteItem(int position)
    {
        // position must be within range. The whole list is then redrawn.
        datas.remove(position);

        notifyDataSetChanged();
    }
    @Override
    public HomePageSendingListAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.home_page_list_item, viewGroup, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final HomePageSendingListAdapter.ViewHolder myViewHolder, final int position) {
        if (datas.get(position).deliveryType.equals("EXPRESS"))
        {
            myViewHolder.orderDetail.setBackgroundColor(0xFFFFF8DD);
            myViewHolder.title.setBackgroundColor(0xFF4CB8A0);
            myViewHolder.orderType.setVisibility(View.VISIBLE);
        }
        else {
            myViewHolder.orderDetail.setBackgroundColor(0xFFFFFFFF);
            myViewHolder.title.setBackgroundColor(0xFFFFFFFF);
            myViewHolder.orderType.setVisibility(View.INVISIBLE);
        }

        if (datas.get(position).deliveryType.equals("HLORDER"))
        {
            myViewHolder.landevoOrderImg.setVisibility(View.VISIBLE);
        }
        else {
            myViewHolder.landevoOrderImg.setVisibility(View.INVISIBLE);
        }
        // The fee is prefixed with the ￥ currency sign.
        myViewHolder.income.setText("￥" + datas.get(position).totalFee);
        String merchantNames = "";
        for (int i = 0;i < datas.get(position).merchantShopNames.size();i++)
        {
            merchantNames += datas.get(position).merchantShopNames.get(i);
            if (i != datas.get(position).merchantShopNames.size() - 1)
                merchantNames += ",";
        }
        myViewHolder.merchantNum.setText(merchantNames);
        myViewHolder.destinationAddress.setText(datas.get(position).destinationNames);
        // The (int) cast drops any fraction, so a distance of 123.9 shows as "123m".
        myViewHolder.merchantDistance.setText((int)datas.get(position).merchantDistance + "m");
        myViewHolder.clientDistance.setText((int)datas.get(position).destinationVO.distance + "m");
        // publishTime is parsed as epoch milliseconds and shown as HH:mm with a suffix.
        java.util.Date date = new Date(Long.valueOf(datas.get(position).publishTime));
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
        myViewHolder.publishTimeText.setText(formatter.format(date) + "发布");
        // Visibility is set in both branches, so a recycled holder does not keep an earlier row's
        // gift marker.
        if (datas.get(position).giftMoneyAvailable == false)
            myViewHolder.giftMoney.setVisibility(View.INVISIBLE);
        else
            myViewHolder.giftMoney.setVisibility(View.VISIBLE);

        // Overdue rows get red text with a prefix, others dark grey. Colour is set in every
        // branch so a recycled holder does not stay red; "null" clears the text.
        if (!datas.get(position).expiredAt.equals("null"))
        {
            Date predictTime = new Date(Long.valueOf(datas.get(position).expiredAt));
            Date nowTime = new Date(System.currentTimeMillis());
            // Index 0 holds the text that is shown; index 1 decides overdue versus remaining.
            String[] timeDifference = ToolBox.getTimeDifference(nowTime, predictTime);
            if (timeDifference[1].equals("negative")) {
                myViewHolder.publishTime.setTextColor(0xffff4444);
                myViewHolder.publishTime.setText("超时" + timeDifference[0]);

            } else {
                myViewHolder.publishTime.setText(timeDifference[0]);
                myViewHolder.publishTime.setTextColor(0xff333333);
            }
        }
        else
        {
            myViewHolder.publishTime.setText("");
            myViewHolder.publishTime.setTextColor(0xff333333);
        }
        // The logged-out label takes precedence over the work-type check. Each branch sets the
        // background, text and colour, so recycled buttons match the current state.
        if (!MainApplication.wetherLogin)
        {
            myViewHolder.chooseThis.setBackgroundResource(R.drawable.color_rect_background);
            myViewHolder.chooseThis.setText("未登录");
            myViewHolder.chooseThis.setTextColor(0xffffffff);
        }
        else {
            if (MainApplication.workType == WorkType.relax) {
                myViewHolder.chooseThis.setBackgroundResource(R.drawable.color_rect_background);
                myViewHolder.chooseThis.setText("未开工");
                myViewHolder.chooseThis.setTextColor(0xffffffff);
            }
            else {
                myViewHolder.chooseThis.setBackgroundResource(R.drawable.input_background_has_input);
                // The grab label includes the package's sourceOrderQuantity.
                myViewHolder.chooseThis.setText("抢单（共"+datas.get(position).sourceOrderQuantity+"单)");
                myViewHolder.chooseThis.setTextColor(0xff333333);
            }
        }

        myViewHolder.chooseThis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only riderStatus 3 with a non-zero workType opens the grab dialog, after
                // sending code 20 to the handler. Values 2, 4 and 5 show a toast, and any other
                // combination does nothing.
                if (MainApplication.riderStatus == RiderStatus.ACTIVATE && MainApplication.workType != WorkType.relax ) {
                    Message msg = new Message();
                    msg.what = 20;
                    // The handler is told with code 20 before the dialog is built.
                    handler.sendMessage(msg);
                    ChooseThisOrderDialog tmpDialog = new ChooseThisOrderDialog(context,handler);
                    // The dialog gets this adapter's handler plus the package and position
                    // captured at bind time.
                    tmpDialog.show(datas.get(position), position);
                }
                else if (MainApplication.riderStatus == RiderStatus.REVIEWING && MainApplication.workType != WorkType.relax)
                    Toast.makeText(context,"正在审核中，请耐心等待。",Toast.LENGTH_SHORT).show();
                else if (MainApplication.riderStatus == RiderStatus.FORBIDDEN)
                    Toast.makeText(context,"账户被禁。",Toast.LENGTH_SHORT).show();
                else if (MainApplication.riderStatus == RiderStatus.REJECTED)
                    Toast.makeText(context,"审核拒绝。",Toast.LENGTH_SHORT).show();

            }
        });
        //如果设置了回调，则设置点击事件
        if (itemClickListener != null) {
            myViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClickListener.OnItemClickListener(myViewHolder.itemView, myViewHolder.getPosition());
                }
            });
        }

        if (itemLongClickListener != null) {
            myViewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    itemLongClickListener.OnItemLongClickListener(myViewHolder.itemView, myViewHolder.getPosition());
                    return true;
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    /**
     * Caches every child view of a home page row when it is inflated.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView merchantNum;
        public TextView publishTime;
        public TextView publishTimeText;
        public TextView destinationAddress;
        public TextView clientDistance;
        public TextView merchantDistance;
        public View orderDetail;
        public View title;
        public View giftMoney;
        public View orderType;
        public TextView chooseThis;
        public TextView income;
        public ImageView landevoOrderImg;
        public ViewHolder(View itemView) {
            super(itemView);
            orderDetail = itemView.findViewById(R.id.orderDetail);
            title = itemView.findViewById(R.id.title);
            giftMoney = itemView.findViewById(R.id.giftMoney);
            orderType = itemView.findViewById(R.id.orderType);
            merchantNum = (TextView) itemView.findViewById(R.id.merchantNum);
            publishTime = (TextView) itemView.findViewById(R.id.publishTime);
            publishTimeText = (TextView)itemView.findViewById(R.id.publishTimeText);
            destinationAddress = (TextView)itemView.findViewById(R.id.destinationAddress);
            clientDistance = (TextView)itemView.findViewById(R.id.clientDistance);
            merchantDistance = (TextView)itemView.findViewById(R.id.merchantDistance);
            chooseThis = (TextView)itemView.findViewById(R.id.chooseThis);
            income = (TextView)itemView.findViewById(R.id.income);
            landevoOrderImg = (ImageView)itemView.findViewById(R.id.landevoOrderImg);
        }
    }

    //define interface
    public static interface MyOnItemClickListener {
        void OnItemClickListener(View view, int position);
    }

    public static interface MyOnItemLongClickListener {
        void OnItemLongClickListener(View view, int position);
    }

    /**
     * Must be set before binding, because the item listener is attached only when this field is
     * non-null at bind time.
     */
    public void setOnItemClickListener(MyOnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnItemLongClickListener(MyOnItemLongClickListener listener) {
        this.itemLongClickListener = listener;
    }
}
