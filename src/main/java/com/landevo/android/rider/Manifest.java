/*
 * Declares the app's custom push-message permission name as a constant.
 */
package com.landevo.android.rider;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.landevo.android.rider.permission.JPUSH_MESSAGE";
    }
}
