/*
 * Calls WeChat's public API directly, with no extra headers; the token or credentials travel in
 * the query string. getAccessToken obtains an app access token using the app id and secret held in
 * MainApplication. sendTemplateMessage posts a subscribe template message whose data holds a
 * single "content" entry carrying a value and a color.
 */
package com.landevo.android.rider.tool.api.wxapi;

import com.landevo.android.rider.application.MainApplication;
import com.landevo.android.rider.tool.api.BaseApi;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class WXHttpRequest extends BaseApi {
    public WXHttpRequest(){
    }

    /**
     * Builds a body of touser, template_id, url, scene, title and data.content{value, color}. When
     * the reply's code is "200", returns a two-element array [accessToken, userId] read from the
     * first element of "data". On any other outcome it returns null.
     */
    public String[] sendTemplateMessage(String accessToken,String openId,String templateId,String url, int scene,String title,String value,String color){
        this.setUrl("https://api.weixin.qq.com/cgi-bin/message/template/subscribe?access_token="+accessToken);
        String[] result = null;

        JSONObject paramJSON = new JSONObject();
        try {
            paramJSON.put("touser",openId);
            paramJSON.put("template_id",templateId);
            paramJSON.put("url",url);
            paramJSON.put("scene",scene);
            paramJSON.put("title",title);
            JSONObject data = new JSONObject();
            JSONObject content = new JSONObject();
            content.put("value",value);
            content.put("color",color);
            data.put("content",content);
            paramJSON.put("data",data);
            LinkedList<String> names = new LinkedList<>();
            LinkedList<String> values = new LinkedList<>();
            // Empty lists mean no extra request headers are sent.
            JSONObject outJSON = writePOST(paramJSON,names,values);
            if(outJSON != null){
                try {
                    String code = outJSON.getString("code");
                    String msg = outJSON.getString("msg");

                    if(code.equals("200")){
                        result = new String[2];
                        result[0] = outJSON.getJSONArray("data").getJSONObject(0).getString("accessToken");
                        result[1] = outJSON.getJSONArray("data").getJSONObject(0).getString("userId");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the reply's "access_token" string, or null when there is no reply or the field is
     * missing; that exception is swallowed without logging.
     */
    public String getAccessToken() {
        String result = null;
        this.setUrl("https://api.weixin.qq.com/cgi-bin/token?grant_type=client_credential&appid="+ MainApplication.wxAppId+"&secret="+ MainApplication.wxAppSecret);
        LinkedList<String> names = new LinkedList<>();
        LinkedList<String> values = new LinkedList<>();
        JSONObject outJSON = writeGET(names,values);
        if(outJSON != null){
            try {
                result = outJSON.getString("access_token");
            } catch (JSONException e) {
            }
        }
        return result;
    }

}
