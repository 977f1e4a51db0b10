/*
 * Lets the rider choose how to start working: manual mode, by destination, by arbitrary route, or
 * cancel. Each of the three working choices first shows the loading indicator. Manual mode changes
 * the account state on a worker thread and reports the outcome to the caller's handler: message 39
 * on success, 40 on failure. The other two choices open their own activities and dismiss.
 */
package com.landevo.android.rider.dialog.work;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;

import cn.jpush.android.api.JPushInterface;

import com.landevo.android.rider.R;
import com.landevo.android.rider.activity.worktype.BaseOnArbitrary;
import com.landevo.android.rider.activity.ridder.worktype.BasedOnDestination;
import com.landevo.android.rider.application.MainApplication;
import com.landevo.android.rider.data.constant.WorkType;
import com.landevo.android.rider.tool.ToolBox;

import pl.droidsonroids.gif.GifImageView;

public class ChooseWorkType extends AlertDialog{
	private View manual;
	private View address;
	private View arbitrary;
	private View cancel;
	
	GifImageView indicatorView;
	
	private Context context;
	private Handler handler;
	
    public ChooseWorkType(Context context, Handler handler) {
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
    	View view = LayoutInflater.from(context).inflate(R.layout.choose_work_type_dialog, null);
    	setContentView(view);
    	
    	indicatorView = (GifImageView)findViewById(R.id.indicator);
    	
    	manual = view.findViewById(R.id.manual);
		address = view.findViewById(R.id.address);
		arbitrary = view.findViewById(R.id.arbitrary);
		cancel = view.findViewById(R.id.cancel);
    	
		manual.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// workType is set before going online so it is already manual during the call, and it
				// is reset to relax if setState fails.
				MainApplication.workType = WorkType.manual;
				
				indicatorView.setVisibility(View.VISIBLE);
				
				// The state call blocks, so it runs off the UI thread. The indicator stays visible
				// until the dialog is dismissed.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						// setState is asked for state "ONLINE_ACTV" with -1 and two nulls; its
						// boolean result alone picks the branch.
						if(MainApplication.stateController.setState(-1, "ONLINE_ACTV", null, null)){
							// Saving the position runs on yet another thread, so the message to
							// the caller is not held up by it. It uses the coordinates held in
							// MainApplication at that moment.
							new Thread(new Runnable() {
								
								@Override
								public void run() {
									ToolBox.savePosition(getContext(), MainApplication.latitude, MainApplication.longitude);
								}
							}).start();
							
				            // Push delivery is resumed only after the rider is online.
				            JPushInterface.resumePush(context.getApplicationContext());
							
							Message message = new Message();
							message.what = 39;
							handler.sendMessage(message);
							
							dismiss();
						}else{
							MainApplication.workType = WorkType.relax;
							
							Message message = new Message();
							message.what = 40;
							handler.sendMessage(message);
							
							dismiss();
						}
					}
				}).start();
			}
		});
		
		address.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				indicatorView.setVisibility(View.VISIBLE);
				
				// Unlike manual mode, this path sets no work type and sends nothing to the handler
				// before dismissing.
				Intent intent = new Intent(context, BasedOnDestination.class);
				context.startActivity(intent);
				dismiss();
			}
		});
		
		arbitrary.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				indicatorView.setVisibility(View.VISIBLE);
				
				Intent intent = new Intent(context, BaseOnArbitrary.class);
				context.startActivity(intent);
				dismiss();
			}
		});
		
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
