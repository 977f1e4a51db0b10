/*
 * A RecyclerView adapter for packages available to grab. Each row shows the fee, the joined
 * merchant names, the destination, the distances, the gift-money marker, the publish time and the
 * time left before expiry. The grab button's look depends on MainApplication's login flag and
 * workType, and its click depends on riderStatus. The click can post ORDER_CHOOSING to the owner's
 * Handler and open ChooseThisOrderDialog. checkExpir and deleteItem remove entries from the shared
 * list. Only deleteItem notifies the view.
 */
package com.landevo.android.rider.adapter.homepage;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.landevo.android.rider.R;
import com.landevo.android.rider.application.MainApplication;
import com.landevo.android.rider.data.PackageData;
import com.landevo.android.rider.data.constant.MessageWhat;
import com.landevo.android.rider.data.constant.RiderStatus;
import com.landevo.android.rider.data.constant.WorkType;
import com.landevo.android.rider.dialog.ChooseThisOrderDialog;
import com.landevo.android.rider.tool.ToolBox;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

public class HomePageSendingListAdapter extends RecyclerView.Adapter<HomePageSendingListAdapter.ViewHolder> {

    /**
     * This is the caller's list itself, not a copy. Rows are read from it by index, and checkExpir
     * and deleteItem remove from it in place.
     */
    public LinkedList<PackageData> datas = null;

    private MyOnItemClickListener itemClickListener;
    private MyOnItemLongClickListener itemLongClickListener;
    private Activity context;
    private Handler handler;

    /**
     * The Activity is used for toasts and the dialog. The handler receives ORDER_CHOOSING and is
     * also passed to the dialog.
     */
    public HomePageSendingListAdapter(Activity context, LinkedList<PackageData> datas, Handler handler) {
        this.datas = datas;
        this.context = context;
        this.handler = handler;
    }

    /**
     * Replaces the reference without notifying the RecyclerView.
     */
    public void setData(LinkedList<PackageData> datas) {
        this.datas = datas;
    }

    /**
     * Appends in order without notifying. A null argument throws NullPointerException.
     */
    public void addData(LinkedList<PackageData> myData) {
        for (int i = 0; i < myData.size(); i++) {
            datas.add(myData.get(i));
        }
    }

    /**
     * Removes every entry whose expiry has passed, using the "negative" flag in the second element
     * of ToolBox.getTimeDifference. The index moves on only when an entry is kept, because a
     * removal shifts later entries down. For example, [expired, live, expired] loses index 0,
     * keeps "live" at index 0, then loses the new index 1, leaving [live]. It does not notify the
     * view. Only this method is synchronized, so other methods are not serialized with it.
     */
    public synchronized void checkExpir() {
        int position = 0;
        while (position < datas.size()) {
            // Entries whose expiry is the literal "null" have no deadline, so they are never
            // removed.
            if (position < datas.size() && !datas.get(position).expiredAt.equals("null")) {
                Date expiredAt = new Date(Long.valueOf(datas.get(position).expiredAt));
                Date nowTime = new Date(System.currentTimeMillis());
                if (ToolBox.getTimeDifference(nowTime, expiredAt)[1].equals("negative")) {
                    datas.remove(position);
                } else {
                    position ++;
                }
            } else {
                // 没有过期时间的跳过
                position ++;
                continue;
            }
            if (datas.size() == 0) {
                break;
            }
        }
    }

    /**
     * Removes one entry and redraws the whole list. An out-of-range position throws
     * IndexOutOfBoundsException.
     */
    public void deleteItem(int position) {
        datas.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public HomePageSendingListAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.home_page_list_item, viewGroup, false);
        return new HomePageSendingListAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final HomePageSendingListAdapter.ViewHolder myViewHolder, final int position) {

        myViewHolder.income.setText("￥" + datas.get(position).totalFee + "");
        String merchantNames = "";
        for (int i = 0; i < datas.get(position).merchantShopNames.size(); i ++) {
            merchantNames = merchantNames + datas.get(position).merchantShopNames.get(i);
            if (i != datas.get(position).merchantShopNames.size() - 1) {
                merchantNames = merchantNames + ",";
            }
        }
        myViewHolder.merchantNum.setText(merchantNames);
        myViewHolder.destinationAddress.setText(datas.get(position).destinationNames);
        // The cast to int truncates the distance. For example, 123.9 is shown as "123m".
        myViewHolder.merchantDistance.setText((int) datas.get(position).merchantDistance + "m");
        myViewHolder.clientDistance.setText((int)datas.get(position).destinationVO.distance + "m");
        // Visibility is set in both branches because a recycled row may still show the previous
        // package's state.
        if (!datas.get(position).giftMoneyAvailable) {
            myViewHolder.giftMoney.setVisibility(View.INVISIBLE);
        } else {
            myViewHolder.giftMoney.setVisibility(View.VISIBLE);
        }
        // publishTime must hold epoch milliseconds here. Unlike expiredAt, there is no "null"
        // check, so "null" would throw NumberFormatException.
        Date date = new Date(Long.valueOf(datas.get(position).publishTime));
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
        myViewHolder.publishTimeText.setText(formatter.format(date) + "发布");
        // time[0] is the formatted difference. Past expiry it turns red with a prefix, otherwise
        // dark grey. With "null", the view is cleared, so a recycled row shows no earlier time.
        if (!datas.get(position).expiredAt.equals("null")) {
            Date expiredAt = new Date(Long.valueOf(datas.get(position).expiredAt));
            Date nowTime = new Date(System.currentTimeMillis());
            String time[] = ToolBox.getTimeDifference(nowTime, expiredAt);
            if (time[1].equals("negative")) {
                myViewHolder.publishTime.setTextColor(0xffff4444);
                myViewHolder.publishTime.setText("超时" + time[0]);
            } else {
                myViewHolder.publishTime.setText(time[0]);
                myViewHolder.publishTime.setTextColor(0xff333333);
            }
        } else {
            myViewHolder.publishTime.setText("");
            myViewHolder.publishTime.setTextColor(0xff333333);
        }

        // The button has three looks: not logged in, logged in but with workType relax, and
        // working. Only the working look shows sourceOrderQuantity, the number of source orders in
        // the package.
        if (!MainApplication.wetherLogin) {
            myViewHolder.chooseThis.setBackgroundResource(R.drawable.color_rect_background);
            myViewHolder.chooseThis.setText("未登录");
            myViewHolder.chooseThis.setTextColor(0xffffffff);
        } else {
            if (MainApplication.workType == WorkType.relax) {
                myViewHolder.chooseThis.setBackgroundResource(R.drawable.color_rect_background);
                myViewHolder.chooseThis.setText("未开工");
                myViewHolder.chooseThis.setTextColor(0xffffffff);
            } else {
                myViewHolder.chooseThis.setBackgroundResource(R.drawable.input_background_has_input);
                myViewHolder.chooseThis.setText("抢单（共" + datas.get(position).sourceOrderQuantity + "单)");
                myViewHolder.chooseThis.setTextColor(0xff333333);
            }
        }

        // The click reads riderStatus and workType when the tap happens, not when the row is
        // bound. So the outcome follows the current state even if the button's look is out of
        // date.
        myViewHolder.chooseThis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Grabbing needs riderStatus 3 and a non-zero workType. The handler gets
                // ORDER_CHOOSING first, then the dialog opens for this package and position. Values 2, 4
                // and 5 only toast, and any other case does nothing.
                if (MainApplication.riderStatus == RiderStatus.ACTIVATE &&
                        MainApplication.workType != WorkType.relax) {
                    // 抢单
                    Message message = new Message();
                    message.what = MessageWhat.ORDER_CHOOSING;
                    handler.sendMessage(message);
                    ChooseThisOrderDialog chooseThisOrderDialog = new ChooseThisOrderDialog(context, handler);
                    // The dialog gets the package and the position captured at binding time.
                    chooseThisOrderDialog.show(datas.get(position), position);
                } else if ( MainApplication.riderStatus == RiderStatus.REVIEWING && MainApplication.workType != WorkType.relax) {
                    Toast.makeText(context, "正在审核中，请耐心等待。",Toast.LENGTH_SHORT).show();
                } else if ( MainApplication.riderStatus == RiderStatus.FORBIDDEN) {
                    Toast.makeText(context, "账户被禁。",Toast.LENGTH_SHORT).show();
                } else if (MainApplication.riderStatus == RiderStatus.REJECTED) {
                    Toast.makeText(context, "审核拒绝。",Toast.LENGTH_SHORT).show();
                }
            }
        });

        //如果设置了回调，则设置点击事件
        if (itemClickListener != null) {
            myViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getPosition is read at click time, so it reflects any shifts since binding.
                    itemClickListener.OnItemClickListener(myViewHolder.itemView, myViewHolder.getPosition());
                }
            });
        }
        if (itemLongClickListener != null) {
            myViewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    itemLongClickListener.OnItemLongClickListener(myViewHolder.itemView, myViewHolder.getPosition());
                    // Returning true consumes the long press, so no ordinary click follows it.
                    return true;
                }
            });
        }
    }

    //返回数据的数量
    @Override
    public int getItemCount() {
        return datas.size();
    }

    /**
     * Holds the row's views, looked up once per inflated row.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView chooseThis;
        public TextView income;
        public TextView publishTime;
        public TextView merchantNum;
        public TextView destinationAddress;
        public TextView merchantDistance;
        public TextView clientDistance;
        public View giftMoney;
        public TextView publishTimeText;

        public ViewHolder(View v) {
            super(v);
            chooseThis = (TextView) v.findViewById(R.id.chooseThis);
            income = (TextView) v.findViewById(R.id.income);
            publishTime = (TextView) v.findViewById(R.id.publishTime);
            merchantNum = (TextView) v.findViewById(R.id.merchantNum);
            destinationAddress = (TextView) v.findViewById(R.id.destinationAddress);
            merchantDistance = (TextView) v.findViewById(R.id.merchantDistance);
            clientDistance = (TextView) v.findViewById(R.id.clientDistance);
            publishTimeText = (TextView) v.findViewById(R.id.publishTimeText);
            giftMoney = v.findViewById(R.id.giftMoney);
        }
    }

    //单击事件
    public interface MyOnItemClickListener {
        /**
         * Receives the tapped row's view and its adapter position.
         */
        public void OnItemClickListener(View view, int position);
    }

    //长按事件
    public interface MyOnItemLongClickListener {
        /**
         * Long-press counterpart of MyOnItemClickListener, with the same arguments.
         */
        public void OnItemLongClickListener(View view, int position);
    }

    //单击事件
    public void setOnItemClickListener(MyOnItemClickListener itemClickListener) {
        // Only rows bound after this call get the click listener.
        this.itemClickListener = itemClickListener;
    }

    //长按事件
    public void setOnItemLongClickListener(MyOnItemLongClickListener itemLongClickListener) {
        // Only rows bound after this call get the long-press listener.
        this.itemLongClickListener = itemLongClickListener;
    }
}
