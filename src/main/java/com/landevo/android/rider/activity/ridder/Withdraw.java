/*
 * Withdrawal screen: it reads the withdrawable balance and the unsettled amount from intent
 * extras, keeps the typed amount at or below that balance, and lets the user tick three
 * checkboxes, where ticking one clears the other two. Submit checks the amount, then a background
 * thread fetches the bound WeChat user info and posts the outcome to mHandler; handle() turns each
 * message into a dialog. Confirmation from the WeChat info dialog arrives as WECHAT_CONFIRMED.
 * That starts the withdraw call on another thread, which answers with WITHDRAW_SUCCESSED (receipt
 * dialog) or WITHDRAW_MONEY (binding dialog). The worker threads never touch views; they only
 * build and send messages.
 */
package com.landevo.android.rider.activity.ridder;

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
import com.landevo.android.rider.data.constant.MessageWhat;
import com.landevo.android.rider.dialog.BindWechatConfrimDialog;
import com.landevo.android.rider.dialog.ShowCanNotWithdrawInfoDialog;
import com.landevo.android.rider.dialog.ShowWechatInfoDialog;
import com.landevo.android.rider.dialog.ShowWithdrawInfoDialog;
import com.landevo.android.rider.tool.handler.ActivityHandler;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/*
*提现
* */
public class Withdraw extends BaseActivity implements View.OnClickListener {

    GifImageView indicator;

    /*
    * 返回
    * */
    View back;

    TextView withdrawAll;
    EditText amountEditor;
    /*
    * 可提现
    * */
    TextView balance;
    /*
    * 不可提现
    * */
    TextView noWithdrawMoney;
    TextView checkReason;

    View checkStatusLinear;
    View checkQualityLinear;
    View checkOtherLinear;

    CheckBox checkStatus;
    CheckBox checkQuality;
    CheckBox checkOther;

    View submit;

    /**
     * Withdrawable balance parsed from the "balance" extra. The amount field's listener and
     * withdrawAll both use it as the upper bound.
     */
    private double leftAmount;
    /**
     * Passed to every dialog created here; the worker threads also post to it, and handle()
     * switches on the what codes they set.
     */
    ActivityHandler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw);
        mHandler = new ActivityHandler(this);
        showStatusBar();

        RelativeLayout head = (RelativeLayout) findViewById(R.id.head_layout);
        LinearLayout.LayoutParams head_params = (LinearLayout.LayoutParams) head.getLayoutParams();
        head_params.height = getStatusBarHeight();
        head.setLayoutParams(head_params);

        back = findViewById(R.id.back);
        back.setOnClickListener(this);

        indicator = (GifImageView) findViewById(R.id.indicator);

        // The caller passes the balance as a string extra. For example, "12.5" parses to 12.5, and
        // the balance text below then shows 12.5.
        leftAmount = Double.valueOf(getIntent().getStringExtra("balance"));

        balance = (TextView) findViewById(R.id.balance);
        balance.setText("账户可提现余额" + leftAmount + "元");

        noWithdrawMoney = (TextView) findViewById(R.id.noWithdrawMoney);
        // unsettledAmount is shown exactly as passed; it is not parsed or used in any check.
        noWithdrawMoney.setText("暂不可提现" + getIntent().getStringExtra("unsettledAmount")+ "元 (");

        checkReason =  (TextView) findViewById(R.id.checkReason);
        checkReason.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowCanNotWithdrawInfoDialog showCanNotWithdrawInfoDialog = new ShowCanNotWithdrawInfoDialog(Withdraw.this, mHandler);
                // With setCancelable(false), the dialog can't be dismissed with back or an outside
                // tap, only through its own controls.
                showCanNotWithdrawInfoDialog.setCancelable(false);
                showCanNotWithdrawInfoDialog.show();
            }
        });

        withdrawAll = (TextView) findViewById(R.id.withdrawAll);
        withdrawAll.setOnClickListener(this);

        amountEditor = (EditText) findViewById(R.id.amountEditor);
        amountEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String changeContent = charSequence.toString();
                // Caps the entry at the balance. For example, with leftAmount 50.0, typing 500
                // replaces the text with "50.0". Empty text and a lone decimal point are skipped
                // so the field can be cleared or an amount such as ".5" typed.
                if(!changeContent.isEmpty() && !changeContent.equals(".") && Double.valueOf(changeContent)> leftAmount) {
                    // setText calls this listener again with "50.0". That value equals leftAmount
                    // and is not greater, so it is kept and the text is not replaced a second
                    // time.
                    amountEditor.setText(""+leftAmount);
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Field names differ from the view ids: checkOther is the aliPay row, checkQuality the
        // wechat row and checkStatus the bankCard row.
        checkOtherLinear = findViewById(R.id.aliPayLinear);
        checkOtherLinear.setOnClickListener(this);

        checkQualityLinear = findViewById(R.id.wechatLinear);
        checkQualityLinear.setOnClickListener(this);

        checkStatusLinear = findViewById(R.id.bankCardLinear);
        checkStatusLinear.setOnClickListener(this);

        submit = findViewById(R.id.submit);
        submit.setOnClickListener(this);

        checkStatus = (CheckBox) findViewById(R.id.bankCard);
        checkStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Ticking one box unticks the other two, so at most one stays ticked. Unticking
                // does nothing, so all three can end up unticked.
                if(b) {
                    checkOther.setChecked(false);
                    checkQuality.setChecked(false);
                }
            }
        });

        checkQuality = (CheckBox) findViewById(R.id.wechat);
        checkQuality.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b) {
                    checkOther.setChecked(false);
                    checkStatus.setChecked(false);
                }
            }
        });

        checkOther = (CheckBox)findViewById(R.id.aliPay);
        checkOther.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b) {
                    checkStatus.setChecked(false);
                    checkQuality.setChecked(false);
                }
            }
        });

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                super.onBackPressed();
                break;

            case R.id.withdrawAll:
                // Fills in the whole balance. Because the value equals leftAmount, the cap in
                // onTextChanged leaves it unchanged.
                amountEditor.setText("" + leftAmount);
                break;

            case R.id.wechatLinear:
                // Tapping a row ticks its box, and that box's listener then clears the other two.
                checkQuality.setChecked(true);
                break;

            case R.id.aliPayLinear:
                checkOther.setChecked(true);
                break;

            case R.id.bankCardLinear:
                checkStatus.setChecked(true);
                break;

            case R.id.submit:
                final String amount = amountEditor.getText().toString();

                // Empty input or a lone decimal point is rejected before parsing; the minimum
                // withdrawal is 1.0, so "0.5" is refused and "1" passes.
                if(amount.equals("") || amount.equals(".")) {
                    Toast.makeText(this, "请输入提现金额", Toast.LENGTH_SHORT).show();
                    break;
                }
                // Double.valueOf accepts forms such as "1" or "1.", which both parse to 1.0 and
                // pass this check.
                if(Double.valueOf(amount) < 1.0) {
                    Toast.makeText(this, "提现最低金额为1.0元", Toast.LENGTH_SHORT).show();
                    break;
                }

                    /*
                    * 在继续提现前先获取当前用户绑定的微信信息，判断是否已经绑定微信公众号
                    * */
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The network request runs on this thread; results reach the screen
                            // only through mHandler.
                            JSONObject data = MainApplication.wechatcontroller.getWechatUserInfo();
                            // No answer (no connection, or a 401 that logs out): nothing to show.
                            if (data == null) {
                                return;
                            }
                            Message message = new Message();
                            /*
                            * 0表示请求成功，没有错误
                            * 1表示公众号没有授权openId
                            * 2表示用户没有关注公众号
                            * */
                            int flag;
                            // For a code other than the three listed, flag stays -1 and no case
                            // below sets what, so the message is sent with the default what of 0.
                            String code = data.getString("code");
                            switch (code) {
                                case "200":
                                    flag = 0;
                                    break;

                                case "8712":
                                    flag = 1;
                                    break;

                                case "8713":
                                    flag = 2;
                                    break;

                                default:
                                    flag = -1;
                            }

                            switch (flag) {
                                case 0:
                                    // Only the first element of the data array is used. Its
                                    // nickName and avatar go into the bundle as "name" and "url"
                                    // for the info dialog.
                                    JSONObject wechatUserInfoJSONObject = data.getJSONArray("data").getJSONObject(0);
                                    message.what = MessageWhat.SHOW_WECHAT_INFO;
                                    Bundle bundle = new Bundle();
                                    bundle.putString("name", wechatUserInfoJSONObject.getString("nickName"));
                                    bundle.putString("url", wechatUserInfoJSONObject.getString("avatar"));
                                    message.setData(bundle);
                                    //ToDo 这里用户也是可以提现吗？
                                    break;
                                case 1:
                                    message.what = MessageWhat.WITHDRAW_MONEY;
                                    break;
                                case 2:
                                    message.what = MessageWhat.NEED_TO_BIND_WECHAT_PUBLIC_ACCOUNT;
                                    break;
                            }

                            mHandler.sendMessage(message);
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                }).start();
            break;
        }
    }

    @Override
    public void handle(Message msg) {
        switch (msg.what) {
            case MessageWhat.WITHDRAW_MONEY:
                // Hides the indicator that WECHAT_CONFIRMED shows, because a failed withdraw also
                // arrives in this case.
                indicator.setVisibility(View.GONE);
                // The string argument tells the dialog which binding is missing: "OPENID" here and
                // "PUBLIC_ACCOUNT" for NEED_TO_BIND_WECHAT_PUBLIC_ACCOUNT.
                BindWechatConfrimDialog openIdDialog = new BindWechatConfrimDialog(Withdraw.this, mHandler, "OPENID");
                openIdDialog.show();
                break;
            case MessageWhat.NEED_TO_BIND_WECHAT_PUBLIC_ACCOUNT:
                indicator.setVisibility(View.GONE);
                BindWechatConfrimDialog publicAccountDialog = new BindWechatConfrimDialog(Withdraw.this, mHandler, "PUBLIC_ACCOUNT");
                publicAccountDialog.show();
                break;
            case MessageWhat.SHOW_WECHAT_INFO:
                Bundle bundle = msg.getData();
                // The dialog gets mHandler; case WECHAT_CONFIRMED below reads "nickName" from the
                // message data and starts the withdrawal.
                ShowWechatInfoDialog showWechatInfoDialog = new ShowWechatInfoDialog(Withdraw.this, mHandler, bundle.getString("name"), bundle.getString("url"));
                showWechatInfoDialog.show();
                break;
            case MessageWhat.WECHAT_CONFIRMED:
                // Shown while the withdraw request runs; both possible replies, WITHDRAW_MONEY and
                // WITHDRAW_SUCCESSED, hide it again.
                indicator.setVisibility(View.VISIBLE);
                // The amount is read again from the field when the user confirms, not carried over
                // from the submit step.
                final String amount = amountEditor.getText().toString();
                final String nickName = msg.getData().getString("nickName");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Message message = new Message();
                        // Runs off the main thread. If it returns false, WITHDRAW_MONEY reopens the
                        // OPENID binding dialog; if true, WITHDRAW_SUCCESSED carries the amount and
                        // nickName for the receipt.
                        boolean result = MainApplication.accountWithdrawController.withdraw(Double.valueOf(amount));
                        if (!result) {
                            message.what = MessageWhat.WITHDRAW_MONEY;
                        } else {
                            Bundle bundle = new Bundle();
                            bundle.putString("nickName", nickName);
                            bundle.putString("amount", amount);
                            message.setData(bundle);
                            message.what = MessageWhat.WITHDRAW_SUCCESSED;
                        }
                        mHandler.sendMessage(message);
                    }
                }).start();
                break;

            case MessageWhat.WITHDRAW_SUCCESSED:
                indicator.setVisibility(View.GONE);
                Bundle withdrawBundle = msg.getData();
                // The receipt text puts in the amount and nickName as the worker thread stored
                // them, with no number formatting.
                String content = "您提现"+ withdrawBundle.getString("amount") +"元到" + withdrawBundle.getString("nickName") +"微信零钱的申请已收到，到账时间24小时以内";
                ShowWithdrawInfoDialog showWithdrawInfoDialog = new ShowWithdrawInfoDialog(Withdraw.this, mHandler, content);
                // The receipt can't be dismissed with back or an outside tap, only through its own
                // controls.
                showWithdrawInfoDialog.setCancelable(false);
                showWithdrawInfoDialog.show();
                break;
        }
    }
}
