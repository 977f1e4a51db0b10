/*
 * Holds one order package offered for automatic acceptance, with a countdown, expected income and
 * merchant and destination summaries. New instances start with sample values (30, 10.0 and sample
 * text) until real data is assigned, and changeTime shifts the countdown.
 */
package com.landevo.android.rider.data;

import java.io.Serializable;

public class AutoReceiveOrderData implements Serializable {
    /**
     * 剩余时间
     */
    public int leftTime = 30;
    /**
     * 本次预计收益，单位：元
     */
    public double income = 10.0;
    /**
     * 目的地摘要
     */
    public String destinationSummary = "示例学院北一宿舍101";
    /**
     * 商家数量
     */
    public int merchantCount;
    /**
     * 商家摘要
     */
    public String merchantSummary = "沙县小吃";
    /**
     * 到期时间
     */
    public String expireDate;
    /**
     * 子订单数量
     */
    public int orderCount;
    /**
     * 目的地数量
     */
    public int destinationCount;
    /**
     * 订单包状态，待确认：TOCONFIRM/待接手：PENDINGHOLDING/已接手：HOLDING/已完成：FINISHED/无效：INVALID
     */
    public String packageStatus;

    /**
     * 可以自动确认订单的id
     */
    public String packageId;

    /**
     * 调整倒计时
     *
     * @param timeMillis 倒计时的变化量
     */
    public void changeTime(int timeMillis) {
        // Adds the signed delta with no clamping, so changeTime(-1) from 30 gives 29, and repeated
        // calls can push leftTime below zero.
        leftTime += timeMillis;
    }
}
