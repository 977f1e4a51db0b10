/*
 * Confirms that the rider wants to stop working and, if allowed, switches their state to offline.
 * onCreate inflates the views, then a background thread checks account data and today's unfinished
 * orders. It posts one of two what codes to myHandler, which fills info and sets wetherCanStop on
 * the main thread. Pressing agree then either just closes the dialog or, when stopping is allowed,
 * calls the state controller off the main thread and reports the outcome to the caller's handler.
 */
package com.landevo.android.rider.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.landevo.android.rider.R;
import com.landevo.android.rider.application.MainApplication;
import com.landevo.android.rider.data.constant.MessageWhat;
import com.landevo.android.rider.data.constant.WorkType;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class StopWorkingRemind extends AlertDialog {

    TextView info;
    TextView agree;
    View notAgree;
    View cancel;
    GifImageView indicatorView;
    String dailyIncome;
    String balance;
    /**
     * Starts false, so pressing agree before the background check finishes just dismisses. Only
     * CAN_STOP_WORKING_REMIND sets it true.
     */
    boolean wetherCanStop = false;
    Context context;
    Handler handler;


    public StopWorkingRemind(Context context, Handler nhandler) {
        super(context, R.style.dialogDimEnabled);
        this.context = context;
        this.handler = nhandler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();

        // Network work runs on a plain thread, and results reach the views only through myHandler,
        // because views must be touched on the main thread. If data is null or a JSONException is
        // thrown, no message is posted, so info keeps its layout text and wetherCanStop stays
        // false.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject data = MainApplication.accountController.getMsg();
                if (data != null) {
                    try {
                        //检测用户是否可以收工
                        LinkedList<String> packageStatusList = new LinkedList<>();
                        // Orders in PICKED_UP or ACCEPT status count as unfinished.
                        packageStatusList.add("PICKED_UP");
                        packageStatusList.add("ACCEPT");

                        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");//设置日期格式
                        Date date = new Date(System.currentTimeMillis());
                        // Both ends of the date range are today's date in yyyyMMdd form from the
                        // device clock, so only today's orders are queried.
                        String today = df.format(date);
                        //如果还有未完成的订单
                        Object[] pkgs = MainApplication.packageController.getPackageList(packageStatusList, 2000,
                                -1,
                                -1, today, today, null, null, false,
                                "");
                        // The first element of the result is treated as a JSONArray of matching
                        // orders. Any entry blocks stopping and skips the income lookup.
                        if ((pkgs != null) && (((JSONArray) pkgs[0]).length() > 0)) {
                            Message message = new Message();
                            message.what = MessageWhat.CAN_NOT_STOP_WORKING_REMIND;
                            myHandler.sendMessage(message);
                            return;
                        }
                        // dailyIncome and balance are written on this thread before
                        // CAN_STOP_WORKING_REMIND is sent, so the handler reads them after they
                        // are set.
                        dailyIncome = data.getString("dailyIncome");
                        balance = data.getString("balance");
                        Message message = new Message();
                        message.what = MessageWhat.CAN_STOP_WORKING_REMIND;
                        myHandler.sendMessage(message);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    private void init() {
        View view = LayoutInflater.from(context).inflate(R.layout.stop_working_remind_dialog, null);
        setContentView(view);
        info = (TextView) view.findViewById(R.id.info);
        indicatorView = (GifImageView) view.findViewById(R.id.indicator);
        agree = (TextView) view.findViewById(R.id.agree);
        agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (wetherCanStop) {
                    // The GIF indicator shows while setState runs. It is not hidden here because
                    // the dialog is dismissed in both outcomes.
                    indicatorView.setVisibility(View.VISIBLE);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The dialog closes either way. Only success resets workType to relax
                            // and stops push; on failure the rider is still at work, so the
                            // caller shows "收工失败" for CHANGE_WORK_TYPE_FAILED.
                            boolean response = MainApplication.stateController.setState(-1,
                                    "OFFLINE", null, null);
                            if (response == true) {
                                MainApplication.workType = WorkType.relax;
                                JPushInterface.stopPush(context.getApplicationContext());
                                Message message = new Message();
                                message.what = MessageWhat.CHANGE_WORK_TYPE_SUCCEED;
                                handler.sendMessage(message);
                                StopWorkingRemind.this.dismiss();
                            } else {
                                Message message = new Message();
                                message.what = MessageWhat.CHANGE_WORK_TYPE_FAILED;
                                handler.sendMessage(message);
                                StopWorkingRemind.this.dismiss();
                            }
                        }
                    }).start();
                } else {
                    StopWorkingRemind.this.dismiss();
                }
            }
        });
        notAgree = view.findViewById(R.id.notAgree);
        notAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StopWorkingRemind.this.dismiss();
            }
        });
        cancel = view.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StopWorkingRemind.this.dismiss();
            }
        });
    }

    /**
     * Uses the Handler constructor without a Looper, so it binds to the looper of the thread that
     * constructs the dialog and must be created on the main thread.
     */
    private Handler myHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MessageWhat.CAN_NOT_STOP_WORKING_REMIND:
                    info.setText("还有单未完成，不能收工。");
                    wetherCanStop = false;
                    agree.setText("确定");
                    break;
                case MessageWhat.CAN_STOP_WORKING_REMIND:
                    // For example, a dailyIncome of 12.5 and a balance of 300 give
                    // 今日收益12.5元，账户总余额300元。
                    info.setText("今日收益" + dailyIncome + "元，账户总余额" + balance + "元。");
                    wetherCanStop = true;
                    agree.setText("收工");
                    break;
            }
            // Returning false lets the Handler's own handleMessage run as well, which does nothing
            // in a plain Handler.
            return false;
        }
    });
}
