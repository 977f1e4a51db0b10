/*
 * Shows one delivery package to a rider and lets the single bottom button move it to its next
 * state. onCreate wires the views and the button, then initData reads the PackageData passed in
 * the launching Intent, fills the header, the order list and the status label, and, for active
 * packages, starts a one-second ticker that refreshes the countdown. Network calls run on
 * background threads and report back by sending MessageWhat codes through the shared handler;
 * handle() switches on those codes on the screen's side to hide the spinner, show a toast and
 * usually finish with RESULT_OK. The button handler reads packageData, so it relies on initData
 * having run first.
 */
package com.landevo.android.rider.activity.working;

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
import com.landevo.android.rider.adapter.working.PackageDetailListAdapter;
import com.landevo.android.rider.application.MainApplication;
import com.landevo.android.rider.data.OrderData;
import com.landevo.android.rider.data.PackageData;
import com.landevo.android.rider.data.constant.MessageWhat;
import com.landevo.android.rider.data.constant.WorkType;
import com.landevo.android.rider.tool.ToolBox;
import com.landevo.android.rider.tool.handler.ActivityHandler;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/**
 * 单个包裹的详情
 */
public class PackageDetail extends BaseActivity {
    /**
     * Returns to the previous screen without calling setResult, so a caller waiting for a result
     * gets the default cancelled result.
     */
    View back;
    RelativeLayout head;
    GifImageView indicatorView;
    View bottomView;
    TextView submit;
    /**
     * Set only in initData from the Intent extra "package"; every later status check reads its
     * packageStatus string, which this class never updates after a state change.
     */
    PackageData packageData;
    //记录剩余时间
    TextView leftTime;
    TextView destinationAddress, publishTimeText, numOfMerchant, orderQuantity, orderStatus;
    ListView orderDetailList;
    PackageDetailListAdapter packageDetailListAdapter;
    /**
     * Built at field initialization with this activity; the worker threads, the ticker and the
     * list adapter all post to it.
     */
    ActivityHandler handler = new ActivityHandler(this);
    /**
     * Shared by initData and the ticker branch of handle() so both measure the countdown against
     * the same expiry.
     */
    Date expiredAt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);
        showStatusBar();
        head = (RelativeLayout) findViewById(R.id.head_layout);
        // The cast requires the header's parent to be a LinearLayout, otherwise it throws
        // ClassCastException; the header is then sized to exactly the status bar height.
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
        indicatorView = (GifImageView) findViewById(R.id.indicator);
        //底部的虚拟键
        bottomView = findViewById(R.id.bottomView);
        // The spacer for on-screen navigation keys stays visible only when a navigation bar is
        // shown and the device has no physical keys; either other case hides it.
        if (!isNavigationBarShow()) {
            //如果不存在虚拟键就隐藏虚拟键
            bottomView.setVisibility(View.GONE);
        } else if (checkDeviceHasPhysicKey(this)) {
            //如果存在实体键也是要隐藏的
            bottomView.setVisibility(View.GONE);
        } else {
            //如果存在虚拟键就显示出来
            bottomView.setVisibility(View.VISIBLE);
        }
        submit = (TextView) findViewById(R.id.submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only ACCEPT and PICKED_UP submit a state change; the finished states just close
                // the screen, TB_PICK grabs the package, and NEW, TB_ACCEPT, CANCEL or any other
                // status leave the click with no effect.
                if (packageData.packageStatus.equals("ACCEPT") ||
                        packageData.packageStatus.equals("PICKED_UP")) {
                    //收单中或者是配送中则提交成果
                    indicatorView.setVisibility(View.VISIBLE);
                    // The server call runs off the main thread, so its outcome is reported only by
                    // message; the spinner shown just above stays until handle() hides it or the
                    // screen closes.
                    new Thread(new Runnable() {
                        @Override
                        public void run () {
                            // The next state follows the current one: ACCEPT goes to PICKED_UP,
                            // PICKED_UP goes to DELIVERED.
                            String state = "";
                            switch (packageData.packageStatus) {
                                case "ACCEPT":
                                    //如果是收单中就改成配送中
                                    state = "PICKED_UP";
                                    break;
                                case "PICKED_UP":
                                    //如果是配送中就改成已送达
                                    state = "DELIVERED";
                                    break;
                            }
                            // A null result counts as failure; any non-null JSON object counts as
                            // success, whatever it contains.
                            JSONObject result = MainApplication.packageController.setPackageState(packageData.id,
                                    state);
                            if (result != null) {
                                //调用成功
                                Message message = new Message();
                                Bundle bundle = new Bundle();
                                // Carries the status from before the change, since packageData
                                // itself is not updated here.
                                bundle.putString("state", packageData.packageStatus);
                                message.setData(bundle);
                                //改变包裹状态成功
                                message.what = MessageWhat.PICK_OR_SEND_ORDER_SUCCEED;
                                handler.sendMessage(message);
                            } else {
                                Message message = new Message();
                                //改变包裹状态失败
                                message.what = MessageWhat.PICK_OR_SEND_ORDER_FAIL;
                                handler.sendMessage(message);
                            }
                        }
                    }).start();
                } else if (packageData.packageStatus.equals("DELIVERED") ||
                        packageData.packageStatus.equals("CMPL") ||
                        packageData.packageStatus.equals("PAYMENT_ARRIVED")) {
                    // Finished packages have nothing to submit, so the button only closes the
                    // view.
                    finish();
                } else if (packageData.packageStatus.equals("TB_PICK")) {
                    //待抢单的状态
                    if (MainApplication.workType != WorkType.relax) {
                        //如果不是0 说明是骑手在岗状态
                        indicatorView.setVisibility(View.VISIBLE);
                        new Thread(new Runnable() {
                            @Override
                            public void run () {
                                // Grabbing a package asks the server to set it straight to ACCEPT.
                                JSONObject result = MainApplication.packageController.setPackageState(packageData.id, "ACCEPT");
                                if (result != null) {
                                    Message message = new Message();
                                    //抢单成功
                                    message.what = MessageWhat.CHOOSE_THIS_ORDER;
                                    handler.sendMessage(message);
                                } else {
                                    Message message = new Message();
                                    //抢单失败
                                    message.what = MessageWhat.FAIL_CHOOSE_THIS_ORDER;
                                    handler.sendMessage(message);
                                }
                            }
                        }).start();
                    }
                }
            }
        });
        // Must stay after the click listener is attached but also before any click can arrive,
        // because the listener dereferences packageData, which initData loads.
        initData();
    }

    /**
     * Fills every view from packageData and picks the countdown, delivery time and button style by
     * packageStatus; several timestamp fields are strings holding epoch milliseconds or the
     * literal text "null".
     */
    private void initData () {
        //包裹数据
        packageData = (PackageData) getIntent().getExtras().get("package");
        leftTime = (TextView) findViewById(R.id.leftTime);
        // Long.valueOf throws NumberFormatException if publishTime is not a numeric string, so the
        // field must always hold milliseconds.
        Date publishTime = new Date(Long.valueOf(packageData.publishTime));
        // A literal "null" expiry falls back to epoch zero, so the countdown is measured against
        // the first moment of 1970.
        if (packageData.expiredAt.equals("null")) {
            expiredAt = new Date(0);
        } else {
            expiredAt = new Date(Long.valueOf(packageData.expiredAt));
        }

        //根据不同的状态 显示不同的东西
        Date nowTime = new Date(System.currentTimeMillis());
        // The difference comes back as two strings: index 0 is the text to display and index 1
        // equals "negative" once the expiry has passed, which switches the prefix from remaining
        // to overdue.
        String[] differenceTime = ToolBox.getTimeDifference(nowTime, expiredAt);
        if (differenceTime[1].equals("negative")) {
            //已经超时
            leftTime.setText("超时" + differenceTime[0]);
        } else {
            leftTime.setText("剩余" + differenceTime[0]);
        }
        switch (packageData.packageStatus) {
            // The five active states fall through to one shared ticker; finished and cancelled
            // packages get no ticker, so their leftTime text is set once and never refreshed.
            case "NEW":
                //新订单
            case "ACCEPT":
                //收单中
            case "TB_ACCEPT":
                //待接单
            case "TB_PICK":
                //待抢单
            case "PICKED_UP":
                //配送中
                new Thread(new Runnable() {
                    @Override
                    public void run () {
                        // Ticks until the screen is destroyed.
                        while (!isDestroyed()) {
                            try {
                                // Each second posts ORDER_DETAIL_SHOW_EXCEED_TIME, and handle()
                                // redraws leftTime from the current clock.
                                Thread.sleep(1000);
                                Message message = new Message();
                                //刷新剩余时间
                                message.what = MessageWhat.ORDER_DETAIL_SHOW_EXCEED_TIME;
                                handler.sendMessage(message);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }).start();
                break;
        }
        destinationAddress = (TextView) findViewById(R.id.destinationAddress);
        // Shows only the destination name with a "and others" suffix rather than every
        // destination.
        destinationAddress.setText(packageData.destinationVO.name + "等");
        numOfMerchant = (TextView) findViewById(R.id.numOfMerchant);
        // shopQuantity is passed to setText as text; it must be a String, because an int would be
        // taken as a resource id.
        numOfMerchant.setText(packageData.shopQuantity);
        orderQuantity = (TextView) findViewById(R.id.orderQuantity);
        orderQuantity.setText("共" + packageData.sourceOrderQuantity + "单");
        publishTimeText = (TextView) findViewById(R.id.publishTime);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        publishTimeText.setText(formatter.format(publishTime) + "发布");
        //具体的列表
        orderDetailList = (ListView) findViewById(R.id.orderDetailList);
        //展开成列表添加进去
        LinkedList<String[]> nums = new LinkedList<>();
        LinkedList<OrderData> orderData = new LinkedList<>();
        // Flattens merchants into one row per order; each row's shop name and contact number are
        // copied beside it, so a merchant with two orders gives two identical entries in nums.
        for (int i = 0; i < packageData.merchantOrderList.size(); i++) {
            for (int j = 0; j < packageData.merchantOrderList.get(i).orderList.size(); j++) {
                orderData.add(packageData.merchantOrderList.get(i).orderList.get(j));
                nums.add(new String[]{packageData.merchantOrderList.get(i).shopName, packageData.merchantOrderList.get(i).contactNo});
            }
        }
        // Adds one blank pair after the orders, so nums always holds one more entry than
        // orderData; for merchants with 2 and 1 orders that is 3 orders and 4 entries.
        nums.add(new String[] {"",""});
        // Five earnings values in a fixed order (total fee, income, bonus, gift money, gift money
        // available); the adapter receives them by position.
        String[] profits = {packageData.totalFee, packageData.income + "", packageData.bonus +
                "", packageData.giftMoney,
                packageData.giftMoneyAvailable + ""};
        packageDetailListAdapter = new PackageDetailListAdapter(packageData.id, nums,
                orderData,
                profits, this,
                handler);
        orderDetailList.setAdapter(packageDetailListAdapter);
        //还需要获取当前的状态 如果已经结束的话 需要显示送达时间
        if (!packageData.deliveredTime.equals("null")) {
            Date endTime = new Date(Long.valueOf(packageData.deliveredTime));
            // Formats in the device's default time zone, for example "2024年01月05日 14:30:00".
            SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
            switch (packageData.packageStatus) {
                case "DELIVERED":
                case "CMPL":
                case "PAYMENT_ARRIVED":
                    leftTime.setText("送达时间:" + formatter2.format(endTime));
                    break;
            }
        }
        //订单的当前状态
        orderStatus = (TextView) findViewById(R.id.orderStatus);
        //默认的提交背景色
        submit.setBackgroundResource(R.drawable.input_background_has_input);
        //根据不同状态 显示不同情况
        switch (packageData.packageStatus) {
            case "NEW":
                //新订单
                orderStatus.setText("新订单");
                break;
            case "ACCEPT":
                //收单中
                orderStatus.setText("收单中");
                submit.setText("完成收单");
                submit.setTextColor(0xff333333);
                break;
            case "TB_ACCEPT":
                //待接单
                orderStatus.setText("待接单");
                break;
            case "TB_PICK":
                //待抢单
                orderStatus.setText("待抢单");
                // Off duty, the button shows "not working" with a different background; this
                // matches the click handler, which ignores the tap in that case.
                if (MainApplication.workType == WorkType.relax) {
                    submit.setText("未开工");
                    submit.setBackgroundResource(R.drawable.color_rect_background);
                } else {
                    submit.setText("抢单");
                }
                break;
            case "PICKED_UP":
                //配送中
                orderStatus.setText("配送中");
                submit.setText("完成配送");
                submit.setTextColor(0xffFFFFFF);
                submit.setBackgroundResource(R.drawable.input_background_blue);
                break;
            case "DELIVERED":
                //已送达
                orderStatus.setText("已送达");
                submit.setText("查看结束");
                break;
            case "CMPL":
                //已完成
                orderStatus.setText("已完成");
                submit.setText("查看结束");
                break;
            case "PAYMENT_ARRIVED":
                //已到账
                orderStatus.setText("已到账");
                submit.setText("查看结束");
                break;
            case "CANCEL":
                //已取消
                orderStatus.setText("已取消");
                break;
        }
    }

    @Override
    public void handle (Message message) {
        switch (message.what) {
            case MessageWhat.PICK_OR_SEND_ORDER_SUCCEED:
                //改变包裹状态成功
                indicatorView.setVisibility(View.GONE);
                Bundle bundle = message.getData();
                String state = bundle.getString("state");
                // Chooses the toast by the status from before the change, which packageData still
                // holds: ACCEPT reports pickup done, PICKED_UP reports delivery done.
                switch (packageData.packageStatus) {
                    case "ACCEPT":
                        Toast.makeText(PackageDetail.this, "收单成功", Toast.LENGTH_SHORT).show();
                        break;
                    case "PICKED_UP":
                        Toast.makeText(PackageDetail.this, "配送完成", Toast.LENGTH_SHORT).show();
                        break;
                }
                // RESULT_OK tells the calling screen that the package changed, so it can reload.
                setResult(RESULT_OK);
                finish();
                break;
            case MessageWhat.PICK_OR_SEND_ORDER_FAIL:
                //改变包裹状态失败
                indicatorView.setVisibility(View.GONE);
                // On failure only the spinner is hidden; neither status shows a message, so the
                // user stays on the screen and can tap again.
                switch (packageData.packageStatus) {
                    case "ACCEPT":
                        break;
                    case "PICKED_UP":
                        break;
                }
                break;
            case MessageWhat.CHOOSE_THIS_ORDER:
                //抢单成功
                Toast.makeText(PackageDetail.this, "抢单成功", Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
                break;
            case MessageWhat.FAIL_CHOOSE_THIS_ORDER:
                //抢单失败
                indicatorView.setVisibility(View.GONE);
                Toast.makeText(PackageDetail.this, "抢单失败", Toast.LENGTH_SHORT).show();
                break;
            case MessageWhat.ORDER_DETAIL_SHOW_EXCEED_TIME:
                //刷新剩余时间
                Date nowTime = new Date(System.currentTimeMillis());
                String[] differenceTime = ToolBox.getTimeDifference(nowTime, expiredAt);
                if (differenceTime[1].equals("negative")) {
                    leftTime.setText("超时" + differenceTime[0]);
                } else {
                    leftTime.setText("剩余" + differenceTime[0]);
                }
                break;
            // These two confirmation codes are not sent by this class itself, only through the
            // handler shared with the list adapter, and both simply close the screen.
            case MessageWhat.CANCEL_ORDER_CONFRIM_SUCCEED:
                //同意取消成功
                Toast.makeText(PackageDetail.this, "同意取消成功", Toast.LENGTH_SHORT).show();
                finish();
                break;
            case MessageWhat.CANCEL_ORDER_REJECT_SUCCEED:
                //拒绝取消成功
                Toast.makeText(PackageDetail.this, "拒绝取消成功", Toast.LENGTH_SHORT).show();
                finish();
                break;
        }

    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored; only request code 12 is passed on, to the
        // adapter that handles it.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 12:
                    packageDetailListAdapter.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        }
    }
}
