/*
 * A registration agreement dialog whose view is inflated in onCreate; only a refusal is reported,
 * as a message to the handler passed in, so accepting leaves the calling screen as it was.
 */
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
 * Registration agreement shown when Register opens. Agree only dismisses; disagree sends NOT_AGREE_THE_PROTOCOL,
 * on which Register finishes. The text passed in is stored but not shown.
 */
public class RegProtocol extends AlertDialog {

    private View agree;
    private View notAgree;
    private Context context;
    private String content;
    private Handler handler;

    /**
     * The arguments are only stored here; the layout is built when the dialog is first shown, and
     * the handler must be set before disagree is tapped.
     */
    public RegProtocol(Context context, String content, Handler nhandler) {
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
        View view = LayoutInflater.from(context).inflate(R.layout.reg_protocol_dialog, null);
        setContentView(view);
        agree = view.findViewById(R.id.agree);
        notAgree = view.findViewById(R.id.notAgree);

        // Agreeing sends nothing: the owner learns of acceptance only by never receiving a
        // refusal.
        agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        notAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first means the dialog is already closing when the queued refusal
                // reaches the handler and the owning screen ends.
                dismiss();
                Message message = new Message();
                message.what = MessageWhat.NOT_AGREE_THE_PROTOCOL;
                handler.sendMessage(message);
            }
        });
    }
}
