/*
 * Describes a school with its province, city and district codes, status, type and string
 * coordinates.
 */
package com.landevo.android.rider.data;

import java.io.Serializable;

public class SchoolData implements Serializable {

    public String id;

    public String pinyin;

    public String cityCode;

    public String name;

    public String abbrev;

    public String distCode;

    public String provinceCode;

    public String status;

    public String longitude;

    public String latitude;

    public String type;
}
