/*
 * Converts JSON objects from the server into the app's data classes: packages with their merchant
 * groups, orders and order sources, merchant-grouped order views, profit entries and withdrawal
 * records. GenPackageData walks three levels of nesting. It builds a MerchantOrder for each
 * merchant entry, an OrderData for each of that merchant's orders and an OrderSourceData for each
 * order source, and adds each one to its parent's list in JSON order. The package and
 * merchant-view parsers read most keys with required getters and pass JSONException on to the
 * caller, so one missing key discards the whole result. genProfitData and genWithdrawRecord guard
 * every key with has() and catch the exception, returning whatever was filled in before a failure.
 */
package com.landevo.android.rider.tool;

import com.landevo.android.rider.data.MerchantOrder;
import com.landevo.android.rider.data.MerchantViewOrderList;
import com.landevo.android.rider.data.OrderData;
import com.landevo.android.rider.data.OrderSourceData;
import com.landevo.android.rider.data.PackageData;
import com.landevo.android.rider.data.ProfitData;
import com.landevo.android.rider.data.WithdrawRecord;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenData {
    /**
     * Builds one PackageData from a package object. A key checked with has() is optional, and when
     * it is absent its field keeps its default. Every other key is required, and a missing or
     * mistyped one throws JSONException out of the method, so the caller gets either a fully
     * parsed package or nothing.
     */
    public static PackageData GenPackageData(JSONObject tmpData) throws JSONException {
        PackageData tmpPackageData = new PackageData();
        tmpPackageData.id = tmpData.getString("id");
        if (tmpData.has("deliveredTime"))
            tmpPackageData.deliveredTime = tmpData.getString("deliveredTime");
        tmpPackageData.destinationId = tmpData.getString("destinationId");
        tmpPackageData.merchantDistance = tmpData.getDouble("merchantDistance");
        // orderQuantity is read as a number, while sourceOrderQuantity below and shopQuantity and
        // totalFee further down are kept as text.
        tmpPackageData.orderQuantity = tmpData.getDouble("orderQuantity");
        if (tmpData.has("sourceOrderQuantity")) {
            tmpPackageData.sourceOrderQuantity = tmpData.getString("sourceOrderQuantity");
        }
        if (tmpData.has("merchantShopNames")) {
            // Names are appended in array order, and an empty array adds none.
            JSONArray tmpMerchantShopNames = tmpData.getJSONArray("merchantShopNames");
            for (int i = 0; i < tmpMerchantShopNames.length(); i++) {
                tmpPackageData.merchantShopNames.add(tmpMerchantShopNames.getString(i));
            }
        }
        // Android's getString turns a JSON null into the text "null", so this test skips an
        // explicit null that getBoolean would reject and leaves the field at its default.
        if (tmpData.has("cxclToConfirm") && !tmpData.getString("cxclToConfirm").equals("null"))
            tmpPackageData.cxclToConfirm = tmpData.getBoolean("cxclToConfirm");
        tmpPackageData.publishTime = tmpData.getString("publishTime");
        tmpPackageData.expiredAt = tmpData.getString("expiredAt");
        tmpPackageData.shopQuantity = tmpData.getString("shopQuantity");
        tmpPackageData.packageStatus = tmpData.getString("packageStatus");
        tmpPackageData.totalFee = tmpData.getString("totalFee");
        tmpPackageData.income = tmpData.getDouble("income");
        tmpPackageData.bonus = tmpData.getDouble("bonus");
        if (tmpData.has("giftMoneyAvailable"))
            tmpPackageData.giftMoneyAvailable = tmpData.getBoolean("giftMoneyAvailable");
        if (tmpData.has("giftMoney"))
            tmpPackageData.giftMoney = tmpData.getString("giftMoney");
        if (tmpData.has("destinationNames"))
            tmpPackageData.destinationNames = tmpData.getString("destinationNames");
        if (tmpData.has("deliveryType"))
            tmpPackageData.deliveryType = tmpData.getString("deliveryType");
        tmpPackageData.riderUserId = tmpData.getString("riderUserId");
        tmpPackageData.orderSlotStart = tmpData.getString("orderSlotStart");
        tmpPackageData.orderSlotEnd = tmpData.getString("orderSlotEnd");
        // destinationVO is required. Its fields are all copied as strings except latitude,
        // longitude and distance, which are numbers.
        JSONObject tmpDestinationVO = tmpData.getJSONObject("destinationVO");
        tmpPackageData.destinationVO.id = tmpDestinationVO.getString("id");
        tmpPackageData.destinationVO.name = tmpDestinationVO.getString("name");
        tmpPackageData.destinationVO.code = tmpDestinationVO.getString("code");
        tmpPackageData.destinationVO.provinceCode = tmpDestinationVO.getString("provinceCode");
        tmpPackageData.destinationVO.provinceName = tmpDestinationVO.getString("provinceName");
        tmpPackageData.destinationVO.cityCode = tmpDestinationVO.getString("cityCode");
        tmpPackageData.destinationVO.cityName = tmpDestinationVO.getString("cityName");
        tmpPackageData.destinationVO.distCode = tmpDestinationVO.getString("distCode");
        tmpPackageData.destinationVO.distName = tmpDestinationVO.getString("distName");
        tmpPackageData.destinationVO.bizRegionCode = tmpDestinationVO.getString("bizRegionCode");
        tmpPackageData.destinationVO.bizRegionName = tmpDestinationVO.getString("bizRegionName");
        tmpPackageData.destinationVO.address = tmpDestinationVO.getString("address");
        tmpPackageData.destinationVO.abbrev = tmpDestinationVO.getString("abbrev");
        tmpPackageData.destinationVO.pinyin = tmpDestinationVO.getString("pinyin");
        tmpPackageData.destinationVO.destType = tmpDestinationVO.getString("destType");
        tmpPackageData.destinationVO.latitude = tmpDestinationVO.getDouble("latitude");
        tmpPackageData.destinationVO.longitude = tmpDestinationVO.getDouble("longitude");
        // A null distance is stored as -1, so {"distance": null} gives -1 and {"distance": 2.5}
        // gives 2.5. Code reading this field must treat a negative value as unknown.
        if (tmpDestinationVO.getString("distance").equals("null"))
            tmpPackageData.destinationVO.distance = -1;
        else
            tmpPackageData.destinationVO.distance = tmpDestinationVO.getDouble("distance");
        tmpPackageData.destinationVO.maintainer = tmpDestinationVO.getString("maintainer");
        // The JSON key upstairsAllowed is stored in deliverToRoom.
        tmpPackageData.destinationVO.deliverToRoom = tmpDestinationVO.getBoolean("upstairsAllowed");
        // Without this key the package is returned with no merchant orders added.
        if (tmpData.has("merchantOrderList")) {
            JSONArray tmpMerchantOrderList = tmpData.getJSONArray("merchantOrderList");
            for (int m = 0; m < tmpMerchantOrderList.length(); m++) {
                MerchantOrder tmpMerchantOrder = new MerchantOrder();
                JSONObject tmpMerchantOrderObject = tmpMerchantOrderList.getJSONObject(m);
                tmpMerchantOrder.id = tmpMerchantOrderObject.getString("id");
                tmpMerchantOrder.checkStatus = tmpMerchantOrderObject.getString("checkStatus");
                tmpMerchantOrder.mobile = tmpMerchantOrderObject.getString("mobile");
                tmpMerchantOrder.cityCode = tmpMerchantOrderObject.getString("cityCode");
                tmpMerchantOrder.regionCode = tmpMerchantOrderObject.getString("regionCode");
                tmpMerchantOrder.shopName = tmpMerchantOrderObject.getString("shopName");
                tmpMerchantOrder.contact = tmpMerchantOrderObject.getString("contact");
                tmpMerchantOrder.contactNo = tmpMerchantOrderObject.getString("contactNo");
                tmpMerchantOrder.address = tmpMerchantOrderObject.getString("address");
                tmpMerchantOrder.logo = tmpMerchantOrderObject.getString("logo");
                tmpMerchantOrder.licensePic = tmpMerchantOrderObject.getString("licensePic");
                tmpMerchantOrder.hygLicensePic = tmpMerchantOrderObject.getString("hygLicensePic");
                tmpMerchantOrder.livePic = tmpMerchantOrderObject.getString("livePic");
                // Merchant coordinates stay as strings, unlike the numeric coordinates of the
                // destination.
                tmpMerchantOrder.longitude = tmpMerchantOrderObject.getString("longitude");
                tmpMerchantOrder.latitude = tmpMerchantOrderObject.getString("latitude");
                if (tmpMerchantOrderObject.has("readContract"))
                    tmpMerchantOrder.readContract = tmpMerchantOrderObject.getBoolean("readContract");
                // A merchant without an orderList is still added to the package, with no orders.
                if (tmpMerchantOrderList.getJSONObject(m).has("orderList")) {
                    JSONArray tmpOrderList = tmpMerchantOrderList.getJSONObject(m).getJSONArray("orderList");
                    for (int i = 0; i < tmpOrderList.length(); i++) {
                        JSONObject tmpOrder = tmpOrderList.getJSONObject(i);
                        OrderData tmpOrderData = new OrderData();
                        tmpOrderData.id = tmpOrder.getString("id");
                        tmpOrderData.merchantUserId = tmpOrder.getString("merchantUserId");
                        tmpOrderData.merchantName = tmpOrder.getString("merchantName");
                        tmpOrderData.merchantLatitude = tmpOrder.getString("merchantLatitude");
                        tmpOrderData.merchantLongitude = tmpOrder.getString("merchantLongitude");
                        tmpOrderData.merchantAddress = tmpOrder.getString("merchantAddress");
                        tmpOrderData.bizRegionCode = tmpOrder.getString("bizRegionCode");
                        tmpOrderData.bizRegionName = tmpOrder.getString("bizRegionName");
                        tmpOrderData.destinationId = tmpOrder.getString("destinationId");
                        tmpOrderData.destinationName = tmpOrder.getString("destinationName");
                        tmpOrderData.quantity = tmpOrder.getString("quantity");
                        tmpOrderData.clientContact = tmpOrder.getString("clientContact");
                        tmpOrderData.clientPhone = tmpOrder.getString("clientPhone");
                        tmpOrderData.contactedTime = tmpOrder.getString("contactedTime");
                        // On an order, totalFee, deliveryFee and thankFee are numbers, while the
                        // package-level totalFee is read as text.
                        tmpOrderData.totalFee = tmpOrder.getDouble("totalFee");
                        tmpOrderData.deliveryFee = tmpOrder.getDouble("deliveryFee");
                        tmpOrderData.thankFee = tmpOrder.getDouble("thankFee");
                        tmpOrderData.orderState = tmpOrder.getString("orderState");
                        if (tmpOrder.has("cxclToConfirm") && !tmpOrder.getString("cxclToConfirm").equals("null"))
                            tmpOrderData.cxclToConfirm = tmpOrder.getBoolean("cxclToConfirm");
                        // The same null test applies here, so getJSONArray runs only on a real
                        // value. A missing key and an explicit null both leave orderImages as it
                        // was.
                        if (tmpOrder.has("orderImages") && !tmpOrder.getString("orderImages").equals("null")) {
                            JSONArray jsonArray = tmpOrder.getJSONArray("orderImages");
                            for (int mm = 0; mm < jsonArray.length(); mm++) {
                                tmpOrderData.orderImages.add(jsonArray.getString(mm));
                            }
                        }
                        tmpOrderData.publishTime = tmpOrder.getString("publishTime");
                        tmpOrderData.endTime = tmpOrder.getString("endTime");
                        if (tmpOrder.has("memo"))
                            tmpOrderData.memo = tmpOrder.getString("memo");
                        if (tmpOrder.has("expressAddress"))
                            tmpOrderData.expressAddress = tmpOrder.getString("expressAddress");
                        if (tmpOrder.has("expressTime"))
                            tmpOrderData.expressTime = tmpOrder.getString("expressTime");
                        // sourceIdList is required on every order. An empty array is accepted, but
                        // a missing key aborts the whole package.
                        JSONArray sourceIdList = tmpOrder.getJSONArray("sourceIdList");
                        for (int j = 0; j < sourceIdList.length(); j++) {
                            JSONObject tmpSourceData = sourceIdList.getJSONObject(j);
                            OrderSourceData tmpOrderSourceData = new OrderSourceData();
                            tmpOrderSourceData.orderId = tmpSourceData.getString("orderId");
                            tmpOrderSourceData.sourceId = tmpSourceData.getString("sourceId");
                            tmpOrderSourceData.orderSourceType = tmpSourceData.getString("orderSourceType");
                            tmpOrderData.sourceIdList.add(tmpOrderSourceData);
                        }
                        // Each order is added only after all of its sources are parsed, and each
                        // merchant is added to the package only after all of its orders.
                        tmpMerchantOrder.orderList.add(tmpOrderData);
                    }
                }
                tmpPackageData.merchantOrderList.add(tmpMerchantOrder);
            }
        }
        return tmpPackageData;
    }

    /**
     * Merchant groups of the rider's orders, each with the orders it holds. Every key read here is
     * required; a missing one throws and no list is returned.
     */
    public static LinkedList<MerchantViewOrderList> GenMerchantViewOrderList(JSONArray data) throws JSONException {
        // An empty data array gives an empty list. Merchants keep the order they have in the
        // array.
        LinkedList<MerchantViewOrderList> result = new LinkedList<>();
        for (int m = 0; m < data.length(); m++) {
            JSONObject tmpMerchant = data.getJSONObject(m);
            MerchantViewOrderList tmpMerchantView = new MerchantViewOrderList();
            tmpMerchantView.shopName = tmpMerchant.getString("shopName");
            tmpMerchantView.expiredAt = tmpMerchant.getString("expiredAt");
            tmpMerchantView.assignedOrderCount = tmpMerchant.getInt("assignedOrderCount");
            tmpMerchantView.takenOrderCount = tmpMerchant.getInt("takenOrderCount");
            JSONArray tmpOrderList = tmpMerchant.getJSONArray("orderList");
            for (int i = 0; i < tmpOrderList.length(); i++) {
                JSONObject tmpOrder = tmpOrderList.getJSONObject(i);
                OrderData tmpOrderData = new OrderData();
                tmpOrderData.id = tmpOrder.getString("id");
                tmpOrderData.orderState = tmpOrder.getString("orderState");
                // Each order carries its own expiredAt, separate from the merchant-level value
                // read above.
                tmpOrderData.expiredAt = tmpOrder.getString("expiredAt");
                tmpOrderData.orderSourceType = tmpOrder.getString("orderSourceType");
                tmpOrderData.sourceId = tmpOrder.getString("sourceId");
                tmpMerchantView.orderList.add(tmpOrderData);
            }
            result.add(tmpMerchantView);
        }
        return result;
    }

    /**
     * Fills a ProfitData from whichever keys are present; absent keys keep their defaults. A
     * JSONException can only come from a value of the wrong type, and it stops parsing at that
     * key. For example, if amount holds text that is not a number, getDouble throws first and
     * every later field stays at its default.
     */
    public static ProfitData genProfitData(JSONObject profitData) {
        ProfitData tmpProfitData = new ProfitData();
        try {
            if (profitData.has("amount"))
                tmpProfitData.amount = profitData.getDouble("amount");
            if (profitData.has("buildTime"))
                tmpProfitData.buildTime = profitData.getString("buildTime");
            if (profitData.has("description"))
                tmpProfitData.description = profitData.getString("description");
            if (profitData.has("detailId"))
                tmpProfitData.detailId = profitData.getString("detailId");
            if (profitData.has("incomeType"))
                tmpProfitData.incomeType = profitData.getString("incomeType");
            if (profitData.has("id"))
                tmpProfitData.id = profitData.getString("id");
            if (profitData.has("orderQuantity"))
                tmpProfitData.orderQuantity = profitData.getDouble("orderQuantity");
            if (profitData.has("sourceOrderQuantity")) {
                tmpProfitData.sourceOrderQuantity = profitData.getDouble("sourceOrderQuantity");
            }
            if (profitData.has("income")) {
                tmpProfitData.income = profitData.getDouble("income");
            }
            if (profitData.has("bonus")) {
                tmpProfitData.bonus = profitData.getDouble("bonus");
            }
            if (profitData.has("giftMoney")) {
                tmpProfitData.giftMoney = profitData.getString("giftMoney");
            }
        } catch (JSONException e) {
            // After printing the error the method still returns the partly filled object, so
            // callers never get null from this method.
            e.printStackTrace();
        }
        return tmpProfitData;
    }

    /**
     * Same pattern as genProfitData: every key is optional, and the first value of the wrong type
     * ends parsing while the object is still returned. Every field is text except amount.
     */
    public static WithdrawRecord genWithdrawRecord(JSONObject data) {
        WithdrawRecord withdrawRecord = new WithdrawRecord();
        try {
            if (data.has("id"))
                withdrawRecord.id = data.getString("id");
            if (data.has("userId"))
                withdrawRecord.userId = data.getString("userId");
            if (data.has("userName"))
                withdrawRecord.userName = data.getString("userName");
            if (data.has("amount"))
                withdrawRecord.amount = data.getDouble("amount");
            if (data.has("withdrawChannel"))
                withdrawRecord.withdrawChannel = data.getString("withdrawChannel");
            if (data.has("withdrawStatus"))
                withdrawRecord.withdrawStatus = data.getString("withdrawStatus");
            if (data.has("checkStatus"))
                withdrawRecord.checkStatus = data.getString("checkStatus");
            if (data.has("startTime"))
                withdrawRecord.startTime = data.getString("startTime");
            if (data.has("approveTime"))
                withdrawRecord.approveTime = data.getString("approveTime");
            if (data.has("endTime"))
                withdrawRecord.endTime = data.getString("endTime");
            if (data.has("clerkUserId"))
                withdrawRecord.clerkUserId = data.getString("clerkUserId");
            if (data.has("clerkUserName"))
                withdrawRecord.clerkUserName = data.getString("clerkUserName");
            if (data.has("checkMsg"))
                withdrawRecord.checkMsg = data.getString("checkMsg");
            if (data.has("thirdFlowId"))
                withdrawRecord.thirdFlowId = data.getString("thirdFlowId");
            if (data.has("thirdMsg"))
                withdrawRecord.thirdMsg = data.getString("thirdMsg");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return withdrawRecord;
    }
}
