/*
 * Shows a page named by the launching intent. The head spacer takes the status bar height so the
 * title sits below the transparent bar, the title shows the "name" extra and the WebView loads the
 * "url" extra. Back leaves through onBackPressed.
 */
package com.landevo.android.rider.activity.info;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landevo.android.rider.R;
import com.landevo.android.rider.activity.BaseActivity;

/**
 * Shows one web page: the "url" extra in a WebView, under the "name" extra as its title. Setting
 * opens it for the privacy policy and the user guide.
 */
public class ShowWebInfo extends BaseActivity implements View.OnClickListener {
    View back;
    TextView title;
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_web_info);
        showStatusBar();

        // getStatusBarHeight returns 0 when the system has no such dimension, and the spacer then
        // collapses to nothing.
        RelativeLayout head = (RelativeLayout) findViewById(R.id.head_layout);
        LinearLayout.LayoutParams head_params = (LinearLayout.LayoutParams) head.getLayoutParams();
        head_params.height = getStatusBarHeight();
        head.setLayoutParams(head_params);

        back = findViewById(R.id.back);
        back.setOnClickListener(this);

        title = (TextView) findViewById(R.id.title);
        // getStringExtra returns null when the extra is absent, and setText then shows an empty
        // title.
        title.setText(getIntent().getStringExtra("name"));

        webView = (WebView) findViewById(R.id.webView);
        webView.loadUrl(getIntent().getStringExtra("url"));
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
