/*
 * Asks the user to confirm a binding step needed for a withdrawal, with the wording and the action
 * chosen by the type string given to the constructor. "OPENID" leads to WXTool.getWXOpenId and
 * "PUBLIC_ACCOUNT" to WXTool.bindPublicAccount. The agree button runs that call and then
 * dismisses, while notAgree only dismisses.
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

public class BindWechatConfrimDialog extends AlertDialog {
    Context context;
    Handler handler;
    /**
     * Must be non-null, since equals is called on it in init and on every click; any other value
     * keeps the layout's default texts, and agree then only dismisses.
     */
    String type;
    TextView content, agree, notAgree;

    public BindWechatConfrimDialog(Context context, Handler nhandler, String type) {
        super(context, R.style.dialogDimEnabled);
        this.context = context;
        this.handler = nhandler;
        this.type = type;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }
    private void init() {
        View view = LayoutInflater.from(context).inflate(R.layout.bind_wechat_withdraw, null);
        this.setContentView(view);
        content = view.findViewById(R.id.content);
        agree = view.findViewById(R.id.agree);
        notAgree = view.findViewById(R.id.notAgree);

        // The same two literals are checked again in the agree listener, so a new type needs a
        // branch in both places.
        if(type.equals("OPENID")){
            content.setText("提现到微信零钱需要绑定微信号，并关注公众号\"示例服务号\"，是否进行绑定？");
            agree.setText("绑定");
        }
        else if (type.equals("PUBLIC_ACCOUNT")){
            content.setText("提现到微信零钱需要关注公众号\"示例服务号\"，是否关注？");
            agree.setText("关注");
        }
        agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(type.equals("OPENID")){
                    WXTool.getWXOpenId(context);
                }
                else if(type.equals("PUBLIC_ACCOUNT")){
                    WXTool.bindPublicAccount(context);
                }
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
