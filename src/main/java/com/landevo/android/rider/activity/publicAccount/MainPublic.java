/*
 * Shows one button that builds an IWXAPI instance when tapped. It then sends a SubscribeMessage
 * request asking the user to subscribe to the template whose id is MainApplication.templateId,
 * using scene 222 and a URL-encoded reserved value.
 */
package com.landevo.android.rider.activity.publicAccount;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.landevo.android.rider.R;
import com.landevo.android.rider.application.MainApplication;
import com.landevo.android.rider.tool.ToolBox;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class MainPublic extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_public);
        Button button = (Button) findViewById(R.id.confirm);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The API object is created and registered anew on each tap; nothing is kept
                // between taps, and no reply to sendReq is handled here.
                IWXAPI iwxApi = WXAPIFactory.createWXAPI(MainPublic.this, MainApplication.wxPublicAccountAppId);
                iwxApi.registerApp(MainApplication.wxAppId);
                SubscribeMessage.Req req = new SubscribeMessage.Req();
                req.scene = 222;                  //不同的scene对应起来的弹窗样式也不一样
                req.templateID = MainApplication.templateId;  //需要用户订阅的模板消息ID号
                req.reserved = ToolBox.toURLEncoded("test");
                iwxApi.sendReq(req);
            }
        });
    }
}
