/*
 * Confirmation screen that RegSociety opens after a successful submit; its only action, the
 * confirm view, closes it with finish().
 */
package com.landevo.android.rider.activity.registration;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.landevo.android.rider.R;
import com.landevo.android.rider.activity.BaseActivity;

public class RegConfirm extends BaseActivity {
    View confirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg_confirm);
        showStatusBar();
        // head bar
        RelativeLayout head = (RelativeLayout) findViewById(R.id.head_layout);
        // Sets the head bar's height to the status bar height; the cast needs the head layout to
        // sit in a LinearLayout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) head.getLayoutParams();
        params.height = getStatusBarHeight();
        head.setLayoutParams(params);
        // confirm
        confirm = findViewById(R.id.confirm);
        // listener
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
