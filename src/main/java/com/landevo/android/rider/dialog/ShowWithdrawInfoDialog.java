/*
 * A one-button information dialog: the text given to the constructor is put into the layout's
 * content view when the dialog is created, and confirm closes it.
 */
package com.landevo.android.rider.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.landevo.android.rider.R;

/**
 * Receipt of a withdrawal request: shows the text the caller builds. Its only action is confirm,
 * which dismisses it, and the stored handler is never used.
 */
public class ShowWithdrawInfoDialog extends AlertDialog {

    private View confirm;
    private Context context;
    private Handler handler;
    private String content;
    private TextView contentTextView;

    /**
     * The text is read only by init during onCreate, so it must be final before the dialog is
     * first shown; nothing here changes it afterwards.
     */
    public ShowWithdrawInfoDialog(Context context, Handler nhandler, String content) {
        super(context, R.style.dialogDimEnabled);
        this.context = context;
        this.handler = nhandler;
        this.content = content;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        View view = LayoutInflater.from(context).inflate(R.layout.show_withdraw_info_dialog, null);
        setContentView(view);
        contentTextView = (TextView) view.findViewById(R.id.content);
        // A null content leaves the view empty, since TextView.setText shows null as empty text.
        contentTextView.setText(content);

        confirm = view.findViewById(R.id.confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
