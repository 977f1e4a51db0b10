/*
 * Handles the callbacks the WeChat SDK sends when WeChat returns to the app. onCreate builds the
 * API object from the app id held in MainApplication and passes the launching intent to
 * handleIntent, which dispatches to onReq or onResp. onResp shows the auth code for login
 * responses and maps the error code to a toast message. On success for a subscribe-message
 * response, it starts a background thread that sends a template message and opens MainActivity
 * with MainApplication.showWechatInfo set.
 */
package com.landevo.android.rider.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.landevo.android.rider.MainActivity;
import com.landevo.android.rider.R;
import com.landevo.android.rider.application.MainApplication;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends AppCompatActivity implements IWXAPIEventHandler{

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wxentry);

        // The API object must exist before handleIntent runs, because it is what reads the intent
        // and calls back onReq or onResp on this activity.
        api = WXAPIFactory.createWXAPI(this, MainApplication.wxAppId, false);
        api.handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq req) {

        Log.i("WHAT_HAPPENED", "openid = " + req.openId);

        // Every case only breaks, so an incoming request is just logged.
        switch (req.getType()) {
            case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
                break;
            case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
                break;
            default:
                break;
        }

    }

    @Override
    public void onResp(BaseResp resp) {

        Log.i("OPENID", resp.openId);

        // The cast to SendAuth.Resp is done only for COMMAND_SENDAUTH responses, so other response
        // types never reach it.
        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            Toast.makeText(WXEntryActivity.this,  "code = " + ((SendAuth.Resp) resp).code,  Toast.LENGTH_SHORT).show();
        }

        String result = "";

        resp.checkArgs();
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                result = "微信授权成功";
                // Only a subscribe message's response carries the scene the binding needs.
                if (!(resp instanceof SubscribeMessage.Resp)) {
                    break;
                }

                // The template-message work runs on a new thread, keeping it off the UI thread;
                // MainActivity is started without waiting for it.
                new Thread( new Runnable(){
                    public void run(){
                        String templateId = MainApplication.templateId;
                        String accessToken = MainApplication.wechatcontroller.getAccessToken();
                        String URL = "";
                        int scene = 0;
                        String title = "";
                        String value = "";
                        // A scene other than 222 or 223 leaves URL, title and value empty and
                        // scene at 0, and the message is still sent with those values.
                        switch (((SubscribeMessage.Resp)resp).scene) {
                            case 222:
                                URL = "https://mp.weixin.qq.com/mp/subscribemsg?action=get_confirm&appid=YOUR_WX_APP_ID&scene=1000&template_id=YOUR_TEMPLATE_ID&redirect_url=https%3a%2f%2fapi.company.example/wechat/binduser/&reserved=" + MainApplication.userId + "#wechat_redirect";
                                scene = 222;
                                title = "提现绑定";
                                value = "点击详情绑定公众号提现";
                                break;
                            case 223:
                                URL = "https://www.company.example/img/wechat.jpeg";
                                scene = 223;
                                title = "公众号关注";
                                value = "点击详情扫描二维码哦关注公众号。";
                                break;
                        }
                        MainApplication.wxHttpRequest.sendTemplateMessage(accessToken, resp.openId, templateId, URL, scene, title, value, "0x123456");
                    }
                }).start();

                Intent it = new Intent(this, MainActivity.class);
                // The flag is set before startActivity so MainActivity can read it when it starts.
                MainApplication.showWechatInfo = true;
                startActivity(it);
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                result = "微信授权已取消";
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                result = "微信授权被拒绝";
                break;
            // Any error code besides OK, user cancel and auth denied gets the generic failure
            // text, so result is never left empty when the toast shows.
            default:
                result = "微信授权失败";
                break;
        }

        Toast.makeText(this, result, Toast.LENGTH_LONG).show();
    }
}
