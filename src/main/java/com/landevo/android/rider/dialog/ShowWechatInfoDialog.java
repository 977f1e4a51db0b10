/*
 * Shows a WeChat account's nickname and portrait and lets the rider accept it, bind another
 * account, or close. The nickname and image URL come in through the constructor and are placed
 * into views in onCreate. The portrait is loaded by the Universal Image Loader singleton, which
 * must be initialised before this dialog appears. Accepting reports back to the caller's handler.
 * Binding another sends a WeChat subscribe-message request, and its result arrives through
 * WeChat's callback path rather than through this dialog.
 */
package com.landevo.android.rider.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.landevo.android.rider.R;
import com.landevo.android.rider.application.MainApplication;
import com.landevo.android.rider.data.constant.MessageWhat;
import com.landevo.android.rider.tool.ToolBox;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class ShowWechatInfoDialog extends AlertDialog{

    private View agree;
    private View bindAnother;
    private View close;
    private ImageView wechatPortrait;
    private TextView name;
    private Context context;
    private Handler handler;
    private String nameString;
    private String imgUrl;

    public ShowWechatInfoDialog(Context context, Handler nhandler,String name,String imgUrl) {
        super(context, R.style.dialogDimEnabled);
        this.context = context;
        this.handler = nhandler;
        this.nameString = name;
        this.imgUrl = imgUrl;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        View view = LayoutInflater.from(context).inflate(R.layout.show_wechat_info_dialog,null);
        setContentView(view);
        // These lookups go through the dialog's findViewById rather than the inflated view. That
        // works because setContentView has already attached the layout on the line above.
        name = (TextView) findViewById(R.id.name);
        wechatPortrait = (ImageView) findViewById(R.id.wechatPortrait);

        name.setText(nameString);
        ImageLoader.getInstance().displayImage(imgUrl,wechatPortrait);

        agree = view.findViewById(R.id.agree);
        agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tells the caller's handler that the user accepted, with what WECHAT_CONFIRMED and the
                // nickname under the "nickName" key. The receiver must match both, and handler
                // must not be null.
                Message message = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("nickName",nameString);
                message.setData(bundle);
                message.what = MessageWhat.WECHAT_CONFIRMED;
                handler.sendMessage(message);
                ShowWechatInfoDialog.this.dismiss();
            }
        });

        bindAnother = view.findViewById(R.id.bindAnother);
        bindAnother.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request is sent before dismissing, so the WeChat app is launched while this
                // dialog closes. Nothing is sent to handler on this path.
                getWXOpenId();
                ShowWechatInfoDialog.this.dismiss();
            }
        });

        close = view.findViewById(R.id.close);


        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowWechatInfoDialog.this.dismiss();
            }
        });

    }


    private void getWXOpenId() {
        // The API object is created with the public-account app id but registered with wxAppId.
        // Both are read from MainApplication static fields.
        IWXAPI api = WXAPIFactory.createWXAPI(context, MainApplication.wxPublicAccountAppId);
        api.registerApp(MainApplication.wxAppId);

        SubscribeMessage.Req req = new SubscribeMessage.Req();
        // The subscribe request carries a scene, the template id from MainApplication, and a
        // reserved value that passes through ToolBox.toURLEncoded before being set.
        req.scene = 222;
        req.templateID = MainApplication.templateId;
        req.reserved = ToolBox.toURLEncoded("test");
        api.sendReq(req);
    }
}
