/*
 * Hands the user over to WeChat. Two methods send subscribe-message requests through the WeChat
 * Open SDK, one opens a mini program, and one starts the WeChat app through its launcher activity.
 * The SDK calls read their app ids, template id and user id from static fields of MainApplication,
 * so those fields must be set before any of these methods run.
 */
package com.landevo.android.rider.tool;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.landevo.android.rider.application.MainApplication;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXTool {
    //用户openid
    public static void getWXOpenId(Context context) {
        // The API object is created under the public-account app id and then registered with
        // wxAppId. bindPublicAccount repeats these steps and differs only in scene.
        IWXAPI iwxApi = WXAPIFactory.createWXAPI(context, MainApplication.wxPublicAccountAppId);
        iwxApi.registerApp(MainApplication.wxAppId);
        SubscribeMessage.Req req = new SubscribeMessage.Req();
        req.scene = 222;//scene 获取openId 固定222
        req.templateID = MainApplication.templateId;//templateID 请求订阅消息的模板id
        req.reserved = ToolBox.toURLEncoded("test");//reserved 需要透传的参数
        iwxApi.sendReq(req);
    }

    //绑定公众号
    public static void bindPublicAccount(Context context) {
        IWXAPI iwxApi = WXAPIFactory.createWXAPI(context, MainApplication.wxPublicAccountAppId);
        iwxApi.registerApp(MainApplication.wxAppId);

        SubscribeMessage.Req req = new SubscribeMessage.Req();
        req.scene = 223;//scene 绑定公众号 固定223
        req.templateID = MainApplication.templateId;//templateID 请求订阅消息的模板id
        req.reserved = ToolBox.toURLEncoded("test");//reserved 需要透传的参数
        iwxApi.sendReq(req);
    }

    /**
     * 跳转到小程序
     */
    public static void launchMiniProgram(Context context){
        // This API object is created with wxAppId instead of the public-account id used above.
        IWXAPI api = WXAPIFactory.createWXAPI(context, MainApplication.wxAppId);
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = "gh_placeholder";  //小程序原始ID
        // The user id is joined into the page query, so "42" gives "/pages/user?userId=42". A null
        // userId becomes the text "null".
        req.path ="/pages/user?userId="+MainApplication.userId ;
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 正式版
        api.sendReq(req);
    }

    /**
     * 跳转到微信
     */
    public static void launchWechatApp(Context context) {
        Intent intent = new Intent();
        // This targets WeChat's launcher activity directly. If WeChat is not installed,
        // startActivity throws ActivityNotFoundException, which is only printed.
        ComponentName cmp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        // ACTION_MAIN with CATEGORY_LAUNCHER opens WeChat as the home screen would.
        // FLAG_ACTIVITY_NEW_TASK lets a context that is not an Activity start it.
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(cmp);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
