/*
 * Runs a two-step login in which the user enters a phone number, receives an SMS code and types
 * its six digits into six boxes. Typing a number that ToolBox.isPhoneNumber accepts enables the
 * login button, and clicking it runs getSms on a worker thread. Worker threads report their
 * outcome as Message codes through activityHandler, and handle() reacts to them. On a sent code,
 * handle() swaps to the code panel, builds a CodeInputHelper and starts the countdown thread. A
 * non-empty sixth box calls login(), and on success the token and user id go into MainApplication
 * and a database row before the activity finishes.
 */
package com.landevo.android.rider.activity.login;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.landevo.android.rider.R;
import com.landevo.android.rider.activity.BaseActivity;
import com.landevo.android.rider.activity.registration.Register;
import com.landevo.android.rider.application.MainApplication;
import com.landevo.android.rider.data.constant.MessageWhat;
import com.landevo.android.rider.tool.ToolBox;
import com.landevo.android.rider.tool.database.Sqlite;
import com.landevo.android.rider.tool.handler.ActivityHandler;

import pl.droidsonroids.gif.GifImageView;

public class LoginPhone extends BaseActivity implements View.OnClickListener {

    /**
     * Worker threads send their results through this handler, and the codes they send are the
     * cases that handle() dispatches; initUI replaces this instance with a new one.
     */
    private ActivityHandler activityHandler = new ActivityHandler(this);
    /**
     * The phone-number panel; handle() hides it and shows inputCode once a code has been sent.
     */
    private View inputPhoneNumber;
    private View inputCode;
    private EditText inputPhone;
    private TextView sendHint;
    private TextView login;
    private EditText code1;
    private EditText code2;
    private EditText code3;
    private EditText code4;
    private EditText code5;
    private EditText code6;
    /**
     * Stays null until the first LOGIN_PHONE_GET_SMS_SUCCEED message, which is why the text and
     * key callbacks check it before use.
     */
    private CodeInputHelper codeInputHelper;
    /**
     * Countdown seconds shared by two threads: startTimer's worker thread decrements it, and
     * handle() reads it on each TIMER message.
     */
    int intTimer = 60;
    TextView timer;
    TextView resendSms;
    GifImageView gifImageView;
    /**
     * True only while inputPhone holds a string that ToolBox.isPhoneNumber accepts; the login
     * click requests an SMS only when this is set.
     */
    private boolean clickable = false;
    private String userId = null;
    /**
     * Written by the getSms worker thread from inputPhone, then sent along with the encrypted code
     * in login().
     */
    private String phoneNumber = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_phone);
        showStatusBar();
        // Sizes the header layout to the status bar height, so the content below starts under the
        // status bar.
        RelativeLayout head = (RelativeLayout) findViewById(R.id.head_layout);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) head.getLayoutParams();
        params.height = getStatusBarHeight();
        head.setLayoutParams(params);
        initUI();

    }

    /**
     * Keeps focus moving across the six code boxes by making only one box focusable at a time;
     * inputIndex records which box that is and stays within 0..5.
     */
    public static class CodeInputHelper {

        private EditText[] codes = new EditText[6];
        private int inputIndex = 0;

        public CodeInputHelper(EditText code1, EditText code2, EditText code3, EditText code4, EditText code5, EditText code6) {
            codes[0] = code1;
            codes[1] = code2;
            codes[2] = code3;
            codes[3] = code4;
            codes[4] = code5;
            codes[5] = code6;
            setFocus(0);
        }

        /**
         * Moves focus one box forward and stops at the last box: with inputIndex already at 5, a
         * call does nothing.
         */
        public void input() {
            if (inputIndex < 5) {
                inputIndex++;
                setFocus(inputIndex);
            }
        }

        /**
         * Moves focus one box back and stops at the first box, so a call at index 0 does nothing.
         */
        public void delete() {
            if (inputIndex > 0) {
                inputIndex--;
                setFocus(inputIndex);
            }
        }

        /**
         * Every box except the one at index loses focusability, so the user cannot tap into
         * another box; inputIndex itself is not changed here.
         */
        public void setFocus(int index) {
            for (int i = 0; i < 6; i++) {
                if (i == index) {
                    codes[i].setFocusable(true);
                    codes[i].setFocusableInTouchMode(true);
                    codes[i].requestFocus();
                } else {
                    codes[i].setFocusable(false);
                }
            }
        }
    }

    public void initUI(){
        // Replaces the handler created at field initialisation, so messages sent after this go to
        // the new instance.
        activityHandler = new ActivityHandler(this);
        View back = findViewById(R.id.back);
        back.setOnClickListener(this);
        gifImageView = (GifImageView) findViewById(R.id.indicator);
        timer = (TextView) findViewById(R.id.timer);
        resendSms = (TextView) findViewById(R.id.resendSms);
        resendSms.setOnClickListener(this);
        View loginWithPWD = findViewById(R.id.login_with_pwd);
        View loginWithPWD2 = findViewById(R.id.login_with_pwd2);
        loginWithPWD.setOnClickListener(this);
        loginWithPWD2.setOnClickListener(this);
        View newuser_reg = findViewById(R.id.newuser_reg);
        newuser_reg.setOnClickListener(this);
        code1 = (EditText) findViewById(R.id.code1);
        code1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // Any non-empty text in the first box moves focus to the next box. Clearing the box
            // produces empty text, which does not advance focus, so the delete handlers can clear
            // boxes without moving focus forward.
            @Override
            public void afterTextChanged(Editable editable) {
                String inputText = code1.getText().toString();
                Log.i("YUDING", inputText);
                if (!inputText.equals("")) {
                    if (codeInputHelper != null) {
                        codeInputHelper.input();
                    }
                }
            }
        });
        code2 = (EditText) findViewById(R.id.code2);
        // On release of the delete key, this clears code2 and the box before it, then moves focus
        // back one. For example, with focus on code2 (index 1) and code2 empty, code1 is cleared
        // and focus returns to index 0. Returning false lets the EditText still handle the key
        // itself.
        code2.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if (i == KeyEvent.KEYCODE_DEL) {
                    if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                        if (!code2.getText().toString().equals("")) {
                            code2.setText("");
                        }
                        code1.setText("");
                        if (codeInputHelper != null) {
                            codeInputHelper.delete();
                        }
                    }
                }
                return false;
            }
        });
        code2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // Same forward step as code1's watcher; the empty text produced by a delete handler
            // leaves focus where it is.
            @Override
            public void afterTextChanged(Editable editable) {
                String inputText = code2.getText().toString();
                Log.i("YUDING", inputText);
                if (!inputText.equals("")) {
                    if (codeInputHelper != null) {
                        codeInputHelper.input();
                    }
                }
            }
        });
        code3 = (EditText) findViewById(R.id.code3);
        // Same back-step rule as code2: on delete-key release, code3 and code2 are both cleared
        // and focus moves back from index 2 to index 1.
        code3.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if (i == KeyEvent.KEYCODE_DEL) {
                    if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                        if (!code3.getText().toString().equals("")) {
                            code3.setText("");
                        }
                        code2.setText("");
                        if (codeInputHelper != null) {
                            codeInputHelper.delete();
                        }
                    }
                }
                return false;
            }
        });
        code3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String inputText = code3.getText().toString();
                Log.i("YUDING", inputText);
                if (!inputText.equals("")) {
                    if (codeInputHelper != null) {
                        codeInputHelper.input();
                    }
                }
            }
        });
        code4 = (EditText) findViewById(R.id.code4);
        // On delete-key release, code4 and code3 are cleared and focus moves back one box.
        code4.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if (i == KeyEvent.KEYCODE_DEL) {
                    if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                        if (!code4.getText().toString().equals("")) {
                            code4.setText("");
                        }
                        code3.setText("");
                        if (codeInputHelper != null) {
                            codeInputHelper.delete();
                        }
                    }
                }
                return false;
            }
        });
        code4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String inputText = code4.getText().toString();
                Log.i("YUDING", inputText);
                if (!inputText.equals("")) {
                    if (codeInputHelper != null) {
                        codeInputHelper.input();
                    }
                }
            }
        });
        code5 = (EditText) findViewById(R.id.code5);
        // On delete-key release, code5 and code4 are cleared and focus moves back one box.
        code5.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if (i == KeyEvent.KEYCODE_DEL) {
                    if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                        if (!code5.getText().toString().equals("")) {
                            code5.setText("");
                        }
                        code4.setText("");
                        if (codeInputHelper != null) {
                            codeInputHelper.delete();
                        }
                    }
                }
                return false;
            }
        });
        code5.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String inputText = code5.getText().toString();
                Log.i("YUDING", inputText);
                if (!inputText.equals("")) {
                    if (codeInputHelper != null) {
                        codeInputHelper.input();
                    }
                }
            }
        });
        code6 = (EditText) findViewById(R.id.code6);
        // The last box behaves differently from the others. If it holds a digit, only that digit
        // is cleared and focus stays here. Only when it is already empty is code5 cleared and
        // focus moved back, so deleting from a full code takes one press per box.
        code6.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if (i == KeyEvent.KEYCODE_DEL) {
                    if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                        if (!code6.getText().toString().equals("")) {
                            code6.setText("");
                        } else {
                            code5.setText("");
                            if (codeInputHelper != null) {
                                codeInputHelper.delete();
                            }
                        }
                    }
                }
                return false;
            }
        });
        code6.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // A non-empty sixth box starts the login attempt straight away, shown by the loading
            // indicator. If MainApplication.publicKey is still null, only the network toast
            // appears, and the user can retry by retyping the digit.
            @Override
            public void afterTextChanged(Editable editable) {
                String inputText = code6.getText().toString();
                Log.i("YUDING", inputText);
                if (!inputText.equals("")) {
                    if (MainApplication.publicKey != null) {
                        gifImageView.setVisibility(View.VISIBLE);
                        login();
                    } else {
                        Toast.makeText(LoginPhone.this, "网络问题，请关闭重试", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        inputPhoneNumber = findViewById(R.id.inputPhoneNumber);
        inputCode = findViewById(R.id.inputCode);
        sendHint = (TextView) findViewById(R.id.sendHint);
        login = (TextView) findViewById(R.id.login);
        login.setOnClickListener(this);
        login.setTextColor(Color.WHITE);
        inputPhone = (EditText) findViewById(R.id.inputPhone);
        inputPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // Runs after every edit of the phone field. A valid number gives the button dark text
            // on the input background and sets clickable; anything else restores white text on the
            // plain background and clears clickable.
            @Override
            public void afterTextChanged(Editable editable) {
                if(ToolBox.isPhoneNumber(inputPhone.getText().toString())){
                    // 输入了，手机号输入合法
                    login.setTextColor(0xff333333);
                    login.setBackgroundResource(R.drawable.input_background_has_input);
                    clickable = true;
                }else{
                    login.setBackgroundResource(R.drawable.color_rect_background);
                    login.setTextColor(Color.WHITE);
                    clickable = false;
                }
            }
        });
    }

    /**
     * Sends the code on a worker thread after one more codeInputHelper.input(), which leaves focus
     * on the last box because index 5 is the upper bound. The public key is checked only after
     * ToolBox.getPublicKey() runs. The six box texts are joined in order, so digits 1..6 give
     * "123456", then encrypted with that key and sent with phoneNumber, the "SMS_CODE" type and
     * the device id. A non-null result supplies the access token at index 0 and the user id at
     * index 1, and is stored in MainApplication before LOGIN_PHONE_SUCCEED is posted. A null
     * result posts LOGIN_PHONE_FAILED, and a null key posts INTERNET_ERROR.
     */
    private void login(){
        codeInputHelper.input();
        new Thread(new Runnable() {
            @Override
            public void run() {
                ToolBox.getPublicKey();
                if (MainApplication.publicKey != null) {
                    String sms = code1.getText().toString()
                            + code2.getText().toString()
                            + code3.getText().toString()
                            + code4.getText().toString()
                            + code5.getText().toString()
                            + code6.getText().toString();
                    sms = ToolBox.encryptDataByPublicKey(sms.getBytes(), ToolBox.getPubKey(MainApplication.publicKey));
                    String[] result = MainApplication.loginController.login(phoneNumber, sms, "SMS_CODE", MainApplication.deviceId);
                    if(result!=null){
                        MainApplication.wetherLogin = true;
                        MainApplication.accessToken = result[0];
                        MainApplication.userId = result[1];
                        Message message = new Message();
                        message.what = MessageWhat.LOGIN_PHONE_SUCCEED;
                        activityHandler.sendMessage(message);
                    }else{
                        Message message = new Message();
                        message.what = MessageWhat.LOGIN_PHONE_FAILED;
                        activityHandler.sendMessage(message);
                    }
                } else {
                    Message message = new Message();
                    message.what = MessageWhat.INTERNET_ERROR;
                    activityHandler.sendMessage(message);
                }
            }
        }).start();

    }

    /**
     * Requests an SMS code for the typed number on a worker thread, with the "RIDER" type and the
     * device id. The returned int maps to a message: any value of 0 or more means the code was
     * sent, and -2 means the number is not registered. Every other negative value, for example -1,
     * is reported as the five-codes-per-hour limit.
     */
    private void getSms(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                phoneNumber = inputPhone.getText().toString();
                int loginPhoneResult = MainApplication.loginController.loginWithMobileSms(phoneNumber, "RIDER", MainApplication.deviceId);
                if(loginPhoneResult>=0){
                    Message message = new Message();
                    message.what = MessageWhat.LOGIN_PHONE_GET_SMS_SUCCEED;
                    activityHandler.sendMessage(message);
                }else if(loginPhoneResult==-2){
                    Message message = new Message();
                    message.what = MessageWhat.LOGIN_PHONE_GET_SMS_NOT_REGISTER;
                    activityHandler.sendMessage(message);
                }else{
                    Message message = new Message();
                    message.what = MessageWhat.LOGIN_PHONE_GET_SMS_MORE_THAN_FIVE;
                    activityHandler.sendMessage(message);
                }

            }
        }).start();
    }

    /**
     * Resets intTimer to 60 and starts a thread that sleeps one second, decrements the counter and
     * posts TIMER while the value is 0 or more. Starting from 60, it posts 61 TIMER messages, the
     * last one carrying -1, then posts RESET_TIMER. Each call starts a new thread that shares the
     * same counter.
     */
    private void startTimer(){
        intTimer = 60;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (intTimer >= 0) {
                        Thread.sleep(1000);
                        intTimer--;
                        Message message = new Message();
                        message.what = MessageWhat.TIMER;
                        activityHandler.sendMessage(message);
                    }
                    // 发处通知计时时间结束
                    Message message = new Message();
                    message.what = MessageWhat.RESET_TIMER;
                    activityHandler.sendMessage(message);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * All clicks are routed here by view id; the views were registered in initUI.
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.back:
                finish();
                break;
            // Nothing happens until the phone watcher has set clickable, so an invalid number
            // never reaches getSms.
            case R.id.login:
                if(clickable){
                    gifImageView.setVisibility(View.VISIBLE);
                    getSms();
                }
                break;
            // Both password-login links open Login and close this screen, so going back does not
            // return to SMS login.
            case R.id.login_with_pwd:
            case R.id.login_with_pwd2:
                Intent intent = new Intent(getApplicationContext(),Login.class);
                startActivity(intent);
                finish();
                break;
            case R.id.newuser_reg:
                gifImageView.setVisibility(View.VISIBLE);
                Intent intent2  = new Intent(getApplicationContext(), Register.class);
                startActivity(intent2);
                finish();
                break;
            // Clears all six boxes, which the watchers ignore because the text is empty, then
            // moves focus to the first box and requests a new code. A later successful send builds
            // a fresh CodeInputHelper, which starts again at index 0.
            case R.id.resendSms:
                gifImageView.setVisibility(View.VISIBLE);
                code1.setText("");
                code2.setText("");
                code3.setText("");
                code4.setText("");
                code5.setText("");
                code6.setText("");
                codeInputHelper.setFocus(0);
                getSms();
                break;
            default:
                break;
        }
    }

    /**
     * Runs each result posted by the worker threads; most branches hide the loading indicator that
     * was shown when the request started.
     */
    @Override
    public void handle(Message msg) {
        switch(msg.what){
            // Handles every successful send, including a resend: a new CodeInputHelper replaces
            // the old one and focuses box 1. The countdown restarts, and the resend link stays
            // hidden until RESET_TIMER.
            case MessageWhat.LOGIN_PHONE_GET_SMS_SUCCEED:
                gifImageView.setVisibility(View.GONE);
                timer.setVisibility(View.VISIBLE);
                resendSms.setVisibility(View.GONE);
                codeInputHelper = new CodeInputHelper(code1, code2, code3, code4, code5, code6);
                String str = "已发送至" + inputPhone.getText().toString();
                startTimer();
                sendHint.setText(str);
                inputPhoneNumber.setVisibility(View.GONE);
                inputCode.setVisibility(View.VISIBLE);
                break;
            case MessageWhat.LOGIN_PHONE_GET_SMS_MORE_THAN_FIVE:
                gifImageView.setVisibility(View.GONE);
                Toast.makeText(this, "每小时可发送验证码5次，您已发送过5次。", Toast.LENGTH_SHORT).show();
                break;
            case MessageWhat.LOGIN_PHONE_GET_SMS_NOT_REGISTER:
                gifImageView.setVisibility(View.GONE);
                Toast.makeText(this, "手机号未注册", Toast.LENGTH_SHORT).show();
                break;
            // The login is saved as a (userId, accessToken) row in the runners table on a separate
            // thread. The activity finishes without waiting for that insert to complete.
            case MessageWhat.LOGIN_PHONE_SUCCEED:
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Sqlite dbHelper = new Sqlite(getApplicationContext());
                        SQLiteDatabase db = dbHelper.getWritableDatabase();
                        String sql = "insert into runners(userId,accessToken) values(?,?)";
                        db.execSQL(sql, new Object[]{MainApplication.userId, MainApplication.accessToken});
                        db.close();
                    }
                }).start();
                gifImageView.setVisibility(View.GONE);
                finish();
                break;
            // The server rejected the code, or the account is not of the expected type. The typed
            // digits stay in the boxes.
            case MessageWhat.LOGIN_PHONE_FAILED:
                gifImageView.setVisibility(View.GONE);
                Toast.makeText(this, "验证码不正确或账户类型不对", Toast.LENGTH_SHORT).show();
                break;
            // Shows the value current at the time this message is handled, which may already have
            // been decremented again.
            case MessageWhat.TIMER:
                timer.setText(intTimer+"s");
                break;
            // Ends the countdown by hiding the timer, restoring its "60s" text and showing the
            // resend link.
            case MessageWhat.RESET_TIMER:
                timer.setVisibility(View.GONE);
                timer.setText("60s");
                resendSms.setVisibility(View.VISIBLE);
                break;
            case MessageWhat.INTERNET_ERROR:
                Toast.makeText(this, "网络问题，请关闭重试", Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }
}
