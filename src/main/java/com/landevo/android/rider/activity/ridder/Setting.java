/*
 * Settings screen: each row opens another screen (personal info, about us, or one of two web pages
 * built from MainApplication.baseUrl), and the exit row shows a confirmation dialog that is given
 * activityHandler. On EXIT_ACCOUNT, handle() deletes the stored runner row on a background thread,
 * clears the login fields in MainApplication, sets RESULT_OK and finishes. indicatorView is the
 * shared busy marker. It is shown before a web page opens or logout starts, and hidden again in
 * onResume or when logout fails.
 */
package com.landevo.android.rider.activity.ridder;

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
import com.landevo.android.rider.application.MainApplication;
import com.landevo.android.rider.data.constant.MessageWhat;
import com.landevo.android.rider.data.constant.RiderStatus;
import com.landevo.android.rider.dialog.ExitConfrimDialog;
import com.landevo.android.rider.tool.database.Sqlite;
import com.landevo.android.rider.tool.handler.ActivityHandler;

import pl.droidsonroids.gif.GifImageView;

/*
* 设置
* */
public class Setting extends BaseActivity implements View.OnClickListener {

    View back;
    View accountSecurity;
    View userInstruction;
    View law;
    View aboutUs;
    View exit;
    ExitConfrimDialog exitConfrimDialog;

    GifImageView indicatorView;

    /**
     * Created with this activity and passed to exitConfrimDialog, so the dialog can post its
     * result back to this activity's handle().
     */
    ActivityHandler activityHandler = new ActivityHandler(this);
    /**
     * Helper for the local database that holds the runners table; logout deletes the current
     * user's row from it.
     */
    private Sqlite dbHelper = new Sqlite(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        showStatusBar();

        RelativeLayout head = (RelativeLayout) findViewById(R.id.head_layout);
        LinearLayout.LayoutParams head_params = (LinearLayout.LayoutParams) head.getLayoutParams();
        // The head layout is set to the status bar height, so the content below starts under the
        // status bar shown by showStatusBar().
        head_params.height = getStatusBarHeight();
        head.setLayoutParams(head_params);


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

        indicatorView = (GifImageView) findViewById(R.id.indicator);
        // handle() acts only on message EXIT_ACCOUNT, which starts the logout.
        exitConfrimDialog = new ExitConfrimDialog(this, activityHandler);
    }

    @Override
    public void onResume(){

        super.onResume();

        // Hides the indicator that was made visible before a web page opened, once the user comes
        // back to this screen.
        if(indicatorView.getVisibility() == View.VISIBLE) {
            indicatorView.setVisibility(View.GONE);
        }

    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {

            case R.id.back:
                onBackPressed();
                break;

            //账户管理
            case R.id.accountSecurity :
                intent = new Intent(this, PersonalInfo.class);
                startActivity(intent);
                break;
            case R.id.aboutUs:
                intent = new Intent(this, AboutUs.class);
                startActivity(intent);
                break;
            case R.id.law:
                // Shown before ShowWebInfo starts; onResume hides it when this screen returns.
                indicatorView.setVisibility(View.VISIBLE);
                intent = new Intent(this, ShowWebInfo.class);
                // The page is passed as the "url" extra (baseUrl plus a fixed path), and its title
                // as "name".
                intent.putExtra("url", MainApplication.baseUrl+"/privacy/privacy.html");
                intent.putExtra("name", "隐私政策");
                startActivity(intent);
                break;

            case R.id.userInstruction:
                indicatorView.setVisibility(View.VISIBLE);
                Intent intentUserInstruction = new Intent(this, ShowWebInfo.class);
                intentUserInstruction.putExtra("url",MainApplication.baseUrl+"/privacy/user_guide.html");
                intentUserInstruction.putExtra("name", "用户指南");
                startActivity(intentUserInstruction);
                break;
            //退出程序
            case R.id.exit:
                exitConfrimDialog.show();
                break;

        }

    }

    @Override
    public void handle(Message msg) {
        switch (msg.what){
            //退出系统
            case MessageWhat.EXIT_ACCOUNT:
                indicatorView.setVisibility(View.VISIBLE);
                // The database delete runs off the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            SQLiteDatabase db = dbHelper.getWritableDatabase();
                            String sql = "delete from runners where userId = ? and accessToken = ?";
                            // Both values go through String.valueOf, so a null field is bound as
                            // the text "null" and no null is passed to execSQL.
                            db.execSQL(sql, new Object[]{String.valueOf(MainApplication.userId), String.valueOf(MainApplication.accessToken)});
                            db.close();
                            // Login state is cleared only after the delete succeeds; if
                            // getWritableDatabase or execSQL throws, these fields keep their
                            // values.
                            MainApplication.userId = null;
                            MainApplication.accessToken = null;
                            MainApplication.wetherLogin = false;
                            MainApplication.riderStatus = RiderStatus.NOT_REGISTER;
                            Intent intent = new Intent();
                            // A caller that started this activity for a result gets RESULT_OK with
                            // an empty intent before the screen closes.
                            setResult(RESULT_OK, intent);
                            finish();
                        }catch (Throwable e){
                            // On failure only the indicator is reset; the user stays logged in.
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
