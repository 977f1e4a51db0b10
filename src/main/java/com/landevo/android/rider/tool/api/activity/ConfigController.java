/*
 * Fetches the rider app's configuration for the current region and the Android version record from
 * a config server. Both fetches are GETs that send the access-token header. Each method sets its
 * URL, calls writeGET, and returns the first element of the "data" array when "code" is "200", and
 * null otherwise.
 */
package com.landevo.android.rider.tool.api.activity;

import com.landevo.android.rider.application.MainApplication;
import com.landevo.android.rider.tool.api.BaseApi;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigController extends BaseApi {

    /**
     * Paths starting with "/" are appended to this directly, so a trailing slash here would give a
     * double slash.
     */
    String configUrl;
    public ConfigController(String configUrl) {
        this.configUrl = configUrl;
    }
    
    /**
     * 获取配置
     */
    public JSONObject getConfig() {
     // ②定义需要访问的接口
        super.setUrl(configUrl + "/url/RIDER/"+MainApplication.regionCode);
        JSONObject outJSON = null;
        JSONObject result = null;

        LinkedList<String> name = new LinkedList<String>();
        LinkedList<String> value = new LinkedList<String>();
        name.add("access-token");
        value.add(MainApplication.accessToken);
        // writeGET reads back the URL this thread set just above, so the two calls must stay on
        // the same thread.
        outJSON = writeGET(name,value);

        if(outJSON==null)
            return null;
        try {
            String httpCode = outJSON.getString("code");
            // If "code" or "msg" is missing, getString throws and the method returns null.
            String msg = outJSON.getString("msg");
            if(httpCode.equals("200")){
                JSONArray data = outJSON.getJSONArray("data");
                // Only the first element is kept; an empty "data" array throws JSONException and
                // ends in null.
                result = data.getJSONObject(0);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return result;
    }
    
    /**
     * 获取版本
     */
    public JSONObject getVersion() {
     // ②定义需要访问的接口
        super.setUrl(configUrl + "/version/ANDROID");
        JSONObject outJSON = null;
        JSONObject result = null;

        LinkedList<String> name = new LinkedList<String>();
        LinkedList<String> value = new LinkedList<String>();
        name.add("access-token");
        value.add(MainApplication.accessToken);
        // Same header and reply handling as getConfig; this path carries no region code.
        outJSON = writeGET(name,value);

        if(outJSON==null)
            return null;
        try {
            String httpCode = outJSON.getString("code");
            String msg = outJSON.getString("msg");
            if(httpCode.equals("200")){
                JSONArray data = outJSON.getJSONArray("data");
                result = data.getJSONObject(0);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return result;
    }

}
