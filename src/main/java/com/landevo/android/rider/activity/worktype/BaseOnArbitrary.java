/*
 * Lets the rider confirm starting work from the current working position. onCreate shows that
 * position and wires the cancel and confirm buttons. Confirm runs beginToWork, which makes the
 * state request on a background thread and reports the result through activityHandler to handle().
 * MainApplication.workType is shared state: it is set before the request and reset to relax if the
 * request fails.
 */
package com.landevo.android.rider.activity.worktype;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.landevo.android.rider.R;
import com.landevo.android.rider.activity.BaseActivity;
import com.landevo.android.rider.application.MainApplication;
import com.landevo.android.rider.data.constant.MessageWhat;
import com.landevo.android.rider.data.constant.WorkType;
import com.landevo.android.rider.tool.ToolBox;
import com.landevo.android.rider.tool.handler.ActivityHandler;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/**
 * Starts work in the arbitrary mode (RANDOM): the rider takes orders from any place, starting
 * from the working position. Unlike BaseOnDestination there is no destination and no upper
 * limit; the request carries only the start location.
 */
public class BaseOnArbitrary extends BaseActivity implements View.OnClickListener {

    View cancel;
    View confirm;
    TextView startLocation;
    GifImageView indicatorView;

    /**
     * Carries the worker thread's result messages to handle(); it is built with the field, so it
     * exists before any click can start work.
     */
    ActivityHandler activityHandler = new ActivityHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_on_arbitrary);

        showStatusBar();

        // Sizes the head spacer to the status bar height, because showStatusBar lets the page draw
        // under the bar; the cast needs the head's parent to be a LinearLayout.
        RelativeLayout head = (RelativeLayout) this.findViewById(R.id.head_layout);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) head.getLayoutParams();
        params.height = getStatusBarHeight();
        head.setLayoutParams(params);

        // Six decimals, e.g. latitude 30.265 and longitude 120.123 show as "30.265000,
        // 120.123000".
        startLocation = (TextView) this.findViewById(R.id.startLocation);
        // The working position set by BizRegionChoose or from the device location.
        startLocation.setText(String.format("%.6f, %.6f", MainApplication.latitude, MainApplication.longitude));

        cancel = this.findViewById(R.id.cancel);
        cancel.setOnClickListener(this);
        confirm = this.findViewById(R.id.confirm);
        confirm.setOnClickListener(this);

        indicatorView = (GifImageView) this.findViewById(R.id.indicator);
    }

    /**
     * Sets workType to arbitrary (RANDOM) and asks stateController for "ONLINE_ACTV" with the
     * working position as start location. On success push is resumed and BEGIN_WORKING_SUCCEED is
     * sent; on failure BEGIN_WORKING_FAILED, and handle() resets workType to relax.
     */
    public void beginToWork() {
        // The indicator appears before the request starts; only the failure branch of handle()
        // hides it again, since success closes the screen.
        indicatorView.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Set before the request, so code reading workType during the call already sees
                // arbitrary.
                MainApplication.workType = WorkType.arbitrary;
                boolean working = false;
                try {
                    JSONObject location = new JSONObject();
                    location.put("latitude", MainApplication.latitude);
                    location.put("longitude", MainApplication.longitude);
                    // A JSONException skips this call and leaves working false, so it is reported
                    // as BEGIN_WORKING_FAILED.
                    working = MainApplication.stateController.setState(-1, "ONLINE_ACTV", location, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Message message = new Message();
                if (working) {
                    /**恢复推送**/
                    JPushInterface.resumePush(getApplicationContext());
                    message.what = MessageWhat.BEGIN_WORKING_SUCCEED;
                } else {
                    message.what = MessageWhat.BEGIN_WORKING_FAILED;
                }
                activityHandler.sendMessage(message);
            }
        }).start();
    }

    @Override
    public void onClick(View view) {
        // Views other than cancel and confirm are ignored.
        switch (view.getId()) {
            case R.id.cancel:
                finish();
                break;
            case R.id.confirm:
                beginToWork();
                break;
        }
    }

    @Override
    public void handle(Message msg) {
        switch (msg.what) {
            case MessageWhat.BEGIN_WORKING_SUCCEED:
                /**保存位置信息**/
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ToolBox.savePosition(BaseOnArbitrary.this, MainApplication.latitude, MainApplication.longitude);
                    }
                }).start();
                finish();
                break;
            case MessageWhat.BEGIN_WORKING_FAILED:
                indicatorView.setVisibility(View.GONE);
                // Undoes the value set in beginToWork, so a failed start leaves the rider relaxed
                // and confirm can be tried again.
                MainApplication.workType = WorkType.relax;
                Toast.makeText(this, "开工失败", Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
