/*
 * Takes a phone number typed by the user and dials it through ToolBox.diallPhone when
 * ToolBox.isPhoneNumber accepts it; otherwise it shows a short toast. Either way, agree closes the
 * dialog. The Activity given to the constructor is used for the dial call and for the toast.
 */
package com.landevo.android.rider.dialog;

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

public class DialReminderDialog extends AlertDialog {
    View agree, notAgree;
    EditText phoneEdit;
    Activity activity;
    Handler handler;

    public DialReminderDialog(Activity activity, Handler nhandler) {
        super(activity, R.style.dialogDimEnabled);
        this.activity = activity;
        this.handler = nhandler;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }
    private void init() {
        View view = LayoutInflater.from(activity).inflate(R.layout.dial_reminder_dialog, null);
        this.setContentView(view);
        // Clearing FLAG_ALT_FOCUSABLE_IM lets this window take the input method, so the soft
        // keyboard can show for phoneEdit.
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        phoneEdit = view.findViewById(R.id.phoneEdit);
        phoneEdit.requestFocus();
        agree = view.findViewById(R.id.agree);
        agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String phoneNumber = phoneEdit.getText().toString();
                if(ToolBox.isPhoneNumber(phoneNumber)){
                    ToolBox.diallPhone(phoneNumber, activity);
                }
                else {
                    Toast.makeText(activity, "无效手机号", Toast.LENGTH_SHORT).show();
                }
                // Dismissal happens on both branches, so after an invalid number the dialog must
                // be reopened to try again.
                dismiss();
            }
        });
        notAgree = view.findViewById(R.id.notAgree);
        notAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
