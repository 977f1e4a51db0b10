/*
 * Lays out a score-detail screen with a fixed list and the same three-tab header as the profit
 * screen. onCreate builds a ScoreDetailListAdapter over a constant Integer array, so the list
 * never changes. onClick only recolours the tab underlines, goes back, or opens ChooseDuration. No
 * data is fetched, and nothing is read back from ChooseDuration.
 */
package com.landevo.android.rider.activity.ridder;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.landevo.android.rider.R;
import com.landevo.android.rider.activity.BaseActivity;
import com.landevo.android.rider.adapter.riderdetails.ScoreDetailListAdapter;

@Deprecated
public class ScoreDetail extends BaseActivity implements View.OnClickListener{
    ListView scoreDetailList;
    View chooseDuration;
    View back;
    View accumulate;
    View oneWeek;
    View oneMonth;
    View line1;
    View line2;
    View line3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_score_detail);

        showStatusBar();
        RelativeLayout head = (RelativeLayout) findViewById(R.id.head_layout);
        // The cast requires head_layout's parent to be a LinearLayout. The header is made as tall
        // as the status bar.
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)head.getLayoutParams();
        param.height = getStatusBarHeight();
        head.setLayoutParams(param);

        scoreDetailList = (ListView)findViewById(R.id.scoreDetailList);
        // The list shows exactly these eleven values in this order. The adapter receives the
        // application context rather than the activity.
        Integer[] data = {1,2,3,4,5,6,7,8,91,0,11};

        ScoreDetailListAdapter scoreDetailListAdapter = new ScoreDetailListAdapter(data,getApplicationContext());
        scoreDetailList.setAdapter(scoreDetailListAdapter);
        back = findViewById(R.id.back);
        back.setOnClickListener(this);
        accumulate = findViewById(R.id.accumulate);
        accumulate.setOnClickListener(this);
        oneWeek = findViewById(R.id.oneWeek);
        oneWeek.setOnClickListener(this);
        oneMonth = findViewById(R.id.oneMonth);
        oneMonth.setOnClickListener(this);
        line1 = findViewById(R.id.line1);
        line2 = findViewById(R.id.line2);
        line3 = findViewById(R.id.line3);
        chooseDuration = findViewById(R.id.chooseDuration);
        chooseDuration.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.accumulate:
                // Tapping a tab colours its own underline differently from the other two, leaving
                // one underline distinct. The selection itself is not stored anywhere.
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
                // The activity is opened with startActivity, so any range chosen there does not
                // return to this screen.
                Intent intent = new Intent(this, ChooseDuration.class);
                startActivity(intent);
        }
    }
}
