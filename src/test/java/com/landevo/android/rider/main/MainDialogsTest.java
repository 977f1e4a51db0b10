/*
 * Robolectric tests of MainActivity's dialogs and activity returns, each starting from a stored
 * login through start(), which waits for the approved status. They cover the new-version dialog,
 * forced and optional, and a token the server no longer knows. They also cover the schedule row
 * before and after its system parameter is on, and results from cancel-orders and from Setting's
 * exit. The last test covers DaemonService, started when MainActivity pauses. startedActivity
 * reads the shadow's queue and yields null when nothing was started.
 */
package com.landevo.android.rider.main;

import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.landevo.android.rider.AppTestCase;
import com.landevo.android.rider.MainActivity;
import com.landevo.android.rider.R;
import com.landevo.android.rider.activity.login.Login;
import com.landevo.android.rider.activity.ridder.Setting;
import com.landevo.android.rider.application.MainApplication;
import com.landevo.android.rider.dialog.ExitConfrimDialog;
import com.landevo.android.rider.dialog.NewVersionDialog;
import com.landevo.android.rider.dialog.OpenScheduleMIniProgramDialog;
import com.landevo.android.rider.service.DaemonService;
import com.landevo.android.rider.tool.database.Sqlite;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;



import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 6: MainActivity's own dialogs and returns: the new version, the token expiry, the schedule
 * row, the return from Setting and CancelOrdersActivity, and the daemon service in the background.
 */
public class MainDialogsTest extends AppTestCase {

    /**
     * The field keeps the controller built by start() so that a test can pause and resume that
     * same activity.
     */
    private ActivityController<MainActivity> main;

    private MainActivity start() {
        // storeLogin runs before MainActivity is built, so the activity starts with a stored
        // login.
        storeLogin("13800000001");
        main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        waitFor(() -> texts(activity).contains("审核通过"));
        return activity;
    }

    private static String startedActivity(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The result is null when the queue is empty. Each call also takes the intent off the
        // queue, so a second call sees the next one.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void newVersionDialogIsForcedOrNot() {
        // Both cases run in one test, forced and then optional, each with a newly started
        // MainActivity.
        for (boolean force : new boolean[]{true, false}) {
            server.setVersion("2.0", force);
            start();
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof NewVersionDialog && ShadowDialog.getLatestDialog().isShowing());
            NewVersionDialog dialog = (NewVersionDialog) ShadowDialog.getLatestDialog();
            dialog.findViewById(R.id.notAgree).performClick();
            // The decline button closes only the optional dialog; a forced one stays showing.
            assertEquals(force, dialog.isShowing());
            assertEquals(force ? "当前有新版本，请更新，如不更新app将无法使用。" : "当前有新版本，是否更新？",
                    ((TextView) dialog.findViewById(R.id.updateInfo)).getText().toString());
        }
        // After both passes, the latest toast must be the forced-update warning.
        assertEquals("当前更新为强制更新，否则将无法抢单。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void expiredTokenLogsOutToLogin() {
        MainActivity activity = start();
        // A restarted server knows none of the tokens it issued.
        server.stop();
        // The schedule click is a request that needs the token. The refusal logs the rider out,
        // starts Login and empties runners.
        startAFreshServer();
        activity.findViewById(R.id.schedule).performClick();
        waitFor(() -> "账号失效，请重新登陆".equals(ShadowToast.getTextOfLatestToast()) && !MainApplication.wetherLogin);

        assertEquals(Login.class.getName(), startedActivity(activity));
        assertEquals("已退出", ((TextView) activity.findViewById(R.id.status)).getText().toString());
        Cursor cursor = new Sqlite(activity).getReadableDatabase().rawQuery("select * from runners", null);
        assertEquals(0, cursor.getCount());
        cursor.close();
    }

    @Test
    public void scheduleRowOpensTheMiniProgramDialog() {
        MainActivity activity = start();
        activity.findViewById(R.id.schedule).performClick();
        waitFor(() -> "抢班功能即将开放，敬请期待！".equals(ShadowToast.getTextOfLatestToast()));

        // With MINI_APP_START on, the same row opens the mini-program dialog instead of the toast.
        server.setSystemParam("MINI_APP_START", true);
        activity.findViewById(R.id.schedule).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof OpenScheduleMIniProgramDialog);
        OpenScheduleMIniProgramDialog dialog = (OpenScheduleMIniProgramDialog) ShadowDialog.getLatestDialog();
        // No WeChat app on the device: the SDK opens nothing.
        dialog.findViewById(R.id.agree).performClick();
        // Agreeing closes the dialog, and startedActivity reports that nothing was started.
        assertFalse(dialog.isShowing());
        assertNull(startedActivity(activity));
    }

    @Test
    public void returnsFromSettingAndCancelOrders() {
        MainActivity activity = start();
        activity.findViewById(R.id.sending).performClick();
        activity.findViewById(R.id.cancelOrder).performClick();
        // Answering the cancel-orders request with RESULT_CANCELED leaves page 1 and the approved
        // status in place, and starts nothing.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.mainViewPager)).getCurrentItem());
        assertEquals("审核通过", ((TextView) activity.findViewById(R.id.status)).getText().toString());
        assertNull(startedActivity(activity));

        activity.findViewById(R.id.setting).performClick();
        Intent request = shadowOf(activity).getNextStartedActivity();
        Setting setting = Robolectric.buildActivity(Setting.class, request).setup().get();
        // Exit and its confirm dialog finish Setting. Its result code and intent are passed back
        // by hand, after which MainActivity shows logged-out and starts Login.
        setting.findViewById(R.id.exit).performClick();
        ((ExitConfrimDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.confirm).performClick();
        waitFor(setting::isFinishing);
        shadowOf(activity).receiveResult(request, shadowOf(setting).getResultCode(), shadowOf(setting).getResultIntent());

        assertEquals("已退出", ((TextView) activity.findViewById(R.id.status)).getText().toString());
        assertEquals(Login.class.getName(), startedActivity(activity));
    }

    @Test
    public void daemonServiceRunsWhileInBackground() throws Exception {
        MainActivity activity = start();
        // Pausing MainActivity starts DaemonService. The service is built from that intent and
        // given a start command, which puts its notification in the foreground.
        main.pause();
        Intent daemon = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DaemonService.class.getName(), daemon.getComponent().getClassName());
        ServiceController<DaemonService> service = Robolectric.buildService(DaemonService.class, daemon).create().startCommand(0, 1);
        Notification notification = shadowOf((Service) service.get()).getLastForegroundNotification();
        assertEquals("饭火轮在后台竭诚为您服务", notification.extras.getString(Notification.EXTRA_TEXT));

        // Tapping the notification brings MainActivity back.
        notification.contentIntent.send();
        // The start caused by the notification's PendingIntent is polled, since it may not be
        // recorded at once.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        main.resume();
        // Resuming MainActivity stops the service again.
        assertEquals(DaemonService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        // The test destroys the service it built itself.
        service.destroy();
    }
}
