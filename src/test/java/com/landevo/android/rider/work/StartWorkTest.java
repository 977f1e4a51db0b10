/*
 * Drives the start of work from MainActivity's begin button through ChooseWorkType. For the
 * by-destination and arbitrary choices, it continues through the screen that choice starts, then
 * checks the header label, MainApplication.workType and the rider's work state as the server
 * reports it. Screens that MainActivity starts are built by hand from the intent it recorded. The
 * main controller is paused while they are in front and resumed afterwards, and the label is read
 * only after the resume. Each test starts from a stored login and acts only once the header shows
 * the expected review status and the area name.
 */
package com.landevo.android.rider.work;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.landevo.android.rider.AppTestCase;
import com.landevo.android.rider.MainActivity;
import com.landevo.android.rider.R;
import com.landevo.android.rider.activity.worktype.BaseOnArbitrary;
import com.landevo.android.rider.activity.worktype.BaseOnDestination;
import com.landevo.android.rider.application.MainApplication;
import com.landevo.android.rider.dialog.ChooseWorkType;
import com.landevo.android.rider.dialog.RegDialog;
import com.landevo.android.rider.dialog.RunnerRegisterRemindDialog;
import com.landevo.android.rider.tool.database.Sqlite;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 2: the start button opens ChooseWorkType; manual goes online at once, by destination and
 * arbitrary through their screens.
 */
public class StartWorkTest extends AppTestCase {

    /**
     * Set by start; the by-destination and arbitrary tests pause and resume it around the screen
     * they open.
     */
    private ActivityController<MainActivity> main;

    /** MainActivity with the stored login of the rider, once the header shows the rider. */
    private MainActivity start(String mobile, String status) {
        storeLogin(mobile);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        TextView position = activity.findViewById(R.id.nowPosition);
        // Both the review status and the area name must be on screen before the test clicks
        // anything, so every test begins from a fully loaded header.
        waitFor(() -> texts(activity).contains(status) && position.getText().toString().equals("浙大玉泉"));
        return activity;
    }

    private static String beginText(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.beginText)).getText().toString();
    }

    private ChooseWorkType chooseWorkType(MainActivity activity) {
        // The cast fails the test if the click shows anything other than ChooseWorkType as the
        // latest dialog.
        activity.findViewById(R.id.begin).performClick();
        return (ChooseWorkType) ShadowDialog.getLatestDialog();
    }

    /**
     * false is the default when the "stopped" flag was never written.
     */
    private static boolean pushStopped() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("jpush", 0).getBoolean("stopped", false);
    }

    @Test
    public void manualGoesOnlineAndSavesThePosition() {
        MainActivity activity = start("13800000002", "审核通过");
        chooseWorkType(activity).findViewById(R.id.manual).performClick();
        waitFor(() -> beginText(activity).equals("手工接单"));

        // Manual mode: the server has the rider ONLINE_ACTV, workType is 1 and push is not
        // stopped.
        assertEquals("ONLINE_ACTV", server.workState("U10002"));
        assertEquals(1, MainApplication.workType);
        assertFalse(pushStopped());
        // The position row may not be written yet when the label changes, so the query is repeated
        // inside waitFor. The cursor is closed on each try.
        waitFor(() -> {
            Cursor cursor = new Sqlite(activity).getReadableDatabase().rawQuery("select latitude from positiontable", null);
            boolean saved = cursor.moveToNext() && cursor.getString(0).equals("30.265");
            cursor.close();
            return saved;
        });
    }

    @Test
    public void byDestinationStartsWithTheChosenDestinationsAndLimit() {
        MainActivity activity = start("13800000002", "审核通过");
        chooseWorkType(activity).findViewById(R.id.address).performClick();
        // Pausing mimics MainActivity going to the background while BaseOnDestination is in front.
        main.pause();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        BaseOnDestination screen = Robolectric.buildActivity(BaseOnDestination.class, intent).setup().get();
        RecyclerView list = screen.findViewById(R.id.destinationList);
        // Four destinations are expected before any search is typed.
        waitFor(() -> list.getAdapter().getItemCount() == 4);

        // Confirming with no destination chosen is refused with a toast and does not finish the
        // screen.
        screen.findViewById(R.id.confirm).performClick();
        assertEquals("请选择终点", ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.destinationInput)).setText("10舍");
        // The search narrows the list from four rows to two.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        // A RecyclerView creates no child views until it is measured and laid out, so getChildAt
        // would return null without these two calls.
        list.measure(0, 0);
        list.layout(0, 0, 360, 640);
        list.getChildAt(0).findViewById(R.id.choose).performClick();
        ((EditText) screen.findViewById(R.id.destinationInput)).setText("");
        // Clearing the search brings back all four rows. It is laid out again because the adapter
        // changed, and the first row must then be the destination chosen under the filter.
        waitFor(() -> list.getAdapter().getItemCount() == 4);
        list.layout(0, 0, 360, 640);
        assertEquals("玉泉校区10舍", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
        screen.findViewById(R.id.upperLimit).performClick();
        // Item 2 of the upper-limit picker must set the limit text to 15.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        assertEquals("15", ((TextView) screen.findViewById(R.id.orderUpperLimit)).getText().toString());
        screen.findViewById(R.id.confirm).performClick();
        // Only a start the server accepted finishes the screen.
        waitFor(screen::isFinishing);

        main.resume();
        assertEquals("按终点派单", beginText(activity));
        assertEquals("ONLINE_ACTV", server.workState("U10002"));
    }

    /** A refused start by destination ends the screen's indicator and keeps the screen open. */
    @Test
    public void refusedStartByDestinationEndsTheIndicator() {
        // With the rider at TBAP, the header reads 待审核 and the start is expected to be refused, as
        // the assertions below check.
        server.setRiderStatus("U10002", "TBAP");
        MainActivity activity = start("13800000002", "待审核");
        chooseWorkType(activity).findViewById(R.id.address).performClick();
        main.pause();
        BaseOnDestination screen = Robolectric.buildActivity(BaseOnDestination.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        RecyclerView list = screen.findViewById(R.id.destinationList);
        waitFor(() -> list.getAdapter().getItemCount() == 4);
        list.measure(0, 0);
        list.layout(0, 0, 360, 640);
        list.getChildAt(0).findViewById(R.id.choose).performClick();
        screen.findViewById(R.id.confirm).performClick();

        // The toast alone is not enough: the indicator must also be hidden, so the screen does not
        // keep showing progress after the refusal.
        waitFor(() -> "开工失败".equals(ShadowToast.getTextOfLatestToast()) && screen.findViewById(R.id.indicator).getVisibility() == View.GONE);
        // The screen stays open so the rider can try again; workType stays 0 and the server keeps
        // the rider OFFLINE.
        assertFalse(screen.isFinishing());
        assertEquals(0, MainApplication.workType);
        assertEquals("OFFLINE", server.workState("U10002"));
    }

    @Test
    public void aSearchTypedBeforeTheDestinationsLoadSearchesTheLoadedOnes() {
        login("13800000002");
        // MainActivity is skipped here. The rider is logged in and the region code is set by hand
        // before the screen is built, so BaseOnDestination loads destinations for that region
        // itself.
        MainApplication.regionCode = "100101";
        BaseOnDestination screen;
        // Counts onChanged calls, so the test knows the adapter reacted to the search while its
        // list was still empty.
        AtomicInteger shown = new AtomicInteger();
        // The server answers nothing while the test holds it, so the search shows before the list loads.
        synchronized (server) {
            screen = Robolectric.buildActivity(BaseOnDestination.class).setup().get();
            ((RecyclerView) screen.findViewById(R.id.destinationList)).getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    shown.incrementAndGet();
                }
            });
            ((EditText) screen.findViewById(R.id.destinationInput)).setText("10舍");
            waitFor(() -> shown.get() > 0);
        }
        RecyclerView list = screen.findViewById(R.id.destinationList);
        // Once the monitor is released and the destinations load, all four rows must appear.
        waitFor(() -> list.getAdapter().getItemCount() == 4);

        ((EditText) screen.findViewById(R.id.destinationInput)).setText("");
        ((EditText) screen.findViewById(R.id.destinationInput)).setText("10舍");
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        ((EditText) screen.findViewById(R.id.destinationInput)).setText("");
        waitFor(() -> list.getAdapter().getItemCount() == 4);
    }

    @Test
    public void arbitraryStartsFromTheWorkingPosition() {
        MainActivity activity = start("13800000002", "审核通过");
        chooseWorkType(activity).findViewById(R.id.arbitrary).performClick();
        main.pause();
        BaseOnArbitrary screen = Robolectric.buildActivity(BaseOnArbitrary.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // The start location shows the working position with six decimals, latitude first.
        assertEquals("30.265000, 120.123000", ((TextView) screen.findViewById(R.id.startLocation)).getText().toString());
        screen.findViewById(R.id.confirm).performClick();
        waitFor(screen::isFinishing);

        main.resume();
        assertEquals("智能派单", beginText(activity));
        assertEquals("ONLINE_ACTV", server.workState("U10002"));
    }

    @Test
    public void registeredRiderWithoutProfileGetsTheReminder() {
        // REGD, a registered rider without a profile, makes the header show 未完善信息.
        server.setRiderStatus("U10002", "REGD");
        MainActivity activity = start("13800000002", "未完善信息");
        // The reminder is already the latest dialog when start returns; the test expects it to
        // open on its own.
        RunnerRegisterRemindDialog reminder = (RunnerRegisterRemindDialog) ShadowDialog.getLatestDialog();
        // Once dismissed, the reminder must come back when the begin button is pressed, and
        // ChooseWorkType is not shown.
        reminder.dismiss();
        activity.findViewById(R.id.begin).performClick();
        waitFor(reminder::isShowing);

        // Its register button must replace it with RegDialog and close the reminder.
        reminder.findViewById(R.id.register).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof RegDialog);
        assertFalse(reminder.isShowing());
    }

    @Test
    public void refusedStartShowsStartFailed() {
        server.setRiderStatus("U10002", "TBAP");
        MainActivity activity = start("13800000002", "待审核");
        chooseWorkType(activity).findViewById(R.id.manual).performClick();
        // A refused manual start shows the toast and leaves workType 0, the label 开工 and the rider
        // OFFLINE.
        waitFor(() -> "开工失败".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(0, MainApplication.workType);
        assertEquals("开工", beginText(activity));
        assertEquals("OFFLINE", server.workState("U10002"));
    }
}
