/*
 * Records one income entry for the rider: the amount, the rider's share, the tip and how many
 * delivery and source orders it covers. Counts are stored as doubles.
 */
package com.landevo.android.rider.data;

import java.io.Serializable;

public class ProfitData implements Serializable {
    public String id;

    public String detailId;

    public String buildTime;

    public String incomeType;

    public String description;

    public String giftMoney;

    /**
     * 配送订单数量（单位：个）
     */
    public double orderQuantity;

    /**
     * 源订单数量（单位：份）
     */
    public double sourceOrderQuantity;

    /**
     * 金额
     */
    public double amount;

    /**
     * 骑手所得收益
     */
    public double income;

    /**
     * 小费金额
     */
    public double bonus;
}
