package com.landevo.android.rider.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;

import com.landevo.android.rider.R;
import com.landevo.android.rider.data.constant.MessageWhat;

/**
 * Reminds a registered rider without a profile to finish the registration. Its button sends SHOW_REG_TYPE_CHOOSE_DIALOG,
 * on which MainActivity opens RegDialog and dismisses this dialog. The text passed in is stored
 * but not shown; the reminder text is the layout's.
 */
public class RunnerRegisterRemindDialog extends AlertDialog {

    private View register;
    private Context context;
    private String content;
    private Handler handler;

    public RunnerRegisterRemindDialog(Context context, String content, Handler nhandler) {
        super(context, R.style.dialogDimEnabled);
        this.context = context;
        this.content = content;
        this.handler = nhandler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        View view = LayoutInflater.from(context).inflate(R.layout.runner_register_remind_dialog, null);
        setContentView(view);
        register = view.findViewById(R.id.register);

        // The dialog stays open here; MainActivity dismisses it when it handles SHOW_REG_TYPE_CHOOSE_DIALOG.
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message message = new Message();
                message.what = MessageWhat.SHOW_REG_TYPE_CHOOSE_DIALOG;
                handler.sendMessage(message);
            }
        });
    }
}
