/*
 * Builds the about page: showStatusBar lets the page draw under a transparent status bar, and the
 * head spacer is set to the status bar height so the content starts below it. The back control
 * leaves through onBackPressed.
 */
package com.landevo.android.rider.activity.info;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landevo.android.rider.R;
import com.landevo.android.rider.activity.BaseActivity;
import com.landevo.android.rider.tool.ToolBox;

/**
 * About page opened from Setting: the app's name and its version.
 */
public class AboutUs extends BaseActivity implements View.OnClickListener {
    View back;
    TextView version;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        showStatusBar();

        // The cast assumes head_layout sits in a LinearLayout; any other parent makes this line
        // throw ClassCastException.
        RelativeLayout head = (RelativeLayout) findViewById(R.id.head_layout);
        LinearLayout.LayoutParams head_params = (LinearLayout.LayoutParams) head.getLayoutParams();
        head_params.height = getStatusBarHeight();
        head.setLayoutParams(head_params);

        back = findViewById(R.id.back);
        back.setOnClickListener(this);

        version = (TextView) findViewById(R.id.version);
        // The label is joined with whatever getLocalVersion returns, so a null result shows as the
        // text "null".
        version.setText("版本 " + ToolBox.getLocalVersion(this));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                onBackPressed();
                break;
        }
    }
}
