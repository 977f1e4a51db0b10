/*
 * Forwards each message to BaseActivity.handle and holds the activity only through a weak
 * reference, so a queued message does not keep a finished activity alive. Once the activity has
 * been collected, incoming messages are dropped.
 */
package com.landevo.android.rider.tool.handler;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.landevo.android.rider.activity.BaseActivity;

import java.lang.ref.WeakReference;

public class ActivityHandler extends Handler {
    final WeakReference<BaseActivity> mActivity;
    private Handler nhandler=null;
    private Object param;

    public ActivityHandler(BaseActivity activity) {
        mActivity = new WeakReference<BaseActivity>(activity);
    }
    public ActivityHandler(BaseActivity activity,Handler nhandler) {
        mActivity = new WeakReference<BaseActivity>(activity);
        this.nhandler=nhandler;
    }

    /**
     * May return null after the activity has been garbage-collected.
     */
    public Activity getActivity(){
        return mActivity.get();
    }

    @Override
    public void handleMessage(Message msg) {
        BaseActivity activity = mActivity.get();
        if (activity != null) {
            activity.handle(msg);
        }
    }
}
