/*
 * Drives MainActivity under Robolectric and checks what its header, drawer and handler show. Most
 * tests go through start(), which stores a login, builds the activity through setup() and waits
 * until the position and review status texts appear. text() reads a TextView by id, and slide()
 * pumps the main looper and draws the decor view so the drawer's slide advances. Tests then tap
 * views and check the class of the next started activity, or post codes to the activity's nHandler
 * and wait for the header to change. The static fields of MainApplication are read after each run,
 * so the position assertions depend on what the activity wrote there.
 */
package com.landevo.android.rider.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.TextView;

import com.landevo.android.rider.AppTestCase;
import com.landevo.android.rider.MainActivity;
import com.landevo.android.rider.R;
import com.landevo.android.rider.activity.login.Login;
import com.landevo.android.rider.activity.order.CancelOrdersActivity;
import com.landevo.android.rider.activity.ridder.PersonalAccount;
import com.landevo.android.rider.activity.ridder.PersonalInfo;
import com.landevo.android.rider.activity.ridder.ProfitDetail;
import com.landevo.android.rider.activity.ridder.ScoreDetail;
import com.landevo.android.rider.activity.ridder.Setting;
import com.landevo.android.rider.application.MainApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 1: MainActivity starts with a stored login and shows the rider, the work state, the business
 * area, today's income, the finished count and the red dots of pending cancellations; the drawer
 * and its rows. Then the message codes and the position rule the start rests on.
 */
public class MainScreenTest extends AppTestCase {

    /**
     * Casts the view at id to TextView and returns its text as a String, so tests can compare it
     * with equals; a wrong id or a view of another type ends in an exception.
     */
    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the drawer's slide: frames of 16 ms, each drawn, so that the drawer computes its scroll. */
    private static void slide(MainActivity activity) {
        View root = activity.getWindow().getDecorView();
        // The canvas matches the decor view's size, so each draw goes over the whole hierarchy,
        // the drawer included.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // Forty frames of 16 ms give 640 ms of main-looper time for the drawer's slide to complete
        // in.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(canvas);
        }
    }

    private MainActivity start() {
        // The login is stored before the activity is built, because setup() runs onCreate through
        // onResume and the start reads the login then; without it the status settles on 已退出
        // instead.
        storeLogin("13800000001");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits on both texts because position and review status arrive separately; returning
        // earlier would let a test race the start's own updates.
        waitFor(() -> text(activity, R.id.nowPosition).equals("浙大玉泉") && text(activity, R.id.status).equals("审核通过"));
        return activity;
    }

    @Test
    public void storedLoginShowsTheRiderAndTheDay() {
        MainActivity activity = start();
        View finish = activity.findViewById(R.id.finish);
        // Income, finished count and the cancellation dot also load after start(), so all three
        // are awaited before exact values are asserted.
        waitFor(() -> !text(activity, R.id.todayIncomeText).equals("￥0")
                && ((TextView) finish.findViewById(R.id.totalSendNum)).getText().toString().equals("1")
                && activity.findViewById(R.id.cancelOrderRedCircle).getVisibility() == View.VISIBLE);

        assertEquals("￥5.0", text(activity, R.id.todayIncomeText));
        assertEquals("张伟先生", text(activity, R.id.name));
        assertEquals("休息中", text(activity, R.id.relax));
        assertEquals("开工", text(activity, R.id.beginText));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tab_my).findViewById(R.id.myRedCircle).getVisibility());
        // The position is held statically on MainApplication; after the start the flag must be
        // true and the latitude 30.265 within 1e-9.
        assertTrue(MainApplication.wetherHasPosition);
        assertEquals(30.265, MainApplication.latitude, 1e-9);
    }

    @Test
    public void drawerRowsOpenTheirScreens() {
        MainActivity activity = start();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        activity.findViewById(R.id.tab_my).performClick();
        slide(activity);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // Closed without animation (false), so the second open starts from a closed drawer and
        // proves the menu button opens it as well.
        drawer.closeDrawer(GravityCompat.START, false);
        activity.findViewById(R.id.menu).performClick();
        slide(activity);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        // rows[i] pairs with screens[i]; todayProfit and profitDetail both lead to ProfitDetail.
        int[] rows = {R.id.personalAccount, R.id.todayProfit, R.id.myScore, R.id.profitDetail, R.id.setting, R.id.cancelOrder, R.id.profile};
        Class<?>[] screens = {PersonalAccount.class, ProfitDetail.class, ScoreDetail.class, ProfitDetail.class, Setting.class,
                CancelOrdersActivity.class, PersonalInfo.class};
        for (int i = 0; i < rows.length; i++) {
            activity.findViewById(rows[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each iteration sees only
            // the intent started by its own click.
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void loggedOutTapsOpenLogin() {
        // No stored login here, so the activity starts logged out and its status settles on 已退出.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> text(activity, R.id.status).equals("已退出"));
        // Each of the five taps must open Login instead of its usual target.
        for (int id : new int[]{R.id.begin, R.id.tab_my, R.id.sending, R.id.setting, R.id.schedule}) {
            activity.findViewById(id).performClick();
            assertEquals(Login.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void messageCodesUpdateTheHeader() {
        MainActivity activity = start();
        // The start's own counts first, so that none of them follows the messages below.
        waitFor(() -> activity.findViewById(R.id.cancelOrderRedCircle).getVisibility() == View.VISIBLE
                && ((TextView) activity.findViewById(R.id.finish).findViewById(R.id.totalSendNum)).getText().toString().equals("1"));
        // Message.obtain binds nHandler as the target, so sendToTarget posts the message there;
        // the position extra is the string "null", not a null reference.
        Message message = Message.obtain(activity.nHandler, 303404);
        Bundle bundle = new Bundle();
        bundle.putString("position", "null");
        message.setData(bundle);
        message.sendToTarget();
        // The three messages are queued on the main looper and handled in sending order;
        // afterwards position, flag, cancellation dot and finished count must all be back to the
        // values asserted below.
        activity.nHandler.sendEmptyMessage(237835);
        activity.nHandler.sendEmptyMessage(182934);
        waitFor(() -> text(activity, R.id.nowPosition).equals("定位中..."));
        assertFalse(MainApplication.wetherHasPosition);
        assertEquals(View.GONE, activity.findViewById(R.id.cancelOrderRedCircle).getVisibility());
        assertEquals("0", ((TextView) activity.findViewById(R.id.finish).findViewById(R.id.totalSendNum)).getText().toString());

        // After this code the header must show 已退出, with the name cleared and the income back to
        // ￥0.
        activity.nHandler.sendEmptyMessage(340234);
        waitFor(() -> text(activity, R.id.status).equals("已退出"));
        assertEquals("", text(activity, R.id.name));
        assertEquals("￥0", text(activity, R.id.todayIncomeText));
    }

    @Test
    public void noDeviceFixLeavesNoWorkingPosition() throws Exception {
        // No device fix and the GPS provider disabled, both before the login is stored and the
        // activity built, so the start gets no position.
        fix(null);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        storeLogin("13800000001");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> text(activity, R.id.status).equals("审核通过") && text(activity, R.id.nowPosition).equals("定位中..."));
        // Zero tolerance: the latitude must be exactly 0.0.
        assertEquals(0.0, MainApplication.latitude, 0);

        // The change tap starts an activity for a result; answering it with RESULT_OK and an empty
        // Intent must end in the 定位失败 toast.
        activity.findViewById(R.id.change).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        assertEquals("定位失败", ShadowToast.getTextOfLatestToast());
    }
}
