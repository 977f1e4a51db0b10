/*
 * Receives Alibaba Cloud push notifications and turns their JSON payload into app actions. When a
 * notification arrives while MainApplication.wetherLogin is set and its extras hold a "payload"
 * entry, one thread plays an alert sound chosen by package status and records accepted orders, and
 * another forwards the payload as a broadcast to MainActivity if it is in the foreground. Opening
 * a notification launches MainActivity. The two ringtones are static, so they are built once and
 * shared by all receiver instances, and playSound keeps either one from starting while the other
 * plays.
 */
package com.landevo.android.rider.aliyun;

import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import com.alibaba.sdk.android.push.MessageReceiver;
import com.alibaba.sdk.android.push.notification.CPushMessage;
import com.landevo.android.rider.MainActivity;
import com.landevo.android.rider.R;
import com.landevo.android.rider.application.MainApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义接收消息通知广播receiver。
 */
public class MyALiYunMessageReceiver extends MessageReceiver {

    public static final String REC_TAG = "receiver";

    @Override
    public void onNotification(final Context context, String title, String summary, final Map<String, String> extraMap) {
        Log.e("MyMessageReceiver", "Receive notification, " + "title: " + title + ", " + "summary: " + summary + ", " + "extraMap: " + extraMap);
        Date nowTime = new Date(System.currentTimeMillis());
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
        String retStrFormatNowDate = formatter.format(nowTime);
        Log.i("HOLUNTIME","当前时间： "+retStrFormatNowDate);
        // Notifications without a payload, or that arrive while logged out, are only logged. The
        // two threads run independently, so the sound and the broadcast can happen in either
        // order.
        if(extraMap.containsKey("payload")&& MainApplication.wetherLogin) {
            Thread t = new Thread(new Runnable(){
                @Override
                public void run() {
                    remind(context,extraMap.get("payload"));
                }});
            t.start();
            Thread t2 = new Thread(new Runnable(){
                @Override
                public void run() {
                    processCustomMessage(context,extraMap.get("payload"));
                }});
            t2.start();
        }
    }

    @Override
    public void onMessage(Context context, CPushMessage cPushMessage) {
        Log.e("MyMessageReceiver", "onMessage, messageId: " + cPushMessage.getMessageId() + ", title: " + cPushMessage.getTitle() + ", content:" + cPushMessage.getContent());
    }

    @Override
    public void onNotificationOpened(Context context, String title, String summary, String extraMap) {
        Log.e("MyMessageReceiver", "onNotificationOpened, title: " + title + ", summary: " + summary + ", extraMap:" + extraMap);
        try {
            // Here the extras arrive as a JSON string; if it does not parse or has no "payload",
            // an exception is thrown and no activity is started.
            JSONObject extraJSON = new JSONObject(extraMap);
            String extraMessage = extraJSON.getString("payload");
            openNotification(context, extraMessage);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNotificationClickedWithNoAction(Context context, String title, String summary, String extraMap) {
        Log.e("MyMessageReceiver", "onNotificationClickedWithNoAction, title: " + title + ", summary: " + summary + ", extraMap:" + extraMap);
    }

    @Override
    protected void onNotificationReceivedInApp(Context context, String title, String summary, Map<String, String> extraMap, int openType, String openActivity, String openUrl) {
        Log.e("MyMessageReceiver", "onNotificationReceivedInApp, title: " + title + ", summary: " + summary + ", extraMap:" + extraMap + ", openType:" + openType + ", openActivity:" + openActivity + ", openUrl:" + openUrl);
    }

    @Override
    protected void onNotificationRemoved(Context context, String messageId) {
        Log.e("MyMessageReceiver", "onNotificationRemoved");
    }

    /**
     * Every path that reaches the fallback starts MainActivity: AUTO_ORDER_CONFIRM, a missing
     * pushEventType and an unparseable payload all leave the intent null, and the fallback below
     * then creates it.
     */
    private void openNotification(Context context, String extraMessage) {
        Intent i = null;
        try {
            JSONObject extraMessageJSON = new JSONObject(extraMessage);
            if (extraMessageJSON.has("pushEventType")) { //判断是自动推单还是手动推单
                String type = extraMessageJSON.getString("pushEventType");
                switch (type) {
                    case "AUTO_ORDER_CONFIRM":
                        break;
                    default:
                        i = new Intent(context, MainActivity.class);
                        break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (i == null) {
            i = new Intent(context, MainActivity.class);
        }
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }


    //send msg to MainActivity
    private void processCustomMessage(Context context, String msg) {
        Log.i("MyReceiver", "begin to process");
        Log.i("HOLUNTIME", "Message to process: " + msg);
        // When MainActivity is not in the foreground nothing is sent, so the payload is dropped.
        if (MainActivity.isForeground) {
            Intent msgIntent = new Intent(MainActivity.MESSAGE_RECEIVED_ACTION);
            msgIntent.putExtra(MainActivity.KEY_MESSAGE, msg);
            // Limiting the broadcast to this app's package keeps other apps from receiving the
            // payload.
            msgIntent.setPackage(context.getPackageName());
            MainActivity.getInstance().sendBroadcast(msgIntent);
        }
    }

    /**
     * Static so each sound's Ringtone outlives a single receiver instance, letting a later
     * notification check whether an earlier sound is still playing.
     */
    private static Ringtone mRingtoneOrder = null;
    private static Ringtone mRingtoneAutoOrder = null;

    private void remind(Context context, String msg) {
        try {
            JSONObject msgJson = new JSONObject(msg);
            // Payloads without packageStatus play nothing. TB_ACCEPT payloads are added as raw
            // strings to MainApplication.tbAcceptOrders and play sound type 0, and any other
            // status plays type 1.
            if (msgJson.has("packageStatus")) { //判断是自动推单还是手动推单
                if (msgJson.getString("packageStatus").equals("TB_ACCEPT")) {
                    Log.i("HOLUNPACKAGE", MainApplication.tbAcceptOrders.size() + " " + msgJson.toString());
                    MainApplication.tbAcceptOrders.add(msg);
                    playSound(context,0);
                } else {
                    playSound(context,1);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Type 0 plays the auto_order sound and type 1 the order sound. Each is built on first use and
     * replayed only when it is not already playing, and neither starts while the other is playing,
     * so overlapping alerts are dropped rather than queued. Any other type does nothing.
     */
    public synchronized void playSound(Context context, int soundType) {
        Uri soundUri;
        if (soundType == 0 && (mRingtoneOrder == null || !mRingtoneOrder.isPlaying())){
            if(mRingtoneAutoOrder == null) {
                String MyUri = "android.resource://" + context.getPackageName() + "/" + R.raw.auto_order;
                soundUri = Uri.parse(MyUri);
                mRingtoneAutoOrder = RingtoneManager.getRingtone(context.getApplicationContext(), soundUri);
                // getRingtone can return null; then nothing plays, and the next call tries to
                // build the ringtone again.
                if (mRingtoneAutoOrder != null) {
                    mRingtoneAutoOrder.play();
                }
            }else if(!mRingtoneAutoOrder.isPlaying()){
                mRingtoneAutoOrder.play();
            }
        } else if (soundType == 1 && (mRingtoneAutoOrder == null || !mRingtoneAutoOrder.isPlaying())) {

            if (mRingtoneOrder == null) {
                String MyUri = "android.resource://" + context.getPackageName() + "/" + R.raw.order;
                soundUri = Uri.parse(MyUri);
                mRingtoneOrder = RingtoneManager.getRingtone(context.getApplicationContext(), soundUri);
                mRingtoneOrder.play();
            }else if(!mRingtoneOrder.isPlaying()){
                mRingtoneOrder.play();
            }

        }
    }
}
