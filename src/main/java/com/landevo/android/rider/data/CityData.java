package com.landevo.android.rider.data;

import java.io.Serializable;

/**
 * Same fields as BizRegionData, but latitude, longitude and radius are doubles defaulting to 0.0.
 */
public class CityData implements Serializable {

    public String address;//  地址

    public String code; // code - 6位数

    public String id; //Id

    public double latitude; // 纬度

    public double longitude; // 经度

    public String name;// 名字

    public String parentCode; //上级城市编码

    public String parentName; //上级城市

    public String pinyin; //拼音

    public double radius;//业务区半径

    public String status;// 状态，上线：ONLINE/下线：OFFLINE

    public String abbrev;//缩写

    public String type; //类型：城市：CITY/区域：AREA

    public String maintainer; //维护人
}
