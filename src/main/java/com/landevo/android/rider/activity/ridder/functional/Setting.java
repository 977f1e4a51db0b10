/*
 * Hosts the rider's settings menu. Taps open the personal-info page, the about page, or a web page
 * for the user guide or privacy policy, and exit opens a confirmation dialog. Logout runs only
 * after that confirmation reaches handle. A worker thread then deletes the rider's row from the
 * local SQLite table runners, clears the login fields in MainApplication and finishes with
 * RESULT_OK. The GIF indicator covers the wait for web pages and for logout, and onResume hides it
 * again.
 */
package com.landevo.android.rider.activity.ridder.functional;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.landevo.android.rider.R;
import com.landevo.android.rider.activity.BaseActivity;
import com.landevo.android.rider.activity.info.AboutUs;
import com.landevo.android.rider.activity.info.ShowWebInfo;
import com.landevo.android.rider.activity.ridder.info.PersonalInfo;
import com.landevo.android.rider.application.MainApplication;
import com.landevo.android.rider.data.constant.MessageWhat;
import com.landevo.android.rider.data.constant.RiderStatus;
import com.landevo.android.rider.dialog.ExitConfrimDialog;
import com.landevo.android.rider.tool.database.Sqlite;
import com.landevo.android.rider.tool.handler.ActivityHandler;

import pl.droidsonroids.gif.GifImageView;

/**
 * Settings screen that opens the account, guide, privacy and about pages. It handles message
 * EXIT_ACCOUNT, the exit dialog's confirmation, as logout; the dialog is given activityHandler.
 */
public class Setting extends BaseActivity implements View.OnClickListener{
    // 返回按钮
    View back;
    // 账号与安全
    View accountSecurity;
    // 用户指南
    View userInstruction;
    // 法律条款
    View law;
    // 关于我们
    View aboutUs;
    // 退出
    View exit;
    // 带有icon的加载符
    GifImageView indicatorView;
    ActivityHandler activityHandler = new ActivityHandler(this);
    // 数据库操作对象
    private Sqlite dbHelper = new Sqlite(this);
    // 退出登录框
    ExitConfrimDialog exitConfrimDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        showStatusBar();
        RelativeLayout head = (RelativeLayout) this.findViewById(R.id.head_layout);
        // The head's parent here is a LinearLayout, so its params are cast to
        // LinearLayout.LayoutParams; a different parent type would throw ClassCastException.
        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams)head.getLayoutParams();
        linearParams.height = getStatusBarHeight();
        head.setLayoutParams(linearParams);
        back = findViewById(R.id.back);
        back.setOnClickListener(this);
        accountSecurity = findViewById(R.id.accountSecurity);
        accountSecurity.setOnClickListener(this);
        userInstruction = findViewById(R.id.userInstruction);
        userInstruction.setOnClickListener(this);
        law = findViewById(R.id.law);
        law.setOnClickListener(this);
        aboutUs = findViewById(R.id.aboutUs);
        aboutUs.setOnClickListener(this);
        exit = findViewById(R.id.exit);
        exit.setOnClickListener(this);
        // 指示点
        indicatorView = (GifImageView) this.findViewById(R.id.indicator);
        // The dialog is built once here and reused on every exit tap.
        exitConfrimDialog = new ExitConfrimDialog(this,activityHandler);
    }
    @Override
    public void onResume() {
        super.onResume();
        // The indicator shown before opening a web page is hidden whenever this screen returns to
        // the foreground, including the first resume after onCreate.
        if(indicatorView.getVisibility() == View.VISIBLE){
            indicatorView.setVisibility(View.GONE);
        }
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.back:
                onBackPressed();
                break;
            case R.id.accountSecurity:
                Intent intent1 = new Intent(this, PersonalInfo.class);
                startActivity(intent1);
                break;
            case R.id.law:
                // 显示加载符
                indicatorView.setVisibility(View.VISIBLE);
                // 显示隐私条款
                Intent intent = new Intent(this, ShowWebInfo.class);
                // The page address is MainApplication.baseUrl plus a fixed path, and the page
                // title is passed under "name". The indicator stays visible until onResume clears
                // it on return.
                intent.putExtra("url", MainApplication.baseUrl+"/privacy/privacy.html");
                intent.putExtra("name", "隐私政策");
                startActivity(intent);
                break;
            case R.id.userInstruction:
                indicatorView.setVisibility(View.VISIBLE);
                Intent intentUserInstruction = new Intent(this, ShowWebInfo.class);
                intentUserInstruction.putExtra("url", MainApplication.baseUrl+"/privacy/user_guide.html");
                intentUserInstruction.putExtra("name", "用户指南");
                startActivity(intentUserInstruction);
                break;
            case R.id.aboutUs:
                Intent intent2 = new Intent(this, AboutUs.class);
                startActivity(intent2);
                break;
            case R.id.exit:
                // No logout happens here; only the dialog's confirmation, delivered to handle as
                // EXIT_ACCOUNT, starts it.
                exitConfrimDialog.show();
                break;
        }
    }
    @Override
    public void handle(Message message){
        switch(message.what){
            // 确认退出登录
            case MessageWhat.EXIT_ACCOUNT:
                // The indicator is shown on the main thread before the worker starts. It is hidden
                // again only on failure, because success finishes the activity.
                indicatorView.setVisibility(View.VISIBLE);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            // The delete binds the current userId and accessToken as parameters,
                            // so it must run before those fields are set to null below. If no row
                            // matches, nothing is deleted and logout still goes ahead.
                            SQLiteDatabase db = dbHelper.getWritableDatabase();
                            String sql = "delete from runners where userId = ? and accessToken = ?";
                            db.execSQL(sql, new Object[]{MainApplication.userId, MainApplication.accessToken});
                            db.close();
                            // Login state is cleared only after the database steps succeed. If
                            // getWritableDatabase, the delete or close throws, the catch leaves
                            // MainApplication unchanged and the activity stays open.
                            MainApplication.userId = null;
                            MainApplication.accessToken = null;
                            MainApplication.wetherLogin = false;
                            MainApplication.riderStatus = RiderStatus.NOT_REGISTER;
                            // An empty intent with RESULT_OK tells the caller that the rider has
                            // logged out. finish is called from this worker thread.
                            Intent intent = new Intent();
                            setResult(RESULT_OK, intent);
                            Setting.this.finish();
                        }catch (Throwable e)
                        {
                            // The indicator is a view, so it is hidden on the main thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    indicatorView.setVisibility(View.GONE);
                                }
                            });
                            e.printStackTrace();
                        }
                    }
                }).start();

                break;
        }
    }
}
