/*
 * Shows the rider's withdrawal records as a paged list that supports pull-to-refresh and
 * load-more. onCreate and the list's loading listener call getData. getData fetches one page on a
 * worker thread and posts it to activityHandler with code 28 (replace) or 29 (append). handle
 * applies the posted records to the adapter and ends the list's refresh or load-more animation.
 * PAGE is shared between the listener and handle, and a failed append moves it back one page. The
 * tab views only recolour their line views and never reload data.
 */
package com.landevo.android.rider.activity.ridder.info;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.landevo.android.rider.R;
import com.landevo.android.rider.activity.BaseActivity;
import com.landevo.android.rider.activity.ridder.functional.ChooseDuration;
import com.landevo.android.rider.adapter.riderdetails.WithdrawRecoredsListAdapter;
import com.landevo.android.rider.application.MainApplication;
import com.landevo.android.rider.data.WithdrawRecord;
import com.landevo.android.rider.tool.GenData;
import com.landevo.android.rider.tool.handler.ActivityHandler;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class WithdrawRecords extends BaseActivity implements View.OnClickListener {
    /**
     * Page size sent with every request, so each call asks for at most 20 records.
     */
    final int SIZE = 20;
    private XRecyclerView withdrawRecordsList;
    WithdrawRecoredsListAdapter withdrawRecoredsListAdapter;
    /**
     * Index of the page that was last requested. It starts at 0, refresh resets it and each
     * load-more raises it before the request is made.
     */
    int PAGE = 0;
    /**
     * The adapter is built over this list. Later data reaches the adapter through setData and
     * addData rather than through this field.
     */
    LinkedList<WithdrawRecord> withdrawRecordLinkedList = new LinkedList<>();
    ActivityHandler activityHandler = new ActivityHandler(this);
    View accumulate, oneWeek, oneMonth, line1, line2, line3, chooseDuration;
    View back;
    GifImageView indicatorView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw_records);

        // The head view's height is set to the status bar height, so the content sits below the
        // status bar.
        showStatusBar();
        RelativeLayout head = (RelativeLayout) findViewById(R.id.head_layout);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)head.getLayoutParams();
        params.height = getStatusBarHeight();
        head.setLayoutParams(params);

        indicatorView = (GifImageView) findViewById(R.id.indicator);
        // The loading indicator stays visible until the first code-28 result reaches handle.
        indicatorView.setVisibility(View.VISIBLE);

        withdrawRecordsList = (XRecyclerView) findViewById(R.id.profitDetailsList);

        withdrawRecoredsListAdapter = new WithdrawRecoredsListAdapter(this, withdrawRecordLinkedList, activityHandler);
        withdrawRecordsList.setAdapter(withdrawRecoredsListAdapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        withdrawRecordsList.setLayoutManager(layoutManager);

        withdrawRecordsList.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                // A refresh starts again from page 0, and its result replaces the list rather than
                // adding to it.
                PAGE = 0;
                getData(PAGE, SIZE, false);

            }
            @Override
            public void onLoadMore() {
                // PAGE is raised before the request, so after two load-mores the call asks for
                // page 2.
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
    /**
     * Runs the request off the main thread and hands the result to the UI thread as a message.
     * wetherAppend decides the code: true gives 29 (append) and false gives 28 (replace).
     */
    private void getData(final int page, final int size, final boolean wetherAppend){
        new Thread(new Runnable() {
            @Override
            public void run() {
                LinkedList<WithdrawRecord> withdrawRecords = new LinkedList<>();
                JSONArray profitJSON = MainApplication.accountWithdrawController.getWithdrawList(page, size);
                // A null array marks a failed request. In that case the message still goes out,
                // with an empty list and failed set to true.
                if(profitJSON != null){
                    for(int t = 0; t < profitJSON.length(); t++){
                        try {
                            // Each element is converted on its own, so a malformed element is
                            // logged and skipped while the rest of the page is kept.
                            JSONObject tmpData = profitJSON.getJSONObject(t);
                            withdrawRecords.add(GenData.genWithdrawRecord(tmpData));

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                Message message = new Message();
                if(wetherAppend){
                    message.what = 29;
                }else{
                    message.what = 28;
                }
                Bundle bundle = new Bundle();
                bundle.putSerializable("data", withdrawRecords);
                // Lets handle tell a failed request apart from a page that was simply empty.
                bundle.putBoolean("failed", profitJSON == null);
                message.setData(bundle);
                activityHandler.sendMessage(message);

            }
        }).start();
    }

    @Override
    public void onClick(View view) {
        // The three tabs only move the highlight colour among line1, line2 and line3. No new data
        // is fetched for the chosen period.
        switch (view.getId()){
            case R.id.accumulate:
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
                // Opens ChooseDuration as a plain activity. No result is read back here.
                Intent intent = new Intent(this, ChooseDuration.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public void handle(Message message) {
        switch (message.what){
            case 28:
                // The indicator is hidden here, so it disappears on the first replace result, even
                // one that failed.
                if(indicatorView.getVisibility() == View.VISIBLE){
                    indicatorView.setVisibility(View.GONE);
                }
                Bundle newData = message.getData();
                withdrawRecoredsListAdapter.setData((LinkedList<WithdrawRecord>) newData.get("data"));
                withdrawRecoredsListAdapter.notifyDataSetChanged();
                withdrawRecordsList.refreshComplete();
                break;
            case 29:
                Bundle appendData = message.getData();
                withdrawRecoredsListAdapter.addData((LinkedList<WithdrawRecord>) appendData.get("data"));
                withdrawRecoredsListAdapter.notifyDataSetChanged();
                // A failed request takes PAGE back, so the next load-more asks for the same page again.
                if (appendData.getBoolean("failed")) {
                    // For example, if page 2 fails, PAGE drops back to 1, and the next load-more
                    // requests page 2 again.
                    PAGE--;
                }
                withdrawRecordsList.loadMoreComplete();
                break;
            default:
                break;
        }
    }
}
