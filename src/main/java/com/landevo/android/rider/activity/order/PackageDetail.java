/*
 * Shows one package taken from the intent extra "package": its type title, a countdown to expiry,
 * destination, shop and order counts, publish time, and a list of its orders with the shop name
 * and contact for each, plus profit figures. The bottom button moves the package through its
 * states: TB_PICK to ACCEPT, ACCEPT to PICKED_UP, and PICKED_UP to DELIVERED. Each change is sent
 * with setPackageState on a background thread, and the outcome comes back to handle as code 12 or
 * 13, or 16 or 17. On success handle sets RESULT_OK and closes the screen. While the package is
 * still in progress, a ticker thread posts 18 every second and handle redraws the remaining time
 * against expiredAt.
 */
package com.landevo.android.rider.activity.order;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.landevo.android.rider.R;
import com.landevo.android.rider.activity.BaseActivity;
import com.landevo.android.rider.adapter.order.PackageDetailListAdapter;
import com.landevo.android.rider.application.MainApplication;
import com.landevo.android.rider.data.OrderData;
import com.landevo.android.rider.data.PackageData;
import com.landevo.android.rider.data.constant.WorkType;
import com.landevo.android.rider.tool.ToolBox;
import com.landevo.android.rider.tool.handler.ActivityHandler;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class PackageDetail extends BaseActivity {
    /**
     * Set once in initData from the intent, then read by the button's click listener and by
     * handle.
     */
    PackageData packageData;
    TextView orderTitle;
    TextView orderStatus;
    TextView leftTime;
    TextView destinationAddress;
    TextView numOfMerchant;
    TextView orderQuantity;
    TextView publishTimeText;
    TextView submit;
    View back;
    ListView orderDetailList;
    PackageDetailListAdapter packageDetailListAdapter;
    /**
     * Created when the activity object is built, so it exists before onCreate hands it to the list
     * adapter and the worker threads.
     */
    ActivityHandler handler = new ActivityHandler(this);
    GifImageView indicatorView;
    RelativeLayout head;
    View bottomView;
    /**
     * Expiry instant used both by initData and by every tick in handle. It is epoch 0 when the
     * package carries the text "null".
     */
    Date expiredAt;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);
        showStatusBar();
        head = findViewById(R.id.head_layout);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) head.getLayoutParams();
        params.height = getStatusBarHeight();
        head.setLayoutParams(params);
        back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PackageDetail.super.onBackPressed();
            }
        });
        indicatorView = findViewById(R.id.indicator);
        orderTitle = findViewById(R.id.orderTitle);
        bottomView = findViewById(R.id.bottomView);
        // The spacer under the content shows only when a navigation bar is visible and the device
        // has no physical keys.
        if(!isNavigationBarShow()){
            bottomView.setVisibility(View.GONE);
        } else {
            if(checkDeviceHasPhysicKey(this)){
                bottomView.setVisibility(View.GONE);
            } else {
                bottomView.setVisibility(View.VISIBLE);
            }
        }
        submit = findViewById(R.id.submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only these two statuses make a network call. The next status is worked out
                // inside the thread.
                if(packageData.packageStatus.equals("ACCEPT") || packageData.packageStatus.equals("PICKED_UP")) {
                    indicatorView.setVisibility(View.VISIBLE);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // ACCEPT maps to PICKED_UP and PICKED_UP maps to DELIVERED. The outer
                            // check ensures one of the two cases always matches.
                            String status = "";
                            switch (packageData.packageStatus){
                                case "ACCEPT":{
                                    status = "PICKED_UP";
                                    break;
                                }
                                case "PICKED_UP":{
                                    status = "DELIVERED";
                                    break;
                                }
                            }
                            JSONObject data = MainApplication.packageController.setPackageState(packageData.id, status);
                            if(data != null){
                                Message message = new Message();
                                Bundle bundle = new Bundle();
                                // Carries the status the package had before the change, which is
                                // still what packageData.packageStatus holds.
                                bundle.putString("state", packageData.packageStatus);
                                message.setData(bundle);
                                message.what = 16;
                                handler.sendMessage(message);
                            } else {
                                Message message = new Message();
                                message.what = 17;
                                handler.sendMessage(message);
                            }
                        }
                    }).start();
                } else if(packageData.packageStatus.equals("DELIVERED") || packageData.packageStatus.equals("CMPL") || packageData.packageStatus.equals("PAYMENT_ARRIVED")) {
                    finish();
                } else if(packageData.packageStatus.equals("TB_PICK")) {
                    // When workType is relax the button shows the not-working label, and tapping it
                    // does nothing.
                    if(MainApplication.workType != WorkType.relax) {
                        indicatorView.setVisibility(View.VISIBLE);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                JSONObject data = MainApplication.packageController.setPackageState(packageData.id, "ACCEPT");
                                if (data != null) {
                                    Message message = new Message();
                                    message.what = 12;
                                    handler.sendMessage(message);
                                } else {
                                    Message message = new Message();
                                    message.what = 13;
                                    handler.sendMessage(message);
                                }
                            }
                        }).start();
                    }
                }
            }
        });
        // Must come after submit and indicatorView are looked up, because initData sets the
        // button's text and background.
        initData();
    }
    private void initData(){
        // Expects the extras to hold a PackageData under "package"; any other content makes the
        // cast fail.
        packageData = (PackageData) getIntent().getExtras().get("package");
        if(packageData.deliveryType.equals("EXPRESS")){
            orderTitle.setText("代拿单详情");
        } else {
            orderTitle.setText("外卖单详情");
        }
        leftTime = findViewById(R.id.leftTime);
        // Times are stored as strings of epoch milliseconds. Long.valueOf throws if the text is
        // not a number.
        Date publishTime = new Date(Long.valueOf(packageData.publishTime));
        // A missing expiry arrives as the literal text "null", not as a Java null.
        if(packageData.expiredAt.equals("null")){
            expiredAt = new Date(0);
        } else {
            expiredAt = new Date(Long.valueOf(packageData.expiredAt));
        }
        Date nowTime = new Date(System.currentTimeMillis());
        // Returns two strings: the formatted difference in index 0 and "negative" in index 1 when
        // the expiry has already passed, which switches the label prefix.
        String[] differenceTime = ToolBox.getTimeDifference(nowTime, expiredAt);
        if(differenceTime[1].equals("negative")){
            leftTime.setText("超时" + differenceTime[0]);
        } else {
            leftTime.setText("剩余" + differenceTime[0]);
        }
        // Only statuses still in progress start the ticker. DELIVERED, CMPL, PAYMENT_ARRIVED and
        // CANCEL keep the text set once here.
        switch (packageData.packageStatus){
            case "NEW":
            case "ACCEPT":
            case "TB_ACCEPT":
            case "TB_PICK":
            case "PICKED_UP":{
                // ticks every second so the remaining time is refreshed
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Sends 18 once per second until the screen is destroyed. An interrupt is
                        // caught and the ticking continues.
                        while(!isDestroyed()){
                            try {
                                Thread.sleep(1000);
                                Message message = new Message();
                                message.what = 18;
                                handler.sendMessage(message);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }).start();
                break;
            }
            default:
        }
        destinationAddress = findViewById(R.id.destinationAddress);
        destinationAddress.setText(packageData.destinationVO.name + "等");
        numOfMerchant = findViewById(R.id.numOfMerchant);
        numOfMerchant.setText(packageData.shopQuantity);
        orderQuantity = findViewById(R.id.orderQuantity);
        orderQuantity.setText("共" + packageData.sourceOrderQuantity + "单");
        publishTimeText = findViewById(R.id.publishTime);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        publishTimeText.setText(formatter.format(publishTime) + "发布");
        orderDetailList = findViewById(R.id.orderDetailList);
        LinkedList<String[]> nums = new LinkedList<>();
        LinkedList<OrderData> orderData = new LinkedList<>();
        for(int i=0;i<packageData.merchantOrderList.size();i++) {
            for (int j = 0; j < packageData.merchantOrderList.get(i).orderList.size(); j++) {
                orderData.add(packageData.merchantOrderList.get(i).orderList.get(j));
                nums.add(new String[]{packageData.merchantOrderList.get(i).shopName, packageData.merchantOrderList.get(i).contactNo});
            }
        }
        nums.add(new String[]{"", ""});
        // Profit values go to the adapter as strings in this fixed order: total fee, income,
        // bonus, gift money, gift money available.
        String[] profits = new String[]{packageData.totalFee, packageData.income + "", packageData.bonus + "", packageData.giftMoney, packageData.giftMoneyAvailable + ""};
        packageDetailListAdapter = new PackageDetailListAdapter(packageData.id, nums, orderData, profits, this, handler);
        orderDetailList.setAdapter(packageDetailListAdapter);
        // For finished statuses the countdown text is replaced by the delivered time. No ticker
        // runs for these statuses, so the text is not overwritten.
        if(!packageData.deliveredTime.equals("null")){
            Date endTime = new Date(Long.valueOf(packageData.deliveredTime));
            SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
            switch (packageData.packageStatus){
                case "DELIVERED":
                case "CMPL":
                case "PAYMENT_ARRIVED":{
                    leftTime.setText("送达时间:" + formatter2.format(endTime));
                    break;
                }
            }
        }
        orderStatus = findViewById(R.id.orderStatus);
        // Default button background. Only the relax case of TB_PICK and the PICKED_UP case replace
        // it.
        submit.setBackgroundResource(R.drawable.input_background_has_input);
        switch (packageData.packageStatus) {
            case "NEW":{
                orderStatus.setText("新订单");
                break;
            }
            case "ACCEPT":{
                orderStatus.setText("收单中");
                submit.setText("完成收单");
                // Text colour is set only for ACCEPT and PICKED_UP; the other statuses keep the
                // colour from the layout.
                submit.setTextColor(0xFF333333);
                break;
            }
            case "TB_ACCEPT":{
                orderStatus.setText("待接单");
                break;
            }
            case "TB_PICK":{
                orderStatus.setText("待抢单");
                if (MainApplication.workType == WorkType.relax) {
                    submit.setText("未开工");
                    submit.setBackgroundResource(R.drawable.color_rect_background);
                } else {
                    submit.setText("抢单");
                }
                break;
            }
            case "PICKED_UP":{
                orderStatus.setText("配送中");
                submit.setText("完成配送");
                submit.setTextColor(0xFFFFFFFF);
                submit.setBackgroundResource(R.drawable.input_background_blue);
                break;
            }
            case "DELIVERED":{
                orderStatus.setText("已送达");
                submit.setText("查看结束");
                break;
            }
            case "CMPL":{
                orderStatus.setText("已完成");
                submit.setText("查看结束");
                break;
            }
            case "PAYMENT_ARRIVED":{
                orderStatus.setText("已到账");
                submit.setText("查看结束");
                break;
            }
            case "CANCEL":{
                orderStatus.setText("已取消");
                break;
            }
        }
    }

    @Override
    public void handle(Message message){
        switch (message.what){
            // 12 means the grab (TB_PICK to ACCEPT) succeeded, so the caller is told with
            // RESULT_OK.
            case 12:{
                Toast.makeText(this, "抢单成功", Toast.LENGTH_SHORT).show();
                setResult(Activity.RESULT_OK);
                finish();
                break;
            }
            // On failure the indicator is hidden and the screen stays open, so the rider can tap
            // again.
            case 13:{
                indicatorView.setVisibility(View.GONE);
                Toast.makeText(this, "抢单失败", Toast.LENGTH_SHORT).show();
                break;
            }
            case 16:{
                indicatorView.setVisibility(View.GONE);
                message.getData().getString("state");
                // packageData is not updated after the call, so the toast names the step that has
                // just been completed.
                switch (packageData.packageStatus){
                    case "ACCEPT":{
                        Toast.makeText(this, "收单成功", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    case "PICKED_UP":{
                        Toast.makeText(this, "配送完成", Toast.LENGTH_SHORT).show();
                        break;
                    }
                }
                setResult(Activity.RESULT_OK);
                finish();
                break;
            }
            // A failed status change only hides the indicator; no message is shown and the screen
            // stays.
            case 17:{
                indicatorView.setVisibility(View.GONE);
                switch (packageData.packageStatus){
                    case "ACCEPT": {
                        break;
                    }
                    case "PICKED_UP": {
                        break;
                    }
                }
                break;
            }
            // Ticker tick: redoes the same difference calculation as initData against the current
            // clock.
            case 18:{
                Date nowTime = new Date(System.currentTimeMillis());
                String[] differenceTime = ToolBox.getTimeDifference(nowTime, expiredAt);
                if(differenceTime[1].equals("negative")){
                    leftTime.setText("超时" + differenceTime[0]);
                } else {
                    leftTime.setText("剩余" + differenceTime[0]);
                }
                break;
            }
            // Closes the screen without setting a result, unlike 12 and 16.
            case 92:{
                Toast.makeText(this, "同意取消成功", Toast.LENGTH_SHORT).show();
                finish();
                break;
            }
            case 94:{
                Toast.makeText(this, "拒绝取消成功", Toast.LENGTH_SHORT).show();
                finish();
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results for request code 12 are forwarded to the detail list adapter;
        // all others are ignored here.
        if(resultCode == Activity.RESULT_OK){
            switch(requestCode){
                case 12: {
                    packageDetailListAdapter.onActivityResult(requestCode, resultCode, data);
                    break;
                }
            }
        }
    }
}
