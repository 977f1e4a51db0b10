/*
 * Numbers the rider work modes; relax is 0, so an unset int reads as off duty.
 */
package com.landevo.android.rider.data.constant;

import java.io.Serializable;

public class WorkType implements Serializable {
    public static final int relax = 0; //放工
    public static final int manual = 1;//自主选单
    public static final int destination = 2;//指定宿舍楼
    public static final int arbitrary = 3;//任意位置
}
