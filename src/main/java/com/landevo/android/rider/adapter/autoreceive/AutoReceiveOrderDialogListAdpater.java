/*
 * Backs the auto-receive order dialog's list: each row shows an order's income, merchant,
 * destination address and a countdown, with buttons to accept or give up the order. A tap sends a
 * display-indicator message, then a worker thread waits on AutoReceiveOrderDialog.semaphore, sends
 * the new package state through packageController and removes the row from mDatas. The worker then
 * reports through the handler whether any rows remain. The adapter's monitor guards row reads in
 * getView, additions and removals. clickable works as a lock across all rows: the first tap clears
 * it and only setClickable sets it again.
 */
package com.landevo.android.rider.adapter.autoreceive;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.landevo.android.rider.R;
import com.landevo.android.rider.application.MainApplication;
import com.landevo.android.rider.data.AutoReceiveOrderData;
import com.landevo.android.rider.data.constant.MessageWhat;
import com.landevo.android.rider.dialog.AutoReceiveOrderDialog;
import com.landevo.android.rider.tool.ToolBox;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

import org.json.JSONObject;

public class AutoReceiveOrderDialogListAdpater extends BaseAdapter {
    
    Context context;
    
    Handler handler;
    
    private LayoutInflater mInflater;

    /**
     * Reassigned in every getView call, so it only refers to the row being bound during that call.
     */
    private ViewHolder holder;
    
    boolean clickable = true;//进行点击锁，防止短时间的多次点击导致短时间内功能的多次实现
    
    private LinkedList<AutoReceiveOrderData> mDatas = new LinkedList<>();

    /**
     * The rows as last notified: worker threads shrink the list, and the ListView may lay out
     * before the notification that follows.
     */
    private int count;

    /**
     * Set to the tapped position inside the click handlers and put back to -1 when the handler
     * ends.
     */
    private int selectItemId = -1;

    public class ViewHolder {
        TextView income;
        TextView merchantName;
        TextView destinationAddress;
        TextView confirm;
        View delete;
        TextView leftTime;
    }

    public AutoReceiveOrderDialogListAdpater(Context context, LinkedList<AutoReceiveOrderData> data, Handler handler) {
        mInflater = LayoutInflater.from(context);
        this.mDatas = data;
        count = data.size();
        this.context = context;
        this.handler = handler;
    }

    @Override
    public int getCount() {
        // how many items are in the data set represented by this Adapter
        return count;
    }

    @Override
    public void notifyDataSetChanged() {
        // count is refreshed only here and in the constructor, so rows removed by workers
        // disappear from the ListView only after this runs.
        count = mDatas.size();
        super.notifyDataSetChanged();
    }

    public void setClickable(boolean clickable){
        this.clickable = clickable;
    }
    
    public LinkedList<AutoReceiveOrderData> getData() {
        return mDatas;
    }

    public void setData(LinkedList<AutoReceiveOrderData> data) {
        // count is not updated here; getCount keeps reporting the old size until
        // notifyDataSetChanged is called.
        this.mDatas = data;
    }

    @Override
    public Object getItem(int position) {
        // returns the item (s) in the data set with the specified positio 
        return mDatas.get(position);
    }

    /**
     * Ids are positions, so they shift when a row above is removed.
     */
    @Override
    public long getItemId(int position) {
        // returns the id of the item at the specified position 
        return position;
    }

    public void setSelectItem(int selectItem) {
        this.selectItemId = selectItem;
    }

    /**
     * Shares the adapter's monitor with getView and the workers' removals, and notifies on the
     * caller's thread.
     */
    public synchronized void addData(AutoReceiveOrderData autoReceiveOrderData){
        mDatas.add(autoReceiveOrderData);
        notifyDataSetChanged();
    }
    
    /**
     * Synchronized with the removals of the worker threads, so a row found here is still there.
     */
    @Override
    public synchronized View getView(final int position, View convertView, ViewGroup parent) {
        // get the view of the row
        holder = null;

        if (convertView == null) {
            holder = new ViewHolder();
            // get the layout container of each line
            convertView = mInflater.inflate(R.layout.auto_receive_order_dialog_list_item, parent, false);
            holder.income = (TextView)convertView.findViewById(R.id.income);//收益
            holder.merchantName = (TextView)convertView.findViewById(R.id.merchantName);//商户名
            holder.destinationAddress = (TextView)convertView.findViewById(R.id.destinationAddress);//目标地址
            holder.confirm = (TextView)convertView.findViewById(R.id.confirm);//确定
            holder.delete = convertView.findViewById(R.id.delete);//删除
            convertView.setTag(holder);//塞进去值
        } else {
            holder = (ViewHolder) convertView.getTag();//拿到值
        }

        // count can be larger than mDatas after a worker removal, so positions past the current
        // end are bound with no data.
        if(position<mDatas.size()){
            holder.income.setText("￥"+mDatas.get(position).income);
            holder.merchantName.setText(mDatas.get(position).merchantSummary);
            holder.destinationAddress.setText(mDatas.get(position).destinationSummary);
            Date expireDate;
            // The literal string "null" is mapped to epoch 0 rather than parsed, since
            // Long.valueOf would throw NumberFormatException on it.
            if(mDatas.get(position).expireDate.equals("null")){
                expireDate = new Date(0);
            }else{
                // expireDate holds epoch milliseconds as a string, for example "1500000000000".
                expireDate = new Date(Long.valueOf(mDatas.get(position).expireDate));
            }
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
            Log.i("HOLUNTIME", "过期时间： "+formatter.format(expireDate));
            Date nowTime = new Date(System.currentTimeMillis());
            String[] differenceTime = ToolBox.getTimeDifference(nowTime, expireDate);
            // On a negative difference the confirm text is left as it was.
            if(differenceTime[1].equals("negative")){
            }else{
                // Shows the second colon-separated field of differenceTime[0] in parentheses, as
                // the seconds of the countdown.
                holder.confirm.setText("确定\n("+differenceTime[0].split(":")[1]+"s)");
            }
            
            // The listener is recreated on every bind and keeps the position from that bind, so it
            // acts on whatever row sits at that index when the worker runs.
            holder.confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    synchronized (AutoReceiveOrderDialogListAdpater.this) {
                        setSelectItem(position);
                        if(position == selectItemId){
                            if(clickable){
                                // Clearing clickable blocks taps on every row, confirm and delete
                                // alike, until setClickable(true) is called.
                                clickable = false;
                                Message msg = new Message();
                                // AUTO_RECEIVER_DIALOG_DISPLAY_INDICATOR is sent before the worker starts.
                                // Afterwards AUTO_RECEIVER_DIALOG_DISMISS means the list is now empty and
                                // AUTO_RECEIVER_DIALOG_DISMISS_INDICATOR means rows remain.
                                msg.what = MessageWhat.AUTO_RECEIVER_DIALOG_DISPLAY_INDICATOR;
                                handler.sendMessage(msg);
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Waits for a permit before the request; this code
                                            // never releases one, so the next worker waits until
                                            // some other code does.
                                            AutoReceiveOrderDialog.semaphore.acquire();
                                            /**设置包裹状态为抢单**/
                                            JSONObject data = MainApplication.packageController.setPackageState(mDatas.get(position).packageId, "ACCEPT");
                                            if(data != null){
                                                // The index is checked first because another worker
                                                // may already have shortened the list.
                                                if(mDatas.size() > position){
                                                    synchronized (AutoReceiveOrderDialogListAdpater.this) {
                                                        mDatas.remove(position);
                                                    }
                                                }
                                            }
                                            Message message = new Message();
                                            // Size zero reports AUTO_RECEIVER_DIALOG_DISMISS;
                                            // otherwise AUTO_RECEIVER_DIALOG_DISMISS_INDICATOR is
                                            // sent.
                                            if(mDatas.size() == 0){
                                                message.what = MessageWhat.AUTO_RECEIVER_DIALOG_DISMISS;
                                            }else{
                                                message.what = MessageWhat.AUTO_RECEIVER_DIALOG_DISMISS_INDICATOR;
                                            }
                                            handler.sendMessage(message);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).start();
                            }
                            // Reset after every tap, whether or not a worker was started.
                            setSelectItem(-1);
                        }
                    }
                }
            });
            
            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    synchronized (AutoReceiveOrderDialogListAdpater.this) {
                        setSelectItem(position);
                        if(position == selectItemId){
                            if(clickable){
                                clickable = false;
                                Message msg = new Message();
                                msg.what = MessageWhat.AUTO_RECEIVER_DIALOG_DISPLAY_INDICATOR;
                                handler.sendMessage(msg);
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            AutoReceiveOrderDialog.semaphore.acquire();
                                            /**设置包裹状态为放弃**/
                                            MainApplication.packageController.setPackageState(mDatas.get(position).packageId, "TB_PICK");
                                            if(mDatas.size() > position){
                                                synchronized (AutoReceiveOrderDialogListAdpater.this) {
                                                    mDatas.remove(position);
                                                }
                                            }
                                            Message message = new Message();
                                            if(mDatas.size() == 0){
                                                message.what = MessageWhat.AUTO_RECEIVER_DIALOG_DISMISS;
                                            }else{
                                                message.what = MessageWhat.AUTO_RECEIVER_DIALOG_DISMISS_INDICATOR;
                                            }
                                            handler.sendMessage(message);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).start();
                            }
                            setSelectItem(-1);
                        }
                    }
                }
            });
        }
        return convertView;
    }
}
