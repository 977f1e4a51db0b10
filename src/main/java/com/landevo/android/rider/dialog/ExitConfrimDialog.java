/*
 * A logout confirmation dialog: it builds its view only when first shown and passes the rider's
 * choice to the handler it was given instead of acting on it, so whoever owns that handler decides
 * what logging out does.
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
 * Asks before logging out. Confirm sends EXIT_ACCOUNT to the handler, which Setting's handle() takes as
 * the logout; cancel only dismisses.
 */
public class ExitConfrimDialog extends AlertDialog {

    private View confirm;
    private View cancel;
    private Context context;
    private Handler handler;

    /**
     * The handler is kept as given and is first used when confirm is tapped, so it must not be
     * null by then.
     */
    public ExitConfrimDialog(Context context, Handler nhandler) {
        super(context, R.style.dialogDimEnabled);
        this.context = context;
        this.handler = nhandler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The confirm and cancel views exist only after setContentView in init, so their listeners
        // cannot be attached before onCreate runs.
        init();
    }

    private void init() {
        View view = LayoutInflater.from(context).inflate(R.layout.exit_confirm_dialog, null);
        setContentView(view);
        confirm = view.findViewById(R.id.confirm);
        cancel = view.findViewById(R.id.cancel);

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message message = new Message();
                message.what = MessageWhat.EXIT_ACCOUNT;
                // sendMessage only queues the message on the handler's looper, so the logout is
                // handled later, not inside this click.
                handler.sendMessage(message);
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
