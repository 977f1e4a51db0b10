/*
 * Runs the rider's main screen. It has a header with name, review status and a rest-or-work
 * toggle, a three-page order pager with bottom tabs, and an account drawer. Worker threads fetch
 * data and post Message objects to nHandler. handle() switches on the what code to update views,
 * show dialogs, or forward the message to HomePage, SendingOrder or FinishedOrder at fixed indexes
 * 0, 1 and 2. Login, status, work type and position sit in static MainApplication fields shared
 * with those threads. Local SQLite access is serialised by a one-permit semaphore. onCreate builds
 * views and reads the stored login, onStart refreshes counts and queued orders, and onResume
 * paints the header.
 */
package com.landevo.android.rider;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.landevo.android.rider.activity.BaseFragmentActivity;
import com.landevo.android.rider.activity.login.Login;
import com.landevo.android.rider.activity.order.CancelOrdersActivity;
import com.landevo.android.rider.activity.ridder.PersonalAccount;
import com.landevo.android.rider.activity.ridder.PersonalInfo;
import com.landevo.android.rider.activity.ridder.ProfitDetail;
import com.landevo.android.rider.activity.ridder.ScoreDetail;
import com.landevo.android.rider.activity.ridder.Setting;
import com.landevo.android.rider.activity.working.BizRegionChoose;
import com.landevo.android.rider.adapter.FragmentAdapter;
import com.landevo.android.rider.application.MainApplication;
import com.landevo.android.rider.data.constant.ActivityRequestCode;
import com.landevo.android.rider.data.constant.MessageWhat;
import com.landevo.android.rider.data.constant.RequestResultCode;
import com.landevo.android.rider.data.constant.RiderStatus;
import com.landevo.android.rider.data.constant.WorkType;
import com.landevo.android.rider.dialog.ActivityPage;
import com.landevo.android.rider.dialog.AutoReceiveOrderDialog;
import com.landevo.android.rider.dialog.ChooseWorkType;
import com.landevo.android.rider.dialog.NewVersionDialog;
import com.landevo.android.rider.dialog.OpenScheduleMIniProgramDialog;
import com.landevo.android.rider.dialog.RegDialog;
import com.landevo.android.rider.dialog.RunnerRegisterRemindDialog;
import com.landevo.android.rider.dialog.ShowBindInfoDialog;
import com.landevo.android.rider.dialog.StopWorkingRemind;
import com.landevo.android.rider.fragment.contents.SendingFoodFragments.FinishedOrder;
import com.landevo.android.rider.fragment.contents.SendingFoodFragments.HomePage;
import com.landevo.android.rider.fragment.contents.SendingFoodFragments.SendingOrder;
import com.landevo.android.rider.service.DaemonService;
import com.landevo.android.rider.tool.ToolBox;
import com.landevo.android.rider.tool.database.Sqlite;
import com.landevo.android.rider.tool.handler.FragmentActivityHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/**
 * The three fragment interfaces are implemented here so that HomePage, SendingOrder and
 * FinishedOrder can all call back into this activity through the single onFragmentInteraction
 * method.
 */
public class MainActivity extends BaseFragmentActivity implements View.OnClickListener, HomePage.OnFragmentInteractionListener, SendingOrder.OnFragmentInteractionListener, FinishedOrder.OnFragmentInteractionListener {
    /**
     * Set true in onResume and false in onPause. Being public and static, it can be read without a
     * reference to the activity.
     */
    public static boolean isForeground = false;
    /**
     * The only action MessageReceiver reacts to. A broadcast carrying it triggers processData,
     * which drains the queued auto-accept orders.
     */
    public static final String MESSAGE_RECEIVED_ACTION = "com.example.jpushdemo.MESSAGE_RECEIVED_ACTION";
    public static final String KEY_TITLE = "title";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_EXTRAS = "extras";
    // for receive customer msg from jpush server
    private MessageReceiver mMessageReceiver;
    /**
     * Created with this activity and handed to every dialog built here, so worker threads and
     * dialogs post their results back into handle().
     */
    public FragmentActivityHandler nHandler = new FragmentActivityHandler(this);

    /**
     * Seven runtime permissions checked one by one in requestPermission. Only the ones not yet
     * granted are requested.
     */
    String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,
            Manifest.permission.CALL_PHONE};

    private GifImageView indicatorView;
    private TextView name;
    private TextView status;
    private View relax;
    private View begin;
    private TextView beginText;
    private View cancelOrderRedCircle;
    private TextView todayIncome;
    /**
     * Written by the getTodayIncome worker and read by the TODAY_INCOME branch of handle().
     * clearInfo resets it to "0" when the rider is logged out.
     */
    private String todayIncomeString = "";

    /**
     * Built in onCreate. processData fills it with TB_ACCEPT orders, and the
     * AUTO_RECEIVER_DIALOG_* messages show, refresh and dismiss it.
     */
    private AutoReceiveOrderDialog autoReceiveOrderDialog = null;

    /**
     * Created in init() before onResume first runs. onResume, the SHOW_REG_REMINDER message and
     * the registration dialog flow show or dismiss it.
     */
    private RunnerRegisterRemindDialog confirmDialog;

    private DrawerLayout drawerLayout;
    private ViewPager vp;

    private View profile;
    private View homePage;
    private View sending;
    private View finish;
    private View my;
    /**
     * Time in milliseconds of the last back press that showed the exit hint. 0 means none yet, so
     * the first press always shows the hint.
     */
    private long exitTime = 0;

    /**
     * Index 0, 1 or 2 of the last page highlighted by changeTabColor. onDrawerClosed and the
     * EXIT_ACCOUNT result use it to re-select that tab.
     */
    private int clickStatus = 0;

    TabClickListener tabClickListener = new TabClickListener();

    /**
     * Guards the SQLite reads and writes in getLocalInformationOfUser, deleteLocalInfo and
     * getRiderState, which run on the main thread and on workers. It is a different object from
     * AutoReceiveOrderDialog.semaphore.
     */
    private final Semaphore semaphore = new Semaphore(1);//允许1个线程同时执行：

    /**
     * Fixed order: 0 HomePage, 1 SendingOrder, 2 FinishedOrder. handle(), the drawer listener and
     * onActivityResult cast by index, so this order must not change.
     */
    private Fragment[] mFragments;

    ActivityPage activityPage;
    NewVersionDialog newVersionDialog;

    /**
     * Helper over the local database holding the runners table (userId, accessToken) and
     * positiontable (stored latitude and longitude).
     */
    private Sqlite dbHelper = new Sqlite(this);


    /**
     * Assigned in onCreate, so after creation it refers to the running activity.
     */
    private static MainActivity mainActivityInstance;

    /**
     * Returns the instance stored by onCreate. Only when none was stored yet does it construct one
     * here.
     */
    public static MainActivity getInstance() {
        if (mainActivityInstance == null) {
            mainActivityInstance = new MainActivity();
        }

        return mainActivityInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Cleared on each creation. It turns true only when a SHOW_POSITION message carries a real
        // region name.
        MainApplication.wetherHasPosition = false;


        // Stored before any dialog or worker is created, so code reaching the activity through
        // getInstance sees this instance.
        mainActivityInstance = this;
        autoReceiveOrderDialog = new AutoReceiveOrderDialog(this, nHandler);
        todayIncome = findViewById(R.id.todayIncomeText);

        profile = findViewById(R.id.profile);
        profile.setOnClickListener(this);

        // init must run before everything below. onStart reads the status text, and onResume and
        // the handler use confirmDialog and the header views that init looks up.
        init(savedInstanceState);

        //Hide bottom view
        View bottomView = findViewById(R.id.bottomView);
        // The bottom spacer stays visible only when isNavigationBarShow() is true and
        // checkDeviceHasPhysicKey(this) is false. Either other outcome hides it.
        if (!isNavigationBarShow()) {
            bottomView.setVisibility(View.GONE);
        } else if (checkDeviceHasPhysicKey(this)) {
            bottomView.setVisibility(View.GONE);
        } else {
            bottomView.setVisibility(View.VISIBLE);
        }

        // The public key is fetched off the main thread. Nothing here waits for it to finish.
        new Thread(new Runnable() {
            @Override
            public void run() {
                //获取公钥
                ToolBox.getPublicKey();
            }
        }).start();

        // Runtime permission requests exist from API 23. Below that only the onStart GPS branch
        // calls requestPermission.
        if (Build.VERSION.SDK_INT >= 23) {
            requestPermission();
        }

        // Paired with unregisterReceiver in onDestroy. Registering a second receiver without that
        // would leave the first one registered.
        registerMessageReceiver();  // used for receive msg
        // The stored login is read before onStart, whose requests need it, not left to the worker.
        getLocalInformationOfUser();
        // Starts the worker that reads the login, fetches rider info and posts SHOW_RIDER_INFO or
        // CLEAR_RIDER_INFO.
        getRiderInfo();
        // showActivityPage and checkVersion create their dialogs here on the main thread before
        // their workers start. For example, newVersionDialog already exists when
        // NEW_VERSION_DIALOG arrives.
        showActivityPage();
        checkVersion();
    }

    @Override
    public void onStart() {
        super.onStart();


        //提示网络连接
        if (!ToolBox.isNetworkConnected(this.getApplicationContext())) {
            Toast.makeText(this, "网络未连接", Toast.LENGTH_SHORT).show();
        }

        // "已退出" is the text clearInfo writes. A header showing it or still blank means no rider
        // info has been shown yet, so the fetch is repeated.
        String statusText = status.getText().toString();
        if (statusText.equals("已退出") || statusText.equals("")) {
            getRiderInfo();
        }

        //检查GPS是否开启
        boolean wetherOpenGPS = ToolBox.checkGPSIsOpen(this.getApplicationContext());
        // With GPS on, location updates are started. With GPS off, the missing permissions are
        // requested instead, on any SDK level.
        if (wetherOpenGPS) {
            MainApplication.instance.initLocation();
        } else {
            requestPermission();
        }

        // Drains orders queued while the activity was stopped and always asks HomePage to refresh.
        processData();
        // Resets the header to logged-out while wetherLogin is false. On a cold start this runs
        // before the getRiderInfo worker can set it true.
        if (!MainApplication.wetherLogin) {
            clearInfo();
        }

        // These three calls each start their own thread and report back through nHandler. Their
        // order here does not fix the order of the replies.
        getTodayIncome();
        getNumberOfFinishedOrder();
        getNumberOfCancelOrder();

        // The flag is cleared before the dialog shows, so the bind-info dialog appears once per
        // request even if onStart runs again.
        if (MainApplication.showWechatInfo) {
            MainApplication.showWechatInfo = false;
            ShowBindInfoDialog showBindInfoDialog = new ShowBindInfoDialog(this, nHandler);
            showBindInfoDialog.setCancelable(false);
            showBindInfoDialog.show();
        }

    }

    @Override
    public void onResume() {
        isForeground = true;
        // DaemonService runs only while the activity is paused. onPause starts it and this line
        // stops it on return.
        stopService(new Intent(this, DaemonService.class));

        super.onResume();

        // riderStatus 1 (REGD or an unrecognised status) blocks the header with a non-cancelable
        // reminder instead of the rest or work state.
        if (MainApplication.wetherLogin && MainApplication.riderStatus == RiderStatus.REGISTERED) {
            // Non-cancelable, so the rider can leave it only through its own buttons.
            confirmDialog.setCancelable(false);
            confirmDialog.show();
        } else {
            // workType relax shows the rest highlight. Any other work type shows the working
            // highlight with its label.
            if (MainApplication.workType == WorkType.relax) {
                setRelaxUI();
            } else {
                setWorkingUI();
            }
        }
    }

    @Override
    protected void onPause() {
        isForeground = false;

        // Started on every pause, and stopped again by the next onResume.
        startService(new Intent(this, DaemonService.class));

        super.onPause();
    }

    @Override
    public void handle(Message msg) {
        Bundle bundle;
        // Each what code either updates a view here or is forwarded to the fragment that owns the
        // data. Unknown codes fall to default and are ignored.
        switch (msg.what) {
            // Posted by getNumberOfFinishedOrder when the package request fails, so the finished
            // tab shows 0 instead of a stale count.
            case MessageWhat.SET_FINISHED_ORDER_NUM_ZERO:
                ((TextView) finish.findViewById(R.id.totalSendNum)).setText("0");
                break;
            case MessageWhat.NO_ORDER_IN_THIS_PACKAGE:
                Toast.makeText(MainActivity.this, "此包裹下无订单", Toast.LENGTH_SHORT).show();
                break;
            case MessageWhat.SET_FINISHED_ORDER_NUM:
                bundle = msg.getData();
                ((TextView) finish.findViewById(R.id.totalSendNum)).setText(bundle.getString("num"));
                break;
            case MessageWhat.LOAD_MORE_DATA:
            case MessageWhat.FRESH_DATA:
                // The null checks cover fragments that could not be restored from saved state. The
                // message is then dropped instead of forwarded.
                if (mFragments[2] != null) {
                    ((FinishedOrder) mFragments[2]).handle(msg);
                }
                break;
            case MessageWhat.HOME_PAGE_LOAD_MORE_DATA:
            case MessageWhat.HOME_PAGE_FRESH_DATA:
                // Home page list paging and refresh belong to the fragment at index 0.
                if (mFragments[0] != null) {
                    ((HomePage) mFragments[0]).handle(msg);
                }
                break;
            case MessageWhat.ON_GOING_FRESH_DATA:
            case MessageWhat.ON_GOING_SHOW_LEFT_TIME_EVERY_SECOND:
            case MessageWhat.ON_GOING_LOAD_MORE_DATA:
                // Ongoing-order refresh, paging and the per-second countdown are handled by
                // SendingOrder at index 1.
                if (mFragments[1] != null) {
                    ((SendingOrder) mFragments[1]).handle(msg);
                }
                break;
            case MessageWhat.REFRESH_DATA_HOME_PAGE:
            case MessageWhat.SHOW_UN_PACKED_ORDER_NUMBER:
            case MessageWhat.HOME_PAGE_SHOW_LEFT_TIME_EVERY_SECOND:
            case MessageWhat.CHOOSE_THIS_ORDER:
                // These home page codes, including the per-second countdown and order choosing,
                // are all handled inside HomePage.
                if (mFragments[0] != null) {
                    ((HomePage) mFragments[0]).handle(msg);
                }
                break;
            case MessageWhat.FAIL_CHOOSE_THIS_ORDER:
                if (mFragments[0] != null) {
                    ((HomePage) mFragments[0]).handle(msg);
                }
                break;
            case MessageWhat.ORDER_NOT_CHOOSING:
                if (mFragments[0] != null) {
                    ((HomePage) mFragments[0]).handle(msg);
                }
                break;
            case MessageWhat.ORDER_CHOOSING:
                if (mFragments[0] != null) {
                    ((HomePage) mFragments[0]).handle(msg);
                }
                break;
            case MessageWhat.SHOW_REG_TYPE_CHOOSE_DIALOG:
                // Opens the registration dialog, then dismisses the reminder that led to it, so
                // only one of the two stays on screen.
                RegDialog regDialog = new RegDialog(MainActivity.this, nHandler);
                regDialog.setCancelable(false);
                regDialog.show();
                confirmDialog.dismiss();
                break;
            case MessageWhat.MAIN_ACTIVITY_GET_BIZ_NAME:
                // A latitude of exactly 0.0 is treated as no stored position, so the device
                // location is stored first, when there is a fix (getLat() is not -1).
                if (MainApplication.latitude == 0.0d && MainApplication.getLat() != -1) {
                    ToolBox.setPosition(MainActivity.this, MainApplication.getLat(), MainApplication.getLon());
                }
                // Resolves the region name on a worker. It uses MainApplication.latitude and
                // longitude, which the line above may just have filled.
                getBizRegionName();
                if (mFragments[0] != null) {
                    ((HomePage) mFragments[0]).handle(msg);
                }
                break;
            case MessageWhat.INTERNET_ERROR:
                Toast.makeText(this, "网络出错", Toast.LENGTH_SHORT).show();
                break;
            case MessageWhat.TODAY_INCOME:
                // Shows the worker-written todayIncomeString behind a currency sign. For example
                // "12.5" becomes "￥12.5".
                todayIncome.setText("￥" + todayIncomeString);
                break;
            case MessageWhat.NEW_VERSION_DIALOG:
                // Non-cancelable because MainApplication.forceUpdate may require the update. The
                // dialog itself reads that flag.
                newVersionDialog.setCancelable(false);
                newVersionDialog.show();
                break;
            case MessageWhat.SHOW_REG_REMINDER:
                confirmDialog.show();
                break;
            case MessageWhat.AUTO_RECEIVER_DIALOG_DISMISS_INDICATOR:
                // Hides the busy indicator and re-enables taps in the dialog before its list is
                // redrawn.
                autoReceiveOrderDialog.dismissIndicator();
                autoReceiveOrderDialog.setClickable(true);
                autoReceiveOrderDialog.notifyDataSetChanged();
                // The AUTO_RECEIVER_DIALOG_DISMISS_INDICATOR and AUTO_RECEIVER_DIALOG_DISMISS outcomes
                // each release one permit of the dialog's shared semaphore.
                // AUTO_RECEIVER_DIALOG_DISPLAY_INDICATOR only shows the indicator and releases nothing.
                AutoReceiveOrderDialog.semaphore.release();
                break;
            case MessageWhat.AUTO_RECEIVER_DIALOG_DISPLAY_INDICATOR:
                autoReceiveOrderDialog.notifyDataSetChanged();
                // The list is redrawn first, then the busy indicator is shown. Taps are not
                // re-enabled here.
                autoReceiveOrderDialog.displayIndicator();
                break;
            case MessageWhat.AUTO_RECEIVER_DIALOG_DISMISS:
                autoReceiveOrderDialog.setClickable(true);
                autoReceiveOrderDialog.notifyDataSetChanged();
                autoReceiveOrderDialog.dismiss();
                AutoReceiveOrderDialog.semaphore.release();
                break;
            case MessageWhat.AUTO_RECEIVER_DIALOG_SHOW:
                // Shown before notifying, so the freshly added orders from processData are drawn
                // in the visible list.
                autoReceiveOrderDialog.show();
                autoReceiveOrderDialog.notifyDataSetChanged();
                break;
            case MessageWhat.AUTO_RECEIVER_DIALOG_NOTIFY_DATA_SET_CHANGE:
                autoReceiveOrderDialog.notifyDataSetChanged();
                break;
            case MessageWhat.SHOW_RIDER_INFO://已登录
                bundle = msg.getData();
                String statusString = (String) bundle.get("status");
                // The work type read by the worker overwrites the global here on the main thread.
                // onResume then paints the header from it.
                MainApplication.workType = bundle.getInt("workType");
                showRiderInfo(statusString);
                // Re-runs onResume so the header matches the new riderStatus and workType. This
                // also repeats the foreground flag and the DaemonService stop.
                onResume();//状态变回来，相应UI也做修改
                break;
            case MessageWhat.CLEAR_RIDER_INFO://未登录
                // Clears the header, then hides the indicator view that the logged-in state may
                // have shown.
                clearInfo();
                //状态变回来，相应UI也做修改
                indicatorView.setVisibility(View.GONE);
                break;
            case MessageWhat.SHOW_API_MSG:
                bundle = msg.getData();
                // Uses the application context, so the toast does not depend on this activity
                // being shown.
                Toast.makeText(MainApplication.instance, bundle.get("msg").toString(), Toast.LENGTH_SHORT).show();
                break;
            case MessageWhat.NUMBER_OF_CANCELED_ORDER://有详单 红点显示
                ((View) my.findViewById(R.id.myRedCircle)).setVisibility(View.VISIBLE);
                cancelOrderRedCircle.setVisibility(View.VISIBLE);
                break;
            case MessageWhat.NUMBER_OF_CANCELED_ORDER_ZERO://无详单 红点隐藏
                ((View) my.findViewById(R.id.myRedCircle)).setVisibility(View.GONE);
                cancelOrderRedCircle.setVisibility(View.GONE);
                break;
            case MessageWhat.DELETE_ACCOUNT://token失效
                // Runs only while logged in, so a second token failure after logout does not
                // reopen Login. deleteLocalInfo clears the stored login on its own worker.
                if (MainApplication.wetherLogin) {
                    clearInfo();
                    deleteLocalInfo();
                    Toast.makeText(this, "账号失效，请重新登陆", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(this, Login.class);
                    startActivity(intent);
                }
                break;
            case MessageWhat.SHOW_POSITION:
                bundle = msg.getData();
                String position = (String) bundle.get("position");

                TextView nowPosition = findViewById(R.id.nowPosition);
                try {
                    // The literal text "null" means no region name yet, so the placeholder shows
                    // and wetherHasPosition stays false. A missing position throws
                    // NullPointerException, which is caught, and the text stays as it was.
                    if (position.equals("null")) {
                        nowPosition.setText("定位中...");
                        MainApplication.wetherHasPosition = false;
                    } else {
                        nowPosition.setText(position);
                        MainApplication.wetherHasPosition = true;
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                break;
            case MessageWhat.CHANGE_WORK_TYPE_FAILED:
                // workType is unchanged after a failed switch. Still resting means starting work
                // failed ("开工失败"); otherwise stopping failed ("收工失败").
                if (MainApplication.workType == WorkType.relax) {
                    Toast.makeText(this, "开工失败", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "收工失败", Toast.LENGTH_SHORT).show();
                }
                break;
            case MessageWhat.CHANGE_WORK_TYPE_SUCCEED:
                // On success workType already holds the new value, so the header is repainted from
                // it.
                if (MainApplication.workType == WorkType.relax) {
                    setRelaxUI();
                } else {
                    setWorkingUI();
                }
                break;
            case MessageWhat.MINI_PROGRAM_READY:
                // Posted by the schedule drawer entry when the server parameter is true. Otherwise
                // MINI_PROGRAM_NOT_READY shows a toast instead.
                OpenScheduleMIniProgramDialog openScheduleMIniProgramDialog = new OpenScheduleMIniProgramDialog(this, nHandler);
                openScheduleMIniProgramDialog.setCancelable(false);
                openScheduleMIniProgramDialog.show();
                break;
            case MessageWhat.MINI_PROGRAM_NOT_READY:
                Toast.makeText(mainActivityInstance, "抢班功能即将开放，敬请期待！", Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // A click by a logged-out rider always opens Login, whatever view was tapped. The switch
        // runs only once logged in.
        if (!MainApplication.wetherLogin) {
            Intent intent = new Intent(MainActivity.this, Login.class);
            startActivity(intent);
        } else {
            switch (v.getId()) {
                case R.id.menu:
                    DrawerLayout drawer = findViewById(R.id.drawer_layout);
                    drawer.openDrawer(Gravity.START);
                    break;
                case R.id.relax:
                    // The stop-working reminder appears only while working. Tapping rest while
                    // already resting does nothing.
                    if (MainApplication.workType != WorkType.relax) {
                        StopWorkingRemind stopWorkingRemind = new StopWorkingRemind(this, nHandler);
                        stopWorkingRemind.setCancelable(false);
                        stopWorkingRemind.show();
                    }
                    break;
                case R.id.begin:
                    // For riderStatus 1, the start button only reposts the reminder dialog.
                    // Choosing a work type is offered only while resting.
                    if (RiderStatus.REGISTERED == MainApplication.riderStatus) {
                        Message msg = new Message();
                        msg.what = MessageWhat.SHOW_REG_REMINDER;
                        nHandler.sendMessage(msg);
                    } else if (MainApplication.workType == WorkType.relax) {
                        ChooseWorkType chooseWorkType = new ChooseWorkType(this, nHandler);
                        chooseWorkType.setCancelable(false);
                        chooseWorkType.show();
                    }
                    break;
                case R.id.profile:
                    // Riders still registering (REGISTERED) or rejected (REJECTED) are sent to
                    // registration. Every other status opens the personal info screen.
                    if (RiderStatus.REJECTED == MainApplication.riderStatus || RiderStatus.REGISTERED == MainApplication.riderStatus) {
                        RegDialog regDialog = new RegDialog(this, nHandler);
                        regDialog.setCancelable(false);
                        regDialog.show();
                    } else {
                        Intent intent = new Intent(this, PersonalInfo.class);
                        startActivity(intent);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are added, so the menu stays empty.
        return true;
    }

    @Override
    protected void onDestroy() {
        // Must match registerMessageReceiver in onCreate.
        unregisterReceiver(mMessageReceiver); //注销广播
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finish() is called after the default back handling, so the activity ends even if the
        // superclass did not finish it.
        finish();
    }


    @Override
    public void onFragmentInteraction(Uri uri) {
        // All three fragment listeners land here, and the callback only shows a long toast.
        Toast.makeText(MainActivity.this, "交流,角楼", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case RequestResultCode.PERMISSION_CODE:
                // Each denied permission is only logged with its result and index. Nothing is
                // re-requested here.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        Log.i("YUDING", grantResults[i] + " " + i);
                    }
                }
                break;
            case RequestResultCode.POSITION:
                // POSITION stores the position only when the first permission was granted and
                // getLat is not -1.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && MainApplication.getLat() != -1) {
                    ToolBox.setPosition(this.getApplicationContext(), MainApplication.getLat(), MainApplication.getLon());
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved under fragment0 to fragment2, the same keys initFragments reads back on
        // recreation.
        if (mFragments != null) {
            this.getSupportFragmentManager().putFragment(outState, "fragment0", mFragments[0]);
            this.getSupportFragmentManager().putFragment(outState, "fragment1", mFragments[1]);
            this.getSupportFragmentManager().putFragment(outState, "fragment2", mFragments[2]);
        }

        // The login fields live in static MainApplication fields, so they are written into the
        // bundle for initFragments to put back after recreation.
        outState.putBoolean("wetherLogin", MainApplication.wetherLogin);
        outState.putString("userId", MainApplication.userId);
        outState.putString("accessToken", MainApplication.accessToken);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case ActivityRequestCode.EXIT_ACCOUNT:
                //如果是设置界面,这时候需要主页面跳转到不同的界面,此时设置界面不变色
                switch (clickStatus) {
                    case 0:
                        tabClickListener.onClick(homePage);
                        break;
                    case 1:
                        tabClickListener.onClick(sending);
                        break;
                    case 2:
                        tabClickListener.onClick(finish);
                        break;
                }
                // RESULT_OK means the rider logged out in that screen, so the header is reset.
                if (resultCode == RESULT_OK) {
                    clearInfo();
                }
                break;
            case ActivityRequestCode.BIZ_CHOOSE:
                if (resultCode == RESULT_OK) {
                    // A latitude of -1 means no location fix, so the region name is not fetched.
                    // HomePage still receives the result either way.
                    if (MainApplication.getLat() != -1d) {
                        getBizRegionName();
                    } else {
                        Toast.makeText(this, "定位失败", Toast.LENGTH_SHORT).show();
                    }
                    ((HomePage) mFragments[0]).onActivityResult(requestCode, resultCode, data);
                }
                break;
            case 5566:
                // Request code 5566 with RESULT_OK reloads the ongoing-order list of SendingOrder.
                if (resultCode == RESULT_OK) {
                    ((SendingOrder) mFragments[1]).refreshData();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag;
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Two back presses within 2000 ms exit. For example, a press at 10000 ms with exitTime
            // 0 gives 10000 > 2000, so the hint shows and exitTime becomes 10000. A press at 11500
            // gives 1500, so finish() runs.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
                // Both branches return true without calling super, so the two-press rule alone
                // decides exit on key down.
                flag = true;
            } else {
                finish();
                flag = true;
            }
        } else {
            // Keys other than a back key-down keep their default handling.
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    /**
     * UI初始化
     */
    public void init(Bundle savedInstanceState) {
        RelativeLayout head = findViewById(R.id.head_layout);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) head.getLayoutParams();
        // The header spacer is made exactly as tall as the status bar, so the content below starts
        // under it.
        params.height = this.getStatusBarHeight();
        head.setLayoutParams(params);
        showStatusBar(); //状态栏可显
        name = findViewById(R.id.name);
        status = findViewById(R.id.status);
        status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the status text offers registration only to REJECTED or REGISTERED
                // riders. Other statuses ignore the tap.
                if (MainApplication.riderStatus == RiderStatus.REJECTED || MainApplication.riderStatus == RiderStatus.REGISTERED) {
                    RegDialog regDialog = new RegDialog(MainActivity.this, nHandler);
                    regDialog.setCancelable(false);
                    regDialog.show();
                }
            }
        });

        indicatorView = findViewById(R.id.indicator);
        // Created once with an empty message. onResume, the start button and the registration flow
        // reuse this same instance.
        confirmDialog = new RunnerRegisterRemindDialog(this, "", nHandler);


        // position the confirm dialog window
        Window win = confirmDialog.getWindow();
        // Fresh layout params place the dialog window at x 0 and a y offset of ToolBox.dp2px(this,
        // 487).
        WindowManager.LayoutParams params2 = new WindowManager.LayoutParams();
        params2.x = 0;
        params2.y = ToolBox.dp2px(this, 487);
        win.setAttributes(params2);


        // Head layout first, then fragments and pager, then the drawer. The drawer listener reads
        // mFragments, so the fragments must exist by then.
        initHeadLayout();
        initFragments(savedInstanceState);

        initPersonalInfo();
    }

    /**
     * 中间上方布局
     * 初始化
     */
    private void initHeadLayout() {
        View menu = findViewById(R.id.menu);              //侧滑后出现的个人中心
        menu.setOnClickListener(this);
        // The rest and start areas share this activity's onClick. setRelaxUI and setWorkingUI move
        // the highlight background between them.
        relax = findViewById(R.id.relax);                  //休息文字 整个背景变大 左侧
        begin = findViewById(R.id.begin);                   //工作中文字 整个背景变大 右侧
        relax.setOnClickListener(this);
        begin.setOnClickListener(this);
        beginText = findViewById(R.id.beginText);
        cancelOrderRedCircle = findViewById(R.id.cancelOrderRedCircle);
        View change = findViewById(R.id.change);
        change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The region can only be changed while resting (workType 0). The result returns
                // under BIZ_CHOOSE.
                if (MainApplication.workType == WorkType.relax) {
                    Intent intent = new Intent(MainActivity.this, BizRegionChoose.class);
                    startActivityForResult(intent, ActivityRequestCode.BIZ_CHOOSE);
                } else {
                    Toast.makeText(MainActivity.this, "开工状态下不能切换，请先收工！", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * 中间 底下的三个主页面（Fragments）
     * 数据初始化
     * 监听器初始化
     */
    private void initFragments(Bundle savedInstanceState) {
        homePage = findViewById(R.id.tab_home_page);
        sending = findViewById(R.id.sending);
        finish = findViewById(R.id.finish);
        my = findViewById(R.id.tab_my);
        homePage.setOnClickListener(tabClickListener);
        sending.setOnClickListener(tabClickListener);
        finish.setOnClickListener(tabClickListener);
        my.setOnClickListener(tabClickListener);

        // Always three slots, filled either from saved state or with new fragments.
        mFragments = new Fragment[3];
        // On recreation the fragment manager returns the existing instances instead of new ones,
        // so handle() forwards to the fragments actually shown.
        if (savedInstanceState != null) {
            mFragments[0] = getSupportFragmentManager().getFragment(savedInstanceState, "fragment0");
            mFragments[1] = getSupportFragmentManager().getFragment(savedInstanceState, "fragment1");
            mFragments[2] = getSupportFragmentManager().getFragment(savedInstanceState, "fragment2");

            // Restores the login globals saved by onSaveInstanceState. This happens before onStart
            // checks wetherLogin.
            MainApplication.wetherLogin = savedInstanceState.getBoolean("wetherLogin");
            MainApplication.userId = savedInstanceState.getString("userId");
            MainApplication.accessToken = savedInstanceState.getString("accessToken");
        } else {
            mFragments[0] = new HomePage();
            mFragments[1] = new SendingOrder();
            mFragments[2] = new FinishedOrder();
        }

        initViewPager();
    }


    /**
     * 初始化viewPager
     * 设置监听事件
     */
    private void initViewPager() {
        vp = findViewById(R.id.mainViewPager);
        FragmentAdapter mFragmentAdapter = new FragmentAdapter(getSupportFragmentManager(), mFragments);
        // A limit of 3 keeps all three pages alive, so handle() can forward messages to fragments
        // that are off screen.
        vp.setOffscreenPageLimit(3);//缓存页面为3页
        vp.setAdapter(mFragmentAdapter);
        vp.setCurrentItem(0);
        // The listener is attached after setCurrentItem(0), so the initial selection does not call
        // changeTabColor.
        vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // 在页面滚动时调用此方法，参数1：滚动位置，参数2：滚动偏移量（占屏幕宽度的百分比）
            }

            @Override
            public void onPageSelected(int position) {
                // 页面切换后调用此方法，参数：当前激活的页面的position
                changeTabColor(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // 在页面滚动状态改变时调用此方法，参数：1表示正在拖动，2表示正在自动滑动，0表示空闲。
            }
        });
    }


    // 侧滑
    private void initPersonalInfo() {
        drawerLayout = this.findViewById(R.id.drawer_layout);
        drawerLayout.postInvalidate();
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // While the drawer slides open, HomePage's prediction view is updated with 1 minus
                // the offset. For example, half open (0.5) gives 0.5, and fully open gives 0.
                if (mFragments[0] != null) {
                    if (((HomePage) mFragments[0]).getPredictionVisibility()) {
                        ((HomePage) mFragments[0]).updatePrediction(true, 1.0f - slideOffset);
                    }
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {

            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // Restores the highlight of the page in clickStatus, undoing the "my" tab
                // highlight set when the drawer opened.
                changeTabColor(clickStatus);
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });


        View personalAccount = findViewById(R.id.personalAccount);
        View todayProfit = findViewById(R.id.todayProfit);
        View myScore = findViewById(R.id.myScore);
        View profitDetail = findViewById(R.id.profitDetail);
        View setting = findViewById(R.id.setting);
        View schedule = findViewById(R.id.schedule);
        View cancelOrder = findViewById(R.id.cancelOrder);
        // Each drawer entry below repeats the same login gate: logged-out riders go to Login,
        // logged-in ones to the entry's screen.
        profitDetail.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!MainApplication.wetherLogin) {
                            Intent intent = new Intent(MainActivity.this, Login.class);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(MainActivity.this, ProfitDetail.class);
                            startActivity(intent);
                        }
                    }
                }
        );

        personalAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!MainApplication.wetherLogin) {
                    Intent intent = new Intent(MainActivity.this, Login.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(MainActivity.this, PersonalAccount.class);
                    startActivity(intent);
                }
            }
        });

        todayProfit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!MainApplication.wetherLogin) {
                    Intent intent = new Intent(MainActivity.this, Login.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(MainActivity.this, ProfitDetail.class);
                    startActivity(intent);
                }
            }
        });

        myScore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!MainApplication.wetherLogin) {
                    Intent intent = new Intent(MainActivity.this, Login.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(MainActivity.this, ScoreDetail.class);
                    startActivity(intent);
                }
            }
        });

        setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!MainApplication.wetherLogin) {
                    Intent intent = new Intent(MainActivity.this, Login.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(MainActivity.this, Setting.class);
                    // Started for a result under EXIT_ACCOUNT, so returning re-selects the current
                    // tab and a RESULT_OK logout clears the header.
                    startActivityForResult(intent, ActivityRequestCode.EXIT_ACCOUNT);
                }
            }
        });

        cancelOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!MainApplication.wetherLogin) {
                    Intent intent = new Intent(MainActivity.this, Login.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(MainActivity.this, CancelOrdersActivity.class);
                    // Also uses EXIT_ACCOUNT, so returning from cancelled orders re-selects the
                    // tab the same way settings does.
                    startActivityForResult(intent, ActivityRequestCode.EXIT_ACCOUNT);
                }
            }
        });


        schedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!MainApplication.wetherLogin) {
                    Intent intent = new Intent(MainActivity.this, Login.class);
                    startActivity(intent);
                } else {
                    // The MINI_APP_START parameter is fetched off the main thread. A boolean
                    // paramValue chooses the ready or not-ready message. A null response or
                    // missing key posts nothing.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject response = MainApplication.baseController.getParam("MINI_APP_START");
                            if (response != null) {
                                if (response.has("paramValue")) {
                                    try {
                                        boolean paramValue = response.getBoolean("paramValue");
                                        Message message = new Message();
                                        if (paramValue) {
                                            message.what = MessageWhat.MINI_PROGRAM_READY;
                                        } else {
                                            message.what = MessageWhat.MINI_PROGRAM_NOT_READY;
                                        }
                                        nHandler.sendMessage(message);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                        }
                    }).start();
                }
            }
        });
    }

    /**
     * 显示活动界面
     * 获取活动界面
     */
    private void showActivityPage() {
        // The dialog is built on the main thread. The worker below only fetches the config and
        // reads its "main" entry, and it posts no message.
        activityPage = new ActivityPage(this, nHandler);
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject data = MainApplication.configController.getConfig();
                if (data != null) {
                    try {
                        if (data.has("main")) {
                            data.getString("main");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * 检查新版本
     */
    private void checkVersion() {
        // The dialog exists before the worker starts, so NEW_VERSION_DIALOG can show it.
        newVersionDialog = new NewVersionDialog(this, nHandler);
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject versionData = MainApplication.configController.getVersion();
                if (versionData != null) {
                    try {
                        String versionCode = ToolBox.getLocalVersion(getApplicationContext());
                        // Versions are compared as floats parsed from the strings. For example,
                        // server "1.3" against local "1.2" gives 1.3 > 1.2, so the dialog is
                        // posted. Equal or lower versions post nothing.
                        Float serverVersion = Float.valueOf(versionData.getString("version"));
                        Float localVersion = Float.valueOf(versionCode);
                        if (serverVersion > localVersion) {
                            MainApplication.hasNewVersion = true;
                            // The "force" flag is stored with hasNewVersion before the message is
                            // sent, so the dialog can read both.
                            MainApplication.forceUpdate = versionData.getBoolean("force");

                            Message message = new Message();
                            message.what = MessageWhat.NEW_VERSION_DIALOG;
                            nHandler.sendMessage(message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * 检查权限
     */
    public void requestPermission() {
        List<String> permissionList = new ArrayList<>();

        // Collects only permissions not yet granted. For example, with camera and phone call
        // missing, only those two are requested.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(MainActivity.this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(permission);
            }
        }
        // Asks only for the permissions still missing, so it does nothing once all seven are
        // granted. PERMISSION_CODE matches the logging branch in onRequestPermissionsResult.
        if (!permissionList.isEmpty()) {
            ActivityCompat.requestPermissions(MainActivity.this, permissionList.toArray(new String[permissionList.size()]), RequestResultCode.PERMISSION_CODE);
        }
    }

    /**
     * Resets the header to the logged-out look: blank name, status "已退出", income "￥0" and rest
     * highlight. wetherLogin itself is not changed here.
     */
    private void  clearInfo() {
        name.setText("");
        status.setText("已退出");
        MainApplication.workType = WorkType.relax;
        todayIncomeString = "0";
        todayIncome.setText("￥" + todayIncomeString);
        setRelaxUI();
    }

    /**
     * Highlights the rest area and restores the start button's default label.
     */
    public void setRelaxUI() {
        relax.setBackgroundResource(R.drawable.home_page_selected_background);
        begin.setBackgroundResource(R.color.transparent);
        beginText.setText(R.string.begin);
    }

    public void setWorkingUI() {
        begin.setBackgroundResource(R.drawable.home_page_selected_background);
        relax.setBackgroundResource(R.color.transparent);

        // Labels the start button with the active work type. A workType that matches no case keeps
        // the current label.
        switch (MainApplication.workType) {
            case WorkType.manual:
                beginText.setText("手工接单");
                break;
            case WorkType.destination:
                beginText.setText("按终点派单");
                break;
            case WorkType.arbitrary:
                beginText.setText("智能派单");
                break;
            case WorkType.relax:
                beginText.setText(R.string.begin);
                break;
        }
    }

    /**
     * 请求已完成订单
     */
    private void getNumberOfFinishedOrder() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Finished orders count as DELIVERED, CMPL or PAYMENT_ARRIVED, all requested for
                // today only.
                LinkedList<String> packageStatusList = new LinkedList<String>();
                packageStatusList.add("DELIVERED");
                packageStatusList.add("CMPL");
                packageStatusList.add("PAYMENT_ARRIVED");
                // Today is formatted as yyyyMMdd in the device's default time zone and passed as
                // both start and end of the range.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
                Date date = new Date(System.currentTimeMillis());
                String today = simpleDateFormat.format(date);

                Object[] data = MainApplication.packageController.getPackageList(packageStatusList, 2000, 0, 1, today,
                        today, null, null, false, "");
                // data[1] holds the JSON with the total. A null response or one shorter than two
                // entries posts SET_FINISHED_ORDER_NUM_ZERO.
                if (data != null && data.length > 1 && data[1] != null) {
                    try {
                        Message message = new Message();
                        message.what = MessageWhat.SET_FINISHED_ORDER_NUM;
                        Bundle bundle = new Bundle();
                        // A response without "total" posts nothing, so the badge keeps its last
                        // value.
                        if (((JSONObject) data[1]).has("total")) {
                            bundle.putString("num", ((JSONObject) data[1]).getString("total"));
                            message.setData(bundle);
                            nHandler.sendMessage(message);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    Message message = new Message();
                    message.what = MessageWhat.SET_FINISHED_ORDER_NUM_ZERO;
                    nHandler.sendMessage(message);
                }
            }
        }).start();
    }

    /**
     * 请求已取消订单总数
     */
    private void getNumberOfCancelOrder() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // PICKED_UP and ACCEPT packages are queried with the URL-encoded filter
                // "cxclToConfirm=true", with no date range.
                LinkedList<String> packageStatusList = new LinkedList<String>();
                packageStatusList.add("PICKED_UP");
                packageStatusList.add("ACCEPT");
                Object[] data = MainApplication.packageController.getPackageList(packageStatusList, 2000, 0, 1, "", "",
                        null, null, false, ToolBox.toURLEncoded("cxclToConfirm=true"));
                // A nonzero total shows both red dots (NUMBER_OF_CANCELED_ORDER). A zero total or a
                // failed request hides them (NUMBER_OF_CANCELED_ORDER_ZERO). A response without
                // "total" sends nothing.
                if (data != null && data.length > 1 && data[1] != null) {
                    try {
                        Message message = new Message();
                        message.what = MessageWhat.NUMBER_OF_CANCELED_ORDER;
                        if (((JSONObject) data[1]).has("total")) {
                            int num = ((JSONObject) data[1]).getInt("total");
                            if (num == 0) {
                                message.what = MessageWhat.NUMBER_OF_CANCELED_ORDER_ZERO;
                            }
                            nHandler.sendMessage(message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Message message = new Message();
                    message.what = MessageWhat.NUMBER_OF_CANCELED_ORDER_ZERO;
                    nHandler.sendMessage(message);
                }
            }
        }).start();
    }


    /**
     * 获取骑手状态state
     * Returns the work type read; the logged-in message sets it, as onStart's clearInfo may reset
     * it meanwhile.
     */
    private int getRiderState() {
        // Starts from the current global, so an unrecognised assignType leaves the work type
        // unchanged.
        int workType = MainApplication.workType;
        JSONObject data = MainApplication.stateController.getState();
        if (data != null) {
            try {
                MainApplication.state = data.getString("state");
                // OFFLINE always maps to resting. Any other state reads assignType to pick the
                // work type.
                if (MainApplication.state.equals("OFFLINE")) {
                    workType = WorkType.relax;
                } else {
                    String assignType = data.getString("assignType");
                    int type;
                    // Two steps: the assignType text maps to 1, 2, 0 or -1, and that number maps
                    // to a WorkType. END gives destination, RANDOM arbitrary, MANUAL manual, and
                    // anything else (-1) matches no case.
                    switch (assignType) {
                        case "END":
                            type = 1;
                            break;
                        case "RANDOM":
                            type = 2;
                            break;
                        case "MANUAL":
                            type = 0;
                            break;
                        default:
                            type = -1;
                            break;
                    }
                    switch (type) {
                        case 0:
                            //手工接单-MM
                            workType = WorkType.manual;
                            break;
                        case 1:
                            //按终点接单-EE
                            workType = WorkType.destination;
                            break;
                        case 2:
                            //随机接单-RR
                            workType = WorkType.arbitrary;
                            break;
                    }
                    String sql = "";

                    // Only for a non-offline state, the stored position is loaded under the
                    // semaphore so it does not overlap the runners-table access.
                    semaphore.acquire();
                    SQLiteDatabase db = dbHelper.getReadableDatabase();
                    sql = "select latitude,longitude from positiontable WHERE positionId = '1'";
                    Cursor cursor = db.rawQuery(sql, null);
                    // Each row with positionId '1' is passed to ToolBox.setPosition. No row leaves
                    // the position as it was.
                    while (cursor.moveToNext()) {
                        ToolBox.setPosition(MainActivity.this.getApplicationContext(), Double.valueOf(cursor.getString(0)),
                                Double.valueOf(cursor.getString(1)));
                    }
                    cursor.close();

                    semaphore.release();
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // MAIN_ACTIVITY_GET_BIZ_NAME is sent in every case, including a null state response and a
        // caught exception. The handler then resolves the business region and forwards the message
        // to HomePage.
        Message message = new Message();
        message.what = MessageWhat.MAIN_ACTIVITY_GET_BIZ_NAME;
        nHandler.sendMessage(message);
        return workType;
    }

    /**
     * Reads the stored login on whatever thread calls it: the main thread in onCreate, the worker
     * in getRiderInfo.
     */
    private void getLocalInformationOfUser() {
        //从本地数据库获取userId,accessToken
        try {
            semaphore.acquire();

            SQLiteDatabase db = dbHelper.getReadableDatabase();
            String sql = "select userId,accessToken from runners";
            Cursor cursor = db.rawQuery(sql, null);
            // The last row wins. With no rows, userId and accessToken keep their previous values
            // instead of being nulled.
            while (cursor.moveToNext()) {
                MainApplication.userId = cursor.getString(0);
                MainApplication.accessToken = cursor.getString(1);
            }
            // The database is closed before the permit is released, so the next holder opens its
            // own connection.
            db.close();
            semaphore.release();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void deleteLocalInfo() {
        //线程同步删除本地信息
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The table is emptied under the semaphore, and only then are the globals
                    // reset. Until this worker runs, the old login is still visible.
                    semaphore.acquire();

                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    String sql = "delete from runners";
                    db.execSQL(sql);
                    db.close();
                    semaphore.release();

                    MainApplication.userId = null;
                    MainApplication.accessToken = null;
                    MainApplication.wetherLogin = false;
                    // After this, the next login starts from NOT_REGISTER, not the former rider's
                    // status.
                    MainApplication.riderStatus = RiderStatus.NOT_REGISTER;
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 更新骑手信息
     */
    private void getRiderInfo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                //获取骑手信息
                getLocalInformationOfUser();

                // A null userId means nothing is stored, so CLEAR_RIDER_INFO resets the header. A
                // null server result posts nothing.
                if (MainApplication.userId != null) {
                    JSONObject result = MainApplication.infoController.getRiderInfo(MainApplication.userId, MainApplication.accessToken);

                    if (result != null) {
                        //获取骑手状态
                        int workType = getRiderState();

                        try {
                            // A rider without them gets none, not the former rider's.
                            MainApplication.gender = result.has("gender") ? result.getString("gender") : null;
                            MainApplication.realName = result.has("realName") ? result.getString("realName") : null;
                            // mobile, email and riderType are only overwritten when present, so
                            // absent keys keep the earlier values.
                            if (result.has("mobile")) {
                                MainApplication.mobile = result.getString("mobile");
                            }
                            if (result.has("email")) {
                                MainApplication.email = result.getString("email");
                            }
                            if (result.has("riderType")) {
                                MainApplication.riderType = result.getString("riderType");
                            }

                            Message msg = new Message();
                            // checkStatus is required. If it is missing, the JSONException skips
                            // the logged-in message.
                            String status = result.getString("checkStatus");
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("status", status);
                            bundle.putInt("workType", workType);
                            msg.setData(bundle);
                            msg.what = MessageWhat.SHOW_RIDER_INFO;//已登录
                            nHandler.sendMessage(msg);
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                } else {
                    Message msg = new Message();
                    msg.what = MessageWhat.CLEAR_RIDER_INFO;//未登录
                    nHandler.sendMessage(msg);
                }
            }
        }).start();
    }

    private void showRiderInfo(String statusString) {
        // Both fields are needed for the title. A gender other than MALE or FEMALE leaves the name
        // text as it was.
        if (MainApplication.gender != null && MainApplication.realName != null) {
            if (MainApplication.gender.equals("MALE")) {
                name.setText(MainApplication.realName + "先生");
            } else if (MainApplication.gender.equals("FEMALE")) {
                name.setText(MainApplication.realName + "女士");
            }
        } else {
            name.setText("");
        }
        // Set here on the main thread when the logged-in message is handled. Only deleteLocalInfo
        // sets it back to false.
        MainApplication.wetherLogin = true;

        if (statusString != null) {
            // checkStatus sets riderStatus: REGD 1, TBAP 2, ACTV 3, RSTD 4, RJCT 5. Any other
            // code also gives 1 but leaves the status text unchanged. A null status leaves
            // riderStatus untouched.
            switch (statusString) {
                case "REGD":
                    MainApplication.riderStatus = RiderStatus.REGISTERED;
                    status.setText("未完善信息");
                    break;
                case "TBAP":
                    MainApplication.riderStatus = RiderStatus.REVIEWING;
                    status.setText("待审核");
                    break;
                case "ACTV":
                    MainApplication.riderStatus = RiderStatus.ACTIVATE;
                    status.setText("审核通过");
                    break;
                case "RSTD":
                    MainApplication.riderStatus = RiderStatus.FORBIDDEN;
                    status.setText("账户被禁");
                    break;
                case "RJCT":
                    MainApplication.riderStatus = RiderStatus.REJECTED;
                    status.setText("审核拒绝");
                    break;
                default:
                    MainApplication.riderStatus = RiderStatus.REGISTERED;
                    break;
            }
        }

    }


    /**
     * 获得今日收入
     */
    private void getTodayIncome() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int counter = 0;
                // Up to three attempts. A null response or a missing dailyIncome field uses one
                // attempt, and the first success ends the loop. For example, null then success
                // makes two calls. Three failures post nothing.
                while (counter < 3) {
                    JSONObject data = MainApplication.accountController.getMsg();
                    if (data != null) {
                        try {
                            // This field is written on the worker thread and read by the handler
                            // when TODAY_INCOME arrives. The message is sent only after the write.
                            todayIncomeString = data.getString("dailyIncome");

                            Message message = new Message();
                            message.what = MessageWhat.TODAY_INCOME;
                            nHandler.sendMessage(message);
                            break;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    counter++;
                }
            }
        }).start();
    }

    /**
     * 获取包裹区
     */
    private void getBizRegionName() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int counter = 0;
                // Up to five calls to getBizName, stopping at the first success. For example,
                // success on the third call leaves counter 2 and breaks.
                while (counter < 5) {
                    if (getBizName()) {
                        break;
                    }
                    counter++;
                }
                // counter reaches 5 only when all five calls failed, so INTERNET_ERROR is posted
                // once.
                if (counter == 5) {
                    Message message = new Message();
                    message.what = MessageWhat.INTERNET_ERROR;
                    nHandler.sendMessage(message);
                }
            }
        }).start();
    }

    public boolean getBizName() {
        boolean result = false;
        // Uses the stored MainApplication latitude and longitude, not a fresh fix, plus the access
        // token.
        JSONObject info = MainApplication.regionController.getCurrentPosition(MainApplication.latitude, MainApplication.longitude, MainApplication.accessToken);
        if (info != null) {
            try {
                // The fields are assigned one by one. If a later key is missing, the earlier ones
                // are already updated and the method returns false.
                MainApplication.cityCode = info.getString("cityCode");
                MainApplication.distCode = info.getString("distCode");
                MainApplication.regionCode = info.getString("bizRegionCode");
                MainApplication.cityName = info.getString("cityName");

                Message msg = new Message();
                msg.what = MessageWhat.SHOW_POSITION;
                Bundle bundle = new Bundle();
                bundle.putSerializable("position", info.getString("bizRegionName"));
                msg.setData(bundle);
                nHandler.sendMessage(msg);
                // True only after SHOW_POSITION has been posted, which ends the retry loop in
                // getBizRegionName.
                result = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 处理自动接单信息
     */
    private void processData() {
        // Drains the static tbAcceptOrders queue filled outside this class. It runs from onStart
        // and from MessageReceiver.
        if (MainApplication.tbAcceptOrders.size() > 0) {
            if (autoReceiveOrderDialog == null) {
                autoReceiveOrderDialog = new AutoReceiveOrderDialog(this, nHandler);
            }
            for (String message : MainApplication.tbAcceptOrders) {
                JSONObject msgJson = null;
                try {
                    msgJson = new JSONObject(message);
                    if (msgJson.has("packageStatus")) {
                        // Only entries whose packageStatus is TB_ACCEPT are added. Malformed JSON
                        // is logged and skipped without stopping the loop.
                        if (msgJson.getString("packageStatus").equals("TB_ACCEPT")) {
                            if (autoReceiveOrderDialog != null) {
                                autoReceiveOrderDialog.addData(msgJson);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The dialog is shown only if it holds at least one order, whether added now or
            // earlier.
            if (autoReceiveOrderDialog != null && autoReceiveOrderDialog.getCount() > 0) {
                Message autoReceiveMessage = new Message();
                autoReceiveMessage.what = MessageWhat.AUTO_RECEIVER_DIALOG_SHOW;//有自动接单信息来了
                nHandler.sendMessage(autoReceiveMessage);
            }
            // Cleared after the loop, so each queued entry is processed once.
            MainApplication.tbAcceptOrders.clear();
        }
        // REFRESH_DATA_HOME_PAGE goes to HomePage on every call, even when the queue was empty.
        Message message = new Message();
        message.what = MessageWhat.REFRESH_DATA_HOME_PAGE;
        nHandler.sendMessage(message);
    }

    /**
     * 注册自定义的接收
     */
    public void registerMessageReceiver() {
        mMessageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        // SYSTEM_HIGH_PRIORITY orders this receiver first only among receivers of an ordered
        // broadcast.
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        filter.addAction(MESSAGE_RECEIVED_ACTION);
        registerReceiver(mMessageReceiver, filter);
    }

    /*
     *
     * 接口类用来接收消息
     */
    public class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                // Any other action is ignored. Exceptions from processData are caught and logged,
                // so they do not escape onReceive.
                if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
                    processData();

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Puts all four tabs in their plain state (icon1 visible, icon2 gone). Callers then switch on
     * icon2 for one tab.
     */
    private void clearStatusOfTab() {
        homePage.findViewById(R.id.tab_icon1).setVisibility(View.VISIBLE);
        homePage.findViewById(R.id.tab_icon2).setVisibility(View.GONE);
        sending.findViewById(R.id.tab_icon1).setVisibility(View.VISIBLE);
        sending.findViewById(R.id.tab_icon2).setVisibility(View.GONE);
        finish.findViewById(R.id.tab_icon1).setVisibility(View.VISIBLE);
        finish.findViewById(R.id.tab_icon2).setVisibility(View.GONE);
        my.findViewById(R.id.tab_icon1).setVisibility(View.VISIBLE);
        my.findViewById(R.id.tab_icon2).setVisibility(View.GONE);
    }

    // 跳转及切换底部颜色
    class TabClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Locks on this listener instance, so clicks routed through it, including the calls
            // from onActivityResult, run one at a time.
            synchronized (this) {
                if (!MainApplication.wetherLogin) {
                    Intent intent = new Intent(MainActivity.this, Login.class);
                    startActivity(intent);
                } else {
                    switch (view.getId()) {
                        case R.id.tab_home_page:
                            // Moving the pager fires onPageSelected, which calls changeTabColor
                            // and records clickStatus.
                            vp.setCurrentItem(0, true);
                            break;
                        case R.id.sending:
                            vp.setCurrentItem(1, true);
                            break;
                        case R.id.finish:
                            vp.setCurrentItem(2, true);
                            break;
                        case R.id.tab_my:
                            // The my tab is highlighted and the drawer opened without changing
                            // clickStatus. Closing the drawer then restores the previous page's
                            // highlight.
                            clearStatusOfTab();
                            my.findViewById(R.id.tab_icon1).setVisibility(View.GONE);
                            my.findViewById(R.id.tab_icon2).setVisibility(View.VISIBLE);
                            drawerLayout.openDrawer(Gravity.START);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void changeTabColor(int id) {
        clearStatusOfTab();
        // Ids 0 to 2 record clickStatus, highlight that tab and close the drawer. Any other id
        // only clears all highlights.
        switch (id) {
            case 0:
                clickStatus = 0;
                homePage.findViewById(R.id.tab_icon1).setVisibility(View.GONE);
                homePage.findViewById(R.id.tab_icon2).setVisibility(View.VISIBLE);
                drawerLayout.closeDrawer(Gravity.START);
                break;
            case 1:
                clickStatus = 1;
                sending.findViewById(R.id.tab_icon1).setVisibility(View.GONE);
                sending.findViewById(R.id.tab_icon2).setVisibility(View.VISIBLE);
                drawerLayout.closeDrawer(Gravity.START);
                break;
            case 2:
                clickStatus = 2;
                finish.findViewById(R.id.tab_icon1).setVisibility(View.GONE);
                finish.findViewById(R.id.tab_icon2).setVisibility(View.VISIBLE);
                drawerLayout.closeDrawer(Gravity.START);
                break;
            default:
                break;
        }
    }
}
