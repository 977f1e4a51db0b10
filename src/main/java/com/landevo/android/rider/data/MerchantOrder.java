/*
 * Describes one merchant (shop identity, contact details, licence images and location) together
 * with the orders that merchant contributes to a package; PackageData holds a list of these.
 * Longitude and latitude are strings and must be parsed for any distance math, and orderList
 * starts empty rather than null on construction.
 */
package com.landevo.android.rider.data;

import java.io.Serializable;
import java.util.LinkedList;

public class MerchantOrder implements Serializable {

    public String id;

    public String name;

    public String hygLicensePic; // 卫生许可证

    public String idCode;

    public String licensePic; // 营业执照

    public String livePic;

    public String userName;

    public String shopName; // 店铺名称

    public String logo; // 店铺logo

    public String contact; // 联系人

    public String contactNo;

    public String regionCode;

    public String cityCode;

    public String checkStatus;

    public String roleType;

    public String address; // 联系地址

    public String mobile; // 手机号

    public String email;

    public String provinceCode;

    public String longitude;

    public String latitude;

    /**
     * 是否已阅读同意骑手问责协议，true：已阅读同意，false：未阅读同意
     */
    public boolean readContract;

    /**
     * 驿站商家订单列表
     */
    public LinkedList<OrderData> orderList = new LinkedList<OrderData>();
}
