/*
 * Shows a duration form with begin-date, end-date and month fields, all filled from one shared
 * year-month-day TimePickerView. Before the picker opens, inputBegin records which field was
 * tapped, and the picker's select callback writes the formatted date into that field. Two toggles
 * switch between the by-date and by-month panels. The chosen values are only displayed; nothing is
 * saved or returned to a caller.
 */
package com.landevo.android.rider.activity.ridder.functional;

import android.graphics.Color;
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

public class ChooseDuration extends BaseActivity implements View.OnClickListener{
    private View back;
    private TextView beginTime;
    private TextView endTime;
    private TextView month;
    private View chooseOnDate;
    private View chooseOnMonth;
    private View baseOnDate;
    private View baseOnMonth;
    private TimePickerView pvTime;
    /**
     * Selects which field the next picker choice fills: 1 is the begin date, 2 the end date and 3
     * the month. The starting value of -1 matches no branch, so a selection before any tap changes
     * nothing.
     */
    private int inputBegin = -1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_duration);
        showStatusBar();
        RelativeLayout head = (RelativeLayout) this.findViewById(R.id.head_layout);
        // In this layout the head's parent is a RelativeLayout, so the params are cast to
        // RelativeLayout.LayoutParams; a different parent type would throw ClassCastException.
        RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams)head.getLayoutParams();
        linearParams.height = getStatusBarHeight();
        head.setLayoutParams(linearParams);
        init();
    }
    public void init(){
        back=findViewById(R.id.back);
        back.setOnClickListener(this);
        beginTime = (TextView) findViewById(R.id.beginTime);
        endTime = (TextView) findViewById(R.id.endTime);
        month = (TextView) findViewById(R.id.month);
        //设置监听
        beginTime.setOnClickListener(this);
        endTime.setOnClickListener(this);
        month.setOnClickListener(this);
        //时间选择器
        pvTime = new TimePickerView.Builder(this, new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {//选中事件回调
                String time = getTime(date);
                if(inputBegin == 1){
                    beginTime.setText(time);
                }
                else if(inputBegin == 2)
                {
                    endTime.setText(time);
                }else if(inputBegin == 3){
                    month.setText(time);
                }
            }
        })
                .setType(TimePickerView.Type.YEAR_MONTH_DAY)
                .setCancelText("取消")
                .setSubmitText("确定")
                .setContentSize(20)
                .setTitleSize(20)
                .setOutSideCancelable(true)
                .isCyclic(true)
                .setTextColorCenter(Color.BLACK)
                .setTitleColor(Color.BLACK)
                .setSubmitColor(Color.BLUE)
                .setCancelColor(Color.BLUE)
                .isCenterLabel(false)
                .build();

        // The picker is set to the current date once, here at init.
        pvTime.setDate(Calendar.getInstance());
        chooseOnDate = findViewById(R.id.chooseOnDate);
        chooseOnMonth = findViewById(R.id.chooseOnMonth);
        baseOnDate = findViewById(R.id.basedOnDate);
        baseOnMonth = findViewById(R.id.basedOnMonth);
        baseOnMonth.setOnClickListener(this);
        baseOnDate.setOnClickListener(this);
    }
    /**
     * Formats the date as a four-digit year and a two-digit month and day, each followed by its
     * Chinese unit character; month 3, day 7 become "03" and "07". The month field also receives
     * this full date.
     */
    public String getTime(Date date) {//可根据需要自行截取数据显示
        SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日");
        return format.format(date);
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.back:
                onBackPressed();
                break;
            case R.id.beginTime:
                // Each field tap stores its slot number before showing the shared picker, and the
                // picker's callback uses that number to pick the target.
                inputBegin = 1;
                //时间选择器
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
            // Each toggle hides its own panel and shows the other: basedOnDate reveals the
            // by-month panel, and basedOnMonth reveals the by-date panel.
            case R.id.basedOnDate:
                chooseOnDate.setVisibility(View.GONE);
                chooseOnMonth.setVisibility(View.VISIBLE);
                break;
            case R.id.basedOnMonth:
                chooseOnMonth.setVisibility(View.GONE);
                chooseOnDate.setVisibility(View.VISIBLE);
                break;
        }
    }
}
