/*
 * Shows a confirmation page after a rider application is submitted, sizing its header to the
 * status-bar height as the form does and closing when the confirm button is pressed.
 */
package com.landevo.android.rider.activity.registration;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.landevo.android.rider.R;
import com.landevo.android.rider.activity.BaseActivity;

// 用于提交骑手申请后弹出，点击确认关闭
public class RegisterConfirmation extends BaseActivity {
    View confirm;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg_confirm);

        showStatusBar();
        RelativeLayout headLayout = (RelativeLayout) findViewById(R.id.head_layout);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)headLayout.getLayoutParams();
        layoutParams.height=getStatusBarHeight();
        headLayout.setLayoutParams(layoutParams);

        confirm = findViewById(R.id.confirm);
        // finish() returns to whatever screen is below, since RegisterAsStudent finished itself
        // before this opened.
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

}
