/*
 * Runs as a foreground service with a persistent notification, posted from both onStartCommand and
 * onBind. Each start command launches a loop that sleeps 30 seconds and then builds an intent for
 * the JPush library's own DaemonService, starting it only below API 26. The loop checks the exit
 * flag before each sleep, and onDestroy sets that flag, so the thread ends after its current
 * sleep. Binding returns a binder whose getService hands the service object to the client.
 */
package com.landevo.android.rider.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.landevo.android.rider.R;
import com.landevo.android.rider.receiver.NotificationClickReceiver;

public class DaemonService extends Service {

    /**
     * Written by the main thread and read by the loop thread. It is reset on every start command
     * so that a new loop can run.
     */
    boolean exit = false;

    private MyBinder binder = new MyBinder();

    /**
     * Lets a client bound in the same process call the service object directly.
     */
    public class MyBinder extends Binder {
        public DaemonService getService(){
            return DaemonService.this;
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * API 26+ needs a channel before posting, here a high-importance one, and tapping the
     * notification sends a broadcast to NotificationClickReceiver. Older versions get an ongoing
     * notification with no tap action.
     */
    private void showNotification() {
        String NOTIFICATION_CHANNEL_ID = "my_channel_01";
        Notification notification;
        String channelName = "com.example";
        NotificationManager notificationManager = (NotificationManager)
                getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //注意最后一个参数，builtChannel的重要性：
            //IMPORTANCE_NONE 关闭通知
            //IMPORTANCE_MIN  开启通知，不会弹出，但没有提示音，状态栏中无显示
            //IMPORTANCE_LOW 开启通知，不会弹出，不发出提示音，状态栏中显示
            //IMPORTANCE_DEFAULT  开启通知，不会弹出，发出提示音，状态栏中显示
            //IMPORTANCE_HIGH    开启通知，会弹出，发出提示音，状态栏中显示
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
            Log.i("JIO", mChannel.toString());
            notificationManager.createNotificationChannel(mChannel);
            Intent intent = new Intent(getApplicationContext(), NotificationClickReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(),
                    0, intent, 0);
            notification = new Notification.Builder(getApplicationContext())
                    .setChannelId(NOTIFICATION_CHANNEL_ID)
                    .setContentTitle("饭火轮")
                    .setContentText("饭火轮在后台竭诚为您服务")
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.jpush_notification_icon)
                    .build();
        } else {

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext())
                    .setContentTitle("饭火轮")
                    .setContentText("饭火轮在后台竭诚为您服务")
                    .setSmallIcon(R.drawable.jpush_notification_icon)
                    .setOngoing(true);
            notification = notificationBuilder.build();
        }
        // Keeps the service in the foreground state tied to this notification. Repeating the call
        // with the same id replaces the notification instead of adding one.
        startForeground(-1213, notification);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        showNotification();

        exit = false;

        // 每 30 秒拉起一次 JPush 的守护服务，直到本服务销毁
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    if (exit)
                        break;
                    try {
                        // The sleep comes first, so the first JPush start happens 30 seconds after
                        // this command.
                        Thread.sleep(1000 * 30);
                        Intent daemonIntent = new Intent(getApplicationContext(),
                                cn.jpush.android.service.DaemonService.class);
                        daemonIntent.setAction("cn.jpush.android.intent.DaemonService");
                        // The app's package name is added as the category on the JPush service
                        // intent.
                        daemonIntent.addCategory(getApplication().getPackageName());
                        //Android 8.0中使用startForegroundService才可以正常启动后台Service。
                        if (Build.VERSION.SDK_INT  < Build.VERSION_CODES.O) {
                            // On API 26+ nothing is started, so the loop only sleeps and checks
                            // the flag.
                            startService(daemonIntent);
                        }
                    } catch (InterruptedException e) {
                        // An interrupt is printed and the loop continues; only the exit flag ends
                        // it.
                        e.printStackTrace();
                    }
                }
            }
        }).start();

        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onStartCommand and a new loop again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding alone also puts the service in the foreground.
        showNotification();
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        exit = true;
    }
}
