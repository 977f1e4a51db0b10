/*
 * A RecyclerView adapter that lists the rider's cash-flow entries (ProfitData), showing a signed
 * amount and description by income type, the bonus, gift money and the build time. The detail view
 * on an EARNING row, once the user is logged in and a location is known, fetches the cash-flow
 * detail on a worker thread. It then opens PackageDetail from the adapter's own Activity with
 * request code 7788. A null result posts NO_ORDER_IN_THIS_PACKAGE to the handler. The list is
 * shared by reference and setData and addData do not notify; item listeners are attached at bind
 * time only when they have been set.
 */
package com.landevo.android.rider.adapter.riderdetails;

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
import com.landevo.android.rider.data.ProfitData;
import com.landevo.android.rider.data.constant.MessageWhat;
import com.landevo.android.rider.tool.GenData;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfitDetailListAdapter extends RecyclerView.Adapter<ProfitDetailListAdapter.ViewHolder> {
    /**
     * Fields are package-private and filled once per inflated row, so recycled rows reuse the same
     * lookups.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView income, amount,
                type,
                time,
                giftMoney;
        View detail;
        public ViewHolder(View view) {
            super(view);
            time = (TextView) view.findViewById(R.id.time);
            income = (TextView) view.findViewById(R.id.income);
            type = (TextView) view.findViewById(R.id.type);
            amount = (TextView) view.findViewById(R.id.amount);
            detail = view.findViewById(R.id.detail);
            giftMoney = (TextView) view.findViewById(R.id.giftMoney);
        }
    }

    /**
     * Shared with the caller by reference; it must be non-null before getItemCount or addData
     * runs.
     */
    public LinkedList<ProfitData> datas = null;
    private Activity context;
    private Handler handler;
    public void setData(LinkedList<ProfitData> datas){
        this.datas=datas;
    }
    /**
     * Appends each element in order, keeping duplicates; the caller must notify the RecyclerView
     * itself.
     */
    public void addData(LinkedList<ProfitData> myData){
        for(int i=0;i<myData.size();i++){
            datas.add(myData.get(i));
        }
    }
    /**
     * The handler receives NO_ORDER_IN_THIS_PACKAGE from the worker thread started by the detail
     * click.
     */
    public ProfitDetailListAdapter(Activity context, LinkedList<ProfitData> datas, Handler handler){
        this.datas=datas;
        this.context=context;
        this.handler=handler;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.profit_detail_list_item, viewGroup, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
        // EARNING shows the order count and the income field. The other types show description and
        // amount. WITHDRAW and PUNISHMENT are prefixed with "-". An unknown type leaves both views
        // unchanged.
        switch (datas.get(position).incomeType){
            case "EARNING":
                viewHolder.amount.setText(datas.get(position).sourceOrderQuantity + "份外卖");
                viewHolder.income.setText("+" + datas.get(position).income);
                break;
            case "BONUS":
                viewHolder.amount.setText(datas.get(position).description);
                viewHolder.income.setText("+" + datas.get(position).amount);
                break;
            case "WITHDRAW":
                viewHolder.amount.setText(datas.get(position).description);
                viewHolder.income.setText("-" + datas.get(position).amount);
                break;
            case "PUNISHMENT":
                viewHolder.amount.setText(datas.get(position).description);
                viewHolder.income.setText("-" + datas.get(position).amount);
                break;
            case "RECHARGE":
                viewHolder.amount.setText(datas.get(position).description);
                viewHolder.income.setText("+" + datas.get(position).amount);
                break;
        }
        // The bonus is shown on every row whatever its type, concatenated as-is, e.g. a bonus of 2
        // gives "+2奖励金".
        viewHolder.type.setText("+" + datas.get(position).bonus + "奖励金");
        // Both a null field and the text "null" fall back to "+0红包", e.g. a gift of 5 shows
        // "+5红包".
        if(datas.get(position).giftMoney != null && !datas.get(position).giftMoney.equals("null"))
            viewHolder.giftMoney.setText("+" + datas.get(position).giftMoney + "红包");
        else
            viewHolder.giftMoney.setText("+0红包");

        // buildTime is read as epoch milliseconds and formatted in the device's default time zone;
        // when it is "null" the time view is left unchanged, so a recycled row keeps its earlier
        // text.
        if(!datas.get(position).buildTime.equals("null")) {
            Date date = new Date(Long.valueOf(datas.get(position).buildTime));
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            viewHolder.time.setText(formatter.format(date));
        }
        // This listener captures the bind-time position, so it uses the entry that was at that
        // index when the row was bound.
        viewHolder.detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (!MainApplication.wetherLogin) {
                        Intent login = new Intent(context, Login.class);
                        context.startActivity(login);
                        return;
                    }

                    // For non-EARNING entries the click does nothing after the login check.
                    if (datas.get(position).incomeType.equals("EARNING")) { //这里只有收入类型是EARNING且跟订单相关时才能进到动态详情
                        // A latitude of -1 means no location fix; it gates the request even though
                        // getCashFlowDetail is called with the entry id only.
                        if (MainApplication.getLat() != -1)
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // The request runs off the UI thread; only the first element
                                    // of the returned array is used.
                                    JSONArray data = MainApplication.accountCashFlowController.getCashFlowDetail(datas.get(position).id);
                                    if (data != null) {
                                        try {
                                            JSONObject tmpData = data.getJSONObject(0);
                                            Intent intent = new Intent(context, PackageDetail.class);
                                            Bundle bundle = new Bundle();
                                            bundle.putSerializable("package", GenData.GenPackageData(tmpData));
                                            intent.putExtras(bundle);
                                            // The result for 7788 returns to the Activity passed
                                            // to the constructor.
                                            context.startActivityForResult(intent, 7788);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        // A null result is sent to the handler so the screen can
                                        // report that there is no order.
                                        Message msg = new Message();
                                        msg.what = MessageWhat.NO_ORDER_IN_THIS_PACKAGE;
                                        handler.sendMessage(msg);
                                    }
                                }
                            }).start();
                        else
                            Toast.makeText(context, "定位失败", Toast.LENGTH_SHORT).show();
                    }
                }
                catch(Exception e){
                    // Only exceptions on the clicking thread reach this catch; failures inside the
                    // worker thread are not caught here.
                    e.printStackTrace();
                }
            }
        });

        if (itemClickListener != null) {
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read when the click happens, not captured at bind time.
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
                    // Consuming the long press stops a normal click from following it.
                    return true;
                }
            });
        }

    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // Throws NullPointerException when datas is null.
        return datas.size();
    }

    // get data from the clicked item
    private MyOnItemClickListener itemClickListener;

    // get data from the long-clicked item
    private MyOnItemLongClickListener itemLongClickListener;

    // set click event for adapter
    public void setOnItemClickListener(MyOnItemClickListener ml) {
        // Applies only to rows bound after this call.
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
