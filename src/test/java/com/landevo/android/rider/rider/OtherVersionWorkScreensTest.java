/*
 * Starts each work and settings screen directly with Robolectric, usually after logging in. It
 * sets the MainApplication statics the screen reads first, then checks the results against the
 * server or local state. The screens checked are the business-region chooser, the duration picker,
 * logout in Setting, which must clear the runners table, and the destination-based work screen
 * with its list, confirm button and order-limit slider.
 */
package com.landevo.android.rider.rider;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.landevo.android.rider.AppTestCase;
import com.landevo.android.rider.R;
import com.landevo.android.rider.activity.ridder.functional.ChooseBizRegion;
import com.landevo.android.rider.activity.ridder.functional.ChooseDuration;
import com.landevo.android.rider.activity.ridder.functional.Setting;
import com.landevo.android.rider.activity.ridder.worktype.BasedOnDestination;
import com.landevo.android.rider.application.MainApplication;
import com.landevo.android.rider.tool.database.Sqlite;
import com.landevo.android.rider.view.DistanceRadiusSeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The other versions' work and settings screens (ridder/functional, ridder/worktype), each started
 * directly as its callers would start it, against the server replacement.
 */
public class OtherVersionWorkScreensTest extends AppTestCase {

    @Test
    public void chooseBizRegionPicksAnAreaThroughTheCityList() {
        login("13800000001");
        // The city is set before building the activity because the screen loads that city's three
        // districts on start.
        MainApplication.cityCode = "330100";
        MainApplication.cityName = "杭州市";
        ChooseBizRegion activity = Robolectric.buildActivity(ChooseBizRegion.class).setup().get();
        ListView cities = activity.findViewById(R.id.leftList);
        ListView districts = activity.findViewById(R.id.middleList);
        ListView areas = activity.findViewById(R.id.rightList);
        waitFor(() -> districts.getAdapter().getCount() == 3);

        // chooseCity shows the one-entry city list. Picking it reloads the three districts, the
        // first district has two areas, and choosing the second area fills the position text, sets
        // MainApplication.latitude and returns RESULT_OK.
        activity.findViewById(R.id.chooseCity).performClick();
        waitFor(() -> cities.isShown() && cities.getAdapter().getCount() == 1);
        cities.performItemClick(null, 0, 0);
        waitFor(() -> districts.isShown() && districts.getAdapter().getCount() == 3);
        districts.performItemClick(null, 0, 0);
        waitFor(() -> areas.getAdapter().getCount() == 2);
        areas.performItemClick(null, 1, 1);

        assertEquals("杭州市西湖区", ((TextView) activity.findViewById(R.id.position2)).getText().toString());
        assertEquals(30.27, MainApplication.latitude, 0.0001);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void chooseDurationTakesTheBeginDateFromThePicker() {
        // Built without login: picking a date involves no server call.
        ChooseDuration activity = Robolectric.buildActivity(ChooseDuration.class).setup().get();
        activity.findViewById(R.id.beginTime).performClick();

        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) shadowOf(picker).getView()).updateDate(2024, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView beginTime = activity.findViewById(R.id.beginTime);
        // The field may be set after the click returns, so the test waits for non-empty text.
        // Zero-based month 2 then shows as 03.
        waitFor(() -> beginTime.length() > 0);

        assertEquals("2024年03月05日", beginTime.getText().toString());
    }

    @Test
    public void settingLogsOutWhenTheExitDialogIsConfirmed() {
        String userId = login("13800000001");
        // A runners row holding the user id and access token is inserted directly. Logout must
        // remove it, so the table count afterwards is 0.
        ContentValues values = new ContentValues();
        values.put("userId", userId);
        values.put("accessToken", MainApplication.accessToken);
        SQLiteDatabase db = new Sqlite(RuntimeEnvironment.getApplication()).getWritableDatabase();
        db.insert("runners", null, values);
        Setting activity = Robolectric.buildActivity(Setting.class).setup().get();

        activity.findViewById(R.id.exit).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        waitFor(activity::isFinishing);

        // Confirming the exit dialog clears MainApplication.userId, finishes the screen and
        // returns RESULT_OK.
        assertNull(MainApplication.userId);
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "runners"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void basedOnDestinationStartsWorkForTheChosenDestination() {
        String userId = login("13800000001");
        // regionCode selects the destination list the screen loads, four entries for this region.
        MainApplication.regionCode = "100101";
        BasedOnDestination activity = Robolectric.buildActivity(BasedOnDestination.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.destinationList);
        // Both the adapter count and laid-out children are awaited, because getChildAt needs bound
        // row views.
        waitFor(() -> list.getAdapter().getItemCount() == 4 && list.getChildCount() > 0);

        assertEquals("玉泉校区1舍", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
        list.getChildAt(0).findViewById(R.id.choose).performClick();
        activity.findViewById(R.id.confirm).performClick();
        waitFor(activity::isFinishing);

        // Choosing the first destination and confirming sets the server's work state to
        // ONLINE_ACTV and MainApplication.workType to 2.
        assertEquals("ONLINE_ACTV", server.workState(userId));
        assertEquals(2, MainApplication.workType);
    }

    @Test
    public void basedOnDestinationsSliderSetsTheLimitWhereItIsLeft() {
        login("13800000001");
        MainApplication.regionCode = "100101";
        BasedOnDestination activity = Robolectric.buildActivity(BasedOnDestination.class).setup().get();
        DistanceRadiusSeekBar bar = activity.findViewById(R.id.orderNumUpperBound);
        // Bitmap.createBitmap rejects a zero size, so the bar must already be laid out. Drawing it
        // once lets it place its thumb before touches arrive.
        bar.draw(new Canvas(Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888)));
        float dp = activity.getResources().getDisplayMetrics().density;

        // The thumb starts at 28dp of the 280dp bar; it is dragged to the middle and left there.
        long time = SystemClock.uptimeMillis();
        // Coordinates are multiplied by density to convert dp to pixels. Releasing at 140dp, half
        // of the 280dp bar, must yield an upper limit of 15.
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 38 * dp, 20 * dp, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, 140 * dp, 20 * dp, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, 140 * dp, 20 * dp, 0));

        assertEquals("15", ((TextView) activity.findViewById(R.id.orderUpperLimit)).getText().toString());
    }
}
