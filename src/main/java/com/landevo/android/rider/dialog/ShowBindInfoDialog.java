package com.landevo.android.rider.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;

import com.landevo.android.rider.R;

/**
 * Shown once after WXEntryActivity has sent the binding message to the rider's WeChat: tells the
 * rider to finish the binding there. Its only action is confirm, which dismisses it; the stored
 * handler is never used.
 */
public class ShowBindInfoDialog extends AlertDialog {

    private View confirm;
    private Context context;
    private Handler handler;

    public ShowBindInfoDialog(Context context, Handler nhandler) {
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
        View view = LayoutInflater.from(context).inflate(R.layout.show_bind_info_dialog, null);
        setContentView(view);
        confirm = view.findViewById(R.id.confirm);

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
