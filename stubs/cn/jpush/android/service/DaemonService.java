/*
 * Stand-in for the JPush client SDK's cn.jpush.android.service.DaemonService (not served by any registry):
 * the service the app's own DaemonService starts now and then to keep push alive. Here it is a plain
 * started service that does nothing and cannot be bound.
 */
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class DaemonService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
