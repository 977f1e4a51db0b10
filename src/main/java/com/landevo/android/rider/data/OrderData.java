/*
 * Describes a single delivery order: customer contact, merchant and destination references, fees,
 * string timestamps and attached media. When the order was formed by merging others, sourceIdList
 * holds the merged source orders as OrderSourceData entries, and it stays empty otherwise. Both
 * lists start empty rather than null on construction, and totalFee already includes deliveryFee
 * and thankFee, so adding them again double counts.
 */
package com.landevo.android.rider.data;

import java.io.Serializable;
import java.util.LinkedList;

public class OrderData implements Serializable {
    public String id;

    /**
     * Links the order to its merchant by user id; the merchant's name, address and string
     * coordinates are stored on the order as well.
     */
    public String merchantUserId;

    public String merchantAddress;

    public String bizRegionCode;

    public String bizRegionName;

    public String destinationId;

    public String destinationName;

    /**
     * 顾客名
     */
    public String clientContact;

    /**
     * 顾客电话号码
     */
    public String clientPhone;

    /**
     * 购买商品的数量
     */
    public String quantity;

    /**
     * 订单金额：包含快递费和小费
     */
    public double totalFee;

    /**
     * 快递费
     */
    public double deliveryFee;

    /**
     * 小费
     */
    public double thankFee;

    /**
     * 提交时间
     */
    public String publishTime;

    /**
     * 结束时间
     */
    public String endTime;

    /**
     * 订单状态
     */
    public String orderState;

    /**
     * 电话联系时间
     */
    public String contactedTime;

    /**
     * 商家姓名
     */
    public String merchantName;

    /**
     * 商家经度
     */
    public String merchantLongitude;

    /**
     * 商家纬度
     */
    public String merchantLatitude;

    /**
     * 照片、视频的地址
     */
    public LinkedList<String> orderImages = new LinkedList<>();

    /**
     * 源订单id。此订单被合单的原始id的序列，如果此订单合单，则有值，否则不填。
     */
    public LinkedList<OrderSourceData> sourceIdList = new LinkedList<>();

    /**
     * Defaults to false; PackageData carries a field of the same name and default.
     */
    public boolean cxclToConfirm = false;

    /**
     * 备注
     */
    public String memo;

    /**
     * 快递地址
     */
    public String expressAddress;

    /**
     * 快递时间
     */
    public String expressTime;

    /**
     * 源订单类型
     */
    public String orderSourceType;

    /**
     * 源订单id
     */
    public String sourceId;

    /**
     * 过期时间
     */
    public String expiredAt;
}
