/*
 * Lists an order's sources as labelled rows, each with a checkbox whose state is kept in the
 * sendtags table under the order id and the row position. The caller passes in the positions
 * already saved. Checking or unchecking a row writes to the table and updates that same list, so
 * the caller's in-memory copy stays in step with the database until the table is read again.
 */
package com.landevo.android.rider.adapter.working;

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
    /**
     * Source rows; getCount treats null as empty, but getItem and getView index the list directly.
     */
    private LinkedList<OrderSourceData> Nums = new LinkedList<OrderSourceData>();
    private Context context;
    /**
     * Positions currently tagged. The constructor stores the caller's list object itself, so
     * changes made here are seen by the caller.
     */
    LinkedList<Integer> indexs=new LinkedList<>();
    /**
     * Order id, written as orderId in every sendtags row this adapter inserts or deletes.
     */
    String id;
    Sqlite dbHelper;

    public OrderSourceListAdapter(LinkedList<OrderSourceData> nums, LinkedList<Integer> indexs, String id, Context context) {
        this.context = context;
        this.Nums = nums;
        this.indexs =indexs;
        this.id=id;
        dbHelper = new Sqlite(this.context);
    }


    @Override
    public int getCount() {
        return Nums != null ? Nums.size() : 0;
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
        ViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.order_source_list_item, null);
            viewHolder.source = (TextView) convertView.findViewById(R.id.source);
            viewHolder.checkSending = (CheckBox) convertView.findViewById(R.id.checkSending);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Set on every bind because rows are recycled. indexs holds the positions already saved in
        // sendtags for this order. The recycled row's listener is dropped first, so this does not
        // write for the row's former position.
        viewHolder.checkSending.setOnCheckedChangeListener(null);
        if(indexs.contains(position)){
            viewHolder.checkSending.setChecked(true);
        }else{
            viewHolder.checkSending.setChecked(false);
        }

        // Each toggle opens the writable database, runs one statement keyed by (id, position) and
        // closes it again. The row position, not the sourceId, is what is stored as myIndex.
        viewHolder.checkSending.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    String sql = "insert into sendtags(orderId,myIndex) values(?,?)";
                    db.execSQL(sql, new Object[]{String.valueOf(id), String.valueOf(position)});
                    db.close();
                    indexs.add(position);
                }else {
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    String sql = "delete from sendtags where orderId=? and myIndex=?";
                    db.execSQL(sql, new Object[]{String.valueOf(id), String.valueOf(position)});
                    db.close();
                    // Integer.valueOf makes this call remove(Object), so the matching value is
                    // dropped; a plain int would select remove(int) and drop whatever element sits
                    // at that index.
                    indexs.remove(Integer.valueOf(position));
                }
            }
        });
        // The label is a fixed prefix chosen by orderSourceType, then "#" and the sourceId; for
        // example, type OTHER with sourceId 42 shows 其他#42. Any other type leaves the text
        // untouched, so a recycled row keeps its earlier label.
        if(Nums.get(position).orderSourceType.equals("ELEME")) {
            viewHolder.source.setText("饿了么#"+Nums.get(position).sourceId);
        }else  if(Nums.get(position).orderSourceType.equals("MEITUAN")){
            viewHolder.source.setText("美团#"+Nums.get(position).sourceId);
        }else  if(Nums.get(position).orderSourceType.equals("OTHER")){
            viewHolder.source.setText("其他#"+Nums.get(position).sourceId);
        }
        return convertView;
    }

    class ViewHolder {
        TextView source;
        CheckBox checkSending;
    }
}
