/*
 * Shows the details of one delivery package and lets the rider move it to its next state. onCreate
 * sizes the header, wires the back and submit buttons, then calls initData. initData reads the
 * PackageData extra, fills the views and list adapter, and for open statuses starts a thread that
 * ticks once a second. Submit clicks call setPackageState on a background thread and post a result
 * code through the shared ActivityHandler. handle() then hides the spinner, shows a toast, and on
 * success finishes with RESULT_OK. packageData, expiredAt and leftTime are written in initData and
 * read again by the click listener and by handle().
 */
package com.landevo.android.rider.activity.working;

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
import com.landevo.android.rider.adapter.working.OrderDetailListAdapter;
import com.landevo.android.rider.data.OrderData;
import com.landevo.android.rider.data.PackageData;
import com.landevo.android.rider.data.constant.MessageWhat;
import com.landevo.android.rider.data.constant.WorkType;
import com.landevo.android.rider.application.MainApplication;
import com.landevo.android.rider.tool.ToolBox;
import com.landevo.android.rider.tool.handler.ActivityHandler;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class OrderDetail extends BaseActivity{
    View back;
    TextView leftTime;
    /**
     * Set once in initData. When the server sent the text "null", this becomes the epoch instant,
     * which is earlier than any current time, so the countdown treats the package as overdue.
     */
    Date expiredAt;
    TextView destinationAddress;
    TextView orderQuantity;
    TextView numOfMerchant;
    TextView orderStatus;
    TextView publishTimeText;
    ListView orderDetailList;
    OrderDetailListAdapter orderDetailListAdapter;
    TextView submit;
    RelativeLayout head;
    View bottomView;

    /**
     * Background threads never touch views directly. They post a message code here, and the view
     * work happens in handle().
     */
    ActivityHandler handler = new ActivityHandler(this);
    PackageData packageData;
    GifImageView indicatorView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);
        showStatusBar();
        head = findViewById(R.id.head_layout);
        // The cast assumes head sits inside a LinearLayout. Its height is set to the status-bar
        // height so that the header fills exactly the space under the shown status bar.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) head.getLayoutParams();
        params.height = getStatusBarHeight();
        head.setLayoutParams(params);
        back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        indicatorView = findViewById(R.id.indicator);
        bottomView = findViewById(R.id.bottomView);
        // The bottom spacer is visible only when a navigation bar is shown and the device has no
        // physical keys. Both other cases hide it.
        if (!isNavigationBarShow()) {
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
                // Only ACCEPT and PICKED_UP advance from here: ACCEPT goes to PICKED_UP, and
                // PICKED_UP goes to DELIVERED. The worker reads packageData.packageStatus again,
                // and that field is not changed by this screen.
                if(packageData.packageStatus.equals("ACCEPT")||packageData.packageStatus.equals("PICKED_UP")){
                    indicatorView.setVisibility(View.VISIBLE);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String status = "";
                            // Because of the outer check, one of the two cases always matches, so
                            // the empty default never reaches setPackageState.
                            switch (packageData.packageStatus){
                                case "ACCEPT":
                                    status = "PICKED_UP";
                                    break;
                                case "PICKED_UP":
                                    status = "DELIVERED";
                                    break;
                            }
                            // A null reply counts as failure and sends 128346. Any non-null reply
                            // counts as success and sends 128345.
                            JSONObject jsonObject = MainApplication.packageController.setPackageState(packageData.id,status);
                            if(jsonObject!=null){
                                Message message = new Message();
                                Bundle bundle = new Bundle();
                                // This is the status before the change, since
                                // packageData.packageStatus is never updated locally.
                                bundle.putString("state",packageData.packageStatus);
                                message.setData(bundle);
                                message.what = 128345;
                                handler.sendMessage(message);
                            } else {
                                Message message = new Message();
                                message.what = 128346;
                                handler.sendMessage(message);
                            }
                        }
                    }).start();
                } else if(packageData.packageStatus.equals("DELIVERED")||packageData.packageStatus.equals("CMPL")||packageData.packageStatus.equals("PAYMENT_ARRIVED")){
                    finish();
                } else if(packageData.packageStatus.equals("TB_PICK")){
                    // With workType relax the button reads 未开工 (set in initData), and a click does
                    // nothing.
                    if(MainApplication.workType!=WorkType.relax){
                        indicatorView.setVisibility(View.VISIBLE);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Grabbing a waiting package means asking the server to set it to
                                // ACCEPT. On success handle() closes the screen and does not
                                // update the views itself.
                                JSONObject jsonObject = MainApplication.packageController.setPackageState(packageData.id,"ACCEPT");
                                if(jsonObject!=null){
                                    Message message = new Message();
                                    message.what = 128347;
                                    handler.sendMessage(message);
                                }else {
                                    Message message = new Message();
                                    message.what=128348;
                                    handler.sendMessage(message);
                                }
                            }
                        }).start();
                    }
                }
            }
        });
        initData();

    }
    private void initData(){
        // This requires the launching intent to carry a "package" extra. It runs at the end of
        // onCreate, so packageData is set before any submit click can read it.
        packageData = (PackageData)getIntent().getExtras().get("package");
        leftTime = findViewById(R.id.leftTime);
        // publishTime is a string of epoch milliseconds. Long.valueOf throws if the string is not
        // numeric.
        Date publishTime = new Date(Long.valueOf(packageData.publishTime));
        if(packageData.expiredAt.equals("null")){
            expiredAt = new Date(0);
        } else {
            expiredAt = new Date(Long.valueOf(packageData.expiredAt));
        }
        Date nowTime = new Date(System.currentTimeMillis());
        // The second element of the returned array flags the sign and the first holds the text to
        // show. For example, an expiry five minutes ago gives "negative", so the label starts with
        // 超时; an expiry in the future gets 剩余.
        String [] differenceTime = ToolBox.getTimeDifference(nowTime,expiredAt);
        if(differenceTime[1].equals("negative")){
            leftTime.setText("超时"+differenceTime[0]);
        } else {
            leftTime.setText("剩余"+differenceTime[0]);
        }
        // Only active statuses start the ticking thread. For finished or cancelled ones, the label
        // set above stays fixed, unless the delivered-time block below replaces it.
        switch (packageData.packageStatus){
            case "NEW"://新订单
            case "ACCEPT"://收单中
            case "TB_ACCEPT"://待接单
            case "TB_PICK"://待抢单
            case "PICKED_UP"://配送中
                // refresh the remaining time once per second
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Ticks until the screen is destroyed.
                        while(!isDestroyed()){
                            try {
                                Thread.sleep(1000);
                                Message message = new Message();
                                // ORDER_DETAIL_SHOW_EXCEED_TIME makes handle() recompute
                                // leftTime against the same expiredAt.
                                message.what = MessageWhat.ORDER_DETAIL_SHOW_EXCEED_TIME;
                                handler.sendMessage(message);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }).start();
                break;
            case "DELIVERED"://已送达
            case "CANCEL"://已取消
            case "CMPL"://已完成
            case "PAYMENT_ARRIVED"://已到账
                break;
        }
        destinationAddress = findViewById(R.id.destinationAddress);
        destinationAddress.setText(packageData.destinationVO.name+"等");
        numOfMerchant = findViewById(R.id.numOfMerchant);
        // The shop count is passed to setText exactly as it is stored in packageData.
        numOfMerchant.setText(packageData.shopQuantity);
        orderQuantity = findViewById(R.id.orderQuantity);
        orderQuantity.setText("共"+packageData.sourceOrderQuantity+"单");
        publishTimeText = findViewById(R.id.publishTime);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        publishTimeText.setText(formatter.format(publishTime)+"发布");
        orderDetailList = findViewById(R.id.orderDetailList);
        String[] nums ;
        LinkedList<String[]> sendList = new LinkedList<>();
        LinkedList<OrderData> orderData = new LinkedList<>();
        // The merchant-to-order nesting is flattened into two lists of the same length, so index k
        // in both refers to the same order. For example, merchants with 2 and 1 orders give 3
        // entries in each list, and each entry in sendList holds its merchant's shop name and
        // contact number.
        for (int i=0;i<packageData.merchantOrderList.size();i++){
            for (int j=0;j< packageData.merchantOrderList.get(i).orderList.size();j++) {
                orderData.add(packageData.merchantOrderList.get(i).orderList.get(j));
                nums = new String[2];
                nums[0] = packageData.merchantOrderList.get(i).shopName;
                nums[1] = packageData.merchantOrderList.get(i).contactNo;
                sendList.add(nums);
            }
        }
        // This extra empty pair makes sendList one entry longer than orderData. With 3 orders,
        // sendList holds 4 entries.
        nums = new String[2];
        nums[0] = "";
        nums[1] = "";
        sendList.add(nums);
        // The profit array is filled in a fixed order for the adapter: total fee, income, bonus,
        // gift money, then gift money availability. Appending "" turns the non-string fields into
        // text.
        String [] profit = new String[5];
        profit[0] = packageData.totalFee;
        profit[1] = packageData.income+"";
        profit[2] = packageData.bonus+"";
        profit[3] = packageData.giftMoney;
        profit[4] = packageData.giftMoneyAvailable+"";
        orderDetailListAdapter = new OrderDetailListAdapter(sendList,orderData,profit,this);
        orderDetailList.setAdapter(orderDetailListAdapter);
        // The delivered time replaces the countdown label only when it is present and the status
        // is DELIVERED, CMPL or PAYMENT_ARRIVED. No tick thread runs for these statuses, so
        // nothing overwrites this text afterwards.
        if(!packageData.deliveredTime.equals("null")) {
            Date deliveredTime = new Date(Long.valueOf(packageData.deliveredTime));
            SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
            switch (packageData.packageStatus) {
                case "DELIVERED"://已送达
                case "CMPL"://已完成
                case "PAYMENT_ARRIVED"://已到帐
                    leftTime.setText("送达时间:" + formatter1.format(deliveredTime));
                    break;
            }
        }
        orderStatus = findViewById(R.id.orderStatus);
        // The default background is set first. TB_PICK while relaxing and PICKED_UP then override
        // it below.
        submit.setBackgroundResource(R.drawable.input_background_has_input);
        // NEW, TB_ACCEPT and CANCEL keep the layout's button text. The click listener has no
        // branch for them, so pressing submit does nothing.
        switch (packageData.packageStatus){
            case "NEW":
                orderStatus.setText("新订单");
                break;
            case "ACCEPT":
                orderStatus.setText("收单中");
                submit.setText("完成收单");
                submit.setTextColor(0xff333333);
                break;
            case "TB_ACCEPT":
                orderStatus.setText("待接单");
                break;
            case "TB_PICK":
                orderStatus.setText("待抢单");
                if(MainApplication.workType==WorkType.relax) {
                    submit.setText("未开工");
                    submit.setBackgroundResource(R.drawable.color_rect_background);
                } else {
                    submit.setText("抢单");
                }
                break;
            case "PICKED_UP":
                orderStatus.setText("配送中");
                submit.setText("完成配送");
                submit.setTextColor(0xffffffff);
                submit.setBackgroundResource(R.drawable.input_background_blue);
                break;
            case "DELIVERED":
                orderStatus.setText("已送达");
                submit.setText("查看结束");
                break;
            case "CMPL":
                orderStatus.setText("已完成");
                submit.setText("查看结束");
                break;
            case "PAYMENT_ARRIVED":
                orderStatus.setText("已到账");
                submit.setText("查看结束");
                break;
            case "CANCEL":
                orderStatus.setText("已取消");
        }
    }
    /**
     * Handles messages from the worker threads: 128345/128346 for the state step, 128347/128348
     * for grabbing, ORDER_DETAIL_SHOW_EXCEED_TIME for the countdown tick.
     */
    @Override
    public void handle(Message message){
        switch (message.what){
            // The toast is chosen by packageData.packageStatus, which still holds the status
            // before the change. For example, a package that was in ACCEPT shows 收单成功. RESULT_OK
            // lets the caller know the package changed.
            case 128345:
                indicatorView.setVisibility(View.GONE);
                message.getData().getString("state");
                switch (packageData.packageStatus){
                    case "ACCEPT":
                        Toast.makeText(this, "收单成功", Toast.LENGTH_SHORT).show();
                        break;
                    case "PICKED_UP":
                        Toast.makeText(this, "配送完成", Toast.LENGTH_SHORT).show();
                        break;
                }
                setResult(Activity.RESULT_OK);
                finish();
                break;
            // On failure the screen stays open with the same status, so the rider can press submit
            // again to retry.
            case 128346:
                indicatorView.setVisibility(View.GONE);
                switch (packageData.packageStatus){
                    case "ACCEPT":
                        Toast.makeText(this, "收单失败，请重试", Toast.LENGTH_SHORT).show();
                        break;
                    case "PICKED_UP":
                        Toast.makeText(this, "完成失败，请重试", Toast.LENGTH_SHORT).show();
                        break;
                }
                break;
            // This repeats the label logic from initData against the same expiredAt. Each tick
            // therefore moves the remaining or overdue time forward by about a second.
            case MessageWhat.ORDER_DETAIL_SHOW_EXCEED_TIME:
                Date nowTime = new Date(System.currentTimeMillis());
                String[] differenceTime = ToolBox.getTimeDifference(nowTime,expiredAt);
                if(differenceTime[1].equals("negative")){
                    leftTime.setText("超时"+differenceTime[0]);
                } else {
                    leftTime.setText("剩余"+differenceTime[0]);
                }
                break;
            // Grab success closes the screen with RESULT_OK; failure hides the indicator and shows a
            // toast, and the screen stays open.
            case 128347:
                // The spinner is not hidden here, because the screen closes right away.
                Toast.makeText(this, "抢单成功", Toast.LENGTH_SHORT).show();
                setResult(Activity.RESULT_OK);
                finish();
                break;
            case 128348:
                indicatorView.setVisibility(View.GONE);
                Toast.makeText(this, "抢单失败", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results with request code 12 are passed on to the list adapter. All
        // other results are ignored here, after the superclass has seen them.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 12:
                    orderDetailListAdapter.onActivityResult(requestCode,resultCode,data);
                    break;
            }
        }
    }
}
