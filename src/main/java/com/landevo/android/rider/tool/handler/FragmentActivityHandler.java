/*
 * Forwards each message to BaseFragmentActivity.handle, the same pattern used for plain
 * activities. The activity is held only through a weak reference, so pending messages do not keep
 * it in memory. When the reference has been cleared, messages are silently ignored.
 */
package com.landevo.android.rider.tool.handler;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.landevo.android.rider.activity.BaseFragmentActivity;

import java.lang.ref.WeakReference;

public class FragmentActivityHandler extends Handler {
    final WeakReference<BaseFragmentActivity> mActivity;
    private Handler nhandler=null;
    private Object param;

    public FragmentActivityHandler(BaseFragmentActivity activity) {
        mActivity = new WeakReference<BaseFragmentActivity>(activity);
    }
    public FragmentActivityHandler(BaseFragmentActivity activity,Handler nhandler) {
        mActivity = new WeakReference<BaseFragmentActivity>(activity);
        this.nhandler=nhandler;
    }

    /**
     * Returns null once the activity has been garbage-collected, so callers must check before
     * using it.
     */
    public Activity getActivity(){
        return mActivity.get();
    }

    @Override
    public void handleMessage(Message msg) {
        BaseFragmentActivity activity = mActivity.get();
        if (activity != null) {
            activity.handle(msg);
        }
    }
}
