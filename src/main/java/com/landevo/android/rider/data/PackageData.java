/*
 * Describes an order package offered to or held by a rider: earnings (income, bonus), counts,
 * status, time slot, one destination and a list of merchants, each with their own orders.
 * Quantities mix numeric and string types, so check each field before computing. Collections and
 * destinationVO are created on construction and start empty rather than null, while giftMoney
 * starts null with giftMoneyAvailable false.
 */
package com.landevo.android.rider.data;

import java.io.Serializable;
import java.util.LinkedList;

public class PackageData implements Serializable {

    public String expiredAt;

    public String id;

    public String riderUserId;

    /**
     * 骑手预计获得的总小费金额
     */
    public double bonus;

    /**
     * 到店距离，合计所有商家的到店距离
     */
    public double merchantDistance;

    /**
     * 订单总金额
     */
    public String totalFee;

    /**
     * 商家订单数量（单位：个）
     */
    public String shopQuantity;

    /**
     * 已配送的源订单数量（个）
     */
    public double orderQuantity;

    /**
     * 源订单数量（单位：份）
     */
    public String sourceOrderQuantity;

    /**
     * 商家名集合
     */
    public LinkedList<String> merchantShopNames = new LinkedList<String>();

    /**
     * 目的地摘要
     */
    public String destinationNames = "";

    /**
     * 骑手拾取订单的时间
     */
    public String deliveredTime;

    /**
     * 订单包创建的时间
     */
    public String publishTime;

    public String packageStatus;

    /**
     * 骑手预计获得的总收入金额
     */
    public double income;

    /**
     * The slot start and end are kept as unparsed strings, as are the other times in this class.
     */
    public String orderSlotEnd;

    public String orderSlotStart;

    /**
     * 目的地
     */
    public DestinationVO destinationVO = new DestinationVO();

    /**
     * 对应商家订单列表
     */
    public LinkedList<MerchantOrder> merchantOrderList = new LinkedList<MerchantOrder>();

    /**
     * 礼金
     */
    public String giftMoney = null;

    /**
     * 是否礼金可用
     */
    public boolean giftMoneyAvailable =false;

    public boolean cxclToConfirm = false;

    /**
     * 目的地Id
     */
    public String destinationId;

    /**
     * 配送类型：EXPRESS 为代拿单，其他为外卖单
     */
    public String deliveryType;
}
