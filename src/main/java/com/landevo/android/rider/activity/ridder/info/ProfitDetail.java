/*
 * Shows the rider's cash-flow entries in a paged list that supports pull-to-refresh and load-more.
 * getData fetches one page on a worker thread, converts each JSON entry with GenData.genProfitData
 * and posts 28 (replace) or 29 (append) with the list and a failed flag; handle updates the
 * adapter and ends the list's loading state. PAGE is shared between the loading listener and
 * handle: refresh resets it, load-more raises it before fetching, and a failed append lowers it
 * again. The three tab views only move the highlight line.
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
import com.landevo.android.rider.adapter.riderdetails.ProfitDetailListAdapter;
import com.landevo.android.rider.application.MainApplication;
import com.landevo.android.rider.data.ProfitData;
import com.landevo.android.rider.tool.GenData;
import com.landevo.android.rider.tool.handler.ActivityHandler;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class ProfitDetail extends BaseActivity implements View.OnClickListener {

    View chooseDuration;
    View back;
    View oneWeek;
    View oneMonth;
    View accumulate;
    View line1;
    View line2;
    View line3;

    GifImageView indicatorView;

    private XRecyclerView profitDetailList;
    ProfitDetailListAdapter profitDetailListAdapter;

    /**
     * Page size 20, with PAGE as a zero-based page index into getCashFlows.
     */
    final int SIZE=20;
    int PAGE=0;
    LinkedList<ProfitData> profitDataLinkedList=new LinkedList<>();

    ActivityHandler activityHandler=new ActivityHandler(this);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profit_detail);

        showStatusBar();
        RelativeLayout headLayout=(RelativeLayout)findViewById(R.id.head_layout);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) headLayout.getLayoutParams();
        params.height = getStatusBarHeight();
        headLayout.setLayoutParams(params);

        indicatorView=(GifImageView)findViewById(R.id.indicator);
        // The indicator stays visible until the first replace result arrives as message 28.
        indicatorView.setVisibility(View.VISIBLE);

        //收益明细列表
        profitDetailList =(XRecyclerView) findViewById(R.id.profitDetailsList);
        profitDetailListAdapter=new ProfitDetailListAdapter(this,profitDataLinkedList,activityHandler);
        profitDetailList.setAdapter(profitDetailListAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getApplicationContext());
        profitDetailList.setLayoutManager(layoutManager);

        //加载监视器
        profitDetailList.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                // A refresh starts from page 0 and replaces the whole list.
                PAGE=0;
                getData(PAGE,SIZE,false);
            }

            @Override
            public void onLoadMore() {
                // PAGE rises before the request. After the first load, load-more asks for page 1;
                // if that fails, handle sets PAGE back to 0, so the next load-more asks for page 1
                // again.
                PAGE++;
                getData(PAGE,SIZE,true);
            }
        });

        accumulate=findViewById(R.id.accumulate);
        accumulate.setOnClickListener(this);

        oneWeek=findViewById(R.id.oneWeek);
        oneWeek.setOnClickListener(this);

        oneMonth=findViewById(R.id.oneMonth);
        oneMonth.setOnClickListener(this);

        line1=findViewById(R.id.line1);
        line2=findViewById(R.id.line2);
        line3=findViewById(R.id.line3);

        back=findViewById(R.id.back);
        back.setOnClickListener(this);

        chooseDuration=findViewById(R.id.chooseDuration);
        chooseDuration.setOnClickListener(this);

        // The first load fetches page 0 in replace mode.
        getData(PAGE,SIZE,false);
    }

    private void getData(final int page, final int size , final boolean wetherAppend){
        new Thread(new Runnable() {
            @Override
            public void run() {

                // An entry that throws a JSONException is skipped, so a page can hold fewer than
                // size items; a null array yields an empty list and failed set to true.
                LinkedList<ProfitData> profitData=new LinkedList<>();
                JSONArray profitJSON= MainApplication.accountCashFlowController.getCashFlows(page,size);
                if(profitJSON!=null) {
                    for (int t = 0; t < profitJSON.length(); ++t) {
                        try {
                            JSONObject tmpData = profitJSON.getJSONObject(t);
                            profitData.add(GenData.genProfitData(tmpData));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                Message msg=new Message();
                if(wetherAppend) msg.what=29;
                else  msg.what=28;

                Bundle bundle=new Bundle();
                // A LinkedList is Serializable, so the list can travel in the Bundle; handle casts
                // it back to the same type.
                bundle.putSerializable("data",profitData);
                // Only case 29 reads this flag; case 28 installs whatever list arrived.
                bundle.putBoolean("failed", profitJSON == null);
                msg.setData(bundle);
                activityHandler.sendMessage(msg);
            }
        }).start();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.chooseDuration:
                Intent intent=new Intent(this,ChooseDuration.class);
                startActivity(intent);
                break;
            case R.id.back:
                onBackPressed();
                break;
            case R.id.oneWeek:
                // line1 marks accumulate, line2 oneWeek and line3 oneMonth; the chosen tab's line
                // gets the highlight colour and the others the grey. No data is reloaded.
                line1.setBackgroundColor(0xffececec);
                line2.setBackgroundColor(0xffffda44);
                line3.setBackgroundColor(0xffececec);
                break;
            case R.id.oneMonth:
                line1.setBackgroundColor(0xffececec);
                line2.setBackgroundColor(0xffececec);
                line3.setBackgroundColor(0xffffda44);
                break;
            case R.id.accumulate:
                line1.setBackgroundColor(0xffffda44);
                line2.setBackgroundColor(0xffececec);
                line3.setBackgroundColor(0xffececec);
                break;
        }
    }

    @Override
    public void handle(Message msg) {
        switch (msg.what){
            case 28:
                if(indicatorView.getVisibility()==View.VISIBLE) {
                    indicatorView.setVisibility(View.GONE);
                }
                Bundle newData=msg.getData();
                // Replaces the adapter's data, then refreshComplete ends the pull-to-refresh
                // state.
                profitDetailListAdapter.setData((LinkedList<ProfitData>)newData.get("data"));
                profitDetailListAdapter.notifyDataSetChanged();
                profitDetailList.refreshComplete();
                break;
            case 29:
                Bundle appendData=msg.getData();
                // The new entries are added after the existing ones, even when the list is empty.
                profitDetailListAdapter.addData((LinkedList<ProfitData>)appendData.get("data"));
                profitDetailListAdapter.notifyDataSetChanged();
                // A failed request takes PAGE back, so the next load-more asks for the same page again.
                if (appendData.getBoolean("failed")) {
                    PAGE--;
                }
                // This ends the load-more state whether the page succeeded or failed.
                profitDetailList.loadMoreComplete();
                break;
        }
    }
}
