/*
 * Puts a rider online through MainApplication.stateController before MainActivity is built. It
 * then checks that the activity takes its header label from that work state, and drives the stop
 * dialog opened by the relax button. In each test, goOnline has to run before start, because start
 * waits for the label the online state should produce. The last test rebuilds MainActivity once
 * per work type, from a saved position.
 */
package com.landevo.android.rider.work;

import android.widget.TextView;

import com.landevo.android.rider.AppTestCase;
import com.landevo.android.rider.MainActivity;
import com.landevo.android.rider.R;
import com.landevo.android.rider.application.MainApplication;
import com.landevo.android.rider.dialog.StopWorkingRemind;
import com.landevo.android.rider.tool.ToolBox;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 3, stopping work through StopWorkingRemind, and the work state rules MainActivity starts
 * with: OFFLINE rests, MANUAL/END/RANDOM work at the saved position.
 */
public class WorkStateTest extends AppTestCase {

    /** Puts the rider online in the work type through the app's StateController, as the start screens do. */
    private void goOnline(String mobile, int workType) throws Exception {
        // Fills the globals that a login would set, so the StateController call goes out as this
        // rider with a valid token from the server.
        MainApplication.userId = server.userIdOf(mobile);
        MainApplication.accessToken = server.issueToken(MainApplication.userId);
        MainApplication.workType = workType;
        assertTrue(MainApplication.stateController.setState(10, "ONLINE_ACTV", new JSONObject(), new JSONArray().put("D101")));
        MainApplication.latitude = 0;
    }

    /** MainActivity with the stored login of the rider, once it shows the work state and the area. */
    private MainActivity start(String mobile, String work, String area) {
        storeLogin(mobile);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView position = activity.findViewById(R.id.nowPosition);
        // Waits for three things together: the approved status, the expected begin label and the
        // area name.
        waitFor(() -> texts(activity).contains("审核通过") && beginText(activity).equals(work) && position.getText().toString().equals(area));
        return activity;
    }

    private static String beginText(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.beginText)).getText().toString();
    }

    private static StopWorkingRemind stopDialog(MainActivity activity, String info) {
        activity.findViewById(R.id.relax).performClick();
        StopWorkingRemind dialog = (StopWorkingRemind) ShadowDialog.getLatestDialog();
        // The info text is filled after the dialog opens, so the wait matches only its beginning.
        // That prefix tells which case the dialog reached: earnings with balance, or orders still
        // open.
        waitFor(() -> ((TextView) dialog.findViewById(R.id.info)).getText().toString().startsWith(info));
        return dialog;
    }

    @Test
    public void stopGoesBackToRest() throws Exception {
        goOnline("13800000002", 1);
        MainActivity activity = start("13800000002", "手工接单", "浙大玉泉");
        StopWorkingRemind dialog = stopDialog(activity, "今日收益");
        // With no open packages, the dialog gives today's income and the account balance.
        assertEquals("今日收益0.0元，账户总余额20.0元。", ((TextView) dialog.findViewById(R.id.info)).getText().toString());
        dialog.findViewById(R.id.agree).performClick();
        // Agreeing sets the label back to 开工; the server, workType and the jpush "stopped" flag
        // must all follow.
        waitFor(() -> beginText(activity).equals("开工"));

        assertEquals("OFFLINE", server.workState("U10002"));
        assertEquals(0, MainApplication.workType);
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("jpush", 0).getBoolean("stopped", false));
    }

    @Test
    public void packagesOnTheWayKeepTheRiderAtWork() throws Exception {
        goOnline("13800000001", 1);
        MainActivity activity = start("13800000001", "手工接单", "浙大玉泉");
        // This rider starts with unfinished orders, so the dialog warns instead. Agreeing only
        // closes it, and the rider stays ONLINE_ACTV.
        StopWorkingRemind dialog = stopDialog(activity, "还有单未完成");
        dialog.findViewById(R.id.agree).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("ONLINE_ACTV", server.workState("U10001"));

        // The area can be changed only while resting.
        activity.findViewById(R.id.change).performClick();
        assertEquals("开工状态下不能切换，请先收工！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void refusedStopShowsStopFailed() throws Exception {
        goOnline("13800000002", 1);
        MainActivity activity = start("13800000002", "手工接单", "浙大玉泉");
        StopWorkingRemind dialog = stopDialog(activity, "今日收益");
        // A package grabbed after the dialog's check: the server refuses OFFLINE.
        assertNotNull(MainApplication.packageController.setPackageState("PK1001", "ACCEPT"));
        dialog.findViewById(R.id.agree).performClick();
        // The refused stop shows its toast and leaves the label, workType 1 and the server state
        // unchanged.
        waitFor(() -> "收工失败".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals("手工接单", beginText(activity));
        assertEquals(1, MainApplication.workType);
        assertEquals("ONLINE_ACTV", server.workState("U10002"));
    }

    @Test
    public void startRestoresTheWorkTypeAndTheSavedPosition() throws Exception {
        // The position saved when work began: 黄龙, not the device's 浙大玉泉.
        ToolBox.savePosition(RuntimeEnvironment.getApplication(), 30.27, 120.139);
        // The first start, from rest, must show the device's area 浙大玉泉, not the saved one.
        start("13800000002", "开工", "浙大玉泉");
        String[] labels = {"手工接单", "按终点派单", "智能派单"};
        // Maps each type to its label: 1 manual 手工接单, 2 by destination 按终点派单, 3 arbitrary 智能派单.
        // workType is reset to 0 before each start, so only the state read back at start can
        // restore it, along with the saved area 黄龙.
        for (int type = 1; type <= 3; type++) {
            goOnline("13800000002", type);
            MainApplication.workType = 0;
            start("13800000002", labels[type - 1], "黄龙");
            assertEquals(type, MainApplication.workType);
        }
    }
}
