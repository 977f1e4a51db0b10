/*
 * Shows an order's sources as checkable rows and keeps the checked set in two places at once: the
 * indexs list of row positions and the sendtags table, keyed by the order id given to the
 * constructor. Both lists are the caller's own objects, so the caller sees every toggle made in
 * indexs. Each toggle writes to SQLite synchronously on the calling thread and opens and closes
 * the database for every change.
 */
package com.landevo.android.rider.adapter.order;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.landevo.android.rider.R;
import com.landevo.android.rider.data.OrderSourceData;
import com.landevo.android.rider.tool.database.Sqlite;

import java.util.LinkedList;

public class OrderSourceListAdapter extends BaseAdapter {
    private Context context;
    /**
     * The rows to show; getCount treats null as empty.
     */
    private LinkedList<OrderSourceData> Nums = new LinkedList<>();
    /**
     * Positions shown as checked when bound. Toggling writes to the database and to this list.
     */
    LinkedList<Integer> indexs = new LinkedList<>();
    /**
     * Created once per adapter from the constructor's context.
     */
    Sqlite dbHelper;
    /**
     * Written as orderId with every insert and delete.
     */
    String id;

    public OrderSourceListAdapter(LinkedList<OrderSourceData> Nums,LinkedList<Integer> indexs,String ID,Context context)
    {
        this.context = context;
        this.Nums = Nums;
        this.indexs = indexs;
        this.id = ID;
        dbHelper = new Sqlite(this.context);
    }

    @Override
    public int getCount() {
        return Nums != null ? Nums.size(): 0;
    }

    @Override
    public Object getItem(int position) {
        return Nums.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // 注意这里 如果不用viewHolder 来提高效率会看到明显的字模糊了 会闪烁 很不好的体验
        ViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.order_source_list_item, null);
            viewHolder.source = (TextView) convertView.findViewById(R.id.source);
            viewHolder.checkSending = (CheckBox)convertView.findViewById(R.id.checkSending);
            convertView.setTag(viewHolder);
        }else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The recycled row's listener is dropped first, so this does not write for the row's
        // former position.
        viewHolder.checkSending.setOnCheckedChangeListener(null);
        // contains compares boxed Integers by value and scans the whole list on each bind.
        if(indexs.contains(position)){
            viewHolder.checkSending.setChecked(true);
        }
        else {
            viewHolder.checkSending.setChecked(false);
        }
        // The listener captures this bind's position, and that position is what gets stored as
        // myIndex.
        viewHolder.checkSending.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    String sql = "insert into sendtags(orderId,myIndex) values(?,?)";
                    // Positions are stored as text in myIndex, so a tag points to a place in Nums
                    // and names the same source only while Nums keeps its order.
                    db.execSQL(sql, new Object[]{String.valueOf(id), String.valueOf(position)});
                    db.close();
                    // indexs is updated only after execSQL returns, so a write that throws leaves
                    // indexs unchanged.
                    indexs.add(position);
                } else {
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    String sql = "delete from sendtags where orderId=? and myIndex=?";
                    db.execSQL(sql, new Object[]{String.valueOf(id), String.valueOf(position)});
                    db.close();
                    // Integer.valueOf makes this remove(Object), which deletes the value: with
                    // indexs [0, 2] and position 2 it leaves [0], while remove(int) would try
                    // index 2 and throw IndexOutOfBoundsException.
                    indexs.remove(Integer.valueOf(position));
                }
            }
        });

        // This uses the same label mapping as the order list, so unlisted codes get the EXPRESS
        // label and a null orderSourceType throws NullPointerException.
        if(Nums.get(position).orderSourceType.equals("ELEME")){
            viewHolder.source.setText("饿了么#"+Nums.get(position).sourceId);
        }else if(Nums.get(position).orderSourceType.equals("MEITUAN")){
            viewHolder.source.setText("美团#"+Nums.get(position).sourceId);
        }else if (Nums.get(position).orderSourceType.equals("OTHER")) {
            viewHolder.source.setText("其他#"+Nums.get(position).sourceId);
        }else if (Nums.get(position).orderSourceType.equals("WECHAT")) {
            viewHolder.source.setText("星河速递#"+Nums.get(position).sourceId);
        }else {
            switch (Nums.get(position).orderSourceType) {
                case "CAINIAO":viewHolder.source.setText("菜鸟#"+Nums.get(position).sourceId);break;
                case "SFEXP":viewHolder.source.setText("顺丰#"+Nums.get(position).sourceId);break;
                case "STEXP":viewHolder.source.setText("申通#"+Nums.get(position).sourceId);break;
                case "YTEXP":viewHolder.source.setText("圆通#"+Nums.get(position).sourceId);break;
                case "YDEXP":viewHolder.source.setText("韵达#"+Nums.get(position).sourceId);break;
                case "ZTEXP":viewHolder.source.setText("中通#"+Nums.get(position).sourceId);break;
                case "EMSEXP":viewHolder.source.setText("EMS#"+Nums.get(position).sourceId);break;
                case "EXPRESS":viewHolder.source.setText("快递#"+Nums.get(position).sourceId);break;
                default:viewHolder.source.setText("快递#"+Nums.get(position).sourceId);break;
            }
        }
        return convertView;
    }



    /**
     * Cached per row view through setTag, so recycled rows skip findViewById.
     */
    class ViewHolder {
        TextView source;
        CheckBox checkSending;

    }
}
