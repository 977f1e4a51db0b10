/*
 * Carries the same destination fields as DestinationData, plus a deliverToRoom flag, with distance
 * stored as a number; PackageData embeds one of these per package.
 */
package com.landevo.android.rider.data;

import java.io.Serializable;

public class DestinationVO implements Serializable {
    public boolean deliverToRoom;

    public String id;

    public String pinyin;

    public String address; // 送货地址

    public String code;

    public String name;  // 送货点

    public String abbrev;

    public double latitude; // 去抢单的位置的纬度

    public double longitude; // 去抢单的位置的经度

    public String maintainer;

    public String bizRegionName;

    public String bizRegionCode;

    /**
     * Numeric here, so it can be compared or formatted directly without parsing.
     */
    public double distance; // 与当前骑手的距离

    public String cityName;

    public String cityCode;

    public String distName;

    public String distCode;

    public String provinceName;

    public String provinceCode;

    public String destType;// 目的地类型：宿舍：DORM/商业写字楼：OFFICE/其他：OTHERS
}
