/*
 * Adapts a LinkedList of BizRegionData to rows that show each region's name. A row view is
 * inflated only when the list offers none to recycle, and the ViewHolder in its tag saves the
 * findViewById on reuse. getData returns the typed entry, so a click handler needs no cast from
 * getItem. A null list counts as empty.
 */
package com.landevo.android.rider.adapter.homepage;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.landevo.android.rider.R;
import com.landevo.android.rider.data.BizRegionData;

import java.util.LinkedList;

/**
 * Business regions near the rider in SendingFood's popup, each row showing its name. The stored
 * handler is never used.
 */
public class BizRegionListAdapter extends BaseAdapter {
    private LinkedList<BizRegionData> datas;
    private Context context;
    private Handler handler;

    public BizRegionListAdapter(Context context, LinkedList<BizRegionData> datas, Handler handler) {
        this.context = context;
        this.datas = datas;
        this.handler = handler;
    }

    /**
     * A position outside the list throws IndexOutOfBoundsException. A null list throws here, even
     * though getCount treats null as empty.
     */
    public BizRegionData getData(int position) {
        return datas.get(position);
    }

    @Override
    public int getCount() {
        return datas != null ? datas.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // Inflating with a null parent drops the layout root's own layout parameters, and the
            // list applies its defaults instead.
            convertView = LayoutInflater.from(context).inflate(R.layout.biz_region_list_item, null);
            viewHolder.name = (TextView) convertView.findViewById(R.id.name);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.name.setText(datas.get(position).name);
        return convertView;
    }

    class ViewHolder {
        private TextView name;
    }
}
