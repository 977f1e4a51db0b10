/*
 * Shows a fixed explanation of why withdrawal is not yet possible, with one button that closes it.
 * The text gives two reasons. One is orders still awaiting the merchant's confirmation after
 * delivery; the other is a merchant objection to the delivery service, in which case the rider
 * will be contacted by phone.
 */
package com.landevo.android.rider.dialog.withdraw;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.landevo.android.rider.R;

public class ShowCanNotWithdrawInfoDialog extends AlertDialog{
	private TextView contentTextView;
	private View confirm;
	
	private Context context;
	private Handler handler;
	
	public ShowCanNotWithdrawInfoDialog(Context context, Handler handler) {
		super(context, R.style.dialogDimEnabled);
		
		this.context = context;
		this.handler = handler;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}
	
	private void init(){
		View view = LayoutInflater.from(context).inflate(R.layout.show_can_not_withdraw_info_dialog, null);
		setContentView(view);
		
		contentTextView = (TextView)view.findViewById(R.id.content);
		
		// The text is set in code after inflation, so it replaces whatever the layout's content
		// view held.
		String content = "暂不可提现的原因如下：\n\n"
				+ "1. 您的订单还在与商家确认当中，如果送餐结束后，商家没有异议，我们将尽快确认账单；\n\n"
				+ "2. 如果商家对送餐服务质量提出异议，我们将尽快与您联系，请保持电话畅通。";

		contentTextView.setText(content);
		
		confirm = view.findViewById(R.id.confirm);
		confirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
