/*
 * Receives JPush broadcasts and branches on the intent action. Registration, connection,
 * notification-received and rich-push callbacks are only logged, and a tapped notification
 * launches MainActivity carrying the push extras. A custom message, while
 * MainApplication.wetherLogin is set, starts two background threads. One parses the message JSON,
 * queues TB_ACCEPT orders in MainApplication.tbAcceptOrders and plays one of two tones. The other
 * forwards the message to MainActivity as an app-scoped broadcast while that activity reports
 * being in the foreground. The tones live in static fields, so a tone created by one broadcast is
 * reused by later ones.
 */
package com.landevo.android.rider.jpush;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.landevo.android.rider.MainActivity;
import com.landevo.android.rider.R;
import com.landevo.android.rider.application.MainApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义接收器
 */
public class MyReceiver extends BroadcastReceiver {
    private static final String TAG = "JIGUANG-Example";

    /**
     * Static so each tone is created once and reused, and so the isPlaying state of one tone can
     * block the other in playSound.
     */
    private static Ringtone mRingtoneOrder = null;     // 接单时的提示音

    private static Ringtone mRingtoneAutoOrder = null;     // 自动接单时的提示音

    /**
     * Builds a log-only dump with one "\nkey:..., value:..." line per extra. The notification id
     * and connection flag are read with typed getters. The JSON extra is expanded into one line
     * per inner key, so {"a":1,"b":"x"} gives lines ending [a - 1] and [b - x]. An empty or
     * unparseable extra adds no line for that key.
     */
    private static String printBundle(Bundle bundle) {
        StringBuilder sb = new StringBuilder();
        for (String key : bundle.keySet()) {
            if (key.equals("cn.jpush.android.NOTIFICATION_ID")) {
                sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
            }else if(key.equals("cn.jpush.android.CONNECTION_CHANGE")) {
                sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
            } else if (key.equals("cn.jpush.android.EXTRA")) {
                // A null or empty extra is skipped before parsing, so JSONObject is never handed
                // nothing to parse.
                if (TextUtils.isEmpty(bundle.getString("cn.jpush.android.EXTRA"))) {
                    Log.i(TAG, "This message has no Extra data");
                    continue;
                }

                try {
                    JSONObject json = new JSONObject(bundle.getString("cn.jpush.android.EXTRA"));
                    Iterator<String> it =  json.keys();

                    while (it.hasNext()) {
                        String myKey = it.next();
                        sb.append("\nkey:" + key + ", value: [" +
                                myKey + " - " +json.optString(myKey) + "]");
                    }
                } catch (JSONException e) {
                    Log.i(TAG, "Get message extra JSON error!");
                }

            } else {
                // Any other key goes through the untyped get, so its value prints via its
                // toString.
                sb.append("\nkey:" + key + ", value:" + bundle.get(key));
            }
        }
        return sb.toString();
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        try {
            Bundle bundle = intent.getExtras();
            // The dump runs before dispatch, so a null extras bundle throws on keySet, and the
            // catch at the end of this method absorbs the whole broadcast.
            Log.i(TAG, "[MyReceiver] onReceive - " + intent.getAction() + ", extras: " + printBundle(bundle));

            if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
                String regId = bundle.getString("cn.jpush.android.REGISTRATION_ID");
                Log.i(TAG, "[MyReceiver] 接收Registration Id : " + regId);

            } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
                Date nowTime = new Date(System.currentTimeMillis());
                // The pattern ends in milliseconds after a colon, giving delivery-time logs under
                // the RIDERTIME tag millisecond resolution.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
                Log.i("RIDERTIME", "当前时间： " + formatter.format(nowTime));
                Log.i(TAG, "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString("cn.jpush.android.MESSAGE"));

                // Custom messages are acted on only while the static login flag is set; otherwise
                // they are just logged above.
                if (MainApplication.wetherLogin) {
                    // remind and processCustomMessage run on separate threads, so neither waits on
                    // the other and their order is not fixed; both only read the captured bundle.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            remind(context, bundle);
                        }
                    }).start();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            processCustomMessage(context, bundle);
                        }
                    }).start();
                }
            } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
                Log.i(TAG, "[MyReceiver] 接收到推送下来的通知");
                // Bundle.getInt returns 0 when the id key is absent.
                int notifactionId = bundle.getInt("cn.jpush.android.NOTIFICATION_ID");
                Log.i(TAG, "[MyReceiver] 接收到推送下来的通知的ID: " + notifactionId);
                Date nowTime = new Date(System.currentTimeMillis());
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
                Log.i("RIDERTIME", "收到推送时的当前时间： " + formatter.format(nowTime));

            } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
                Log.i(TAG, "[MyReceiver] 用户点击打开了通知");
                openNotification(context, bundle);
            } else if ("cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK".equals(intent.getAction())) {
                Log.i(TAG, "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString("cn.jpush.android.EXTRA"));

            } else if ("cn.jpush.android.intent.CONNECTION".equals(intent.getAction())) {
                // Defaults to false when the broadcast carries no connection flag.
                boolean connected = intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false);
                Log.i(TAG, "[MyReceiver]" + intent.getAction() + " connected state change to " + connected);
            } else {
                Log.i(TAG, "[MyReceiver] Unhandled intent - " + intent.getAction());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 打开通知时执行
    private void openNotification(Context context, Bundle bundle) {
        // A missing extra is parsed as "{}", so the JSON step does not fail on null. With a
        // pushEventType of AUTO_ORDER_CONFIRM the switch leaves i null, and the fallback below
        // then builds the same MainActivity intent as any other type.
        String extraMessage = bundle.getString("cn.jpush.android.EXTRA");
        Intent i = null;
        try {
            JSONObject extraMessageJSON = new JSONObject(extraMessage == null ? "{}" : extraMessage);
            if (extraMessageJSON.has("pushEventType")) {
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
        // All push extras are copied, so MainActivity can read the same JPush keys.
        i.putExtras(bundle);
        // NEW_TASK is needed because a receiver context is not an activity and cannot start one
        // into an existing task.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    // send msg to MainActivity
    private void processCustomMessage(Context context, Bundle bundle) {
        Log.i("MyReceiver", "begin to process");
        Log.i("RIDERTIME", "Message to process: " + bundle.getString("cn.jpush.android.MESSAGE"));
        // The message is forwarded only while MainActivity reports it is in the foreground;
        // otherwise it is dropped here.
        if (MainActivity.isForeground) {
            String message = bundle.getString("cn.jpush.android.MESSAGE");
            String extras = bundle.getString("cn.jpush.android.EXTRA");
            Intent msgIntent = new Intent(MainActivity.MESSAGE_RECEIVED_ACTION);
            msgIntent.putExtra(MainActivity.KEY_MESSAGE, message);
            // Extras are attached only if they parse as a JSON object with at least one key, so
            // "{}" is left out. A parse error is printed and the message is still sent without
            // extras.
            if (!ExampleUtil.isEmpty(extras)) {
                try {
                    JSONObject extraJson = new JSONObject(extras);
                    if (extraJson.length() > 0) {
                        msgIntent.putExtra(MainActivity.KEY_EXTRAS, extras);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            // Setting the package limits delivery to receivers inside this app.
            msgIntent.setPackage(context.getPackageName());
            MainActivity.getInstance().sendBroadcast(msgIntent);
        }
    }

    // 提醒
    private void remind(Context context, Bundle bundle) {
        // The message text itself must be JSON. Non-JSON text throws JSONException, which is
        // printed and ignored. A message without packageStatus plays nothing. TB_ACCEPT queues the
        // raw text and requests tone 0, and any other status requests tone 1.
        String msg = bundle.getString("cn.jpush.android.MESSAGE");
        try {
            final JSONObject msgJson = new JSONObject(msg);
            if (msgJson.has("packageStatus")) {
                if (msgJson.getString("packageStatus").equals("TB_ACCEPT")) {
                    // Logs the queue size before the add, so the first queued order logs 0.
                    Log.i("RIDERPACKAGE", MainApplication.tbAcceptOrders.size() + " " + msgJson.toString());
                    MainApplication.tbAcceptOrders.add(msg);

                    // 以提示音的形式提醒
                    playSound(context, 0);
                } else {
                    playSound(context, 1);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 播放提示音，两种提示音不同时播放
    public synchronized void playSound(Context context, int soundType) {
        // Type 0 plays the auto-order tone only while the order tone is absent or silent, and type
        // 1 does the reverse. Any other type does nothing. Each tone is built lazily from a raw
        // resource and restarted only when it is not already playing, so repeated pushes don't
        // stack. For example, a type 1 request that arrives while the auto-order tone plays is
        // dropped, not queued.
        if (soundType == 0 && (mRingtoneOrder == null || !mRingtoneOrder.isPlaying())) {
            if (mRingtoneAutoOrder == null) {
                String uri = "android.resource://" + context.getPackageName() + "/" + R.raw.auto_order;
                Uri soundUri = Uri.parse(uri);
                // getRingtone can return null; the field then stays null and creation is retried
                // on the next call.
                mRingtoneAutoOrder = RingtoneManager.getRingtone(context.getApplicationContext(), soundUri);
                if (mRingtoneAutoOrder != null) {
                    mRingtoneAutoOrder.play();
                }
            } else {
                if (mRingtoneAutoOrder.isPlaying() == false)
                    mRingtoneAutoOrder.play();
            }
        } else if (soundType == 1 && (mRingtoneAutoOrder == null || !mRingtoneAutoOrder.isPlaying())) {
            if (mRingtoneOrder == null) {
                String uri = "android.resource://" + context.getPackageName() + "/" + R.raw.order;
                Uri soundUri = Uri.parse(uri);
                mRingtoneOrder = RingtoneManager.getRingtone(context.getApplicationContext(), soundUri);
                if (mRingtoneOrder != null) {
                    mRingtoneOrder.play();
                }

            } else {
                if (mRingtoneOrder.isPlaying() == false)
                    mRingtoneOrder.play();
            }
        }
    }

    // 发出通知
    private void receivingNotification(Context context, Bundle bundle, int notifyId) {
        // Posts a notification under notifyId. On API 26+ it first registers a low-importance
        // channel and shows the push message as the text. Older versions show fixed text as an
        // ongoing notification that the user cannot swipe away.
        String message = bundle.getString("cn.jpush.android.MESSAGE");

        String NOTIFICATION_CHANNEL_ID = "my_channel_01";
        Notification notification;
        String channelName = "我是渠道名字";
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //注意最后一个参数，builtChannel的重要性：
            //IMPORTANCE_NONE 关闭通知
            //IMPORTANCE_MIN  开启通知，不会弹出，但没有提示音，状态栏中无显示
            //IMPORTANCE_LOW 开启通知，不会弹出，不发出提示音，状态栏中显示
            //IMPORTANCE_DEFAULT  开启通知，不会弹出，发出提示音，状态栏中显示
            //IMPORTANCE_HIGH    开启通知，会弹出，发出提示音，状态栏中显示
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
            Log.i("JIO", mChannel.toString());
            notificationManager.createNotificationChannel(mChannel);
            notification = new Notification.Builder(context)
                    .setChannelId(NOTIFICATION_CHANNEL_ID)
                    .setContentTitle("cn.jpush.android.TITLE")
                    .setContentText(message)
                    .setSmallIcon(R.drawable.jpush_notification_icon)
                    .build();
        } else {

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                    .setContentTitle("5 new messages")
                    .setContentText("乒乒乓乓")
                    .setSmallIcon(R.drawable.jpush_notification_icon)
                    .setOngoing(true);
            notification = notificationBuilder.build();
        }
        // Notifying again with the same id replaces the earlier notification rather than adding
        // another.
        notificationManager.notify(notifyId, notification);
    }
}
