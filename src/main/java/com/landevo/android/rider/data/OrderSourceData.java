/*
 * Identifies one order merged into another, by original id, database id and source type (ORDER or
 * SUBORDER).
 */
package com.landevo.android.rider.data;

import java.io.Serializable;

public class OrderSourceData implements Serializable {
    /**
     * 源订单id（已删除，非数据库id）
     */
    public String orderId;

    /**
     * 被合单类型，源订单类型：ORDER/子订单，SUBORDER：
     */
    public String orderSourceType;

    /**
     * 源订单id（数据库id）
     */
    public String sourceId;
}
