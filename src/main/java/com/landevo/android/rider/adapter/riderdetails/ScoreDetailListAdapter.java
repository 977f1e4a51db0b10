/*
 * A ListView BaseAdapter over a list of Integers copied from the constructor's array; getView
 * inflates a row or reuses one tagged with a ViewHolder, but sets no values, so each row shows the
 * layout as inflated.
 */
package com.landevo.android.rider.adapter.riderdetails;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.landevo.android.rider.R;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class ScoreDetailListAdapter extends BaseAdapter {

    private List<Integer> Nums = new ArrayList<Integer>();
    private Context context ;

    /**
     * Copies each array element into the list, so later changes to the array do not affect the
     * adapter; a null array throws NullPointerException.
     */
    public ScoreDetailListAdapter(Integer[] Nums_temp, Context context) {
        this.context = context;
        for(int i=0;i<Nums_temp.length;i++)
            this.Nums.add(Nums_temp[i]);
    }
    @Override
    public int getCount() {
        return Nums != null ? Nums.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns the boxed Integer at that index; an index out of range throws
        // IndexOutOfBoundsException.
        return Nums.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // A new row gets a fresh holder stored as its tag; a recycled row gets its holder back
        // from the tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.score_detail_list_item, null);
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        return convertView;
    }

    class ViewHolder {
        public ImageView image;
        public TextView title;
    }
}
