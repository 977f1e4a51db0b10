/*
 * Binds a list of strings to RecyclerView cells, one number text per cell. Each cell inflates
 * upper_limit_chooser_item against its parent without attaching it, so the layout's own size rules
 * apply. A null list shows no cells.
 */
package com.landevo.android.rider.adapter.homepage;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.landevo.android.rider.R;

import java.util.List;

/**
 * The upper-limit choices of SendingFood's horizontal list, one number per cell.
 */
@Deprecated
public class UpperLimitChooserAdapter extends RecyclerView.Adapter<UpperLimitChooserAdapter.ViewHolder> {
    private List<String> datas;

    public UpperLimitChooserAdapter(List<String> datas) {
        this.datas = datas;
    }

    /**
     * Finds the num TextView once at creation, so binding a cell only sets its text.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView num;

        public ViewHolder(View view) {
            super(view);
            num = (TextView) view.findViewById(R.id.num);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.upper_limit_chooser_item, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // The string is shown exactly as given; nothing parses or formats it here.
        viewHolder.num.setText(datas.get(position));
    }

    @Override
    public int getItemCount() {
        return datas != null ? datas.size() : 0;
    }
}
