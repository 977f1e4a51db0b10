/*
 * Describes one delivery destination and the region hierarchy it belongs to: province, city,
 * district and business region, each as a code and name pair, plus coordinates and a type such as
 * DORM, OFFICE or OTHERS. Coordinates are doubles but distance is a string, unlike DestinationVO,
 * where distance is a double and can be compared without parsing.
 */
package com.landevo.android.rider.data;

import java.io.Serializable;

public class DestinationData implements Serializable {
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
     * code 3位数
     */
    public String code;

    /**
     * 名字
     */
    public String name;

    /**
     * 缩写
     */
    public String abbrev;

    /**
     *  纬度
     */
    public double latitude;

    /**
     *  经度
     */
    public double longitude;

    /**
     * 维护人
     */
    public String maintainer;

    /**
     * 所属业务区名字
     */
    public String bizRegionName;

    /**
     * 所属业务区代码
     */
    public String bizRegionCode;

    /**
     * 所属城市名字
     */
    public String cityName;

    /**
     * 所属城市
     */
    public String cityCode;

    /**
     * 所属区
     */
    public String distName;

    /**
     * 所属区
     */
    public String distCode;

    /**
     * 所属省份名字
     */
    public String provinceName;

    /**
     * 所属省份
     */
    public String provinceCode;

    /**
     * 目的地类型：宿舍：DORM/商业写字楼：OFFICE/其他：OTHERS
     */
    public String destType;

    /**
     * 目的地距离
     */
    public String distance;
}
