/*
 * Shows a fixed notice explaining why money cannot be withdrawn yet, with a single confirm view
 * that closes it. Content is set in onCreate through init, so the text view is filled only once
 * the dialog is first shown.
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

public class ShowCanNotWithdrawInfoDialog extends AlertDialog{

    private View confirm;
    private Context context;
    private Handler handler;
    private TextView contentTextView;

    public ShowCanNotWithdrawInfoDialog(Context context, Handler nhandler) {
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
        View view = LayoutInflater.from(context).inflate(R.layout.show_can_not_withdraw_info_dialog,null);
        setContentView(view);
        contentTextView = (TextView) view.findViewById(R.id.content);
        // The text is hard-coded here rather than taken from the layout, so changing the wording
        // means editing this string. It lists two numbered reasons separated by blank lines.
        String content = "暂不可提现的原因如下：\n\n1. 您的订单还在与商家确认当中，如果送餐结束后，商家没有异议，我们将尽快确认账单；\n\n2. 如果商家对送餐服务质量提出异议，我们将尽快与您联系，请保持电话畅通。";
        contentTextView.setText(content);

        confirm = view.findViewById(R.id.confirm);


        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowCanNotWithdrawInfoDialog.this.dismiss();
            }
        });


    }
}
