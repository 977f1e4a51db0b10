/*
 * Holds small request codes for permission, GPS and position-failure dialog results.
 */
package com.landevo.android.rider.data.constant;

import java.io.Serializable;

public class RequestResultCode implements Serializable {
    public static final int PERMISSION_CODE = 1; // 权限
    public static final int GPS_REQUEST_CODE = 10;
    public static final int POSITION = 12; // 获取当前位置失败对话框
}
