/*
 * A RecyclerView adapter for finished packages. Each row shows the merchant names joined by
 * commas, the destination, the fee, the publish and delivery times as HH:mm, and a label for the
 * package status. Tapping the status label or the detail view calls openDetail. That method reads
 * the static login flag and coordinates in MainApplication. It then opens the login screen, shows
 * a location toast, or fetches the package on a worker thread and opens PackageDetail. If the
 * fetch returns null, it posts NO_ORDER_IN_THIS_PACKAGE to the owner's Handler instead.
 */
package com.landevo.android.rider.adapter.homepage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.landevo.android.rider.R;
import com.landevo.android.rider.activity.login.Login;
import com.landevo.android.rider.activity.working.PackageDetail;
import com.landevo.android.rider.application.MainApplication;
import com.landevo.android.rider.data.PackageData;
import com.landevo.android.rider.data.constant.MessageWhat;
import com.landevo.android.rider.tool.GenData;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FinishedListAdapter extends RecyclerView.Adapter<FinishedListAdapter.ViewHolder> {

    /**
     * Rows are read from this list by index. The constructor and setData store the caller's list
     * itself, so the caller and the adapter share one list. It must be non-null before the first
     * getItemCount call.
     */
    public LinkedList<PackageData> datas = null;

    /**
     * Both listeners are optional. They are attached only inside onBindViewHolder, so setting one
     * later affects only the rows bound after that.
     */
    private MyOnItemClickListener itemClickListener;
    private MyOnItemLongClickListener itemLongClickListener;
    /**
     * The Activity is used both to start the login and detail screens and to show toasts.
     */
    private Activity context;
    /**
     * The worker thread in openDetail posts the no-order message to this handler.
     */
    private Handler handler;

    public FinishedListAdapter(Activity context, LinkedList<PackageData> datas, Handler handler) {
        this.datas = datas;
        this.context = context;
        this.handler = handler;
    }

    /**
     * Swaps in a new list reference but does not notify the RecyclerView, so the caller must call
     * a notify method afterwards.
     */
    public void setData(LinkedList<PackageData> datas) {
        this.datas = datas;
    }

    /**
     * Appends the new items in order to the shared list without notifying. A null argument or a
     * null current list throws NullPointerException.
     */
    public void addData(LinkedList<PackageData> myData) {
        for (int i = 0; i < myData.size(); i++) {
            datas.add(myData.get(i));
        }
    }

    @Override
    public FinishedListAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.finished_order_list_item, viewGroup, false);
        return new FinishedListAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final FinishedListAdapter.ViewHolder myViewHolder, final int position) {

        // Joins the names with a comma only between items. For example, ["A","B","C"] becomes
        // "A,B,C", and an empty list becomes "".
        String merchantNames = "";
        for (int i = 0; i < datas.get(position).merchantShopNames.size(); i ++) {
            merchantNames = merchantNames + datas.get(position).merchantShopNames.get(i);
            if (i != datas.get(position).merchantShopNames.size() - 1) {
                merchantNames = merchantNames + ",";
            }
        }

        myViewHolder.sourceNum.setText(merchantNames);
        myViewHolder.clientPosition.setText(datas.get(position).destinationNames);
        myViewHolder.income.setText("" + datas.get(position).totalFee);

        // The times are strings holding epoch milliseconds, with the literal "null" meaning no
        // value. If either one is "null", neither time view is written. Any other non-numeric text
        // makes Long.valueOf throw NumberFormatException.
        if (!datas.get(position).publishTime.equals("null") && !datas.get(position).deliveredTime.equals("null")) {
            Date publishTime = new Date(Long.valueOf(datas.get(position).publishTime));
            Date deliveredTime = new Date(Long.valueOf(datas.get(position).deliveredTime));
            // HH:mm is a 24-hour clock in the device's default time zone, so the date part is
            // dropped.
            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
            myViewHolder.finishedTime.setText(formatter.format(deliveredTime));
            myViewHolder.publishTime.setText(formatter.format(publishTime) + "发布");
        }

        // A status outside the three cases leaves the label's current text unchanged. A null
        // status makes the string switch throw NullPointerException.
        switch (datas.get(position).packageStatus) {
            case "DELIVERED":
                myViewHolder.chooseThis.setText("已送达");
                break;
            case "CMPL":
                myViewHolder.chooseThis.setText("已完成");
                break;
            case "PAYMENT_ARRIVED":
                myViewHolder.chooseThis.setText("已到账");
                break;
            default:break;
        }

        myViewHolder.chooseThis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDetail(position);
            }
        });

        myViewHolder.orderDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDetail(position);
            }
        });

        //如果设置了回调，则设置点击事件
        if (itemClickListener != null) {
            myViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getPosition is read when the click happens, so the listener gets the
                    // holder's position at that moment, not the one captured when the row was
                    // bound.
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

    /**
     * Gates the detail screen on login and location. The network fetch runs on a new thread so the
     * caller's thread is not blocked.
     */
    private void openDetail(final int position) {
        Intent intent;
        try {
            if (MainApplication.wetherLogin == false) {
                intent = new Intent(context, Login.class);
                context.startActivity(intent);
            } else {
                // A latitude of -1 serves as the "no location yet" marker. In that case no request
                // is made and only a toast is shown.
                if (MainApplication.getLat() != -1) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Sends the package id and the current coordinates as strings. A null
                            // result is handled in the else branch below.
                            JSONArray orderDetail = MainApplication.packageController.getPackage(
                                    datas.get(position).id, MainApplication.getLat() +  "", MainApplication.getLon() +  "");
                            if (orderDetail != null) {
                                try {
                                    // Only the first element is used. An empty array throws
                                    // JSONException, which is caught and printed, so no screen
                                    // opens.
                                    JSONObject tmpData = orderDetail.getJSONObject(0);
                                    Intent intent = new Intent(context, PackageDetail.class);
                                    Bundle bundle = new Bundle();
                                    // GenData turns the JSON into a PackageData, which goes to
                                    // PackageDetail as the serializable extra "package".
                                    bundle.putSerializable("package", GenData.GenPackageData(tmpData));
                                    intent.putExtras(bundle);
                                    context.startActivity(intent);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Message message = new Message();
                                // A null result goes to the owner's handler as NO_ORDER_IN_THIS_PACKAGE, and
                                // nothing else happens here.
                                message.what = MessageWhat.NO_ORDER_IN_THIS_PACKAGE;
                                handler.sendMessage(message);
                            }
                        }
                    }).start();
                } else {
                    Toast.makeText(context, "定位失败", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            // This catch covers only the code that runs synchronously. Exceptions thrown inside
            // the worker thread are not caught here.
            e.printStackTrace();
        }
    }

    //返回数据的数量
    @Override
    public int getItemCount() {
        return datas.size();
    }

    /**
     * Caches the row's view lookups once per inflated row so binding does not search the layout
     * again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView sourceNum;
        public TextView finishedTime;
        public TextView publishTime;
        public TextView clientPosition;
        public TextView chooseThis;
        public TextView income;
        public View orderDetail;

        public ViewHolder(View v) {
            super(v);
            sourceNum = (TextView) v.findViewById(R.id.sourceNum);
            sourceNum = (TextView) v.findViewById(R.id.sourceNum);
            finishedTime = (TextView) v.findViewById(R.id.finishedTime);
            publishTime = (TextView) v.findViewById(R.id.publishTime);
            clientPosition = (TextView) v.findViewById(R.id.clientPosition);
            chooseThis = (TextView) v.findViewById(R.id.chooseThis);
            income = (TextView) v.findViewById(R.id.income);
            orderDetail = v.findViewById(R.id.orderDetail);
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
        this.itemClickListener = itemClickListener;
    }
    public void setOnItemLongClickListener(MyOnItemLongClickListener itemLongClickListener) {
        this.itemLongClickListener = itemLongClickListener;
    }
}
