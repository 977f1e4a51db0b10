/*
 * Displays the signed-in rider's profile from static fields on MainApplication and lets the rider
 * reopen a registration form to change it. onCreate fills each view once, and nothing here
 * refreshes them later. The change-info button picks the form by riderType, and the back button
 * returns through onBackPressed.
 */
package com.landevo.android.rider.activity.ridder;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landevo.android.rider.R;
import com.landevo.android.rider.activity.BaseActivity;
import com.landevo.android.rider.activity.registration.RegSociety;
import com.landevo.android.rider.activity.registration.RegStudent;
import com.landevo.android.rider.application.MainApplication;
import com.landevo.android.rider.data.constant.RiderStatus;
import com.landevo.android.rider.tool.handler.ActivityHandler;

public class PersonalInfo extends BaseActivity {
    TextView name;
    TextView gender;
    TextView status;
    TextView email;
    TextView phone;
    TextView changeInfo;
    View back;
    ActivityHandler activityHandler = new ActivityHandler(this);
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_info);


        showStatusBar();
        RelativeLayout head = (RelativeLayout) findViewById(R.id.head_layout);
        // The header height is set to the status bar height. The LinearLayout.LayoutParams cast
        // requires head_layout to sit inside a LinearLayout.
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)head.getLayoutParams();
        param.height = getStatusBarHeight();
        head.setLayoutParams(param);


        name = (TextView) findViewById(R.id.name);
        // Text values are shown exactly as stored in MainApplication, with no formatting and no
        // fallback for empty values.
        name.setText(MainApplication.realName);
        status = (TextView) findViewById(R.id.status);
        // riderStatus codes 1 to 5 map to: incomplete info, under review, approved, banned,
        // rejected. Any other value leaves the layout's text.
        switch (MainApplication.riderStatus){
            case RiderStatus.REGISTERED:
                status.setText("未完善信息");
                break;
            case RiderStatus.REVIEWING:
                status.setText("审核中");
                break;
            case RiderStatus.ACTIVATE:
                status.setText("审核通过");
                break;
            case RiderStatus.FORBIDDEN:
                status.setText("账户被禁");
                break;
            case RiderStatus.REJECTED:
                status.setText("审核拒绝");
                break;
        }
        status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(MainApplication.riderStatus == RiderStatus.REJECTED){
                }
            }
        });
        gender = (TextView) findViewById(R.id.genderDetail);
        // A switch on a String throws NullPointerException if MainApplication.gender is null.
        // Values other than "MALE" and "FEMALE" leave the layout's text.
        switch (MainApplication.gender){
            case "MALE":
                gender.setText("男");break;
            case "FEMALE":
                gender.setText("女");break;
        }
        email = (TextView) findViewById(R.id.emailAddress);
        email.setText(MainApplication.email);
        phone = (TextView) findViewById(R.id.phoneText);
        phone.setText(MainApplication.mobile);
        changeInfo = (TextView) findViewById(R.id.changeInfo);
        changeInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any riderType other than "SOCIETY" opens the student form. riderType must be
                // non-null because equals is called on it.
                if(MainApplication.riderType.equals("SOCIETY")){
                    Intent intent = new Intent(PersonalInfo.this, RegSociety.class);
                    // startActivity leaves this screen on the back stack, so returning from the
                    // form comes back here with the values loaded in onCreate still shown.
                    startActivity(intent);
                }else{
                    Intent intent = new Intent(PersonalInfo.this, RegStudent.class);
                    startActivity(intent);
                }
            }
        });
        back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PersonalInfo.this.onBackPressed();
            }
        });
    }

}
