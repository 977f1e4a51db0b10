/*
 * Asks for a phone number and dials it if it is valid. The hosting Activity both builds the dialog
 * and is passed to the dial helper.
 */
package com.landevo.android.rider.dialog.work;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.landevo.android.rider.R;
import com.landevo.android.rider.tool.ToolBox;

public class DialReminderDialog extends AlertDialog{
	Activity activity;
	View agree;
	EditText phoneEdit;
	View notAgree;
	Handler handler;
	
	public DialReminderDialog(Activity activity, Handler handler){
		super(activity, R.style.dialogDimEnabled);
		this.activity = activity;
		this.handler = handler;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}
	
	private void init(){
		View view = LayoutInflater.from(activity).inflate(R.layout.dial_reminder_dialog, null);
		setContentView(view);
		// While this flag is set the window keeps input-method focus away from its text fields;
		// clearing it lets the soft keyboard open for phoneEdit.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		
		phoneEdit = (EditText)view.findViewById(R.id.phoneEdit);
		phoneEdit.requestFocus();
		agree = view.findViewById(R.id.agree);
		agree.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// ToolBox.isPhoneNumber decides validity. An invalid number shows a short toast
				// reading "invalid phone number". The dialog closes either way, so the rider must
				// reopen it to try again.
				String phoneNumber = phoneEdit.getText().toString();
				if(ToolBox.isPhoneNumber(phoneNumber)){
					ToolBox.diallPhone(phoneNumber, activity);
				}else{
					Toast.makeText(activity, "无效手机号", Toast.LENGTH_SHORT).show();
				}
				dismiss();
			}
		});
		
		notAgree = view.findViewById(R.id.notAgree);
		notAgree.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dismiss();
			}
		});
	}

}
