/*
 * Runs the phone-number sign-up screen as four panels swapped by visibility: phone plus image
 * captcha, six-digit SMS code, password, and a success panel that leads to Login. Each network
 * call runs on a new background Thread and reports back only by posting a MessageWhat code to
 * activityHandler, and handle() then updates the views. Later steps rely on fields set by earlier
 * ones: oriImageCode and inputedImageCode feed getSms(), getSms() stores phoneNumber, register()
 * stores userId, and the password step sends all of them. Every encrypting step depends on
 * MainApplication.publicKey being non-null.
 */
package com.landevo.android.rider.activity.registration;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.landevo.android.rider.R;
import com.landevo.android.rider.activity.BaseActivity;
import com.landevo.android.rider.activity.login.Login;
import com.landevo.android.rider.activity.login.LoginPhone;
import com.landevo.android.rider.application.MainApplication;
import com.landevo.android.rider.data.constant.MessageWhat;
import com.landevo.android.rider.dialog.RegProtocol;
import com.landevo.android.rider.tool.ToolBox;
import com.landevo.android.rider.tool.handler.ActivityHandler;

import pl.droidsonroids.gif.GifImageView;

/**
 * Worker threads and the UI thread share the plain fields below with no locking, and results cross
 * between them only through activityHandler messages.
 */
public class Register extends BaseActivity implements View.OnClickListener{
    private ImageView eye;
    private ImageView imageCode;
    /**
     * Tracks whether pwd2 currently shows plain text; only pwd2 is toggled, and pwd1 keeps its own
     * transformation.
     */
    boolean eyeWetherOpen = false;
    TextView timer;
    TextView sendHint;
    TextView resendSms;
    private EditText code1;
    private EditText code2;
    private EditText code3;
    private EditText code4;
    private EditText code5;
    private EditText code6;
    private EditText pwd1;
    private EditText pwd2;
    /**
     * Countdown seconds, written by the timer thread and read by handle() when it updates the
     * timer label; it is reset to 60 on each successful SMS send.
     */
    int intTimer = 60;
    Activity activity = this;
    /**
     * Set by the phone and captcha watchers; confirmCaptcha() does nothing while it is false, so
     * the confirm button only looks disabled and is never truly disabled.
     */
    private boolean confirmClickable = false;
    /**
     * True only while pwd1 and pwd2 are equal and non-empty; the confirmPWD click checks it before
     * sending.
     */
    private boolean setPWDClickable = false;
    private EditText inputPhone;
    private TextView confirm;
    private TextView confirmPWD;
    View confirmSucceed;
    private View back;
    private LoginPhone.CodeInputHelper codeInputHelper;
    private EditText inputImageCode;
    /**
     * First element of the captcha response, compared against the MD5 of the user's lowercased
     * answer in confirmCaptcha().
     */
    private String oriImageCode;
    /**
     * Lowercased captcha answer saved by confirmCaptcha(); getSms() encrypts and sends it, and a
     * resend reuses the value from the last confirm.
     */
    String inputedImageCode;
    GifImageView indicatorView;
    /**
     * Set on the worker thread in getSms() and later sent by register() and setPassword(); it
     * stays null until the first SMS request.
     */
    private String phoneNumber = null;
    /**
     * Result of register(): either a user id or a server error code; the password step passes it
     * to setPassword().
     */
    private String userId = null;
    /**
     * Passed to the protocol dialog and every worker thread; posted messages come back to handle()
     * on the UI thread.
     */
    private ActivityHandler activityHandler = new ActivityHandler(this);

    /**
     * The four stage panels; handle() shows one and hides the others as each step succeeds.
     */
    View getCode;
    View inputCode;
    View succeed;
    View setPWD;
    RegProtocol regProtocol;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        showStatusBar();
        RelativeLayout head = findViewById(R.id.head_layout);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) head.getLayoutParams();
        // Sizes the head layout to the status bar height so content starts below the system bar;
        // the cast requires the head's parent to be a LinearLayout.
        params.height = getStatusBarHeight();
        head.setLayoutParams(params);
        // initUI() must run before any network call because the listeners and the views that
        // handle() uses are bound there.
        initUI();

        // The captcha is requested at once, so the image may arrive while the protocol dialog is
        // still showing.
        getCaptcha();

        // Bound after initUI(); listeners in initUI() read indicatorView only when triggered
        // later, by which time it is set.
        indicatorView = findViewById(R.id.indicator);
    }

    /**
     * Binds every view and attaches all listeners, then shows the protocol dialog; the order
     * matters because some watchers read fields bound further down, such as confirm and pwd2.
     */
    public void initUI(){
        back = findViewById(R.id.back);
        back.setOnClickListener(this);

        eye = findViewById(R.id.eye);
        eye.setOnClickListener(this);

        timer = findViewById(R.id.timer);
        sendHint = findViewById(R.id.sendHint);
        resendSms = findViewById(R.id.resendSms);
        resendSms.setOnClickListener(this);
        imageCode = findViewById(R.id.imageCode);
        imageCode.setOnClickListener(this);
        inputImageCode = findViewById(R.id.inputImageCode);
        inputImageCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Confirm becomes active only when the phone passes ToolBox.isPhoneNumber and the
                // captcha box is non-empty; the same check is repeated in the inputPhone watcher
                // so that editing either field updates the button.
                if(ToolBox.isPhoneNumber(inputPhone.getText().toString())&&!inputImageCode.getText().toString().equals("")){
                    confirm.setTextColor(0xff333333);
                    confirm.setBackgroundResource(R.drawable.input_background_has_input);
                    confirmClickable = true;
                }
                else {
                    confirm.setBackgroundResource(R.drawable.color_rect_background);
                    confirm.setTextColor(0xffffffff);
                    confirmClickable = false;
                }
            }
        });


        inputCode = findViewById(R.id.inputCode);
        code1 = findViewById(R.id.code1);
        code1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                String inputText = code1.getText().toString();
                // Any non-empty entry is handed to codeInputHelper.input(); before the first
                // successful SMS send the helper is null, so typing here has no effect on it.
                if(!inputText.equals("")&&codeInputHelper!=null) codeInputHelper.input();
            }
        });
        code2 = findViewById(R.id.code2);
        code2.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                Log.i("REGISTERHOLUN","here");
                // On a released delete key, the box is cleared if it has a digit, then the
                // previous box is cleared as well, and the helper is told to step back; boxes
                // three to five repeat this pattern.
                if(keyCode ==KeyEvent.KEYCODE_DEL&&event.getAction() == KeyEvent.ACTION_UP){
                    if(!code2.getText().toString().equals("")) code2.setText("");
                    code1.setText("");
                    if(codeInputHelper!=null) codeInputHelper.delete();
                }
                // Returning false leaves the key event unconsumed, so the EditText still runs its
                // own delete handling.
                return false;
            }
        });
        code2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {Log.i("REGISTERHOLUN","before here");}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {Log.i("REGISTERHOLUN","in here");}

            @Override
            public void afterTextChanged(Editable s) {
                Log.i("REGISTERHOLUN","after here");
                String inputText = code2.getText().toString();
                if(!inputText.equals("")&&codeInputHelper!=null) codeInputHelper.input();

            }
        });
        code3 = findViewById(R.id.code3);
        code3.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(keyCode ==KeyEvent.KEYCODE_DEL&&event.getAction() == KeyEvent.ACTION_UP){
                    if(!code3.getText().toString().equals("")) code3.setText("");
                    code2.setText("");
                    if(codeInputHelper!=null) codeInputHelper.delete();
                }
                return false;
            }
        });
        code3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                String inputText = code3.getText().toString();
                if(!inputText.equals("")&&codeInputHelper!=null) codeInputHelper.input();
            }
        });
        code4 = findViewById(R.id.code4);
        code4.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(keyCode ==KeyEvent.KEYCODE_DEL&&event.getAction() == KeyEvent.ACTION_UP){
                    if(!code4.getText().toString().equals("")) code4.setText("");
                    code3.setText("");
                    if(codeInputHelper!=null) codeInputHelper.delete();
                }
                return false;
            }
        });
        code4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                String inputText = code4.getText().toString();
                if(!inputText.equals("")&&codeInputHelper!=null) codeInputHelper.input();
            }
        });
        code5 = findViewById(R.id.code5);
        code5.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(keyCode ==KeyEvent.KEYCODE_DEL&&event.getAction() == KeyEvent.ACTION_UP){
                    if(!code5.getText().toString().equals("")) code5.setText("");
                    code4.setText("");
                    if(codeInputHelper!=null) codeInputHelper.delete();
                }
                return false;
            }
        });
        code5.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                String inputText = code5.getText().toString();
                if(!inputText.equals("")&&codeInputHelper!=null) codeInputHelper.input();
            }
        });
        code6 = findViewById(R.id.code6);
        code6.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Unlike the earlier boxes, the last box clears only itself when it holds a digit,
                // and it clears code5 and calls delete() only when it is already empty.
                if(keyCode ==KeyEvent.KEYCODE_DEL&&event.getAction() == KeyEvent.ACTION_UP){
                    if(!code6.getText().toString().equals("")) code6.setText("");
                    else {
                        code5.setText("");
                        if(codeInputHelper!=null) codeInputHelper.delete();
                    }
                }
                return false;
            }
        });
        code6.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Filling the sixth box is the only trigger for register(), so the code is
                // submitted as soon as the last digit is entered; without a public key a toast is
                // shown instead.
                if(!code6.getText().toString().equals("")){
                    if(MainApplication.publicKey!=null) {
                        indicatorView.setVisibility(View.VISIBLE);
                        register();
                    }else {
                        Toast.makeText(Register.this,"网络问题，请关闭重试",Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Shown as non-cancelable right after the watchers are bound; handle() finishes the
        // activity when it receives NOT_AGREE_THE_PROTOCOL.
        regProtocol = new RegProtocol(this,"提交评论",activityHandler);
        regProtocol.setCancelable(false);
        regProtocol.show();

        confirm = findViewById(R.id.confirm);
        confirm.setOnClickListener(this);

        confirmPWD = findViewById(R.id.confirmPWD);
        confirmPWD.setTextColor(0xffffffff);
        confirmPWD.setOnClickListener(this);
        getCode = findViewById(R.id.getCode);
        setPWD = findViewById(R.id.setPWD);
        succeed = findViewById(R.id.succeed);
        confirmSucceed = findViewById(R.id.confirmSucceed);
        confirmSucceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts Login and finishes this activity, so Back from Login does not return to
                // the finished sign-up flow.
                Intent intent = new Intent(Register.this,Login.class);
                startActivity(intent);
                finish();
            }
        });


        pwd1 = findViewById(R.id.pwd1);
        pwd1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Enables confirmPWD only when both entries match and are non-empty; for example,
                // "abc" and "abc" enables it, while "abc" and "ab" or two empty boxes disable it.
                if(pwd1.getText().toString().equals(pwd2.getText().toString())&&!pwd1.getText().toString().equals("")){
                    confirmPWD.setTextColor(0xff333333);
                    confirmPWD.setBackgroundResource(R.drawable.input_background_has_input);
                    setPWDClickable = true;
                }
                else {
                    confirmPWD.setTextColor(0xffffffff);
                    confirmPWD.setBackgroundResource(R.drawable.color_rect_background);
                    setPWDClickable = false;
                }
            }
        });
        pwd2 = findViewById(R.id.pwd2);
        // Uses the same match rule as pwd1, since editing either box can make the pair match or
        // stop matching.
        pwd2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if(pwd1.getText().toString().equals(pwd2.getText().toString())&&!pwd1.getText().toString().equals("")){
                    confirmPWD.setTextColor(0xff333333);
                    confirmPWD.setBackgroundResource(R.drawable.input_background_has_input);
                    setPWDClickable = true;
                }
                else {
                    confirmPWD.setTextColor(0xffffffff);
                    confirmPWD.setBackgroundResource(R.drawable.color_rect_background);
                    setPWDClickable = false;
                }
            }
        });
        inputPhone = findViewById(R.id.inputPhone);
        inputPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Same enable rule as the captcha watcher, so the confirm button state does not
                // depend on which field was edited last.
                if(ToolBox.isPhoneNumber(inputPhone.getText().toString())&&!inputImageCode.getText().toString().equals("")){
                    confirm.setTextColor(0xff333333);
                    confirm.setBackgroundResource(R.drawable.input_background_has_input);
                    confirmClickable = true;
                }
                else {
                    confirm.setBackgroundResource(R.drawable.color_rect_background);
                    confirm.setTextColor(0xffffffff);
                    confirmClickable = false;
                }
            }
        });
    }
    /**
     * Submits the six-digit SMS code on a worker thread and turns the server result into a single
     * handler message.
     */
    private void register(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Joins the boxes in order, so a box left empty shortens the string instead of
                // leaving a gap.
                String sms = code1.getText().toString()+code2.getText().toString()+code3.getText().toString()+
                        code4.getText().toString()+code5.getText().toString()+code6.getText().toString();
                // The code is encrypted with the public key held in MainApplication before it is
                // sent; the caller has already checked that the key is non-null.
                sms = ToolBox.encryptDataByPublicKey(sms.getBytes(),ToolBox.getPubKey(MainApplication.publicKey));
                userId = MainApplication.loginController.register(phoneNumber,true,sms,"RIDER",MainApplication.deviceId);
                // the server answers with an error code in place of the user id on failure
                if(userId!=null){
                    // Two specific codes each route to their own failure message; any other
                    // non-null value counts as a user id and moves the screen on to the password
                    // panel.
                    if(userId.equals("8009")){
                        Message msg = new Message();
                        msg.what = MessageWhat.REGISTER_PHONE_HAS_REGISTERED;
                        activityHandler.sendMessage(msg);
                    }
                    else if(userId.equals("8019")){
                        Message msg = new Message();
                        msg.what = MessageWhat.REGISTER_CHECK_SMS_FAILED;
                        activityHandler.sendMessage(msg);
                    }
                    else {
                        Message msg = new Message();
                        msg.what = MessageWhat.REGISTER_CHECK_SMS_SUCCEED;
                        activityHandler.sendMessage(msg);
                    }
                }
                else {
                    // A null result reuses the set-password failure message, so the user sees the
                    // network error toast.
                    Message msg = new Message();
                    msg.what = MessageWhat.REGISTER_SET_PWD_FAILED;
                    activityHandler.sendMessage(msg);
                }
            }
        }).start();
    }
    /**
     * Shows the progress indicator at once, then on a worker thread checks whether the number is
     * free, refreshes the public key and asks for the SMS code.
     */
    private void getSms(){
        indicatorView.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stores the number the SMS is sent to; later steps send this stored value, so
                // editing the phone box afterwards has no effect on them.
                phoneNumber = inputPhone.getText().toString();
                boolean check = MainApplication.loginController.checkMobile(phoneNumber);
                // A false result from checkMobile is treated as the number being taken, and no SMS
                // is requested.
                if(!check){
                    Message message = new Message();
                    message.what = MessageWhat.PHONE_NUMBER_HAS_REGISTERED;
                    activityHandler.sendMessage(message);
                }
                else {
                    // Refreshes MainApplication.publicKey; the null check after it sends a failure
                    // message if the key could not be obtained.
                    ToolBox.getPublicKey();
                    if(MainApplication.publicKey!=null){
                        // Relies on inputedImageCode having been set by an earlier
                        // confirmCaptcha() call.
                        String encryptedImageCode = ToolBox.encryptDataByPublicKey(inputedImageCode.getBytes(),ToolBox.getPubKey(MainApplication.publicKey));
                        boolean whetherSend = MainApplication.commonControllerAPI.getSmsCode(phoneNumber,
                                encryptedImageCode,MainApplication.deviceId);
                        if(whetherSend){
                            Message message = new Message();
                            message.what = MessageWhat.REGISTER_GET_SMS_CODE_SUCCEED;
                            activityHandler.sendMessage(message);
                        }else {
                            Message message = new Message();
                            message.what = MessageWhat.REGISTER_GET_SMS_CODE_FAILED;
                            activityHandler.sendMessage(message);
                        }
                    }
                    else {
                        Message message = new Message();
                        message.what = MessageWhat.REGISTER_GET_SMS_CODE_FAILED;
                        activityHandler.sendMessage(message);
                    }
                }
            }
        }).start();
    }
    /**
     * Fetches a new captcha on a worker thread; it runs at startup and each time the captcha image
     * is tapped.
     */
    private void getCaptcha(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                String[] captcha = MainApplication.commonControllerAPI.getCaptcha(MainApplication.deviceId);
                if(captcha!=null) {
                    // Stored before the message is posted, so the new expected value is in place
                    // by the time the image appears.
                    oriImageCode = captcha[0];
                    Message msg = new Message();
                    msg.what = MessageWhat.REGISTER_GET_CAPTCHA_SUCCEED;
                    Bundle bundle = new Bundle();
                    // The image travels as a string in the message bundle and is turned into a
                    // Bitmap on the UI thread.
                    bundle.putString("image",captcha[1]);
                    msg.setData(bundle);
                    activityHandler.sendMessage(msg);
                }
                else {
                    Message msg = new Message();
                    msg.what = MessageWhat.REGISTER_GET_CAPTCHA_FAILED;
                    activityHandler.sendMessage(msg);
                }
            }
        }).start();
    }
    /**
     * Checks the captcha on the device and starts the SMS request only if it matches.
     */
    private void confirmCaptcha(){
        // Lowercasing makes the check case-insensitive; for example, "AbC" and "abc" give the same
        // MD5 hash.
        inputedImageCode = inputImageCode.getText().toString().toLowerCase();
        String enCode2 = ToolBox.md5(inputedImageCode);
        Log.i("YUDING",oriImageCode+" : "+enCode2);
        // When the button is inactive the click is ignored with no message.
        if(confirmClickable){
            if(enCode2.equals(oriImageCode)){
                getSms();
            }
            else {
                Toast.makeText(this,"验证码错误！",Toast.LENGTH_SHORT).show();
            }
        }
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.eye:
                // Switches the eye icon and pwd2 between masked and plain text.
                if(eyeWetherOpen){
                    eye.setImageResource(R.mipmap.close_eye);
                    eyeWetherOpen = false;
                    pwd2.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                else {
                    eye.setImageResource(R.mipmap.open_eye);
                    eyeWetherOpen = true;
                    pwd2.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                break;
            case R.id.back:
                onBackPressed();
                break;
            // The resend button is shown only by RESET_TIMER, which comes after a successful send,
            // so codeInputHelper has been created by then.
            case R.id.resendSms:
                indicatorView.setVisibility(View.VISIBLE);
                code1.setText("");
                code2.setText("");
                code3.setText("");
                code4.setText("");
                code5.setText("");
                code6.setText("");
                // Clears all six boxes and moves focus back to the first box before requesting a
                // new code.
                codeInputHelper.setFocus(0);
                getSms();
                break;
            case R.id.imageCode:
                getCaptcha();
                break;
            case R.id.confirm:
                confirmCaptcha();
                break;
            case R.id.confirmPWD:
                // Requires a matching pair of passwords and a loaded public key.
                if(setPWDClickable&&MainApplication.publicKey!=null){
                    indicatorView.setVisibility(View.VISIBLE);
                    // The password is hashed with MD5, then encrypted with the public key on the
                    // UI thread, and only the encrypted result goes to the worker thread.
                    final String passward = ToolBox.encryptDataByPublicKey(ToolBox.md5(pwd1.getText().toString()).getBytes(),
                            ToolBox.getPubKey(MainApplication.publicKey));
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Sends the phoneNumber from getSms() and the userId from register();
                            // any non-null reply counts as success.
                            String _userId = MainApplication.loginController.setPassword(phoneNumber,passward,userId,MainApplication.deviceId);
                            if(_userId!=null){
                                Message msg = new Message();
                                msg.what = MessageWhat.REGISTER_SET_PWD_SUCCEED;
                                activityHandler.sendMessage(msg);
                            }
                            else {
                                Message msg = new Message();
                                msg.what = MessageWhat.REGISTER_SET_PWD_FAILED;
                                activityHandler.sendMessage(msg);
                            }
                        }
                    }).start();
                }else {
                    // Only a missing key gets a toast; a mismatched or empty password gets no
                    // message.
                    if(MainApplication.publicKey==null){
                        Toast.makeText(this,"网络问题，请关闭重试",Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            default:break;
        }
    }

    /**
     * Runs on the UI thread for every message posted by the worker threads and the protocol
     * dialog, and updates the panels, toasts and indicator.
     */
    @Override
    public void handle(Message msg) {
        switch (msg.what){
            case MessageWhat.REGISTER_GET_SMS_CODE_SUCCEED:
                indicatorView.setVisibility(View.GONE);
                // Created only once an SMS has been sent; until then the code box listeners skip
                // their helper calls.
                codeInputHelper = new LoginPhone.CodeInputHelper(code1,code2,code3,code4,code5,code6);
                sendHint.setText("已发送至"+phoneNumber);
                // The countdown thread lowers intTimer once per second and posts TIMER after each
                // step, and when intTimer drops below zero it posts RESET_TIMER.
                intTimer = 60;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            while (intTimer>=0){
                                Thread.sleep(1000);
                                intTimer --;
                                Message message = new Message();
                                message.what = MessageWhat.TIMER;
                                activityHandler.sendMessage(message);
                            }
                            Message message = new Message();
                            message.what = MessageWhat.RESET_TIMER;
                            activityHandler.sendMessage(message);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
                // Moves to the code-entry panel, shows the countdown and hides the resend link
                // until the countdown ends.
                inputCode.setVisibility(View.VISIBLE);
                timer.setVisibility(View.VISIBLE);
                resendSms.setVisibility(View.GONE);
                getCode.setVisibility(View.GONE);
                setPWD.setVisibility(View.GONE);
                succeed.setVisibility(View.GONE);
                break;
            case MessageWhat.REGISTER_GET_SMS_CODE_FAILED:
                indicatorView.setVisibility(View.GONE);
                Toast.makeText(this,"发送失败，请重试",Toast.LENGTH_SHORT).show();
                break;
            case MessageWhat.PHONE_NUMBER_HAS_REGISTERED:
                indicatorView.setVisibility(View.GONE);
                Toast.makeText(this,"手机号已注册",Toast.LENGTH_SHORT).show();
                break;
            case MessageWhat.REGISTER_CHECK_SMS_SUCCEED:
                indicatorView.setVisibility(View.GONE);
                // Calls the helper once more before the code panel is hidden and the password
                // panel is shown.
                codeInputHelper.input();
                inputCode.setVisibility(View.GONE);
                getCode.setVisibility(View.GONE);
                setPWD.setVisibility(View.VISIBLE);
                succeed.setVisibility(View.GONE);
                break;
            case MessageWhat.REGISTER_PHONE_HAS_REGISTERED:
                indicatorView.setVisibility(View.GONE);
                Toast.makeText(this,"手机号已注册！",Toast.LENGTH_SHORT).show();
                break;
            case MessageWhat.REGISTER_CHECK_SMS_FAILED:
                indicatorView.setVisibility(View.GONE);
                Toast.makeText(this,"验证码错误！",Toast.LENGTH_SHORT).show();
                break;
            case MessageWhat.TIMER:
                // Shows the value the timer thread last wrote into intTimer.
                timer.setText(intTimer+"s");
                break;
            case MessageWhat.RESET_TIMER:
                // Hides the countdown, puts the label back to 60s for the next run and shows the
                // resend link.
                timer.setVisibility(View.GONE);
                timer.setText("60s");
                resendSms.setVisibility(View.VISIBLE);
                break;
            case MessageWhat.REGISTER_SET_PWD_SUCCEED:
                indicatorView.setVisibility(View.GONE);
                succeed.setVisibility(View.VISIBLE);
                getCode.setVisibility(View.GONE);
                setPWD.setVisibility(View.GONE);
                inputCode.setVisibility(View.GONE);
                break;
            case MessageWhat.REGISTER_SET_PWD_FAILED:
                indicatorView.setVisibility(View.GONE);
                Toast.makeText(this,"网络连接有问题",Toast.LENGTH_SHORT).show();
                break;
            case MessageWhat.REGISTER_GET_CAPTCHA_SUCCEED:
                String image = msg.getData().getString("image");
                // Decodes the image string from the bundle into a Bitmap and shows it in the
                // captcha view.
                Bitmap bitmap = ToolBox.stringtoBitmap(image);
                imageCode.setImageBitmap(bitmap);
                break;
            case MessageWhat.REGISTER_GET_CAPTCHA_FAILED:
                Toast.makeText(Register.this,"验证码获取失败，请重试",Toast.LENGTH_SHORT).show();
                break;
            case MessageWhat.NOT_AGREE_THE_PROTOCOL:
                // Closes the screen when the protocol is declined, since the dialog cannot be
                // cancelled any other way.
                finish();
                break;
            default:break;
        }
    }
}
