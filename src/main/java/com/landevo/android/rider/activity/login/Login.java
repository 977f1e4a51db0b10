/*
 * Password login screen. Text watchers on both fields enable and restyle the login button only
 * while both hold text, and tapping it shows the GIF indicator and starts a worker thread. The
 * worker either tries to obtain the public key or, when one is already held, hashes and encrypts
 * the password and calls the login controller. On success it stores the returned token and user id
 * in MainApplication and the runners table. It then posts a result code to activityHandler, which
 * handle() turns into UI changes. Other buttons close the screen or switch to phone login or
 * registration.
 */
package com.landevo.android.rider.activity.login;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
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

public class Login extends BaseActivity implements View.OnClickListener {

    /**
     * True while the password is shown in plain text; it starts false, so the field begins masked.
     */
    boolean eyeWetherOpen = false;
    /**
     * Built with the activity before onCreate. In this class it is used only from the worker
     * thread, which opens a writable database after a successful login.
     */
    Sqlite dbHelper = new Sqlite(this);
    private View back;
    private TextView login;
    private View login_phone, newuser_reg;
    ImageView eye;
    private EditText account;
    private EditText pwd;
    /**
     * Mirrors the button styling: it is true only while both fields are non-empty. While it is
     * false, a login tap does no more than possibly show a toast.
     */
    private boolean loginClickable = false;
    /**
     * The worker thread never touches views itself. It sends the codes handled in handle() through
     * this handler.
     */
    private ActivityHandler activityHandler = new ActivityHandler(this);
    GifImageView indicatorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        showStatusBar();
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.head_layout);
        // The cast requires the head layout's parent to be a LinearLayout. The spacer is sized to
        // the status bar height.
        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) relativeLayout.getLayoutParams();
        linearParams.height = getStatusBarHeight();
        relativeLayout.setLayoutParams(linearParams);

        back = findViewById(R.id.back);
        back.setOnClickListener(this);

        eye = (ImageView) findViewById(R.id.eye);
        eye.setOnClickListener(this);

        indicatorView = (GifImageView) findViewById(R.id.indicator);

        login = (TextView) findViewById(R.id.login);
        login.setTextColor(Color.WHITE);
        login.setOnClickListener(this);

        login_phone = findViewById(R.id.login_phone);
        login_phone.setOnClickListener(this);

        newuser_reg = findViewById(R.id.newuser_reg);
        newuser_reg.setOnClickListener(this);

        account = (EditText) findViewById(R.id.account);
        account.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Both watchers use the same test, so the state reflects both fields no matter
                // which one changed. pwd is assigned below, but it is read only once text changes.
                if (!pwd.getText().toString().equals("") && !account.getText().toString().equals("")) {
                    // Opaque dark gray text on the filled background marks the button as active.
                    login.setTextColor(0xff333333);
                    login.setBackgroundResource(R.drawable.input_background_has_input);
                    loginClickable =true;
                } else {
                    login.setBackgroundResource(R.drawable.color_rect_background);
                    login.setTextColor(Color.WHITE);
                    loginClickable =false;
                }
            }
        });

        pwd = (EditText) findViewById(R.id.pwd);
        pwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!pwd.getText().toString().equals("") && !account.getText().toString().equals("")) {
                    login.setTextColor(0xff333333);
                    login.setBackgroundResource(R.drawable.input_background_has_input);
                    loginClickable =true;
                } else {
                    login.setTextColor(Color.WHITE);
                    login.setBackgroundResource(R.drawable.color_rect_background);
                    loginClickable =false;
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.eye:
                if(eyeWetherOpen){
                    eye.setImageResource(R.mipmap.close_eye);
                    eyeWetherOpen=false;
                    pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }else{
                    eye.setImageResource(R.mipmap.open_eye);
                    eyeWetherOpen=true;
                    // HideReturnsTransformationMethod shows the characters, while
                    // PasswordTransformationMethod masks them.
                    pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                break;
            case R.id.login:
                if(loginClickable){
                    indicatorView.setVisibility(View.VISIBLE);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Only a run that starts with a key already held logs in. A run that
                            // has to fetch the key ends after the fetch and sends a message only
                            // if the key is still missing, so the user must tap again.
                            if(MainApplication.publicKey==null){
                                // Makes three attempts 100 ms apart. The loop does not stop when
                                // the key arrives, so all three calls are made unless a sleep is
                                // interrupted, which ends the loop.
                                for (int i=0;i<3;i++){
                                    try {
                                        ToolBox.getPublicKey();
                                        Thread.sleep(100);
                                    }catch (InterruptedException e){
                                        e.printStackTrace();
                                        break;
                                    }
                                }
                                // Sends INTERNET_ERROR, which only shows a toast. The indicator stays
                                // visible.
                                if(MainApplication.publicKey==null){
                                    Message msg = new Message();
                                    msg.what = MessageWhat.INTERNET_ERROR;
                                    activityHandler.sendMessage(msg);
                                }
                            }else {
                                String mobile = account.getText().toString();
                                String pass_word = pwd.getText().toString();
                                // The password is hashed first, and the bytes of the hash string
                                // are what get encrypted with the public key.
                                pass_word = ToolBox.md5(pass_word);
                                pass_word = ToolBox.encryptDataByPublicKey(pass_word.getBytes(), ToolBox.getPubKey(MainApplication.publicKey));
                                String[] loginResult = MainApplication.loginController.login(mobile, pass_word, "PASSWORD", MainApplication.deviceId);
                                // A non-null result carries the access token at index 0 and the
                                // user id at index 1; null means the login failed.
                                if (loginResult != null) {
                                    MainApplication.wetherLogin = true;
                                    MainApplication.accessToken = loginResult[0];
                                    MainApplication.userId = loginResult[1];
                                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                                    // Placeholders bind the values. This is a plain insert, so
                                    // each successful login writes a new row.
                                    String sql = "insert into runners(userId,accessToken) values(?,?)";
                                    db.execSQL(sql, new Object[]{MainApplication.userId, MainApplication.accessToken});
                                    db.close();
                                    Message msg = new Message();
                                    msg.what = MessageWhat.LOGIN_DISMISS_INDICATOR_AND_FINISH;
                                    activityHandler.sendMessage(msg);
                                } else {
                                    Message msg = new Message();
                                    msg.what = MessageWhat.LOGIN_DISMISS_INDICATOR;
                                    activityHandler.sendMessage(msg);
                                }
                            }
                        }
                    }).start();
                }else{
                    // With an empty field the tap is ignored, except for a toast when no public
                    // key is held.
                    if(MainApplication.publicKey ==null){
                        Toast.makeText(this,"网络问题，请关闭重试",Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.login_phone:
                Intent intent = new Intent(getApplicationContext(), LoginPhone.class);
                startActivity(intent);
                // finish() removes this screen, so back does not return to it.
                finish();
                break;
            case R.id.newuser_reg:
                indicatorView.setVisibility(View.VISIBLE);
                Intent registerIntent = new Intent(getApplicationContext(), Register.class);
                startActivity(registerIntent);
                // This screen finishes here too, just as it does when switching to phone login.
                finish();
                break;
        }
    }

    /**
     * LOGIN_DISMISS_INDICATOR_AND_FINISH means success: hide the indicator and close. INTERNET_ERROR
     * means no key: toast only. LOGIN_DISMISS_INDICATOR means failed login: hide the indicator, with
     * no message shown.
     */
    @Override
    public void handle(Message msg) {
        switch (msg.what) {
            case MessageWhat.LOGIN_DISMISS_INDICATOR_AND_FINISH:
                indicatorView.setVisibility(View.GONE);
                finish();
                break;
            case MessageWhat.INTERNET_ERROR:
                Toast.makeText(this,"网络问题，请关闭重试",Toast.LENGTH_SHORT).show();
                break;
            case MessageWhat.LOGIN_DISMISS_INDICATOR:
                // The fields and loginClickable are left as they are, so the user can retry at
                // once.
                indicatorView.setVisibility(View.GONE);
                break;
        }
    }
}
