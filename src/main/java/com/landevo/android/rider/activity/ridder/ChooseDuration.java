/*
 * Lets the user pick a date range or a month with one shared wheel picker, and writes the
 * confirmed date into the field that opened it. onClick records the tapped field in inputBegin and
 * shows the picker. The picker's select callback formats the date through getTime and uses
 * inputBegin to choose which field to fill. Two toggle buttons swap which of the two choice panels
 * is visible.
 */
package com.landevo.android.rider.activity.ridder;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.TimePickerView;
import com.landevo.android.rider.R;
import com.landevo.android.rider.activity.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ChooseDuration extends BaseActivity implements View.OnClickListener {
    private View back;
    /**
     * One picker serves all three fields and does not know which one opened it, so the target
     * field is read from inputBegin when a date is confirmed.
     */
    private TimePickerView pvTime;
    private TextView beginTime;
    private TextView endTime;
    private TextView month;
    private View chooseOnDate;
    private View chooseOnMonth;
    private View baseOnDate;
    private View baseOnMonth;
    /*
        #-1:not used; 1: begin time; 2: end time; 3:choose month
     */
    private int inputBegin = -1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_duration);

        showStatusBar();
        RelativeLayout head = (RelativeLayout) findViewById(R.id.head_layout);
        // The cast requires head_layout's parent to be a RelativeLayout; the header is then made
        // exactly as tall as getStatusBarHeight reports.
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)head.getLayoutParams();
        param.height = getStatusBarHeight();
        head.setLayoutParams(param);

        init();
    }

    public void init(){
        back = findViewById(R.id.back);
        back.setOnClickListener(this);
        beginTime = (TextView) findViewById(R.id.beginTime);
        endTime = (TextView) findViewById(R.id.endTime);
        month = (TextView) findViewById(R.id.month);
        beginTime.setOnClickListener(this);
        endTime.setOnClickListener(this);
        month.setOnClickListener(this);
        //time picker
        pvTime = new TimePickerView.Builder(this, new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {//选中事件回调
                String time = getTime(date);
                // While inputBegin is still -1, before any field is tapped, no branch matches and
                // no text changes.
                if(inputBegin == 1){
                    beginTime.setText(time);
                }else if(inputBegin == 2){
                    endTime.setText(time);
                }else if(inputBegin == 3){
                    // The month field gets the same year-month-day string as the range fields,
                    // because the picker type and getTime are shared.
                    month.setText(time);
                }
            }
        }).setType(TimePickerView.Type.YEAR_MONTH_DAY)//default is all
                .setCancelText("取消")
                .setSubmitText("确定")
                .setContentSize(20)
                .setTitleSize(20)
                .setOutSideCancelable(true)
                .isCyclic(true)
                .setTextColorCenter(0xff000000)
                .setTitleColor(0xff000000)
                .setSubmitColor(0xff0000ff)
                .setCancelColor(0xff0000ff)
                .isCenterLabel(false)
                .build();
        //default time
        pvTime.setDate(Calendar.getInstance());

        chooseOnDate = findViewById(R.id.chooseOnDate);
        chooseOnMonth = findViewById(R.id.chooseOnMonth);
        baseOnDate = findViewById(R.id.basedOnDate);
        baseOnMonth = findViewById(R.id.basedOnMonth);
        baseOnMonth.setOnClickListener(this);
        baseOnDate.setOnClickListener(this);
    }

    public String getTime(Date date) {//可根据需要自行截取数据显示
        // The pattern gives a four-digit year and a two-digit month and day, each followed by its
        // year, month or day character. A new formatter is built on each call and uses the default
        // locale and time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日");
        return format.format(date);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.back:
                super.onBackPressed();
                break;
            case R.id.basedOnDate:
                // basedOnDate shows the month panel and basedOnMonth shows the date panel, each
                // hiding the other, so exactly one panel is visible after either tap.
                chooseOnDate.setVisibility(View.GONE);
                chooseOnMonth.setVisibility(View.VISIBLE);
                break;
            case R.id.basedOnMonth:
                chooseOnMonth.setVisibility(View.GONE);
                chooseOnDate.setVisibility(View.VISIBLE);
                break;
            case R.id.beginTime:
                // Set before show() because the select callback fires later. Dismissing the picker
                // leaves the value set, but the next tap on a field overwrites it.
                inputBegin = 1;
                pvTime.show();
                break;
            case R.id.endTime:
                inputBegin = 2;
                pvTime.show();
                break;
            case R.id.month:
                inputBegin = 3;
                pvTime.show();
                break;
        }
    }
}
