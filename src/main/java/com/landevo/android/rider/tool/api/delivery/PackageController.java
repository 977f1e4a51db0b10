/*
 * Calls the delivery server to read one package, list packages with filters and paging, change
 * package and order status, and remove an order from a package. Every request sends the
 * access-token header. The status changes, the order removal and getOrderByMerchant also send
 * x-user-id. Each method builds its URL, calls the matching write method of BaseApi, and maps the
 * reply: "code" "200" gives the data or true, and anything else gives null or false.
 * getPackageList also holds this class's own semaphore while it builds and sends its request.
 */
package com.landevo.android.rider.tool.api.delivery;

import com.landevo.android.rider.application.MainApplication;
import com.landevo.android.rider.tool.api.BaseApi;

import java.util.LinkedList;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PackageController extends BaseApi {

    private String packageUrl;
    /**
     * This is separate from BaseApi's private semaphore, and only getPackageList uses it, so
     * concurrent list calls on one instance wait for each other.
     */
    private final Semaphore semaphore = new Semaphore(1);

    public PackageController(String packageUrl) {
        this.packageUrl = packageUrl;
    }
    
    /**
     * 获取包裹
     */
    public JSONArray getPackage(String packageId, String latitude, String longitude) {

        // Coordinates are concatenated unencoded, so a null argument is sent as the text "null".
        String newUrl = packageUrl + "/package/"+packageId+"?latitude="+latitude;
        newUrl += "&longitude="+longitude;

        super.setUrl(newUrl);
        JSONObject outJSON = null;
        JSONArray result = null;

        LinkedList<String> name = new LinkedList<String>();
        LinkedList<String> value = new LinkedList<String>();
        name.add("access-token");
        value.add(MainApplication.accessToken);
        outJSON = writeGET(name, value);

        if (outJSON == null) {
            return null;
        }
        try {
            String httpCode = outJSON.getString("code");
            // If "msg" is missing, getString throws and null is returned even for code "200".
            String msg = outJSON.getString("msg");
            if (httpCode.equals("200")) {
                if (outJSON.has("data")) {
                    // The whole "data" array is returned, not its first element as in
                    // setPackageState.
                    result = outJSON.getJSONArray("data");
                } else {
                    return result;
                }
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return result;
    }
    
    /**
     * 获取配送单列表
     */
    public Object[] getPackageList(LinkedList<String> packageStatusList, int radius, int page, int size, String publishDateStart, String publishDataEnd, String latitude, String longitude,boolean wetherHomePage,String search) {
        // On success this holds two elements: [0] is the "data" JSONArray and [1] is the
        // "metadata" JSONObject or null. It stays null when the request fails, "code" isn't "200"
        // or "data" is missing.
        Object[] result = null;
        try {
            semaphore.acquire();
            String newUrl = packageUrl + "/packages";
            
            newUrl += "?radius="+radius;
            // A -1 in either page or size leaves out both paging parameters.
            if (page != -1 && size != -1) {
                newUrl += "&page="+page + "&size="+size;
            }
            if(latitude!=null&&longitude!=null)
            	newUrl += "&latitude="+latitude + "&longitude="+longitude;
            
            //非等待揽收列表时按当前用户查询
            if(!packageStatusList.contains("TB_PICK")){
                newUrl += "&userId="+MainApplication.userId;
            }
            // Both dates are always appended, so a null date is sent as the text "null".
            newUrl += "&publishDateStart="+publishDateStart + "&publishDateEnd="+publishDataEnd;
            if(wetherHomePage){
                newUrl += "&bizRegionCode="+MainApplication.regionCode;
            }
            // Each status becomes a repeated parameter; for example, [A, B] gives
            // &packageStatusList=A&packageStatusList=B.
            for (int i = 0; i < packageStatusList.size(); i++) {
                newUrl += "&packageStatusList=" + packageStatusList.get(i);
            }
            // search must not be null, since equals is called on it; an empty string leaves the
            // parameter out.
            if(!search.equals("")){
                newUrl += "&search="+search;
            }
            super.setUrl(newUrl);
            JSONObject outJSON = null;

            LinkedList<String> name = new LinkedList<String>();
            LinkedList<String> value = new LinkedList<String>();
            name.add("access-token");
            value.add(MainApplication.accessToken);
            outJSON = writeGET(name, value);

            if (outJSON != null) {
                try {
                    String httpCode = outJSON.getString("code");
                    String msg = outJSON.getString("msg");
                    if (httpCode.equals("200") && outJSON.has("data")) {
                        result = new Object[2];
                        result[0] = outJSON.getJSONArray("data");
                        if(outJSON.has("metadata")){
                            result[1] = outJSON.getJSONObject("metadata");
                        }else{
                            result[1] = null;
                        }
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
            // The inner catch keeps a JSON error from skipping this release.
            semaphore.release();
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }

        return result;
    }
    
    /**
     * 修改包裹状态
     */
    public JSONObject setPackageState(String packageId, String status) {
     // ②定义需要访问的接口
        super.setUrl(packageUrl + "/packageState");
        JSONObject outJSON = null;
        JSONObject result = null;

        // The body is {"packageId": ..., "status": ...}, posted with both the token and user id
        // headers.
        JSONObject paramJSON = new JSONObject();
        try {
            paramJSON.put("packageId", packageId);
            paramJSON.put("status", status);

            LinkedList<String> name = new LinkedList<String>();
            LinkedList<String> value = new LinkedList<String>();
            name.add("access-token");
            value.add(MainApplication.accessToken);
            name.add("x-user-id");
            value.add(MainApplication.userId);

            outJSON = writePOST(paramJSON, name, value);

            if(outJSON==null)
                return null;
            try {
                String httpCode = outJSON.getString("code");
                String msg = outJSON.getString("msg");
                if(httpCode.equals("200")){
                    JSONArray data = outJSON.getJSONArray("data");
                    // Only the first element of "data" is returned; an empty array leads to null
                    // through the catch.
                    result = data.getJSONObject(0);
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean deleteOrder(String packageId, String orderId, String operate){
        // The identifiers travel in the path; for example, package P1, order O2 and operate X give
        // .../rider/package/P1/order/O2/X.
        String newUrl = packageUrl + "/rider/package/" + packageId + "/order/" + orderId + "/" + operate;
        super.setUrl(newUrl);
        JSONObject outJSON = null;

        LinkedList<String> name = new LinkedList<String>();
        LinkedList<String> value = new LinkedList<String>();
        name.add("access-token");
        value.add(MainApplication.accessToken);
        name.add("x-user-id");
        value.add(MainApplication.userId);
        outJSON = writeDELETE(name, value);

        if (outJSON == null) {
            return false;
        }
        try {
            String httpCode = outJSON.getString("code");
            // A missing "msg" throws before "code" is compared, so the method returns false even
            // for code "200".
            String msg = outJSON.getString("msg");
            if (httpCode.equals("200")) {
                return true;
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return false;
    }

    /**
     * 按商家获取骑手的订单
     */
    public JSONArray getOrderByMerchant() {
        // The URL has no parameters; the rider is identified only by the x-user-id header.
        super.setUrl(packageUrl + "/orderByMerchant");
        JSONObject outJSON = null;
        JSONArray result = null;

        LinkedList<String> name = new LinkedList<String>();
        LinkedList<String> value = new LinkedList<String>();
        name.add("access-token");
        value.add(MainApplication.accessToken);
        name.add("x-user-id");
        value.add(MainApplication.userId);
        outJSON = writeGET(name, value);

        if (outJSON == null) {
            return null;
        }
        try {
            String httpCode = outJSON.getString("code");
            // "msg" isn't read here, so a reply without it still succeeds.
            if (httpCode.equals("200") && outJSON.has("data")) {
                result = outJSON.getJSONArray("data");
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return result;
    }

    /**
     * 修改订单状态
     */
    public boolean setOrderState(String orderId, String status) {
        super.setUrl(packageUrl + "/orderState");
        JSONObject outJSON = null;

        JSONObject paramJSON = new JSONObject();
        try {
            paramJSON.put("orderId", orderId);
            paramJSON.put("status", status);

            LinkedList<String> name = new LinkedList<String>();
            LinkedList<String> value = new LinkedList<String>();
            name.add("access-token");
            value.add(MainApplication.accessToken);
            name.add("x-user-id");
            value.add(MainApplication.userId);

            outJSON = writePOST(paramJSON, name, value);

            if (outJSON == null)
                return false;
            // Only "code" decides the result; a JSONException while building the body or reading
            // the reply gives false.
            String httpCode = outJSON.getString("code");
            if (httpCode.equals("200")) {
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

}
