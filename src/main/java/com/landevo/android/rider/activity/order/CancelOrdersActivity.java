/*
 * Lists the rider's orders that are waiting for cancellation confirmation in a pull-to-refresh
 * XRecyclerView, ten at a time. onStart and the refresh gesture load page 0 and replace the list,
 * while load-more advances PAGE and appends. getData fetches on a worker thread and posts the
 * parsed orders back through mHandler. handle() then applies them to the adapter, closes the
 * matching spinner and toggles the empty-state view. PAGE is the only paging state, and all three
 * load paths share it.
 */
package com.landevo.android.rider.activity.order;

import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.landevo.android.rider.R;
import com.landevo.android.rider.activity.BaseActivity;
import com.landevo.android.rider.adapter.homepage.OnGoingOrderListAdpater;
import com.landevo.android.rider.application.MainApplication;
import com.landevo.android.rider.data.PackageData;
import com.landevo.android.rider.data.constant.MessageWhat;
import com.landevo.android.rider.tool.GenData;
import com.landevo.android.rider.tool.ToolBox;
import com.landevo.android.rider.tool.handler.ActivityHandler;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CancelOrdersActivity extends BaseActivity {
    private XRecyclerView orderList;
    /**
     * Empty-state view: after each load, handle() shows it when the adapter holds no rows and
     * hides it otherwise.
     */
    private View defaultSurface;
    private OnGoingOrderListAdpater onGoingOrderListAdpater;

    // page size
    final int SIZE = 10;
    /**
     * Zero-based index of the last requested page. Every full reload resets it to 0 and every
     * load-more increments it first, so after two load-mores the request asks for page 2 with SIZE
     * 10.
     */
    int PAGE = 0;

    /**
     * Created in onCreate and also handed to the adapter; the worker thread in getData posts its
     * results through it.
     */
    private ActivityHandler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cancel_orders);
        showStatusBar();
        // head bar
        RelativeLayout head = (RelativeLayout) findViewById(R.id.head_layout);
        // Sets the head bar's height to the status bar height; the cast holds only while the head
        // layout sits in a LinearLayout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) head.getLayoutParams();
        params.height = getStatusBarHeight();
        head.setLayoutParams(params);
        View back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mHandler = new ActivityHandler(this);
        // bind views
        defaultSurface = findViewById(R.id.defaultSurface);
        orderList = (XRecyclerView) findViewById(R.id.orderList);
        // OnGoingOrderListAdpater
        LinkedList<PackageData> data = new LinkedList<>();
        // The adapter starts with an empty list; rows arrive only through setData or addData in
        // handle().
        onGoingOrderListAdpater = new OnGoingOrderListAdpater(this, data, mHandler);
        orderList.setAdapter(onGoingOrderListAdpater);
        // setLayoutManager
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        orderList.setLayoutManager(layoutManager);
        // bind listener
        orderList.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                // A latitude of -1 counts as having no location fix: no fetch starts, so no
                // message reaches handle() and only a toast appears.
                if (MainApplication.getLat()!=-1) {
                    PAGE = 0;
                    getData(PAGE, SIZE, false, MainApplication.getLat() + "", MainApplication.getLon() + "");
                } else {
                    Toast.makeText(CancelOrdersActivity.this, "定位失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onLoadMore() {
                if (MainApplication.getLat()!=-1) {
                    // PAGE advances before the request is made, whatever the previous page
                    // returned.
                    PAGE++;
                    getData(PAGE, SIZE, true, MainApplication.getLat() + "",  MainApplication.getLon() + "");
                } else {
                    Toast.makeText(CancelOrdersActivity.this, "定位失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Reloads from page 0 each time the activity becomes visible, so coming back from another
     * screen replaces the list; unlike the listener paths, it does not check for a location fix.
     */
    @Override
    public void onStart() {
        super.onStart();
        PAGE = 0;
        getData(PAGE, SIZE, false, MainApplication.getLat() + "", MainApplication.getLon() + "");
    }

    /**
     * Fetches on a new thread and replies with CANCEL_ORDER_LOAD_MORE_DATA when wetherAppend is
     * true, else CANCEL_ORDER_REFRESH. A null result still sends an empty list, so handle() can
     * close the refresh or load-more spinner.
     */
    private void getData(final int page, final int size,
                         final boolean wetherAppend,
                         final String latitude, final String longitude) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Only orders in PICKED_UP or ACCEPT status are requested, further filtered by the
                // URL-encoded cxclToConfirm=true parameter.
                LinkedList<String> packageStatusList = new LinkedList<String>();
                packageStatusList.add("PICKED_UP");
                packageStatusList.add("ACCEPT");
                Object[] data = MainApplication.packageController.getPackageList(packageStatusList, 2000,page,size,
                        "","",latitude,longitude,false, ToolBox.toURLEncoded("cxclToConfirm=true"));
                LinkedList<PackageData> orderData = new LinkedList<>();
                // data[0] must be a JSONArray of order objects. An entry that throws JSONException
                // is skipped, so a page can yield fewer than size orders.
                if (data != null) {
                    // for List form sever, generate the data list
                    for (int i = 0; i < ((JSONArray) data[0]).length(); i++) {
                        try {
                            JSONObject tmpData = ((JSONArray) data[0]).getJSONObject(i);
                            // generate package data
                            orderData.add(GenData.GenPackageData(tmpData));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                Message msg = new Message();
                if (wetherAppend) {
                    msg.what = MessageWhat.CANCEL_ORDER_LOAD_MORE_DATA;
                } else {
                    msg.what = MessageWhat.CANCEL_ORDER_REFRESH;
                }
                Bundle bundle = new Bundle();
                // LinkedList is Serializable, so the whole list can travel in the message Bundle;
                // handle() casts it back under the same "data" key.
                bundle.putSerializable("data", orderData);
                msg.setData(bundle);
                // Sent after every fetch, including an empty one.
                mHandler.sendMessage(msg);
            }
        }).start();
    }

    @Override
    public void handle(Message msg) {
        switch (msg.what) {
            // load from top
            case MessageWhat.CANCEL_ORDER_REFRESH:
                Bundle newData = msg.getData();
                // A refresh replaces the adapter's list; the load-more case below appends instead.
                onGoingOrderListAdpater.setData((LinkedList<PackageData>) (newData.get("data")));
                onGoingOrderListAdpater.notifyDataSetChanged();
                orderList.refreshComplete();
                // Both cases apply the same empty-state rule. A refresh returning 0 orders shows
                // defaultSurface, but a load-more returning 0 keeps it hidden if earlier pages
                // left rows.
                if (onGoingOrderListAdpater.getItemCount() > 0) {
                    defaultSurface.setVisibility(View.GONE);
                } else {
                    defaultSurface.setVisibility(View.VISIBLE);
                }
                break;
            // load more
            case MessageWhat.CANCEL_ORDER_LOAD_MORE_DATA:
                newData = msg.getData();
                onGoingOrderListAdpater.addData((LinkedList<PackageData>) (newData.get("data")));
                onGoingOrderListAdpater.notifyDataSetChanged();
                orderList.loadMoreComplete();
                if (onGoingOrderListAdpater.getItemCount() > 0) {
                    defaultSurface.setVisibility(View.GONE);
                } else {
                    defaultSurface.setVisibility(View.VISIBLE);
                }
                break;
            // Only redraws the current rows; the list itself is left unchanged.
            case MessageWhat.CANCEL_ORDER_SHOW_LEFT_TIME_EVERY_SECOND:
                onGoingOrderListAdpater.notifyDataSetChanged();
                break;
            default:
                break;
        }
    }

}
