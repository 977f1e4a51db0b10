/*
 * Looks up one system parameter by key with a GET that carries the access-token header. It returns
 * the first element of the reply's "data" array, or null.
 */
package com.landevo.android.rider.tool.api.base;

import com.landevo.android.rider.application.MainApplication;
import com.landevo.android.rider.tool.api.BaseApi;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseController extends BaseApi {

    private String baseUrl;
    public BaseController(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * 获取系统参数
     */
    public JSONObject getParam(String param) {
        // param goes into the query string as given, without URL encoding, so callers must pass a
        // value that is already safe in a URL.
        super.setUrl(baseUrl + "/param/getSystemParam?paramKey="+param);
        JSONObject outJSON = null;
        JSONObject result = null;
        LinkedList<String> name = new LinkedList<String>();
        LinkedList<String> value = new LinkedList<String>();
        name.add("access-token");
        value.add(MainApplication.accessToken);
        outJSON = writeGET(name, value);

        if(outJSON==null)
            return null;
        try {
            String httpCode = outJSON.getString("code");
            // If "msg" is missing, getString throws and result stays null even when "code" is
            // "200".
            String msg = outJSON.getString("msg");
            if (httpCode.equals("200")) {
                // A 200 reply without "data" also gives null, so callers can't tell it from a
                // failed request.
                if(outJSON.has("data")) {
                    JSONArray data = outJSON.getJSONArray("data");
                    result = data.getJSONObject(0);
                } else {
                    return result;
                }
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return result;
    }

}
