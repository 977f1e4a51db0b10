/*
 * Tells the user that a newer version exists, with the text and the closing rules driven by
 * MainApplication.forceUpdate. Agree only closes the dialog. When forceUpdate is set, notAgree
 * shows a toast and leaves the dialog open.
 */
package com.landevo.android.rider.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.landevo.android.rider.R;
import com.landevo.android.rider.application.MainApplication;

public class NewVersionDialog extends AlertDialog {
    Context context;
    Handler handler;
    TextView updateInfo;
    View agree, notAgree;

    public NewVersionDialog(Context context, Handler nhandler) {
        super(context, R.style.dialogDimEnabled);
        this.context = context;
        this.handler = nhandler;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }
    private void init() {
        View view = LayoutInflater.from(context).inflate(R.layout.new_version_dialog, null);
        this.setContentView(view);
        updateInfo = view.findViewById(R.id.updateInfo);
        // Read once here, because init runs only from onCreate; a later change alters what
        // notAgree does but not this text.
        if(MainApplication.forceUpdate){
            updateInfo.setText("当前有新版本，请更新，如不更新app将无法使用。");
        }
        else{
            updateInfo.setText("当前有新版本，是否更新？");
        }
        agree = view.findViewById(R.id.agree);
        agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        notAgree = view.findViewById(R.id.notAgree);
        notAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read again on every tap, so the current value of the flag decides whether the
                // dialog can be closed this way.
                if(MainApplication.forceUpdate){
                    Toast.makeText(context, "当前更新为强制更新，否则将无法抢单。", Toast.LENGTH_SHORT).show();
                }
                else{
                    dismiss();
                }
            }
        });
    }
}
