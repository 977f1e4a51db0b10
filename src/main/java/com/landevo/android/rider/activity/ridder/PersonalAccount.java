/*
 * Shows the rider's account totals and leads to the detail, withdrawal and record screens.
 * onCreate starts a worker thread that asks MainApplication.accountController for the account
 * JSON, stores the amounts in fields and posts PERSONAL_ACCOUNT_SHOW_BALANCE to activityHandler.
 * handle() then copies those fields into the text views. The eye button masks and restores the
 * shown total, and the withdraw button forwards the stored amounts, so both rely on the worker
 * having finished.
 */
package com.landevo.android.rider.activity.ridder;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landevo.android.rider.R;
import com.landevo.android.rider.activity.BaseActivity;
import com.landevo.android.rider.application.MainApplication;
import com.landevo.android.rider.data.constant.MessageWhat;
import com.landevo.android.rider.tool.handler.ActivityHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalAccount extends BaseActivity implements View.OnClickListener{
    View back;
    View withdrawRecords;
    ImageView eye;
    /**
     * Starts true because the total is shown unmasked until the eye is first tapped.
     */
    boolean eyeOpen = true;
    TextView balanceText;
    TextView unsettledAmountText;
    View scoreDetails;
    View profitDetail;
    View withdraw;
    String unsettledAmount;
    String availableBalance;
    String cashableAmount;
    /**
     * Not read from the JSON: it is unsettledAmount plus cashableAmount, formatted with two
     * decimals.
     */
    String balance;     //总收益
    /**
     * The worker thread reports completion by posting to this handler rather than touching the
     * views itself.
     */
    ActivityHandler activityHandler = new ActivityHandler(this);
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_account);

        showStatusBar();
        RelativeLayout head = (RelativeLayout) findViewById(R.id.head_layout);
        // Here the cast is to LinearLayout.LayoutParams, so head_layout's parent in this layout
        // must be a LinearLayout.
        LinearLayout.LayoutParams param =(LinearLayout.LayoutParams)head.getLayoutParams();
        param.height = getStatusBarHeight();
        head.setLayoutParams(param);

        back = findViewById(R.id.back);
        back.setOnClickListener(this);
        scoreDetails = findViewById(R.id.scoreDetail);
        scoreDetails.setOnClickListener(this);
        withdrawRecords = findViewById(R.id.withdrawRecords);
        withdrawRecords.setOnClickListener(this);
        eye = (ImageView)findViewById(R.id.eye);
        eye.setOnClickListener(this);
        balanceText = (TextView) findViewById(R.id.balance);
        unsettledAmountText = (TextView) findViewById(R.id.unsettledAmount);
        profitDetail = findViewById(R.id.profitDetail);
        profitDetail.setOnClickListener(this);
        withdraw = findViewById(R.id.withdraw);
        withdraw.setOnClickListener(this);

        //读取收益信息
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The fetch runs off the main thread so onCreate returns without waiting. A null
                // result means nothing is posted and the views keep their layout text.
                JSONObject accountAmount = MainApplication.accountController.getMsg();
                if(accountAmount != null){
                    try{
                        unsettledAmount = accountAmount.getString("unsettledAmount");
                        availableBalance = accountAmount.getString("availableBalance");
                        cashableAmount = accountAmount.getString("cashableAmount");
                        // Both amounts arrive as strings and are parsed to double. For example,
                        // "12.5" and "3.456" sum to 15.956, which "%.2f" renders as "15.96".
                        // availableBalance is read but is not part of the total.
                        double total = Double.valueOf(unsettledAmount)+Double.valueOf(cashableAmount);
                        balance = String.format("%.2f",total);
                        Message msg = new Message();
                        msg.what = MessageWhat.PERSONAL_ACCOUNT_SHOW_BALANCE;
                        activityHandler.sendMessage(msg);
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.back:
                super.onBackPressed();
                break;
            case R.id.scoreDetail:
                Intent intent2 = new Intent(this, ScoreDetail.class);
                startActivity(intent2);
                break;
            case R.id.withdrawRecords:
                Intent intent3 = new Intent(this, WithdrawRecords.class);
                startActivity(intent3);
                break;
            case R.id.eye:
                if(eyeOpen){
                    eyeOpen = false;
                    eye.setImageResource(R.mipmap.close_eye);
                    // Masking only replaces the text with "-"; the stored balance is kept and
                    // written back when the eye is tapped again.
                    balanceText.setText("-");
                }else {
                    eyeOpen = true;
                    eye.setImageResource(R.mipmap.eyes);
                    balanceText.setText(balance);
                }
                break;
            case R.id.profitDetail:
                Intent intent4 = new Intent(this, ProfitDetail.class);
                startActivity(intent4);
                break;
            case R.id.withdraw:
                Intent intent5 = new Intent(this, Withdraw.class);
                // The cashable amount travels under the extra key "balance", so Withdraw must read
                // that key. If the fetch has not finished, both extras are null.
                intent5.putExtra("balance", cashableAmount);
                intent5.putExtra("unsettledAmount", unsettledAmount);
                startActivity(intent5);
                break;
        }
    }
    @Override
    public void handle(Message msg){
        switch (msg.what){
            case MessageWhat.PERSONAL_ACCOUNT_SHOW_BALANCE:
                balanceText.setText(balance);
                // The unsettled amount is shown as received, in parentheses after a "pending
                // confirmation" label, while the total above uses the two-decimal format.
                unsettledAmountText.setText("(待确认: "+unsettledAmount+")");
                break;
        }
    }
}
