/*
 * Binds a list of finished delivery packages to RecyclerView rows, showing merchant names,
 * destination, fee, publish and delivery times and a status label, with EXPRESS and HLORDER rows
 * styled differently. The rows read from the public datas list, which is held by reference:
 * setData swaps it and addData appends to it, and neither notifies the adapter, so the caller must
 * trigger a refresh afterwards. Tapping the status label or the detail area calls openDetail. That
 * method sends a rider who is not logged in to the login screen. Otherwise it fetches the package
 * on a worker thread and opens PackageDetail, or posts code 9 to the supplied handler when the
 * fetch returns null. Optional click and long-click callbacks receive the holder's position at the
 * time of the click.
 */
package com.landevo.android.rider.adapter.order;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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
import com.landevo.android.rider.activity.login.LoginWithPWD;
import com.landevo.android.rider.activity.order.PackageDetail;
import com.landevo.android.rider.application.MainApplication;
import com.landevo.android.rider.data.PackageData;
import com.landevo.android.rider.tool.GenData;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FinishedListAdapter extends RecyclerView.Adapter<FinishedListAdapter.ViewHolder> {
    private Activity context;
    private Handler handler;
    private MyOnItemClickListener itemClickListener;
    private MyOnItemLongClickListener itemLongClickListener;

    /**
     * Rows are drawn straight from this list, which the constructor and setData store without
     * copying, so changes the caller makes to its own list show up here after a refresh.
     */
    public LinkedList<PackageData> datas = null;

    public FinishedListAdapter(Activity context, LinkedList<PackageData> datas, Handler handler) {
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

        // Appends in order to the current datas list, which must be non-null; the passed list
        // itself is not kept.
        for (int i = 0;i < myData.size();i++)
        {
            datas.add(myData.get(i));
        }

    }


    @Override
    public FinishedListAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.finished_order_list_item, viewGroup, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final FinishedListAdapter.ViewHolder myViewHolder, final int position) {

        // deliveryType must be non-null. Each branch sets the background, the title and the
        // marker, so a recycled holder never keeps an earlier row's express styling.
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

        // Tested separately from EXPRESS, so an EXPRESS row always has this image hidden.
        if (datas.get(position).deliveryType.equals("HLORDER"))
        {
            myViewHolder.landevoOrderImg.setVisibility(View.VISIBLE);
        }
        else {
            myViewHolder.landevoOrderImg.setVisibility(View.INVISIBLE);
        }

        // Joins the shop names with commas and no trailing comma: ["A","B","C"] gives "A,B,C", and
        // an empty list gives "".
        String merchantNames = "";
        for (int i = 0;i < datas.get(position).merchantShopNames.size();i++)
        {
            merchantNames += datas.get(position).merchantShopNames.get(i);
            if (i != datas.get(position).merchantShopNames.size() - 1)
                merchantNames += ",";
        }
        myViewHolder.sourceNum.setText(merchantNames);
        myViewHolder.clientPosition.setText(datas.get(position).destinationNames);
        // Concatenating with "" turns the fee into text for setText.
        myViewHolder.income.setText(datas.get(position).totalFee + "");

        // Both times are strings holding epoch milliseconds, and the literal "null" marks a
        // missing one. Both must be present, or the time views are left as they were.
        if (!datas.get(position).publishTime.equals("null") && !datas.get(position).deliveredTime.equals("null"))
        {
            Date startTime = new Date(Long.valueOf(datas.get(position).publishTime));
            Date endTime = new Date(Long.valueOf(datas.get(position).deliveredTime));
            // "HH:mm" is 24-hour time, so a publish time of 14:05 shows as "14:05" followed by the
            // suffix.
            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
            myViewHolder.finishedTime.setText(formatter.format(endTime));
            myViewHolder.publishTime.setText(formatter.format(startTime) + "发布");
        }
        // A string switch throws on a null packageStatus. Any status other than the three listed
        // leaves the label text unchanged.
        switch (datas.get(position).packageStatus)
        {
            case "DELIVERED":
                myViewHolder.chooseThis.setText("已送达");
                break;
            case "CMPL":
                myViewHolder.chooseThis.setText("已完成");
                break;
            case "PAYMENT_ARRIVED":
                myViewHolder.chooseThis.setText("已到账");
                break;
            default:
                break;
        }

        // The status label and the detail area both open the detail for the position captured at
        // bind time.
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
                public void onClick(View v) {
                    // getPosition is read when the click happens, so the callback gets the
                    // holder's current position rather than the one captured at bind time.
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
    /**
     * Uses the login flag and the cached location from MainApplication. A latitude of -1 is
     * treated as having no location fix, and a toast is shown in place of the request.
     */
    private void openDetail(final int position)
    {
        // This catch only covers starting the login activity or the thread; exceptions thrown
        // inside the thread's run are not caught here.
        try {
            if (!MainApplication.wetherLogin) {
                //如果没登陆，跳转登陆。
                Intent intent = new Intent(context, LoginWithPWD.class);
                context.startActivity(intent);
            } else {
                if (MainApplication.getLat() != -1) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Sends the package id with the current latitude and longitude as
                            // strings, and runs on a new thread so the request stays off the UI
                            // thread.
                            JSONArray ja = MainApplication.packageController.getPackage(datas.get(position).id, MainApplication.getLat() + "", MainApplication.getLon() + "");
                            if (ja != null) {
                                //如果获取到了订单详情，则跳转
                                try {
                                    // Only the first element of the returned array is used.
                                    JSONObject jsonObject = ja.getJSONObject(0);
                                    Intent intent = new Intent(context, PackageDetail.class);
                                    Bundle bundle = new Bundle();
                                    // GenData.GenPackageData turns the JSON into the serializable
                                    // object stored under the key "package".
                                    bundle.putSerializable("package", GenData.GenPackageData(jsonObject));
                                    intent.putExtras(bundle);
                                    context.startActivity(intent);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Message message = new Message();
                                // Code 9 tells the handler that the package fetch returned null.
                                message.what = 9;
                                handler.sendMessage(message);
                            }
                        }
                    }).start();
                } else {
                    Toast.makeText(context, "定位失败", Toast.LENGTH_SHORT).show();
                }
            }
        }
        catch (Exception e)
        {e.printStackTrace();}
    }

    @Override
    public int getItemCount() {
        // Counts whatever datas holds now, so it must stay non-null.
        return datas.size();
    }

    /**
     * Looks up each child view once per inflated row, so binding only has to set values.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView sourceNum;
        public TextView finishedTime;
        public TextView publishTime;
        public TextView clientPosition;
        public View orderDetail;
        public View title;
        public View orderType;
        public TextView chooseThis;
        public ImageView landevoOrderImg;
        public TextView income;
        public ViewHolder(View itemView) {
            super(itemView);
            sourceNum = (TextView) itemView.findViewById(R.id.sourceNum);
            sourceNum = (TextView) itemView.findViewById(R.id.sourceNum);
            finishedTime = (TextView) itemView.findViewById(R.id.finishedTime);
            publishTime = (TextView) itemView.findViewById(R.id.publishTime);
            clientPosition = (TextView)itemView.findViewById(R.id.clientPosition);
            chooseThis = (TextView)itemView.findViewById(R.id.chooseThis);
            income = (TextView)itemView.findViewById(R.id.income);
            orderDetail = itemView.findViewById(R.id.orderDetail);
            orderType = itemView.findViewById(R.id.orderType);
            title = itemView.findViewById(R.id.title);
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
     * Must be called before rows are bound, since onBindViewHolder attaches the item listener only
     * if this field is non-null at bind time.
     */
    public void setOnItemClickListener(MyOnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * Same timing rule as the click setter: rows bound before this call get no long-click handler.
     */
    public void setOnItemLongClickListener(MyOnItemLongClickListener listener) {
        this.itemLongClickListener = listener;
    }
}
