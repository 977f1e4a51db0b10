/*
 * Stand-in for the JPush client SDK's cn.jpush.android.api.JPushInterface (not served by any registry).
 * Only the members the app calls: stopPush and resumePush. There is no push connection here;
 * the stand-in records whether push is stopped in the shared preferences file "jpush", key "stopped".
 */
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

    /** Stops push delivery for this app. */
    public static void stopPush(Context context) {
        setStopped(context, true);
    }

    /** Resumes push delivery after stopPush. */
    public static void resumePush(Context context) {
        setStopped(context, false);
    }

    private static void setStopped(Context context, boolean stopped) {
        context.getSharedPreferences("jpush", Context.MODE_PRIVATE).edit().putBoolean("stopped", stopped).apply();
    }
}
