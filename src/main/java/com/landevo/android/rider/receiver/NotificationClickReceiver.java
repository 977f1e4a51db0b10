/*
 * Turns every broadcast it receives into a start of MainActivity; the intent's contents are
 * ignored.
 */
package com.landevo.android.rider.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.landevo.android.rider.MainActivity;

/**
 * Tap on DaemonService's notification: brings MainActivity back to the front.
 */
public class NotificationClickReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent mainIntent = new Intent(context, MainActivity.class);
        // A receiver's context is not an activity, so NEW_TASK is required; REORDER_TO_FRONT
        // raises an existing MainActivity instead of stacking a second one.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(mainIntent);
    }
}
