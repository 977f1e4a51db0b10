/*
 * Lets the rider type a withdrawal amount, capped at the cashable balance passed in the "balance"
 * extra, choose one of three payout rows, and submit. Submit checks the amount, then a worker
 * thread fetches WeChat user info and posts message 81, 79 or 83 to mHandler, and handle opens the
 * matching dialog. Message 82 carries a nickName and starts the withdraw request on another worker
 * thread, which answers with 80 (success dialog) or 79 (bind dialog). The worker threads touch no
 * views; they only build messages and send them through mHandler.
 */
package com.landevo.android.rider.activity.ridder.functional;

import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.landevo.android.rider.R;
import com.landevo.android.rider.activity.BaseActivity;
import com.landevo.android.rider.application.MainApplication;
import com.landevo.android.rider.dialog.wechat.BindWechatConfrimDialog;
import com.landevo.android.rider.dialog.wechat.ShowWechatInfoDialog;
import com.landevo.android.rider.dialog.withdraw.ShowCanNotWithdrawInfoDialog;
import com.landevo.android.rider.dialog.ShowWithdrawInfoDialog;
import com.landevo.android.rider.tool.handler.ActivityHandler;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/**
 * The click listener for back, withdraw-all, the three payout rows and submit; handle reacts to
 * the message codes posted to mHandler.
 */
public class Withdraw extends BaseActivity implements View.OnClickListener {

    View back;
    TextView balance;
    ActivityHandler mHandler;
    TextView checkReason;
    TextView noWithdrawMoney;
    TextView withdrawAll;
    EditText amountEditor;

    View checkOtherLinear;
    View checkQualityLinear;
    View checkStatusLinear;

    CheckBox checkStatus;
    CheckBox checkQuality;
    CheckBox checkOther;
    View submit;

    GifImageView indicator;

    /**
     * Parsed once from the "balance" extra; it is both the ceiling the text watcher enforces and
     * the value the withdraw-all button fills in.
     */
    private double leftAmount;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw);

        // Created before any listener, dialog or worker thread can use it; each dialog here is
        // given this handler.
        mHandler= new ActivityHandler(this);
        //状态栏相关
        showStatusBar();
        RelativeLayout headLayout=(RelativeLayout)findViewById(R.id.head_layout);
        // The cast only holds while head_layout sits in a LinearLayout; its height is set to the
        // status bar height so the header occupies exactly that strip.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) headLayout.getLayoutParams();
        params.height = getStatusBarHeight();
        headLayout.setLayoutParams(params);

        back=findViewById(R.id.back);
        back.setOnClickListener(this);

        indicator=(GifImageView)findViewById(R.id.indicator);

        // PersonalAccount puts cashableAmount under this key, so the extra must be a numeric
        // string for Double.valueOf to parse.
        leftAmount=Double.valueOf(getIntent().getStringExtra("balance"));

        balance=(TextView)findViewById(R.id.balance);
        balance.setText("账户可提现余额"+leftAmount+"元");

        noWithdrawMoney=(TextView)findViewById(R.id.noWithdrawMoney);
        // The unsettled amount is shown as the raw extra string and is never parsed.
        noWithdrawMoney.setText("暂不可提现"+getIntent().getStringExtra("unsettledAmount")+"元 (");

        checkReason=(TextView)findViewById(R.id.checkReason);
        checkReason.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog cannot be dismissed by back or an outside touch, and it gets mHandler
                // so it can post results back here.
                ShowCanNotWithdrawInfoDialog dialog=new ShowCanNotWithdrawInfoDialog(Withdraw.this,mHandler);
                dialog.setCancelable(false);
                dialog.show();
            }
        });

        withdrawAll=(TextView)findViewById(R.id.withdrawAll);
        withdrawAll.setOnClickListener(this);

        amountEditor=(EditText)findViewById(R.id.amountEditor);
        amountEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String newAmount=charSequence.toString();
                // Clamps typed input to leftAmount. For example, with leftAmount 35.5, typing 40
                // replaces the text with "35.5". The setText call re-enters this watcher, but 35.5
                // is not greater than 35.5, so it stops after one pass. Empty text and a lone
                // decimal point are skipped; any other text of the decimal field parses as a
                // double.
                if(!newAmount.isEmpty()&&!newAmount.equals(".")&&Double.valueOf(newAmount)>leftAmount){
                    // ""+leftAmount goes through Double.toString, so a balance of 100 is written
                    // as "100.0".
                    amountEditor.setText(""+leftAmount);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // The field names differ from the ids: checkOtherLinear is the aliPay row,
        // checkQualityLinear the wechat row and checkStatusLinear the bankCard row; a tap on a row
        // checks its box through onClick.
        checkOtherLinear=findViewById(R.id.aliPayLinear);
        checkOtherLinear.setOnClickListener(this);

        checkQualityLinear=findViewById(R.id.wechatLinear);
        checkQualityLinear.setOnClickListener(this);

        checkStatusLinear=findViewById(R.id.bankCardLinear);
        checkStatusLinear.setOnClickListener(this);

        submit=findViewById(R.id.submit);
        submit.setOnClickListener(this);

        checkStatus=(CheckBox)findViewById(R.id.bankCard);
        // Together with the next two listeners this makes the boxes exclusive: checking one
        // unchecks the other two. Unchecking does nothing, so no box may be selected at all. The
        // listener uses checkOther and checkQuality, which are assigned below; it only runs on a
        // later check change, after both are set.
        checkStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    checkOther.setChecked(false);
                    checkQuality.setChecked(false);
                }

            }
        });

        checkQuality=(CheckBox)findViewById(R.id.wechat);
        checkQuality.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    checkOther.setChecked(false);
                    checkStatus.setChecked(false);
                }

            }
        });

        checkOther=(CheckBox)findViewById(R.id.aliPay);
        checkOther.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    checkStatus.setChecked(false);
                    checkQuality.setChecked(false);
                }

            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.back:
                super.onBackPressed();
                break;
            case R.id.withdrawAll:
                // The watcher fires on this text, but the value equals leftAmount, so it is not
                // rewritten.
                amountEditor.setText(""+leftAmount);
                break;
            case R.id.aliPayLinear:
                checkOther.setChecked(true);
                break;
            case R.id.wechatLinear:
                checkQuality.setChecked(true);
                break;
            case R.id.bankCardLinear:
                checkStatus.setChecked(true);
                break;
            case R.id.submit:
                String amount=amountEditor.getText().toString();
                // Amount rules: it must not be empty or a lone decimal point, and it must be at
                // least 1. The upper bound is already enforced by the text watcher.
                if(amount.equals("")||amount.equals(".")){
                    Toast.makeText(Withdraw.this,"请输入提现金额",Toast.LENGTH_SHORT).show();
                    break;
                }
                // For example "0.5" is rejected with the minimum-amount toast, while "1" and "1.0"
                // go on.
                if(Double.valueOf(amount)<1){
                    Toast.makeText(Withdraw.this,"提现最低金额为1.0元",Toast.LENGTH_SHORT).show();
                    break;
                }

                // The lookup runs off the main thread; its result comes back only as a message to
                // mHandler.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject response= MainApplication.wechatcontroller.getWechatUserInfo();
                            Message message=new Message();

                            // The response code is mapped first: "200" to 0, "8712" to 1, "8713"
                            // to 2, and any other code leaves -1. Then 0 becomes message 81 with
                            // name and url, 1 becomes 79 and 2 becomes 83.
                            int type=-1;
                            switch (response.getString("code")){
                                case "200" : type=0;break;
                                case "8712" : type=1;break;
                                case "8713" : type=2;break;
                            }

                            switch (type){
                                //获取微信信息成功
                                case 0 : JSONObject data=response.getJSONArray("data").getJSONObject(0);
                                    message.what=81;
                                    Bundle messageBundle=new Bundle();
                                    // The first entry of "data" supplies nickName and avatar,
                                    // stored as "name" and "url", the keys case 81 reads.
                                    messageBundle.putString("name",data.getString("nickName"));
                                    messageBundle.putString("url",data.getString("avatar"));
                                    message.setData(messageBundle);
                                    break;
                                //未绑定微信
                                case 1:message.what=79;
                                    break;
                                case 2: message.what=83;
                                    break;
                                default:;
                            }

                            // With type -1 no case sets what, so the message goes out with what 0
                            // and no data, and handle has no case for it.
                            mHandler.sendMessage(message);
                        } catch (JSONException e) {
                            // On a JSONException, such as a missing "code" field, nothing is sent,
                            // so no dialog opens.
                            e.printStackTrace();
                        }
                    }
                }).start();
                break;
        }
    }

    @Override
    public void handle(Message msg) {
        switch (msg.what){
            //提交申请
            case 82:
                // The indicator is shown only here; cases 80, 79 and 83 hide it once the request
                // answers.
                indicator.setVisibility(View.VISIBLE);
                // The amount is read on the main thread and captured as final, so the worker never
                // reads the EditText.
                final String amount=amountEditor.getText().toString();
                final String nickName=msg.getData().getString("nickName");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Message message=new Message();
                        // A false result is answered with 79, the same bind dialog the "8712"
                        // lookup leads to. A true result is answered with 80, carrying the
                        // nickName and the amount string as typed.
                        if(!MainApplication.accountWithdrawController.withdraw(Double.valueOf(amount))) {
                            message.what=79;
                        }else {
                            Bundle bundle=new Bundle();
                            bundle.putString("nickName",nickName);
                            bundle.putString("amount",amount);
                            message.setData(bundle);
                            message.what=80;
                        }
                        mHandler.sendMessage(message);
                    }
                }).start();
                break;
            //弹出提现成功提示
            case 80:
                indicator.setVisibility(View.GONE);
                Bundle bundle=msg.getData();
                // The amount is the typed string, not leftAmount, so "12.5" appears as 12.5 in the
                // message.
                String text="您提现"+bundle.getString("amount")+"元到"+bundle.getString("nickName")+"微信零钱的申请已收到，到账时间24小时以内";
                ShowWithdrawInfoDialog dialog =new ShowWithdrawInfoDialog(Withdraw.this,mHandler,text);
                dialog.setCancelable(false);
                dialog.show();
                break;
            //弹出绑定微信提示框
            case 79:
                indicator.setVisibility(View.GONE);
                // Case 79 passes "OPENID" while case 83 passes "PUBLIC_ACCOUNT" to the same dialog
                // class.
                BindWechatConfrimDialog bindWechatConfrimDialog=new BindWechatConfrimDialog(Withdraw.this,mHandler,"OPENID");
                bindWechatConfrimDialog.show();
                break;
            case 81:
                // No indicator change is needed here, because submit does not show it before the
                // lookup.
                Bundle messageBundle=msg.getData();
                ShowWechatInfoDialog showWechatInfoDialog=new ShowWechatInfoDialog(this,mHandler,messageBundle.getString("name"),messageBundle.getString("url"));
                showWechatInfoDialog.show();
                break;
            //弹出公众号绑定提示
            case 83:
                indicator.setVisibility(View.GONE);
                BindWechatConfrimDialog confrimDialog=new BindWechatConfrimDialog(this,mHandler,"PUBLIC_ACCOUNT");
                confrimDialog.show();
                break;
        }
    }
}
