/*
 * Withdrawal history list. getData() fetches one page of records on a background thread, turns
 * each JSON object into a record through GenData, and posts the list to activityHandler as
 * FRESH_DATA or LOAD_MORE_DATA. handle() then replaces or extends the adapter's data. PAGE is the
 * shared page cursor: the first load and pull-to-refresh use page 0, each load-more moves it
 * forward, and a failed load-more moves it back. The three duration tabs only move the underline
 * color, and chooseDuration opens a separate screen.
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
import com.landevo.android.rider.adapter.riderdetails.WithdrawRecoredsListAdapter;
import com.landevo.android.rider.application.MainApplication;
import com.landevo.android.rider.data.WithdrawRecord;
import com.landevo.android.rider.data.constant.MessageWhat;
import com.landevo.android.rider.tool.GenData;
import com.landevo.android.rider.tool.handler.ActivityHandler;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

//提现明细
public class WithdrawRecords extends BaseActivity implements View.OnClickListener {

    View chooseDuration;
    View accumulate;
    View oneWeek;
    View oneMonth;
    View line1;
    View line2;
    View line3;
    View back;

    GifImageView indicatorView;

    WithdrawRecoredsListAdapter withdrawRecoredsListAdapter;
    private XRecyclerView withdrawRecordsList;
    /**
     * Number of records asked for in every request.
     */
    final int SIZE = 20;
    /**
     * Zero-based page index. For example, after two load-mores from a fresh list it is 2.
     */
    int PAGE = 0;
    /**
     * The list the adapter is built with; later pages reach the adapter through setData and
     * addData.
     */
    LinkedList<WithdrawRecord> withdrawRecordLinkedList = new LinkedList<>();

    ActivityHandler activityHandler = new ActivityHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw_records);
        showStatusBar();

        RelativeLayout head = (RelativeLayout) findViewById(R.id.head_layout);
        LinearLayout.LayoutParams head_params = (LinearLayout.LayoutParams) head.getLayoutParams();
        head_params.height = getStatusBarHeight();
        head.setLayoutParams(head_params);

        indicatorView = (GifImageView) findViewById(R.id.indicator);
        // Visible until the first page arrives in case FRESH_DATA.
        indicatorView.setVisibility(View.VISIBLE);

        withdrawRecordsList = (XRecyclerView) findViewById(R.id.profitDetailsList);
        withdrawRecoredsListAdapter = new WithdrawRecoredsListAdapter(this, withdrawRecordLinkedList, activityHandler);
        withdrawRecordsList.setAdapter(withdrawRecoredsListAdapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        withdrawRecordsList.setLayoutManager(layoutManager);

        withdrawRecordsList.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                // Refresh starts again at page 0 and asks for the data to be replaced, not
                // appended.
                PAGE = 0;
                getData(PAGE, SIZE, false);
            }

            @Override
            public void onLoadMore() {
                // The index moves forward before the request, so from 0 this asks for page 1 with
                // 20 records.
                PAGE++;
                getData(PAGE, SIZE, true);
            }
        });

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

        getData(PAGE, SIZE, false);
    }

    private void getData(final int page, final int size, final boolean wetherAppend) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                LinkedList<WithdrawRecord> withdrawRecords = new LinkedList<>();
                JSONArray recordsJSON = MainApplication.accountWithdrawController.getWithdrawList(page, size);
                if (recordsJSON != null) {
                    // An element that throws JSONException is skipped, and the rest of the page is
                    // kept.
                    for (int t = 0; t < recordsJSON.length(); t++) {
                        try {
                            JSONObject tmpData = recordsJSON.getJSONObject(t);
                            withdrawRecords.add(GenData.genWithdrawRecord(tmpData));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                Message msg = new Message();
                // LOAD_MORE_DATA appends to the adapter and FRESH_DATA replaces its data; handle()
                // relies on this split.
                if (wetherAppend) {
                    msg.what = MessageWhat.LOAD_MORE_DATA;
                } else {
                    msg.what = MessageWhat.FRESH_DATA;
                }
                Bundle bundle = new Bundle();
                // putSerializable accepts the list because LinkedList implements Serializable;
                // handle() casts it back from the "data" key.
                bundle.putSerializable("data", withdrawRecords);
                // "failed" is true only when the controller returned null. An empty array counts
                // as success and still delivers an empty list.
                bundle.putBoolean("failed", recordsJSON == null);
                msg.setData(bundle);

                activityHandler.sendMessage(msg);
            }
        }).start();
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.accumulate:
                // The chosen tab's underline gets one color and the other two get the other; no
                // data is loaded again.
                line1.setBackgroundColor(0xFFFFDA44);
                line2.setBackgroundColor(0xFFECECEC);
                line3.setBackgroundColor(0xFFECECEC);
                break;

            case R.id.oneWeek:
                line1.setBackgroundColor(0xFFECECEC);
                line2.setBackgroundColor(0xFFFFDA44);
                line3.setBackgroundColor(0xFFECECEC);
                break;

            case R.id.oneMonth:
                line1.setBackgroundColor(0xFFECECEC);
                line2.setBackgroundColor(0xFFECECEC);
                line3.setBackgroundColor(0xFFFFDA44);
                break;

            case R.id.back:
                onBackPressed();
                break;

            case R.id.chooseDuration:
                Intent intent = new Intent(this, ChooseDuration.class);
                startActivity(intent);
                break;
        }

    }

    @Override
    public void handle(Message msg) {
        switch (msg.what) {
            case MessageWhat.FRESH_DATA:
                // Hides the indicator that onCreate showed; later refreshes find it already
                // hidden.
                if (indicatorView.getVisibility() == View.VISIBLE) {
                    indicatorView.setVisibility(View.GONE);
                }

                Bundle newData = msg.getData();
                // FRESH_DATA does not check "failed", so a failed refresh hands setData an empty
                // list.
                withdrawRecoredsListAdapter.setData((LinkedList<WithdrawRecord>) newData.get("data"));
                withdrawRecoredsListAdapter.notifyDataSetChanged();
                // Ends the pull-to-refresh state, also after the first load started by onCreate.
                withdrawRecordsList.refreshComplete();
                break;

            case MessageWhat.LOAD_MORE_DATA:
                Bundle appendData = msg.getData();
                withdrawRecoredsListAdapter.addData((LinkedList<WithdrawRecord>) appendData.get("data"));
                withdrawRecoredsListAdapter.notifyDataSetChanged();
                // Ends the load-more footer even when the page came back empty. A failed request
                // takes PAGE back, so the next load-more asks for the same page again.
                if (appendData.getBoolean("failed")) {
                    PAGE--;
                }
                withdrawRecordsList.loadMoreComplete();
        }
    }
}
