/*
 * A RecyclerView adapter that lists withdrawal records (WithdrawRecord), showing the amount, a
 * status label coloured by checkStatus, the reviewing clerk's name, the user name, and the start
 * and approval times formatted by ToolBox.getFormatDate. The list is held by reference and setData
 * and addData do not notify the RecyclerView. Item click and long-click listeners are attached
 * during binding only when they have been set.
 */
package com.landevo.android.rider.adapter.riderdetails;

import android.app.Activity;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.landevo.android.rider.R;
import com.landevo.android.rider.data.WithdrawRecord;
import com.landevo.android.rider.tool.ToolBox;

import java.util.LinkedList;

public class WithdrawRecoredsListAdapter extends RecyclerView.Adapter<WithdrawRecoredsListAdapter.ViewHolder> {
    /**
     * Caches each row's text views once per inflated row so that recycled rows skip the lookups.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView userName, clerkName, amount,
        clerkStatus,
        startTime,
        approveTime;
        public ViewHolder(View view) {
            super(view);
            amount = (TextView) view.findViewById(R.id.amount);
            clerkName = (TextView) view.findViewById(R.id.clerkName);
            clerkStatus = (TextView) view.findViewById(R.id.clerkStatus);
            startTime = (TextView) view.findViewById(R.id.startTime);
            approveTime = (TextView) view.findViewById(R.id.approveTime);
            userName = (TextView) view.findViewById(R.id.userName);
        }
    }

    /**
     * Shared with the caller by reference; getItemCount and addData need it to be non-null.
     */
    public LinkedList<WithdrawRecord> datas = null;
    private Activity context;
    private Handler handler;
    public void setData(LinkedList<WithdrawRecord> datas){
        this.datas=datas;
    }
    /**
     * Appends in order and keeps duplicates; the caller must notify the RecyclerView afterwards.
     */
    public void addData(LinkedList<WithdrawRecord> myData){
        for(int i=0;i<myData.size();i++){
            datas.add(myData.get(i));
        }
    }
    public WithdrawRecoredsListAdapter(Activity context, LinkedList<WithdrawRecord> datas, Handler handler){
        this.datas=datas;
        this.context=context;
        this.handler=handler;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.withdraw_record_list_item, viewGroup, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
        // Concatenating with "" turns the amount into text as-is, e.g. 100.5 shows "100.5".
        viewHolder.amount.setText(datas.get(position).amount + "");
        // UN_CHECKED and NO_CHECKED both show the in-progress label in dark grey, CHECKED shows
        // green and REJECTED red; any other value keeps the recycled row's text and colour, and a
        // null status throws NullPointerException.
        switch (datas.get(position).checkStatus){
            case "UN_CHECKED":
                viewHolder.clerkStatus.setText("提现中");
                viewHolder.clerkStatus.setTextColor(0xFF333333);
                break;
            case "CHECKED":
                viewHolder.clerkStatus.setText("完成");
                viewHolder.clerkStatus.setTextColor(0xFF00FF00);
                break;
            case "REJECTED":
                viewHolder.clerkStatus.setText("提现失败");
                viewHolder.clerkStatus.setTextColor(0xFFFF0000);
                break;
            case "NO_CHECKED":
                viewHolder.clerkStatus.setText("提现中");
                viewHolder.clerkStatus.setTextColor(0xFF333333);
                break;
        }
        // The text "null" marks a missing clerk name and clears the view so recycled text is not
        // shown; the field itself must be non-null for equals to run.
        if(!datas.get(position).clerkUserName.equals("null"))
            viewHolder.clerkName.setText(datas.get(position).clerkUserName);
        else
            viewHolder.clerkName.setText("");

        // Same rule for the user name: the text "null" clears the view.
        if(!datas.get(position).userName.equals("null"))
            viewHolder.userName.setText(datas.get(position).userName);
        else
            viewHolder.userName.setText("");

        // Both timestamps go through getFormatDate with the same pattern, so the start and
        // approval times read alike.
        viewHolder.startTime.setText(ToolBox.getFormatDate(datas.get(position).startTime, "yyyy-MM-dd HH:mm:ss"));

        viewHolder.approveTime.setText(ToolBox.getFormatDate(datas.get(position).approveTime, "yyyy-MM-dd HH:mm:ss"));

        if (itemClickListener != null) {
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the holder's position when the click happens, so the index matches the
                    // current list.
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
                    // Returning true consumes the long press so no normal click follows.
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
