/*
 * A RecyclerView adapter that shows ongoing delivery packages, binding each PackageData in a
 * caller-supplied LinkedList to a row with merchant names, order count, distances, destination,
 * remaining or overdue time and a status badge. Tapping the badge or the detail area calls
 * openDetail. That method checks login and location, fetches the package on a worker thread and
 * opens PackageDetail through MainActivity with request code 5566. A null fetch result posts
 * NO_ORDER_IN_THIS_PACKAGE to the handler given at construction. The list is held by reference,
 * setData and addData do not notify the RecyclerView, and the item click listeners take effect
 * only for rows bound after they are set.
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

import com.landevo.android.rider.MainActivity;
import com.landevo.android.rider.R;
import com.landevo.android.rider.activity.login.Login;
import com.landevo.android.rider.activity.working.PackageDetail;
import com.landevo.android.rider.application.MainApplication;
import com.landevo.android.rider.data.PackageData;
import com.landevo.android.rider.data.constant.MessageWhat;
import com.landevo.android.rider.tool.GenData;
import com.landevo.android.rider.tool.ToolBox;

import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnGoingOrderListAdpater extends RecyclerView.Adapter<OnGoingOrderListAdpater.ViewHolder> {
    /**
     * Holds the row's views, looked up once per inflated row, so rebinding a recycled row does not
     * repeat findViewById.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView sourceNum,orderNum,clientDistance,clientPosition, leftTime, chooseThis, merchantDistance;
        public View orderDetail, orderToConfirm;
        public ViewHolder(View view) {
            super(view);
            sourceNum = view.findViewById(R.id.sourceNum);
            merchantDistance = view.findViewById(R.id.merchantDistance);
            clientDistance = view.findViewById(R.id.clientDistance);
            orderNum = view.findViewById(R.id.orderNum);
            leftTime = view.findViewById(R.id.leftTime);
            clientPosition = view.findViewById(R.id.clientPosition);
            chooseThis = view.findViewById(R.id.chooseThis);
            orderDetail = view.findViewById(R.id.orderDetail);
            orderToConfirm = view.findViewById(R.id.orderToConfirm);
        }
    }

    /**
     * Shared by reference with the caller, so changes made outside show up on the next bind; it
     * must be non-null before getItemCount or addData runs, since both dereference it.
     */
    public LinkedList<PackageData> datas = null;
    private Activity context;
    private Handler handler;
    public void setData(LinkedList<PackageData> datas){
        this.datas=datas;
    }
    /**
     * Appends each element in order to the shared list, keeping duplicates; the caller must notify
     * the RecyclerView afterwards.
     */
    public void addData(LinkedList<PackageData> myData){
        for(int i=0;i<myData.size();i++){
            datas.add(myData.get(i));
        }
    }
    /**
     * The handler receives NO_ORDER_IN_THIS_PACKAGE from openDetail's worker thread, so it should
     * be bound to the UI thread's looper.
     */
    public OnGoingOrderListAdpater(Activity context, LinkedList<PackageData> datas, Handler handler){
        this.datas=datas;
        this.context=context;
        this.handler=handler;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.on_going_order_list_item, viewGroup, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
        // Joins shop names with commas and no trailing comma, e.g. ["A","B","C"] gives "A,B,C"; an
        // empty list leaves the text empty.
        String merchantNames = "";
        for(int i = 0; i < datas.get(position).merchantShopNames.size(); i++){
            merchantNames = merchantNames + datas.get(position).merchantShopNames.get(i);
            if(i != datas.get(position).merchantShopNames.size() - 1)
                merchantNames = merchantNames + ",";
        }
        viewHolder.sourceNum.setText(merchantNames);
        viewHolder.orderNum.setText(String.format(Locale.US,"%s", datas.get(position).sourceOrderQuantity) + "单");

        // The cast truncates the distance, so 123.9 is shown as "123m".
        viewHolder.clientDistance.setText(String.format(Locale.US,"%d", (int)datas.get(position).destinationVO.distance) + "m");
        viewHolder.merchantDistance.setText(String.format(Locale.US,"%d", (int)datas.get(position).merchantDistance) + "m");
        viewHolder.clientPosition.setText(datas.get(position).destinationNames);

        // The text "null" marks a missing expiry time. In that case leftTime is cleared.
        if(!datas.get(position).expiredAt.equals("null")) {
            // expiredAt is read as epoch milliseconds; any text other than "null" that is not a
            // number makes Long.valueOf throw NumberFormatException.
            Date target_time = new Date(Long.valueOf(datas.get(position).expiredAt));
            Date now_date = new Date(System.currentTimeMillis());
            // Index 1 equal to "negative" means the expiry has passed, which gives red text with
            // the overdue prefix; otherwise the remaining-time prefix is shown in dark grey.
            String[] lefttime = ToolBox.getTimeDifference(now_date, target_time);
            if (lefttime[1].equals("negative")) {
                viewHolder.leftTime.setTextColor(0xFFFF4444);
                viewHolder.leftTime.setText("超时" + lefttime[0]);
            } else {
                viewHolder.leftTime.setText("剩余" + lefttime[0]);
                // The colour is reset on every path because rows are recycled, and a row that was
                // once overdue would otherwise keep its red text.
                viewHolder.leftTime.setTextColor(0xFF333333);
            }
        } else {
            viewHolder.leftTime.setText("");
            viewHolder.leftTime.setTextColor(0xFF333333);
        }
        // Statuses other than these two leave the badge's text, colour and background as the
        // recycled view last had them.
        switch (datas.get(position).packageStatus){
            case "ACCEPT":
                viewHolder.chooseThis.setText("收单中");
                viewHolder.chooseThis.setTextColor(0xFF333333);
                viewHolder.chooseThis.setBackgroundResource(R.drawable.input_background_has_input);

                break;
            case "PICKED_UP":
                viewHolder.chooseThis.setText("配送中");
                viewHolder.chooseThis.setTextColor(0xFFFFFFFF);
                viewHolder.chooseThis.setBackgroundResource(R.drawable.input_background_blue);
                break;
        }

        // INVISIBLE keeps the marker's space in the layout, so rows are the same height whether or
        // not it shows.
        if(datas.get(position).cxclToConfirm)
            viewHolder.orderToConfirm.setVisibility(View.VISIBLE);
        else
            viewHolder.orderToConfirm.setVisibility(View.INVISIBLE);

        // These two listeners use the position captured at bind time, while the item listeners
        // below read the holder's current position on each click.
        viewHolder.chooseThis.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
            openDetail(position);
            }
        });
        viewHolder.orderDetail.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                openDetail(position);
            }
        });
        // 如果设置了回调，则设置点击事件
        if (itemClickListener != null) {
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the holder's position when the click happens, so the index stays
                    // correct even if rows moved since binding.
                    int position = viewHolder.getPosition();
                    itemClickListener.OnItemClickListener(viewHolder.itemView, position);
                }
            });

        }
        if (itemLongClickListener != null) {
            viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    int position = viewHolder.getPosition();
                    itemLongClickListener.OnItemLongClickListener(viewHolder.itemView, position);
                    // Returning true consumes the long press, so no normal click is delivered
                    // after it.
                    return true;
                }
            });
        }

    }

    /**
     * Goes to Login when the user is not logged in, shows a toast when there is no location, and
     * otherwise fetches the package's detail with the current coordinates and opens PackageDetail.
     */
    private void openDetail(final int position) {
        try {
            if (!MainApplication.wetherLogin) {
                Intent login = new Intent(context, Login.class);
                context.startActivity(login);
                return;
            }
            // A latitude of -1 is treated as having no location fix.
            if (MainApplication.getLat() != -1) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // The network call runs on a new thread so it does not block the UI
                        // thread; the position is read from datas on that thread, when the call
                        // starts.
                        JSONArray data = MainApplication.packageController.getPackage(datas.get(position).id, MainApplication.getLat() + "", MainApplication.getLon() + "");
                        if (data != null) {
                            try {
                                // Only the first element of the returned array is turned into the
                                // detail screen's package.
                                JSONObject tmpData = data.getJSONObject(0);
                                Intent intent = new Intent(context, PackageDetail.class);
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("package", GenData.GenPackageData(tmpData));
                                intent.putExtras(bundle);
                                // Started from MainActivity's instance, so the result for 5566
                                // goes to MainActivity's onActivityResult, not to the context
                                // Activity.
                                MainActivity.getInstance().startActivityForResult(intent, 5566);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // A null result is reported through the handler so the UI thread can
                            // react to the package having no order.
                            Message msg = new Message();
                            msg.what = MessageWhat.NO_ORDER_IN_THIS_PACKAGE;
                            handler.sendMessage(msg);
                        }
                    }
                }).start();
            } else
                Toast.makeText(context, "定位失败", Toast.LENGTH_SHORT).show();

        }
        catch(Exception e){
            // This catch covers only code run on the calling thread; exceptions inside the worker
            // thread's run are not caught here.
            e.printStackTrace();
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return datas.size();
    }

    // get data from the clicked item
    private MyOnItemClickListener itemClickListener;

    // get data from the long-clicked item
    private MyOnItemLongClickListener itemLongClickListener;

    // set click event for adapter
    public void setOnItemClickListener(MyOnItemClickListener ml) {
        // Rows that are already bound keep the listeners they had; the new one applies from their
        // next bind.
        this.itemClickListener = ml;
    }
    public void setOnItemLongClickListener(MyOnItemLongClickListener ml) {
        this.itemLongClickListener = ml;
    }

    //点击事件接口
    public interface MyOnItemClickListener {
        void OnItemClickListener(View v, int position);
    }
    public interface MyOnItemLongClickListener {
        void OnItemLongClickListener(View v, int position);
    }
}
