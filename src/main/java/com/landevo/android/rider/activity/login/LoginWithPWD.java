/*
 * A password login screen. Two text watchers keep loginClickable and the login button's colours in
 * step with whether both the account and password fields hold text. A login tap while enabled
 * starts a worker thread: it makes sure a public key exists, MD5-hashes the password, RSA-encrypts
 * the hash and calls the login controller. On success it saves the token and user id in
 * MainApplication and the runners table. The worker reports back through activityHandler with code
 * 33, 41 or 42, and handle() turns each code into hiding the indicator, a toast or finishing.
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
import com.landevo.android.rider.tool.ToolBox;
import com.landevo.android.rider.tool.database.Sqlite;
import com.landevo.android.rider.tool.handler.ActivityHandler;

import pl.droidsonroids.gif.GifImageView;

public class LoginWithPWD extends BaseActivity implements View.OnClickListener {
	private View back;
	ImageView eye;
	GifImageView indicatorView;
	/**
	 * Tracks whether the password is currently shown as plain text; it starts false, matching the
	 * masked field.
	 */
	boolean eyeWetherOpen = false;
	private TextView login;
	private View login_phone;
	private View newuser_reg;
	private EditText account;
	private EditText pwd;
	Sqlite dbHelper = new Sqlite(this);
	/**
	 * Set only by the two text watchers; true means neither field is empty.
	 */
	private boolean loginClickable = false;

	/**
	 * The worker thread posts its outcome here as a Message, and that message is dispatched to
	 * handle().
	 */
	private ActivityHandler activityHandler = new ActivityHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		showStatusBar();
		RelativeLayout head = (RelativeLayout) findViewById(R.id.head_layout);
		// The cast assumes head sits in a LinearLayout; the height is set to the status bar height
		// so the header fills that strip.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) head.getLayoutParams();
		params.height = getStatusBarHeight();
		head.setLayoutParams(params);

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
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Both fields are checked on every edit, so typing "a" into account while pwd is
				// empty keeps the button disabled. pwd is assigned only below this, but the
				// watcher first fires on a later edit, when pwd is already set.
				if (pwd.getText().toString().equals("") || account.getText().toString().equals("")) {
					login.setBackgroundResource(R.drawable.color_rect_background);
					login.setTextColor(Color.WHITE);
					loginClickable = false;
				} else {
					login.setTextColor(0xff333333);
					login.setBackgroundResource(R.drawable.input_background_has_input);
					loginClickable = true;
				}
			}
		});
		pwd = (EditText) findViewById(R.id.pwd);
		pwd.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Same rule as the account watcher, so editing either field re-evaluates both.
				if (pwd.getText().toString().equals("") || account.getText().toString().equals("")) {
					login.setTextColor(Color.WHITE);
					login.setBackgroundResource(R.drawable.color_rect_background);
					loginClickable = false;
				} else {
					login.setTextColor(0xff333333);
					login.setBackgroundResource(R.drawable.input_background_has_input);
					loginClickable = true;
				}
			}
		});

	}

	public void onClick(View view) {
		switch (view.getId()){
			case R.id.back:
				finish();
				break;
			case R.id.eye:
				// Flips between the masked view and HideReturnsTransformationMethod, which shows
				// the characters as typed, and swaps the icon to match.
				if(eyeWetherOpen) {
					eye.setImageResource(R.mipmap.close_eye);
					eyeWetherOpen=false;
					pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
				else {
					eye.setImageResource(R.mipmap.open_eye);
					eyeWetherOpen=true;
					pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				}
				break;
			case R.id.login:
				// A disabled button does nothing here; the else branch below only reacts when the
				// key is missing.
				if (loginClickable) {
					indicatorView.setVisibility(View.VISIBLE);
					//执行后台登录
					new Thread(new Runnable() {
						@Override
						public void run() {
							if (MainApplication.publicKey == null) {
								// Calls getPublicKey three times with a 100 ms pause after each;
								// the loop does not stop early once the key arrives, and only an
								// interrupt ends it sooner.
								for (int i = 0; i < 3; i++) {
									try {
										ToolBox.getPublicKey();
										Thread.sleep(100);
									} catch (InterruptedException e) {
										e.printStackTrace();
										break;
									}
								}
								// Still no key after the retries: code 33 makes handle() hide the
								// indicator and show a toast, and the check below then skips the
								// login.
								if (MainApplication.publicKey == null) {
									Message message = new Message();
									message.what = 33;
									activityHandler.sendMessage(message);
								}
							}
							if (MainApplication.publicKey != null) {
								String username = account.getText().toString();
								String password = pwd.getText().toString();
								//对密码先进行digest
								password = ToolBox.md5(password);
								//将password进行rsa加密(使用公钥)
								password = ToolBox.encryptDataByPublicKey(password.getBytes(), ToolBox.getPubKey(MainApplication.publicKey));
								// The password travels as the RSA-encrypted MD5 hex digest, with
								// "PASSWORD" as the login type. A null result means failure;
								// otherwise index 0 is the access token and index 1 the user id.
								String[] result = MainApplication.loginController.login(username, password, "PASSWORD", MainApplication.deviceId);
								if (result != null) {
									MainApplication.wetherLogin = true;
									MainApplication.accessToken = result[0];
									MainApplication.userId = result[1];
									// Each successful login inserts a new row; nothing here
									// removes earlier rows.
									SQLiteDatabase db = dbHelper.getWritableDatabase();
									String sql = "insert into runners(userId,accessToken) values(?,?)";
									db.execSQL(sql, new Object[]{MainApplication.userId, MainApplication.accessToken});
									db.close();
									Message message = new Message();
									message.what = 41;
									activityHandler.sendMessage(message);
								} else {
									Message message = new Message();
									message.what = 42;
									activityHandler.sendMessage(message);
								}
							}
						}
					}).start();
				} else {
					// With the button disabled, a toast appears only when no public key is held;
					// otherwise the tap is ignored.
					if(MainApplication.publicKey==null)
					Toast.makeText(this, "网络问题，请关闭重试", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.login_phone:
				Intent phoneLogin = new Intent(getApplicationContext(), LoginWithPhoneNumber.class);
				startActivity(phoneLogin);
				// This screen finishes after launching phone login, so back does not return to it.
				finish();
				break;
			case R.id.newuser_reg:
				// The indicator is shown just before this activity starts registration and
				// finishes.
				indicatorView.setVisibility(View.VISIBLE);
				Intent register = new Intent(getApplicationContext(), Register.class);
				startActivity(register);
				finish();
				break;
		}
	}

	@Override
	public void handle(Message msg) {
		switch (msg.what) {
			case 33:
				indicatorView.setVisibility(View.GONE);
				Toast.makeText(this, "网络问题，请关闭重试", Toast.LENGTH_SHORT).show();
				break;
			// Success: the session was already stored by the worker, so the screen just closes.
			case 41:
				indicatorView.setVisibility(View.GONE);
				finish();
				break;
			// Failure only hides the indicator; the typed fields stay, so the user can retry.
			case 42:
				indicatorView.setVisibility(View.GONE);
				break;
		}
	}
}
