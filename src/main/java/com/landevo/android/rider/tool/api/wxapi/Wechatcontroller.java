/*
 * Gets WeChat-related data from the app's own backend, at a base address given at construction,
 * instead of from WeChat itself. Both requests carry the session token in an "access-token"
 * header. The user-info request also sends the current user id as "x-user-id".
 */
package com.landevo.android.rider.tool.api.wxapi;

import com.landevo.android.rider.application.MainApplication;
import com.landevo.android.rider.tool.api.BaseApi;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class Wechatcontroller extends BaseApi {
    String wechatUrl;
    public Wechatcontroller(String url){
        wechatUrl = url;
    }

    /**
     * Returns an empty string, not null, when there is no reply, the code is not "200", or parsing
     * fails; otherwise it returns "accessToken" from the first "data" element.
     */
    public String getAccessToken() {
        this.setUrl(wechatUrl + "/getAccessToken");
        String result = "";
        LinkedList<String> names = new LinkedList<>();
        LinkedList<String> values = new LinkedList<>();
        names.add("access-token");
        values.add(MainApplication.accessToken);
        JSONObject outJSON = writeGET(names,values);
        if(outJSON != null){
            try {
                String code = outJSON.getString("code");
                String msg = outJSON.getString("msg");
                if(code.equals("200")){
                    result = outJSON.getJSONArray("data").getJSONObject(0).getString("accessToken");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Returns the raw reply without checking its code, so callers must inspect "code" themselves
     * and handle a null result.
     */
    public JSONObject getWechatUserInfo() {
        this.setUrl(wechatUrl + "/getWechatUserInfo");
        LinkedList<String> names = new LinkedList<>();
        LinkedList<String> values = new LinkedList<>();
        names.add("access-token");
        values.add(MainApplication.accessToken);
        names.add("x-user-id");
        values.add(MainApplication.userId);
        return writeGET(names,values);
    }
}
