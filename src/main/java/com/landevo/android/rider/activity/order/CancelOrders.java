/*
 * Shows the rider a pull-to-refresh, load-more list of packages in ACCEPT or PICKED_UP status,
 * requested with an extra URL-encoded query flag. onStart and a pull-to-refresh reset the page to
 * 0 and replace the list, while load-more moves to the next page and appends to it. Each fetch
 * runs getData on its own thread, which turns the returned JSON rows into PackageData and posts
 * them through mHandler. handle then updates the adapter, ends the matching refresh or load
 * animation and switches the empty-state view. The adapter is built with the same handler.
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
import com.landevo.android.rider.adapter.order.PackageViewOrderListAdapter;
import com.landevo.android.rider.application.MainApplication;
import com.landevo.android.rider.data.PackageData;
import com.landevo.android.rider.tool.GenData;
import com.landevo.android.rider.tool.ToolBox;
import com.landevo.android.rider.tool.handler.ActivityHandler;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CancelOrders extends BaseActivity {

    /**
     * Empty-state view, shown only when the adapter holds no items after a fetch has been applied.
     */
    private View defaultSurface;
    private XRecyclerView orderList;
    private ActivityHandler mHandler;
    private PackageViewOrderListAdapter packageViewOrderListAdapter;
    /**
     * Rows asked for per request. PAGE is a zero-based page index: for example, after one refresh
     * and two load-mores it is 2, the third page of 10.
     */
    final int SIZE = 10;
    int PAGE = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cancel_orders);
        showStatusBar();
        RelativeLayout head = findViewById(R.id.head_layout);
        // The cast requires the header's parent to be a LinearLayout; its height is set to the
        // status bar height.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) head.getLayoutParams();
        params.height = getStatusBarHeight();
        head.setLayoutParams(params);
        View back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CancelOrders.this.onBackPressed();
            }
        });
        mHandler = new ActivityHandler(this);
        defaultSurface = findViewById(R.id.defaultSurface);
        orderList = findViewById(R.id.orderList);
        LinkedList<PackageData> data = new LinkedList<>();
        // The adapter starts with an empty list and is filled only through handle.
        packageViewOrderListAdapter = new PackageViewOrderListAdapter(this, data, mHandler);
        orderList.setAdapter(packageViewOrderListAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        orderList.setLayoutManager(layoutManager);
        orderList.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                // A latitude of -1 is treated as having no location fix. In that case no request
                // is made and the refresh is ended at once.
                if (MainApplication.getLat() != -1) {
                    PAGE = 0;
                    getData(PAGE, SIZE, false, MainApplication.getLat() + "", MainApplication.getLon() + "");
                } else {
                    Toast.makeText(CancelOrders.this, "定位失败", Toast.LENGTH_SHORT).show();
                    orderList.refreshComplete();
                }
            }

            @Override
            public void onLoadMore() {
                if (MainApplication.getLat() != -1) {
                    PAGE++;
                    getData(PAGE, SIZE, true, MainApplication.getLat() + "", MainApplication.getLon() + "");
                } else {
                    Toast.makeText(CancelOrders.this, "定位失败", Toast.LENGTH_SHORT).show();
                    orderList.loadMoreComplete();
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs each time the screen becomes visible, so returning to it reloads the first page and
        // replaces whatever was loaded before.
        PAGE = 0;
        getData(PAGE, SIZE, false, MainApplication.getLat() + "", MainApplication.getLon() + "");
    }

    /**
     * wetherAppend picks the reply code: 90 appends the rows, 89 replaces the list.
     */
    private void getData(final int page, final int size, final boolean wetherAppend, final String latitude, final String longitude){
        new Thread(new Runnable() {
            @Override
            public void run() {
                LinkedList<String> packageStatusList = new LinkedList<>();
                packageStatusList.add("PICKED_UP");
                packageStatusList.add("ACCEPT");
                // On success the first element of the returned array is the JSONArray of package
                // rows.
                Object[] data = MainApplication.packageController.getPackageList(packageStatusList, 2000, page, size, "", "", latitude, longitude, false, ToolBox.toURLEncoded("cxclToConfirm=true"));
                LinkedList<PackageData> orderData = new LinkedList<>();
                // A null result still posts an empty list, so a refresh clears the list and shows
                // the empty state, while a load-more adds nothing.
                if(data != null) {
                    for (int t = 0; t < ((JSONArray) data[0]).length(); t++) {
                        try {
                            // A row that fails to parse is skipped and the rest of the page is
                            // kept.
                            JSONObject tmpData = ((JSONArray) data[0]).getJSONObject(t);
                            orderData.add(GenData.GenPackageData(tmpData));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                Message msg = new Message();
                if(wetherAppend) {
                    msg.what = 90;
                } else {
                    msg.what = 89;
                }
                Bundle bundle = new Bundle();
                // LinkedList is Serializable, so the whole list travels inside the bundle.
                bundle.putSerializable("data", orderData);
                msg.setData(bundle);
                mHandler.sendMessage(msg);
            }
        }).start();
    }

    @Override
    public void handle(Message msg) {
        switch (msg.what) {
            case 89: {
                Bundle newData = msg.getData();
                // setData swaps in the new first page.
                packageViewOrderListAdapter.setData((LinkedList<PackageData>) newData.get("data"));
                packageViewOrderListAdapter.notifyDataSetChanged();
                orderList.refreshComplete();
                // Checked after every replace or append, so the empty state follows the adapter's
                // total count.
                if (packageViewOrderListAdapter.getItemCount() > 0) {
                    defaultSurface.setVisibility(View.GONE);
                } else {
                    defaultSurface.setVisibility(View.VISIBLE);
                }
                break;
            }
            case 90: {
                Bundle appendData = msg.getData();
                packageViewOrderListAdapter.addData((LinkedList<PackageData>) appendData.get("data"));
                packageViewOrderListAdapter.notifyDataSetChanged();
                orderList.loadMoreComplete();
                if (packageViewOrderListAdapter.getItemCount() > 0) {
                    defaultSurface.setVisibility(View.GONE);
                } else {
                    defaultSurface.setVisibility(View.VISIBLE);
                }
                break;
            }
            // Redraws the current rows without fetching anything.
            case 91: {
                packageViewOrderListAdapter.notifyDataSetChanged();
                break;
            }
        }
    }
}
