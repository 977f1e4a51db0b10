/*
 * Shows the rider's profile, taken entirely from static MainApplication fields, and maps the
 * status and gender codes to labels. Everything is read once in onCreate; no request is made. The
 * change-info link opens a registration screen chosen by rider type.
 */
package com.landevo.android.rider.activity.ridder.info;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landevo.android.rider.R;
import com.landevo.android.rider.activity.BaseActivity;
import com.landevo.android.rider.activity.registration.RegSociety;
import com.landevo.android.rider.activity.registration.RegisterAsStudent;
import com.landevo.android.rider.application.MainApplication;
import com.landevo.android.rider.data.constant.RiderStatus;
import com.landevo.android.rider.tool.handler.ActivityHandler;

public class PersonalInfo extends BaseActivity {

    ActivityHandler activityHandler=new ActivityHandler(this);
    TextView name;
    TextView status;
    TextView gender;
    TextView email;
    TextView phone;
    TextView changeInfo;
    View back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_info);

        showStatusBar();
        RelativeLayout headLayout=(RelativeLayout)findViewById(R.id.head_layout);
        // The header height is set to the status bar height, as in the other screens; the cast
        // needs head_layout's parent to be a LinearLayout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) headLayout.getLayoutParams();
        params.height = getStatusBarHeight();
        headLayout.setLayoutParams(params);

        name=(TextView)findViewById(R.id.name);
        name.setText(MainApplication.realName);

        status=(TextView)findViewById(R.id.status);
        // Only the five listed RiderStatus values set a label; any other value leaves the layout's
        // text.
        switch (MainApplication.riderStatus){
            case RiderStatus.REGISTERED:status.setText("未完善信息");break;
            case RiderStatus.REVIEWING:status.setText("审核中");break;
            case RiderStatus.ACTIVATE:status.setText("审核通过");break;
            case RiderStatus.FORBIDDEN:status.setText("账户被禁");break;
            case RiderStatus.REJECTED:status.setText("审核拒绝");break;
        }

        status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(MainApplication.riderStatus==RiderStatus.REJECTED) {}
            }
        });

        gender=(TextView)findViewById(R.id.genderDetail);

        // Only "MALE" and "FEMALE" set a label; any other value leaves the layout text.
        switch (MainApplication.gender){
            case "MALE":gender.setText("男");break;
            case "FEMALE":gender.setText("女");break;
        }

        email=(TextView)findViewById(R.id.emailAddress);
        email.setText(MainApplication.email);
        phone=(TextView)findViewById(R.id.phoneText);
        phone.setText(MainApplication.mobile);
        changeInfo=(TextView)findViewById(R.id.changeInfo);
        changeInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only "SOCIETY" leads to RegSociety; every other rider type opens
                // RegisterAsStudent.
                if(MainApplication.riderType.equals("SOCIETY")){
                    Intent intent=new Intent(PersonalInfo.this,RegSociety.class);
                    startActivity(intent);
                }else {
                    Intent intent=new Intent(PersonalInfo.this,RegisterAsStudent.class);
                    startActivity(intent);
                }
            }
        });


        back=findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PersonalInfo.this.onBackPressed();
            }
        });

    }
}
