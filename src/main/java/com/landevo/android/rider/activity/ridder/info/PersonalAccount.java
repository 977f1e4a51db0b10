/*
 * Shows the rider's account total and unsettled amount, and links to withdraw records, profit
 * details and the Withdraw screen. onCreate starts a worker thread that reads the account data,
 * stores the strings in fields, computes the formatted total and posts message 65; handle then
 * fills the two texts. The eye icon hides or shows the total, and the withdraw button hands
 * cashableAmount and unsettledAmount to Withdraw as extras.
 */
package com.landevo.android.rider.activity.ridder.info;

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
import com.landevo.android.rider.activity.ridder.functional.Withdraw;
import com.landevo.android.rider.application.MainApplication;
import com.landevo.android.rider.tool.handler.ActivityHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalAccount extends BaseActivity implements View.OnClickListener {

    View back;
    View withdrawRecords;
    ImageView eye;
    /**
     * Whether the total is visible; it starts true, so the loaded total is shown.
     */
    boolean eyeOpen=true;
    TextView balanceText;
    TextView unsettledAmountText;
    View profitDetail;
    View withdraw;

    ActivityHandler activityHandler=new ActivityHandler(this);
    /**
     * These strings are written by the worker thread and read on the main thread after message 65,
     * or when the withdraw button is pressed.
     */
    String unsettledAmount;
    String availableBalance;
    String cashableAmount;
    String balance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_account);

        showStatusBar();
        RelativeLayout headLayout=(RelativeLayout)findViewById(R.id.head_layout);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) headLayout.getLayoutParams();
        params.height = getStatusBarHeight();
        headLayout.setLayoutParams(params);

        back=findViewById(R.id.back);
        back.setOnClickListener(this);

        withdrawRecords =findViewById(R.id.withdrawRecords);
        withdrawRecords.setOnClickListener(this);

        eye=(ImageView)findViewById(R.id.eye);
        eye.setOnClickListener(this);

        balanceText=(TextView)findViewById(R.id.balance);

        unsettledAmountText=(TextView)findViewById(R.id.unsettledAmount);


        profitDetail=findViewById(R.id.profitDetail);
        profitDetail.setOnClickListener(this);

        withdraw=findViewById(R.id.withdraw);
        withdraw.setOnClickListener(this);


        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject data=MainApplication.accountController.getMsg();
                // When getMsg returns null, nothing is posted and the texts keep their layout
                // values.
                if(data!=null){
                    try {
                        unsettledAmount=data.getString("unsettledAmount");
                        availableBalance=data.getString("availableBalance");
                        cashableAmount=data.getString("cashableAmount");
                        // The total is unsettled plus cashable. For example, "12.3" and "40" give
                        // 52.3, formatted as "52.30".
                        double balanceDouble=Double.valueOf(unsettledAmount)+Double.valueOf(cashableAmount);
                        balance=String.format("%.2f",balanceDouble);
                        Message message=new Message();
                        message.what=65;
                        activityHandler.sendMessage(message);
                    } catch (JSONException e) {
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
            case R.id.withdrawRecords:
                Intent intent_a=new Intent(this,WithdrawRecords.class);
                startActivity(intent_a);
                break;
            case R.id.profitDetail:
                Intent intent_b=new Intent(this,ProfitDetail.class);
                startActivity(intent_b);
                break;
            case R.id.eye:
                // The eye toggles between showing "-" and the stored total, swapping the icon each
                // time.
                if(eyeOpen){
                    eyeOpen=false;
                    eye.setImageResource(R.mipmap.close_eye);
                    balanceText.setText("-");
                }else {
                    eyeOpen=true;
                    eye.setImageResource(R.mipmap.eyes);
                    balanceText.setText(balance);
                }
                break;
            case R.id.withdraw:
                Intent intent=new Intent(this,Withdraw.class);
                // Withdraw parses "balance" as a double to use as its ceiling and shows
                // "unsettledAmount" as text.
                intent.putExtra("balance",cashableAmount);
                intent.putExtra("unsettledAmount",unsettledAmount);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void handle(Message msg) {
        switch (msg.what){
            case 65:
                // Message 65 is the only code handled; the unsettled amount is wrapped in the
                // label text.
                balanceText.setText(balance);
                unsettledAmountText.setText("(待确认: "+unsettledAmount+")");
                break;
        }
    }
}
