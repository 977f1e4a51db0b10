package com.landevo.android.rider.adapter.working;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.landevo.android.rider.R;
import com.landevo.android.rider.data.OrderData;

import java.util.LinkedList;
import java.util.List;

/**
 * The rows of OrderDetail: PackageDetailListAdapter's rows (orders, photos, summary row) without
 * a package id and a handler. With neither, cancellations cannot be confirmed or rejected here, so
 * their buttons stay hidden.
 */
public class OrderDetailListAdapter extends PackageDetailListAdapter {

    public OrderDetailListAdapter(List<String[]> merchantIndex, LinkedList<OrderData> orders, String[] profitData, Activity context) {
        super(null, merchantIndex, orders, profitData, context, null);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        view.findViewById(R.id.cancelConfirmation).setVisibility(View.GONE);
        return view;
    }
}
