/*
 * Confirms that the rider wants to stop working, after checking whether any of today's orders are
 * still open. onCreate builds the views, then a worker thread reads account data and queries
 * today's packages in the PICKED_UP or ACCEPT states. It posts message 76 or 77 to the dialog's
 * own handler, which rewrites the info text, sets the flag that governs the main button, and
 * relabels it. Only when stopping is allowed does that button take the account offline and report
 * 39 or 40 to the caller's handler.
 */
package com.landevo.android.rider.dialog.work;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.landevo.android.rider.R;
import com.landevo.android.rider.application.MainApplication;
import com.landevo.android.rider.data.constant.WorkType;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class StopWorkingRemind extends AlertDialog{
	Context context;
	TextView agree;
	View notAgree;
	View cancel;
	TextView info;
	GifImageView indicatorView;
	String dailyIncome, balance;
	/**
	 * Starts false, so a tap on the main button before the check finishes, or after it fails, only
	 * dismisses.
	 */
	boolean wetherCanStop = false;
	
	Handler handler;
	
	public StopWorkingRemind(Context context, Handler handler){
		super(context, R.style.dialogDimEnabled);
		this.context = context;
		this.handler = handler;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// init must run before the thread starts, because the handler's callbacks write to info
		// and agree, which init assigns.
		init();
		
		// 查看是否有未完成的订单了
    	new Thread(new Runnable() {
			
			@Override
			public void run() {
			
				JSONObject jsonObject = MainApplication.accountController.getMsg();
				
				// A null result from getMsg sends no message. That leaves the layout's default
				// text, and the button only dismisses.
				if(jsonObject != null){
					try {
						
						LinkedList<String > statusList = new LinkedList<>();
						statusList.add("PICKED_UP");
						statusList.add("ACCEPT");
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
						Date date = new Date(System.currentTimeMillis());
						// today is the current date as year, month and day digits. It is passed as
						// both date arguments of the query.
						String today = dateFormat.format(date);
						
						Object[] pkgs = MainApplication.packageController.getPackageList(statusList, 2000, -1, -1, 
								today, 
								today, 
								null, null, false, "");
						// Any package in the first returned array blocks stopping. A null result
						// is treated like no open orders and falls through to the income branch.
						if(pkgs != null && ((JSONArray)pkgs[0]).length() > 0) {
							Message message = new Message();
							message.what = 76;
							myHandler.sendMessage(message);
						}else{
							// Both fields are written before the message is sent, so the handler
							// reads them already set. A JSONException from a missing key sends
							// nothing.
							dailyIncome = jsonObject.getString("dailyIncome");
							balance = jsonObject.getString("balance");
        					
							Message message = new Message();
							message.what = 77;
							myHandler.sendMessage(message);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
			}
		}).start();
	}
	
	/**
	 * The handler is created with the dialog, so it runs on the looper of the constructing thread,
	 * where the views may be changed.
	 */
	private Handler myHandler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 76:
				info.setText("还有单未完成，不能收工。");
				wetherCanStop = false;
				agree.setText("确定");
				break;
			case 77:
				info.setText("今日收益" + dailyIncome + "元，账户总余额" + balance + "元。");
				wetherCanStop = true;
				agree.setText("收工");
				break;
			default:
				break;
			}
			return false;
		}
	});
	
	private void init(){
		View view = LayoutInflater.from(context).inflate(R.layout.stop_working_remind_dialog, null);
		setContentView(view);

		info = (TextView)view.findViewById(R.id.info);
		indicatorView = (GifImageView)view.findViewById(R.id.indicator);

		agree = (TextView)view.findViewById(R.id.agree);
		agree.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(wetherCanStop){
					indicatorView.setVisibility(View.VISIBLE);
					
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							if(MainApplication.stateController.setState(-1, "OFFLINE", null, null)){
								// workType is reset to relax whether or not the state change succeeds,
								// but push stops only on success.
								MainApplication.workType = WorkType.relax;
								
								JPushInterface.stopPush(context.getApplicationContext());
								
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
				}else{
					dismiss();
				}
			}
		});
		
		notAgree = view.findViewById(R.id.notAgree);
		notAgree.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dismiss();
			}
		});
		
		cancel = view.findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dismiss();
			}
		});
	}
}
