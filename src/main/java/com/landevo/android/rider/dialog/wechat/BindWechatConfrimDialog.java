/*
 * Asks the rider to confirm a WeChat step that must be done before withdrawing to WeChat change.
 * The type string given at construction picks both the wording and the action. onCreate builds the
 * view through init, which sets the prompt and button text and wires the buttons. "OPENID" binds a
 * WeChat account through WXTool and "PUBLIC_ACCOUNT" follows the public account; any other type
 * keeps the layout's own text and the confirm button only dismisses.
 */
package com.landevo.android.rider.dialog.wechat;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.landevo.android.rider.R;
import com.landevo.android.rider.tool.WXTool;

public class BindWechatConfrimDialog extends AlertDialog{
	Context context;
	TextView content;
	TextView agree;
	TextView notAgree;
	Handler handler;
	String type;
	
	public BindWechatConfrimDialog( Context context, Handler handler, String type){
		super(context, R.style.dialogDimEnabled);
		this.context = context;
		this.handler = handler;
		this.type = type;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}
	
	private void init(){
		View view = LayoutInflater.from(context).inflate(R.layout.bind_wechat_withdraw, null);
		setContentView(view);
		content = (TextView)view.findViewById(R.id.content);
		agree = (TextView)view.findViewById(R.id.agree);
		notAgree = (TextView)view.findViewById(R.id.notAgree);
		
		// type is compared with equals on itself, so it must be non-null by the time the dialog is
		// first shown.
		if(type.equals("OPENID")){
			content.setText("提现到微信零钱需要绑定微信号，并关注公众号\"火轮上的美味\"，是否进行绑定？");
			agree.setText("绑定");
		}else if(type.equals("PUBLIC_ACCOUNT")){
			content.setText("提现到微信零钱需要关注公众号\"火轮上的美味\"，是否关注？");
			agree.setText("关注");
		}
		
		
		agree.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(type.equals("OPENID")){
					WXTool.getWXOpenId(context);
				}else if(type.equals("PUBLIC_ACCOUNT")){
					WXTool.bindPublicAccount(context);
				}
				// The dialog closes after starting the WeChat step, whether or not either branch
				// matched.
				dismiss();
			}
		});
		
		notAgree.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dismiss();
			}
		});
	}

}
