/*
 * Offers the rider a choice of work mode. Manual sets the state on the server through
 * MainApplication.stateController on a worker thread and reports success or failure through the
 * handler. Address and arbitrary hand off to the BaseOnDestination and BaseOnArbitrary activities,
 * and cancel only closes. MainApplication.workType is global state that only the manual path
 * changes here.
 */
package com.landevo.android.rider.dialog;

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
import com.landevo.android.rider.activity.worktype.BaseOnDestination;
import com.landevo.android.rider.application.MainApplication;
import com.landevo.android.rider.data.constant.MessageWhat;
import com.landevo.android.rider.data.constant.WorkType;
import com.landevo.android.rider.tool.ToolBox;

import pl.droidsonroids.gif.GifImageView;

public class ChooseWorkType extends AlertDialog {
    private Context context;
    private Handler handler;
    GifImageView indicatorView;
    private View manual, address, arbitrary, cancel;

    public ChooseWorkType(Context context, Handler nhandler) {
        super(context, R.style.dialogDimEnabled);
        this.context=context;
        this.handler=nhandler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init(){
        View view= LayoutInflater.from(context).inflate(R.layout.choose_work_type_dialog, null);
        setContentView(view);
        indicatorView=findViewById(R.id.indicator);
        manual=view.findViewById(R.id.manual);
        address=view.findViewById(R.id.address);
        arbitrary=view.findViewById(R.id.arbitrary);
        cancel=view.findViewById(R.id.cancel);
        manual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // workType is set before the request and reset to relax if setState fails.
                MainApplication.workType=WorkType.manual;
                indicatorView.setVisibility(View.VISIBLE);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The request is made on the worker thread rather than the UI thread, and
                        // only its boolean result is used.
                        boolean result= MainApplication.stateController.setState(-1, "ONLINE_ACTV", null, null);
                        if(result){
                            // The position is saved on its own thread, so the success message and
                            // the dismissal do not wait for it.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    ToolBox.savePosition(getContext(), MainApplication.latitude, MainApplication.longitude);
                                }
                            }).start();
                            // Push delivery is resumed only after the state change returned true.
                            JPushInterface.resumePush(context.getApplicationContext());
                            Message message=new Message();
                            message.what= MessageWhat.CHANGE_WORK_TYPE_SUCCEED;
                            handler.sendMessage(message);
                            dismiss();
                        }
                        else{
                            MainApplication.workType=WorkType.relax;
                            Message message=new Message();
                            message.what=MessageWhat.CHANGE_WORK_TYPE_FAILED;
                            handler.sendMessage(message);
                            dismiss();
                        }
                    }
                }).start();
            }
        });
        address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                indicatorView.setVisibility(View.VISIBLE);
                // context should be an Activity, because starting an activity from any other
                // context without FLAG_ACTIVITY_NEW_TASK throws.
                Intent intent=new Intent(context, BaseOnDestination.class);
                context.startActivity(intent);
                // The dialog closes right after startActivity, without waiting for the new screen.
                dismiss();
            }
        });
        arbitrary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                indicatorView.setVisibility(View.VISIBLE);
                Intent intent=new Intent(context, BaseOnArbitrary.class);
                context.startActivity(intent);
                dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
