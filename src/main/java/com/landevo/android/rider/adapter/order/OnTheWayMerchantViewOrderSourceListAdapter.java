/*
 * Binds one merchant group's orders into ListView rows, each showing the order's source label, its
 * time left or overdue, and an action button chosen by orderState. A tap on the button for an
 * ASSIGNED order asks MainApplication.packageController.setOrderState for TAKEN, and for a TAKEN
 * order it asks for DLVRD, on a new background thread. That thread first sends what 98 to the
 * shared Handler, then what 96 on success or 97 on failure, with a text under the "data" key. The
 * adapter never changes orderList itself, so a row shows a new state only after the Handler's
 * owner supplies new data.
 */
package com.landevo.android.rider.adapter.order;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.landevo.android.rider.R;
import com.landevo.android.rider.application.MainApplication;
import com.landevo.android.rider.data.OrderData;
import com.landevo.android.rider.tool.ToolBox;

import java.util.Date;
import java.util.LinkedList;

public class OnTheWayMerchantViewOrderSourceListAdapter extends BaseAdapter {

    private Context context;
    /**
     * Replaced by the constructor argument, which may be null; getCount then returns 0, so the
     * ListView never asks getView for a row.
     */
    private LinkedList<OrderData> orderList = new LinkedList<>();
    Handler handler;
    //用来选中项的索引值
    private int selectItemId = -1;

    public OnTheWayMerchantViewOrderSourceListAdapter(LinkedList<OrderData> orderList, Context context, Handler handelr)
    {
        this.context = context;
        this.orderList = orderList;
        this.handler = handelr;
    }

    @Override
    public int getCount() {
        return orderList != null ? orderList.size(): 0;
    }

    //设置选中的索引值
    public void setSelectItem(int selectItem) {
        // The click handler sets this marker to the tapped row and resets it to -1 once the click
        // is handled.
        selectItemId = selectItem;
    }


    @Override
    public Object getItem(int position) {
        return orderList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, so they change when orders are added or removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // 注意这里 如果不用viewHolder 来提高效率会看到明显的字模糊了 会闪烁 很不好的体验
        ViewHolder viewHolder = null;
        // A fresh row caches its three TextViews in a ViewHolder stored as the view's tag, and a
        // recycled row reads them back from that tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.merchant_view_order_source_list_item, null);
            viewHolder.source = (TextView) convertView.findViewById(R.id.source);
            viewHolder.chooseThis = (TextView) convertView.findViewById(R.id.chooseThis);
            viewHolder.orderLeftTime = (TextView)convertView.findViewById(R.id.orderLeftTime);
            convertView.setTag(viewHolder);
        }else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // This is the same time-left rule as the group header: expiredAt is read as epoch
        // milliseconds and "negative" in element 1 means overdue. Both branches set the colour, so
        // a recycled row does not keep the overdue one.
        Date expiredAt = new Date(Long.valueOf(orderList.get(position).expiredAt));
        Date nowTime = new Date(System.currentTimeMillis());
        String[] leftTime = ToolBox.getTimeDifference(nowTime,expiredAt);
        if(leftTime[1].equals("negative")) {
            viewHolder.orderLeftTime.setTextColor(0xFFFF4444);
            viewHolder.orderLeftTime.setText("超时" + leftTime[0]);
        }else {
            viewHolder.orderLeftTime.setText("剩余" + leftTime[0]);
            viewHolder.orderLeftTime.setTextColor(0xFF333333);
        }
        // A new listener replaces the recycled row's old one on every bind, and it captures this
        // bind's position.
        viewHolder.chooseThis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setSelectItem(position);
                if(position == selectItemId){
                    // A switch on a null orderState throws NullPointerException, and states other
                    // than ASSIGNED and TAKEN do nothing.
                    switch (orderList.get(position).orderState){
                        case "ASSIGNED":
                            // setOrderState runs off the UI thread, and the Handler carries the
                            // results to the thread of its own Looper.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // 98: 显示加载指示器
                                    Message showIndicaotr = new Message();
                                    showIndicaotr.what = 98;
                                    handler.sendMessage(showIndicaotr);
                                    Message msg = new Message();
                                    Bundle bundle = new Bundle();

                                    // Message 98 goes out before this call, so the indicator is up
                                    // while it runs; the boolean result picks what 96 with the
                                    // success text or what 97 with the failure text.
                                    if(MainApplication.packageController.setOrderState(orderList.get(position).id,"TAKEN")){

                                        msg.what = 96;
                                        bundle.putSerializable("data", "收单成功");
                                    }else {
                                        msg.what = 97;
                                        bundle.putSerializable("data", "收单失败");
                                    }
                                    // The bundle is attached only after the branch has filled it,
                                    // and then the message is sent.
                                    msg.setData(bundle);
                                    handler.sendMessage(msg);
                                }
                            }).start();
                            break;
                        case "TAKEN":
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    Message showIndicaotr = new Message();
                                    showIndicaotr.what = 98;
                                    handler.sendMessage(showIndicaotr);
                                    Message msg = new Message();
                                    Bundle bundle = new Bundle();

                                    // This follows the same sequence as the ASSIGNED case, moving
                                    // a TAKEN order to DLVRD.
                                    if(MainApplication.packageController.setOrderState(orderList.get(position).id,"DLVRD")){
                                        msg.what = 96;
                                        bundle.putSerializable("data", "送达完成");
                                    }else {
                                        msg.what = 97;
                                        bundle.putSerializable("data", "送达失败");
                                    }
                                    msg.setData(bundle);
                                    handler.sendMessage(msg);
                                }
                            }).start();
                            break;
                        default:break;
                    }
                }
                // Reset here so no row stays marked once the click has been handled.
                setSelectItem(-1);
            }
        });

            // The button's text, text colour and background follow orderState; for any other state
            // none of the three is set, so the row keeps whatever the recycled view last showed.
            switch (orderList.get(position).orderState){
                case "ASSIGNED":
                    viewHolder.chooseThis.setText("收单");
                    viewHolder.chooseThis.setTextColor(0xFF333333);
                    viewHolder.chooseThis.setBackgroundResource(R.drawable.input_background_has_input);
                    break;
                case "TAKEN":
                    viewHolder.chooseThis.setText("送达");
                    viewHolder.chooseThis.setTextColor(0xFFFFFFFF);
                    viewHolder.chooseThis.setBackgroundResource(R.drawable.input_background_blue);
                    break;
                default:break;
            }
        // Four codes are matched with equals and the rest with a switch, and each label is
        // followed by # and sourceId, so SFEXP with sourceId 123 gives its label plus #123. Any
        // unlisted code gets the same label as EXPRESS, and a null orderSourceType throws
        // NullPointerException.
        if(orderList.get(position).orderSourceType.equals("ELEME")){
            viewHolder.source.setText("饿了么#"+orderList.get(position).sourceId);
        }else if(orderList.get(position).orderSourceType.equals("MEITUAN")){
            viewHolder.source.setText("美团#"+orderList.get(position).sourceId);
        }else if (orderList.get(position).orderSourceType.equals("OTHER")) {
            viewHolder.source.setText("其他#"+orderList.get(position).sourceId);
        }else if (orderList.get(position).orderSourceType.equals("WECHAT")) {
            viewHolder.source.setText("星河速递#"+orderList.get(position).sourceId);
        }else {
            switch (orderList.get(position).orderSourceType) {
                case "CAINIAO":viewHolder.source.setText("菜鸟#"+orderList.get(position).sourceId);break;
                case "SFEXP":viewHolder.source.setText("顺丰#"+orderList.get(position).sourceId);break;
                case "STEXP":viewHolder.source.setText("申通#"+orderList.get(position).sourceId);break;
                case "YTEXP":viewHolder.source.setText("圆通#"+orderList.get(position).sourceId);break;
                case "YDEXP":viewHolder.source.setText("韵达#"+orderList.get(position).sourceId);break;
                case "ZTEXP":viewHolder.source.setText("中通#"+orderList.get(position).sourceId);break;
                case "EMSEXP":viewHolder.source.setText("EMS#"+orderList.get(position).sourceId);break;
                case "EXPRESS":viewHolder.source.setText("快递#"+orderList.get(position).sourceId);break;
                default:viewHolder.source.setText("快递#"+orderList.get(position).sourceId);break;
            }
        }
        return convertView;
    }



    /**
     * A non-static inner class whose instances are kept as each row view's tag.
     */
    class ViewHolder {
        TextView source,chooseThis,orderLeftTime;

    }
}
