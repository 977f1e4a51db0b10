/*
 * Confirms before opening a scheduling mini program through WXTool.launchMiniProgram. It reuses
 * the bind_wechat_withdraw layout and overwrites its title, content and agree texts in init;
 * notAgree only closes.
 */
package com.landevo.android.rider.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.landevo.android.rider.R;
import com.landevo.android.rider.tool.WXTool;

public class OpenScheduleMIniProgramDialog  extends AlertDialog {
    Context context;
    Handler handler;
    TextView title, content, agree, notAgree;

    public OpenScheduleMIniProgramDialog(Context context, Handler nhandler) {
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
        // The layout is shared with BindWechatConfrimDialog, so the ids title, content, agree and
        // notAgree must stay in it for both dialogs.
        View view = LayoutInflater.from(context).inflate(R.layout.bind_wechat_withdraw, null);
        this.setContentView(view);
        content = view.findViewById(R.id.content);
        title = view.findViewById(R.id.title);
        agree = view.findViewById(R.id.agree);
        notAgree = view.findViewById(R.id.notAgree);
        agree.setText("前往");
        title.setText("排班小程序");
        content.setText("即将前往微信打开排班小程序，是否前往？");

        agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses right after the launch call, with no check on its outcome.
                WXTool.launchMiniProgram(context);
                dismiss();
            }
        });
        notAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
