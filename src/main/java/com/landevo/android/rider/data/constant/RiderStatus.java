/*
 * Numbers the rider account states from 0 to 5; NOT_REGISTER is 0, so an unset int field reads as
 * not registered.
 */
package com.landevo.android.rider.data.constant;

import java.io.Serializable;

/**
 * 骑手状态
 */
public class RiderStatus implements Serializable {
    public static final int NOT_REGISTER = 0; // 未注册
    public static final int REGISTERED = 1; // 已注册
    public static final int REVIEWING = 2; // 审核中
    public static final int ACTIVATE = 3; // 正常
    public static final int FORBIDDEN = 4; // 封禁
    public static final int REJECTED = 5; // 被拒绝
}
