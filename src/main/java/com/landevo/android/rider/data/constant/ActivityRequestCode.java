/*
 * Holds request codes that tell apart results returning from started screens.
 */
package com.landevo.android.rider.data.constant;

import java.io.Serializable;

public class ActivityRequestCode implements Serializable {
    public static final int EXIT_ACCOUNT = 11234; //退出账号
    public static final int BIZ_CHOOSE = 11235; //业务区选择
}
