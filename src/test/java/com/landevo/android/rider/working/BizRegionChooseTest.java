/*
 * Opens BizRegionChoose from MainActivity's change button and drives either its three lists or its
 * relocate button. It then hands the finished screen's result back to MainActivity and waits for
 * the header to show the new area. Activities built separately in Robolectric are not linked, so
 * back() delivers the result with receiveResult.
 */
package com.landevo.android.rider.working;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.landevo.android.rider.AppTestCase;
import com.landevo.android.rider.MainActivity;
import com.landevo.android.rider.R;
import com.landevo.android.rider.activity.working.BizRegionChoose;
import com.landevo.android.rider.application.MainApplication;
import com.landevo.android.rider.data.CityData;
import com.landevo.android.rider.tool.ToolBox;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 4: "切换商圈" opens BizRegionChoose; the chosen business area, or the relocated one, becomes
 * the working position and MainActivity shows its name.
 */
public class BizRegionChooseTest extends AppTestCase {

    /**
     * Set by start; nowPosition, open and back all read it, so start must run first in each test.
     */
    private MainActivity activity;

    private MainActivity start(String area) {
        storeLogin("13800000001");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> nowPosition().equals(area));
        return activity;
    }

    private String nowPosition() {
        return ((TextView) activity.findViewById(R.id.nowPosition)).getText().toString();
    }

    private BizRegionChoose open() {
        activity.findViewById(R.id.change).performClick();
        return Robolectric.buildActivity(BizRegionChoose.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    /** Taps the row with this name once the list shows it. */
    private static void tap(ListView list, String name) {
        // The list may still be hidden or empty while its data loads, so the wait comes before any
        // index is read.
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((CityData) list.getAdapter().getItem(i)).name.equals(name)) {
                // Passing a null view means only the position and id reach the list's click
                // listener.
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /** The result of the finished screen goes back to MainActivity. */
    private void back(BizRegionChoose screen) {
        waitFor(screen::isFinishing);
        // A fresh intent naming BizRegionChoose serves as the request. receiveResult matches it
        // against the activity MainActivity started, to find the request code.
        Intent request = new Intent(activity, BizRegionChoose.class);
        shadowOf(activity).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void chosenAreaBecomesTheWorkingPosition() {
        start("浙大玉泉");
        BizRegionChoose screen = open();
        screen.findViewById(R.id.chooseCity).performClick();
        tap((ListView) screen.findViewById(R.id.leftList), "杭州市");
        tap((ListView) screen.findViewById(R.id.middleList), "拱墅区");
        tap((ListView) screen.findViewById(R.id.rightList), "朝晖");
        // The city and district chosen must show in position2, joined with no separator.
        assertEquals("杭州市拱墅区", ((TextView) screen.findViewById(R.id.position2)).getText().toString());
        back(screen);

        waitFor(() -> nowPosition().equals("朝晖"));
        // The chosen area's latitude and region code replace the working position, not only the
        // name shown in the header.
        assertEquals(30.2925, MainApplication.latitude, 1e-9);
        assertEquals("100201", MainApplication.regionCode);
    }

    /** Two districts tapped in quick succession: the regions of the second alone are listed. */
    @Test
    public void regionsOfTheDistrictTappedLastAreListed() {
        start("浙大玉泉");
        BizRegionChoose screen = open();
        ListView middle = screen.findViewById(R.id.middleList);
        ListView right = screen.findViewById(R.id.rightList);
        // Two districts are tapped without waiting in between. The right list must end with only
        // 朝晖, so the first district's answer must not overwrite the second.
        tap(middle, "西湖区");
        tap(middle, "拱墅区");
        waitFor(() -> right.getAdapter().getCount() == 1 && ((CityData) right.getAdapter().getItem(0)).name.equals("朝晖"));
        // The district list itself keeps its three rows.
        assertEquals(3, middle.getAdapter().getCount());
        assertEquals("杭州市拱墅区", ((TextView) screen.findViewById(R.id.position2)).getText().toString());
    }

    @Test
    public void relocateFindsTheAreaOfTheDevice() {
        // Sets the shown position to 黄龙's coordinates, the same ones WorkStateTest saves. Relocate
        // must then return the device's own area, 浙大玉泉.
        ToolBox.setPosition(RuntimeEnvironment.getApplication(), 30.27, 120.139);
        start("黄龙");
        BizRegionChoose screen = open();
        screen.findViewById(R.id.relocate).performClick();
        back(screen);

        waitFor(() -> nowPosition().equals("浙大玉泉"));
        assertEquals("100101", MainApplication.regionCode);
    }
}
