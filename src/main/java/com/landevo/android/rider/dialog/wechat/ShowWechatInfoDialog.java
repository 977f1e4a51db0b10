/*
 * Shows the WeChat account found for the rider, with its nickname and portrait, and lets the rider
 * accept it, pick another account or close. Accepting sends message 82 to the handler passed in,
 * with the nickname under "nickName", so the caller learns the choice. Picking another sends a
 * subscribe-message request through the WeChat open SDK and then dismisses. The views and
 * listeners exist only after onCreate runs init.
 */
package com.landevo.android.rider.dialog.wechat;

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
import com.landevo.android.rider.tool.ToolBox;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class ShowWechatInfoDialog extends AlertDialog{
	private ImageView wechatPortrait;
	private TextView name;
	private View agree;
	private View bindAnother;
	private View close;
	
	private String imgUrl;
	private String nameString;
	private Context context;
	private Handler handler;
	
	public ShowWechatInfoDialog(Context context, Handler handler, String name, String imgUrl) {
		super(context, R.style.dialogDimEnabled);
		
		this.context = context;
		this.handler = handler;
		this.nameString = name;
		this.imgUrl = imgUrl;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}
	
	private void init(){
		View view = LayoutInflater.from(context).inflate(R.layout.show_wechat_info_dialog, null);
		setContentView(view);
		
		// The dialog's own findViewById works here because setContentView has already installed
		// the inflated view.
		name = (TextView)findViewById(R.id.name);
		wechatPortrait = (ImageView)findViewById(R.id.wechatPortrait);
		name.setText(nameString);
		// The portrait is loaded from imgUrl by the Universal Image Loader singleton, which fills
		// the ImageView later instead of blocking init.
		ImageLoader.getInstance().displayImage(imgUrl, wechatPortrait);
		
		agree = view.findViewById(R.id.agree);
		agree.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Message message = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("nickName", nameString);
				message.setData(bundle);
				message.what = 82;
				handler.sendMessage(message);
				dismiss();
			}
		});
		
		bindAnother = view.findViewById(R.id.bindAnother);
		bindAnother.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getWXOpenId();
				dismiss();
			}
		});
		
		close = view.findViewById(R.id.close);
		close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
	
	/**
	 * The API object is created with the public-account app id and registered with the app id. The
	 * request then carries scene 222, the template id held in MainApplication and a URL-encoded
	 * reserved value.
	 */
	private void getWXOpenId(){
    	IWXAPI wxapi = WXAPIFactory.createWXAPI(context, MainApplication.wxPublicAccountAppId);
        wxapi.registerApp(MainApplication.wxAppId);
        
        SubscribeMessage.Req req = new SubscribeMessage.Req();
        req.scene = 222;
        req.templateID = MainApplication.templateId; 
        req.reserved = ToolBox.toURLEncoded("test");
        wxapi.sendReq(req);
    }

}
