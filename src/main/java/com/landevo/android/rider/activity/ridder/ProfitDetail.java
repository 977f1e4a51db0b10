/*
 * Shows the rider's cash-flow records as a paged list with pull-to-refresh and load-more. Each
 * load runs getData on a worker thread, which fetches one page of SIZE entries from
 * accountCashFlowController, turns each JSON entry into a ProfitData and posts the batch back as
 * FRESH_DATA or LOAD_MORE_DATA. handle() then replaces or appends the adapter's data and ends the
 * list's refresh or loading state. PAGE is shared between the loading listener and handle(), which
 * rolls it back after a failed load-more. The three tab buttons only move the highlighted
 * underline and do not reload data.
 */
package com.landevo.android.rider.activity.ridder;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.landevo.android.rider.R;
import com.landevo.android.rider.activity.BaseActivity;
import com.landevo.android.rider.adapter.riderdetails.ProfitDetailListAdapter;
import com.landevo.android.rider.application.MainApplication;
import com.landevo.android.rider.data.ProfitData;
import com.landevo.android.rider.data.constant.MessageWhat;
import com.landevo.android.rider.tool.GenData;
import com.landevo.android.rider.tool.handler.ActivityHandler;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class ProfitDetail extends BaseActivity implements  View.OnClickListener{
    View back;
    View chooseDuration;
    View accumulate;
    View oneWeek;
    View oneMonth;
    View line1;
    View line2;
    View line3;
    private XRecyclerView profitDetailList;
    ProfitDetailListAdapter profitDetailListAdapter;
    /**
     * Page size: every request asks for 20 entries.
     */
    final int SIZE = 20;
    /**
     * Zero-based index of the last requested page. Refresh sets it to 0, and each load-more
     * increments it before requesting.
     */
    int PAGE = 0;
    /**
     * Starts empty and is handed to the adapter. Later loads go through the adapter's setData and
     * addData, not through this field.
     */
    LinkedList<ProfitData> profitDataLinkedList =new LinkedList();
    ActivityHandler activityHandler = new ActivityHandler(this);
    GifImageView indicatorView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profit_detail);

        showStatusBar();
        RelativeLayout head = (RelativeLayout) findViewById(R.id.head_layout);
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)head.getLayoutParams();
        param.height = getStatusBarHeight();
        head.setLayoutParams(param);

        indicatorView = (GifImageView) findViewById(R.id.indicator);
        // The loading indicator stays visible until the first FRESH_DATA message arrives, whether
        // or not that load succeeded.
        indicatorView.setVisibility(View.VISIBLE);
        //list
        profitDetailList =(XRecyclerView) findViewById(R.id.profitDetailsList);
        profitDetailListAdapter = new ProfitDetailListAdapter(this,profitDataLinkedList,activityHandler);
        profitDetailList.setAdapter(profitDetailListAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        profitDetailList.setLayoutManager(layoutManager);
        profitDetailList.setLoadingListener(new XRecyclerView.LoadingListener(){
            @Override
            public void onRefresh() {
                // Refresh restarts from page 0 and replaces the list, so pages loaded earlier are
                // dropped.
                PAGE = 0;
                getData(PAGE,SIZE,false);
            }

            @Override
            public void onLoadMore() {
                // The index is advanced before the request. For example, with pages 0 to 2 loaded,
                // PAGE becomes 3 and page 3 is requested; a failure takes it back to 2 in
                // handle().
                PAGE++;
                getData(PAGE,SIZE,true);
            }
        });
        //other controlls
        accumulate = findViewById(R.id.accumulate);
        accumulate.setOnClickListener(this);
        oneWeek = findViewById(R.id.oneWeek);
        oneWeek.setOnClickListener(this);
        oneMonth = findViewById(R.id.oneMonth);
        oneMonth.setOnClickListener(this);
        line1 = findViewById(R.id.line1);
        line2 = findViewById(R.id.line2);
        line3 = findViewById(R.id.line3);
        back = findViewById(R.id.back);
        back.setOnClickListener(this);
        chooseDuration = findViewById(R.id.chooseDuration);
        chooseDuration.setOnClickListener(this);

        //get data
        getData(PAGE, SIZE, false);
    }
    /**
     * page and size are final so the worker's Runnable can capture them. wetherAppend picks the
     * message code, and so whether handle() appends or replaces.
     */
    private void getData(final int page, final int size, final boolean wetherAppend){
        new Thread(new Runnable() {
            @Override
            public void run() {
                LinkedList<ProfitData> profitData = new LinkedList<ProfitData>();
                // A null array marks the request as failed. It is still posted, with an empty
                // list, so handle() can end the refresh or loading state.
                JSONArray profitJSON = MainApplication.accountCashFlowController.getCashFlows(page,size);
                if(profitJSON != null){
                    for(int t =0;t<profitJSON.length();t++){
                        try {
                            JSONObject tmpData = profitJSON.getJSONObject(t);
                            profitData.add(GenData.genProfitData(tmpData));
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                    }
                }
                Message msg = new Message();
                // LOAD_MORE_DATA appends and FRESH_DATA replaces. Both codes must match the cases in
                // handle().
                if(wetherAppend)
                    msg.what = MessageWhat.LOAD_MORE_DATA;
                else
                    msg.what = MessageWhat.FRESH_DATA;
                Bundle bundle = new Bundle();
                // The LinkedList goes in as Serializable, and handle() casts it back to
                // LinkedList<ProfitData>.
                bundle.putSerializable("data",profitData);
                bundle.putBoolean("failed", profitJSON == null);
                msg.setData(bundle);
                activityHandler.sendMessage(msg);
            }
        }).start();
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.accumulate:
                // Each tab gives its own underline one colour and the other two a second colour,
                // so exactly one underline stands out.
                line1.setBackgroundColor(0xffffda44);
                line2.setBackgroundColor(0xffececec);
                line3.setBackgroundColor(0xffececec);
                break;
            case R.id.oneWeek:
                line1.setBackgroundColor(0xffececec);
                line2.setBackgroundColor(0xffffda44);
                line3.setBackgroundColor(0xffececec);
                break;
            case R.id.oneMonth:
                line1.setBackgroundColor(0xffececec);
                line2.setBackgroundColor(0xffececec);
                line3.setBackgroundColor(0xffffda44);
                break;
            case R.id.back:
                onBackPressed();
                break;
            case R.id.chooseDuration:
                Intent intent = new Intent(this, ChooseDuration.class);
                // ChooseDuration is started without asking for a result, so the range picked there
                // is not read back by this screen.
                startActivity(intent);
        }
    }

    @Override
    public void handle(Message msg){
        switch (msg.what){
            case MessageWhat.LOAD_MORE_DATA:
                //append data to list
                Bundle appendData = msg.getData();
                profitDetailListAdapter.addData((LinkedList<ProfitData>)appendData.get("data"));
                profitDetailListAdapter.notifyDataSetChanged();
                // A failed request takes PAGE back, so the next load-more asks for the same page again.
                if (appendData.getBoolean("failed")) {
                    PAGE--;
                }
                profitDetailList.loadMoreComplete();
                break;
            case MessageWhat.FRESH_DATA:
                //replace data
                if(indicatorView.getVisibility() == View.VISIBLE){
                    indicatorView.setVisibility(View.GONE);
                }

                Bundle newData = msg.getData();
                profitDetailListAdapter.setData((LinkedList<ProfitData>)newData.get("data"));
                profitDetailListAdapter.notifyDataSetChanged();
                // A refresh replaces the list with whatever page arrived, which is an empty list
                // when the request failed.
                profitDetailList.refreshComplete();
                break;
        }
    }
}
