/*
 * Groups one shop's orders with its contact details, map position and logo, plus assigned and
 * taken order counters that both start at zero; expiredAt starts as an empty string rather than
 * null.
 */
package com.landevo.android.rider.data;

import java.io.Serializable;
import java.util.LinkedList;

public class MerchantViewOrderList implements Serializable{
    public LinkedList<OrderData> orderList = new LinkedList<>();
    public String shopName;
    public String contact;
    public String contactNo;
    public String address;
    public double latitude;
    public double longitude;
    public String expiredAt = "";
    public String logo;
    public int assignedOrderCount = 0;
    public int takenOrderCount = 0;
}
