/*
 * Runs the SMS-code login screen: the rider enters a phone number, asks for a six-digit code,
 * types it into six single-character boxes, and is logged in once the last box is filled. Button
 * clicks and text watchers on the UI thread start worker threads (getSms, login, startTimer).
 * Those threads report back only by posting integer what codes to activityHandler, and handle
 * turns each code into UI changes. The codeInputHelper field only exists after a code has been
 * sent, and from then on it decides which box has focus. The phoneNumber, intTimer and
 * MainApplication login fields are shared between the worker threads and the UI thread.
 */
package com.landevo.android.rider.activity.login;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.landevo.android.rider.tool.ToolBox;
import com.landevo.android.rider.tool.database.Sqlite;
import com.landevo.android.rider.tool.handler.ActivityHandler;

import pl.droidsonroids.gif.GifImageView;

public class LoginWithPhoneNumber extends BaseActivity implements View.OnClickListener{
    GifImageView gifImageView;
    TextView timer;
    TextView resendSms;
    private EditText inputPhone,code1,code2,code3,code4,code5,code6;
    private View inputPhoneNumber, inputCode;
    private TextView sendHint;
    private TextView login;
    /**
     * Stays null until the first successful SMS request (what code 43) creates it, which is why
     * every watcher and key listener checks it for null before moving focus.
     */
    private CodeInputHelper codeInputHelper;
    /**
     * Seconds left before resending is offered; startTimer's thread decrements it and handle reads
     * it, so both threads use this one field.
     */
    int intTimer = 60;
    /**
     * Set only by the inputPhone watcher, true while ToolBox.isPhoneNumber accepts the text; it
     * gates the login button in onClick.
     */
    private boolean  clickable = false;
    private String userId = null;
    /**
     * Captured by getSms when the code is requested and reused by login, so the code is checked
     * against the number it was sent to even if inputPhone is edited afterwards.
     */
    private String phoneNumber=null;
    private ActivityHandler activityHandler = new ActivityHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_phone);
        showStatusBar();
        // The cast assumes head_layout sits inside a LinearLayout; its height is set to the status
        // bar height so the content starts below the status bar that showStatusBar reveals.
        RelativeLayout head = (RelativeLayout) findViewById(R.id.head_layout);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) head.getLayoutParams();
        params.height = getStatusBarHeight();
        head.setLayoutParams(params);
        initUI();
    }

    public void initUI() {
        // Replaces the handler created at field initialisation, so messages go to the instance
        // made here.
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
        // Typing into a box moves focus on through codeInputHelper. Clearing a box (delete or
        // resend) also fires afterTextChanged with empty text, and the empty check keeps that from
        // moving focus forward.
        code1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String inputText = code1.getText().toString();
                if (!inputText.equals("")) {
                    if(codeInputHelper != null ){
                        codeInputHelper.input();
                    }

                }
            }
        });
        code2 = (EditText) findViewById(R.id.code2);
        // Backspace in code2 clears this box and the one before it, then moves focus back one box;
        // the same pattern repeats for code3 to code5.
        code2.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-up event is handled, so one press of backspace clears and steps
                // back once, not once for the down event and again for the up event.
                if(keyCode == KeyEvent.KEYCODE_DEL&& event.getAction() == KeyEvent.ACTION_UP){
                    if(! code2.getText().toString().equals("")){
                        code2.setText("");
                    }
                    code1.setText("");
                    if(codeInputHelper !=null ) {
                        codeInputHelper.delete();
                    }
                }
                return false;   //不拦截
            }
        });
        code2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String inputText = code2.getText().toString();
                if (! inputText.equals("")) {
                    if(codeInputHelper != null ) {
                        codeInputHelper.input();
                    }
                }
            }
        });
        code3 = (EditText) findViewById(R.id.code3);
        code3.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_UP){
                    if(! code3.getText().toString().equals("")){
                        code3.setText("");
                    }
                    code2.setText("");
                    if(codeInputHelper !=null ) {
                        codeInputHelper.delete();
                    }


                }
                return false;
            }
        });
        code3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String inputText = code3.getText().toString();
                if (!inputText.equals("")) {
                    if(codeInputHelper != null ) {
                        codeInputHelper.input();
                    }
                }
            }
        });
        code4 = (EditText) findViewById(R.id.code4);
        code4.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_UP){
                    if(! code4.getText().toString().equals("")){
                        code4.setText("");
                    }
                    code3.setText("");
                    if(codeInputHelper !=null ) {
                        codeInputHelper.delete();
                    }
                }
                return false;
            }
        });
        code4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String inputText = code4.getText().toString();
                if (!inputText.equals("")) {
                    if(codeInputHelper != null ) {
                        codeInputHelper.input();
                    }
                }
            }
        });
        code5 = (EditText) findViewById(R.id.code5);
        code5.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_UP){
                    if(! code5.getText().toString().equals("")){
                        code5.setText("");
                    }
                    code4.setText("");
                    if(codeInputHelper !=null ) {
                        codeInputHelper.delete();
                    }

                }
                return false;
            }
        });
        code5.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String inputText = code5.getText().toString();
                if (!inputText.equals("")) {
                    if(codeInputHelper != null ) {
                        codeInputHelper.input();
                    }
                }
            }
        });
        code6 = (EditText) findViewById(R.id.code6);
        // Unlike the other boxes, backspace here clears code5 and steps focus back only when code6
        // is already empty; a filled code6 is just cleared and keeps focus.
        code6.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_UP){
                    if(! code6.getText().toString().equals("")){
                        code6.setText("");
                    }else {
                        code5.setText("");
                        if(codeInputHelper != null ) {
                            codeInputHelper.delete();
                        }
                    }
                }
                return false;
            }
        });
        // Filling the sixth box is the trigger for logging in; there is no separate submit button
        // for the code.
        code6.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String inputText = code6.getText().toString();
                if (!inputText.equals("")) {
                    // Login goes ahead only when MainApplication.publicKey is already set, because
                    // the code is encrypted with that key; otherwise a network-problem toast is
                    // shown and nothing is sent.
                    if(MainApplication.publicKey != null ) {
                        gifImageView.setVisibility(View.VISIBLE);
                        login();
                    }else {
                        Toast.makeText(LoginWithPhoneNumber.this,"网络问题，请关闭重试",Toast.LENGTH_SHORT).show();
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
        // Re-checks the whole number after every edit and switches the login button between its
        // active look (dark text, has-input background) and its inactive look, keeping clickable
        // in step.
        inputPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(ToolBox.isPhoneNumber(inputPhone.getText().toString()) ) {
                    login.setTextColor(0xff333333);
                    login.setBackgroundResource(R.drawable.input_background_has_input);
                    clickable = true;
                }else {
                    login.setBackgroundResource(R.drawable.color_rect_background);
                    login.setTextColor(Color.WHITE);
                    clickable = false;

                }
            }
        });

    }
    /**
     * Runs the network login off the UI thread and reports the outcome as what 48 (success), 49
     * (rejected) or 33 (no public key).
     */
    private void login() {
        // Called when focus is already on the last box, where inputIndex is 5, so input() leaves
        // it unchanged.
        codeInputHelper.input();
        new Thread(new Runnable() {
            @Override
            public void run() {
            // The key is fetched again before use, and MainApplication.publicKey is checked only
            // after this call, so a failed fetch leads to message 33.
            ToolBox.getPublicKey();
            if(MainApplication.publicKey != null ) {
                // Joins the six boxes in order, e.g. boxes holding 1,2,3,4,5,6 give "123456",
                // which is then encrypted before it is sent.
                String sms = code1.getText().toString()+code2.getText().toString()+code3.getText().toString()+
                        code4.getText().toString()+code5.getText().toString()+code6.getText().toString();
                sms = ToolBox.encryptDataByPublicKey(sms.getBytes(), ToolBox.getPubKey(MainApplication.publicKey));
                // A non-null result is read as token at index 0 and user id at index 1; these are
                // stored in MainApplication before message 48 is posted so that handle can save
                // them.
                String[] result = MainApplication.loginController.login(phoneNumber,sms,"SMS_CODE",MainApplication.deviceId);
                if(result != null ) {
                     MainApplication.wetherLogin = true;
                     MainApplication.accessToken = result[0];
                     MainApplication.userId = result[1];
                    Message message = new Message();
                    message.what = 48;
                    activityHandler.sendMessage(message);
                }else{
                    Message message = new Message();
                    message.what = 49;
                    activityHandler.sendMessage(message);
                }
            }else{
                Message message = new Message();
                message.what = 33;
                activityHandler.sendMessage(message);
            }
            }
        }).start();
    }

    /**
     * Requests an SMS code on a worker thread and turns the returned count into what 43 (sent), 45
     * (count -2) or 44 (any other negative count).
     */
    private void getSms(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The number is read here, on the worker thread, and kept in phoneNumber for the
                // later login call.
                phoneNumber=inputPhone.getText().toString();
                int count = MainApplication.loginController.loginWithMobileSms(phoneNumber, "RIDER", MainApplication.deviceId);
                // Any count of zero or more counts as success; only negative values are errors,
                // and -2 is the one case told apart from the rest.
                if(count >= 0 ) {
                    Message message = new Message();
                    message.what = 43;
                    activityHandler.sendMessage(message);
                }else {
                    if(count == -2 ) {
                        Message message = new Message();
                        message.what = 45;
                        activityHandler.sendMessage(message);
                    }else {
                        Message message = new Message();
                        message.what = 44;
                        activityHandler.sendMessage(message);
                    }
                }
            }
        }).start();

    }
    /**
     * Starts a countdown thread that posts what 46 once a second while intTimer is at least 0,
     * then posts 47 when the loop ends; the UI thread only redraws from those messages.
     */
    private void startTimer() {
        // Reset before the thread starts, so a new countdown begins at 60 and the first tick shows
        // "59s".
        intTimer = 60;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The sleep comes before the decrement, so each posted value has already been
                    // lowered by one second.
                    while (intTimer >= 0) {
                        Thread.sleep(1000);
                        intTimer--;
                        Message message = new Message();
                        message.what = 46;
                        activityHandler.sendMessage(message);
                    }
                    Message message = new Message();
                    message.what = 47;
                    activityHandler.sendMessage(message);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Dispatches every click listener that initUI registers to this Activity.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.back:finish();break;
            case R.id.login:
                // The login button sends the SMS request only while the typed number passes the
                // phone check; otherwise the click does nothing.
                if(clickable) {
                gifImageView.setVisibility(View.VISIBLE);
                getSms();
                }
                break;
            case R.id.login_with_pwd:
            // Both password-login views open LoginWithPWD and finish this screen, so going back
            // does not return here.
            case R.id.login_with_pwd2:{
                Intent i = new Intent(getApplicationContext(),LoginWithPWD.class);
                startActivity(i);
                finish();
                break;
            }
            // Resend clears all six boxes and puts focus on the first one before asking for a new
            // code; a successful resend then builds a new CodeInputHelper in case 43, starting
            // again at box 0.
            case R.id.resendSms:gifImageView.setVisibility(View.VISIBLE);
                                code1.setText("");
                                code2.setText("");
                                code3.setText("");
                                code4.setText("");
                                code5.setText("");
                                code6.setText("");
                                codeInputHelper.setFocus(0);
                                getSms();
                                break;
            // Opens Register and finishes this screen; the loading indicator is shown during the
            // switch.
            case R.id.newuser_reg:gifImageView.setVisibility(View.VISIBLE);
                                  Intent i = new Intent(getApplicationContext(),Register.class);
                                  startActivity(i);
                                  finish();
                                  break;
        }
    }

    /**
     * Keeps the six code boxes in order and lets exactly one of them take focus at a time, with
     * inputIndex in the range 0 to 5.
     */
    public static class CodeInputHelper {
        private EditText[] codes=new EditText[6];
        private int inputIndex = 0;
        public CodeInputHelper(EditText code1,EditText code2,EditText code3,EditText code4,EditText code5,EditText code6) {
            codes[0] = code1;
            codes[1] = code2;
            codes[2] = code3;
            codes[3] = code4;
            codes[4] = code5;
            codes[5] = code6;
            // Focus starts on the first box as soon as the helper is built.
            setFocus(0);
        }
        public void input(){
            // Stops at 5 so that input after the last box leaves focus there and never goes past
            // the end of the array.
            if (inputIndex < 5) {
                inputIndex++;
                setFocus(inputIndex);
            }
        }
        public void delete(){
            // Stops at 0, so deleting while on the first box keeps focus there.
            if(inputIndex > 0 ){
            inputIndex --;
            setFocus(inputIndex);
            }
        }
        /**
         * Makes only the box at index focusable and gives it focus; every other box is made
         * unfocusable, so taps cannot jump ahead in the sequence.
         */
        public void setFocus(int index) {
            for (int i = 0; i < 6; i++) {
                if (i == index) {
                    codes[i].setFocusable(true);
                    codes[i].setFocusableInTouchMode(true);
                    codes[i].requestFocus();
                } else {
                    // Only setFocusable(false) is called here, since that alone stops these boxes
                    // taking focus; focusable-in-touch-mode is set again when a box is chosen.
                    codes[i].setFocusable(false);
                }
            }
        }
    }

    /**
     * Handles the what codes that the worker threads above post to activityHandler, updating the
     * views that those threads do not touch directly.
     */
    @Override
    public void handle(Message msg) {
        switch (msg.what) {
            // After a successful login, the user id and token stored by login() are inserted into
            // the runners table on a separate thread, while the screen closes at once without
            // waiting for the insert.
            case 48: new Thread(new Runnable() {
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
            // The code was rejected, or the account type did not match; the indicator is hidden so
            // the user can change the boxes and try again.
            case 49: gifImageView.setVisibility(View.GONE);
                     Toast.makeText(LoginWithPhoneNumber.this,"验证码不正确或账户类型不对",Toast.LENGTH_SHORT).show();
                     break;
            case 33: Toast.makeText(LoginWithPhoneNumber.this,"网络问题，请关闭重试",Toast.LENGTH_SHORT).show();
                     break;
            // The code was sent: the number panel is swapped for the code panel, the countdown
            // starts, and the resend link stays hidden until message 47.
            case 43: gifImageView.setVisibility(View.GONE);
                     timer.setVisibility(View.VISIBLE);
                     resendSms.setVisibility(View.GONE);
                     // This is where codeInputHelper is first created; before this point every
                     // watcher's null check skips focus handling.
                     codeInputHelper = new CodeInputHelper(code1,code2,code3,code4,code5,code6);
                     String newHint = "已发送至"+inputPhone.getText().toString();
                     startTimer();
                     sendHint.setText(newHint);
                     inputPhoneNumber.setVisibility(View.GONE);
                     inputCode.setVisibility(View.VISIBLE);
                     break;
            // Covers every negative count other than -2; the toast reports the per-hour limit on
            // code requests.
            case 44: gifImageView.setVisibility(View.GONE);
                     Toast.makeText(LoginWithPhoneNumber.this,"每小时可发送验证码5次，您已发送过5次。",Toast.LENGTH_SHORT).show();
                     break;
            case 45: gifImageView.setVisibility(View.GONE);
                     Toast.makeText(LoginWithPhoneNumber.this,"手机号未注册",Toast.LENGTH_SHORT).show();
                     break;
            // Each countdown tick redraws the value intTimer holds when the message is handled,
            // e.g. 42 is shown as "42s".
            case 46:timer.setText(intTimer+"s");
                    break;
            // When the countdown ends, the timer is hidden and reset to "60s" for next time, and
            // the resend link is shown.
            case 47: timer.setVisibility(View.GONE);
                timer.setText("60s");
                resendSms.setVisibility(View.VISIBLE);
                break;

        }
    }

}
