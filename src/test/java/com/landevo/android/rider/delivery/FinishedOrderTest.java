/*
 * Checks the finished tab: MainActivity's total reads 1, the tab lists today's one delivered
 * package with merchant, address, income and a HH:MM time, and its detail opens as delivered with
 * a delivery time and closes on submit. Load-more with no position is checked through the shared
 * helper.
 */
package com.landevo.android.rider.delivery;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.landevo.android.rider.MainActivity;
import com.landevo.android.rider.R;
import com.landevo.android.rider.activity.working.PackageDetail;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Finished: today's delivered packages, their number on the tab. */
public class FinishedOrderTest extends DeliveryTestCase {

    @Test
    public void finishedListsTodaysDeliveriesWithTheirTotalOnTheTab() {
        MainActivity main = startMain("13800000001");
        TextView total = main.findViewById(R.id.totalSendNum);
        waitFor(() -> total.getText().toString().equals("1"));
        main.findViewById(R.id.finish).performClick();
        RecyclerView list = main.findViewById(R.id.finishedList);
        waitFor(() -> list.getChildCount() == 1);

        View row = list.getChildAt(0);
        assertEquals("一品面馆", text(row, R.id.sourceNum));
        assertEquals("玉泉校区1舍", text(row, R.id.clientPosition));
        assertEquals("5.0", text(row, R.id.income));
        assertEquals("已送达", text(row, R.id.chooseThis));
        assertTrue(text(row, R.id.finishedTime).matches("\\d\\d:\\d\\d"));

        row.findViewById(R.id.orderDetail).performClick();
        // Unlike openDetail, this row starts PackageDetail with a plain start rather than for a
        // result, so the next started activity is read.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        PackageDetail detail = Robolectric.buildActivity(PackageDetail.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("已送达", text(detail.getWindow().getDecorView(), R.id.orderStatus));
        assertTrue(text(detail.getWindow().getDecorView(), R.id.leftTime).startsWith("送达时间:"));
        detail.findViewById(R.id.submit).performClick();
        // Submit here just finishes the detail.
        assertTrue(detail.isFinishing());
    }

    @Test
    public void eachLoadMoreWithoutAFixSaysSo() throws Exception {
        assertEachLoadMoreWithoutAFixSaysSo(R.id.finish, R.id.finishedList);
    }
}
