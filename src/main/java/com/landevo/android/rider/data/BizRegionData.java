/*
 * Describes a business region or city with its parent city, status, type, centre point and radius,
 * as the server reports it.
 */
package com.landevo.android.rider.data;

import java.io.Serializable;

/**
 * Latitude, longitude and radius are strings here, unlike the doubles in CityData, so they must be
 * parsed before any arithmetic.
 */
public class BizRegionData implements Serializable {
    /**
     *  Id
     */
    public String id;

    /**
     * 拼音
     */
    public String pinyin;

    /**
     *  地址
     */
    public String address;

    /**
     * code - 6位数
     */
    public String code;

    /**
     * 名字
     */
    public String name;

    /**
     * 上级城市编码
     */
    public String parentCode;

    /**
     * 上级城市
     */
    public String parentName;

    /**
     *  缩写
     */
    public String abbrev;

    /**
     * 业务区半径
     */
    public String radius;

    /**
     * 状态，上线：ONLINE/下线：OFFLINE
     */
    public String status;

    /**
     * 类型：城市：CITY/区域：AREA
     */
    public String type;

    /**
     * 维护人
     */
    public String maintainer;

    /**
     *  纬度
     */
    public String latitude;

    /**
     * 经度
     */
    public String longitude;
}
