/*
 * Robolectric tests of the on-the-way tab, opened with R.id.sending before orderList is polled for
 * its single row. They check the row's text, the detail it opens, load-more through a shared
 * base-class assertion, and a package whose expiry becomes the string "null".
 */
package com.landevo.android.rider.delivery;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.landevo.android.rider.MainActivity;
import com.landevo.android.rider.R;
import com.landevo.android.rider.adapter.homepage.OnGoingOrderListAdpater;
import com.landevo.android.rider.activity.working.PackageDetail;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** On the way: the rider's packages being collected or delivered. */
public class SendingOrderTest extends DeliveryTestCase {

    @Test
    public void onTheWayListsTheRidersPackagesAndOpensTheirDetail() {
        MainActivity main = startMain("13800000001");
        main.findViewById(R.id.sending).performClick();
        RecyclerView list = main.findViewById(R.id.orderList);
        waitFor(() -> list.getChildCount() == 1);

        View row = list.getChildAt(0);
        assertEquals("老娘舅(玉古路店),茶百道(求是路店)", text(row, R.id.sourceNum));
        assertEquals("2单", text(row, R.id.orderNum));
        assertEquals("玉泉校区10舍", text(row, R.id.clientPosition));
        // Time left is minutes and seconds after the label. Either 19 or 20 minutes is accepted,
        // so a minute boundary between loading and reading does not fail the check.
        assertTrue(text(row, R.id.leftTime).matches("剩余(19|20):\\d\\d"));
        assertEquals("收单中", text(row, R.id.chooseThis));
        // The to-confirm marker is visible while the package is still being collected.
        assertEquals(View.VISIBLE, row.findViewById(R.id.orderToConfirm).getVisibility());

        PackageDetail detail = openDetail(main, list, 0);
        assertEquals("收单中", text(detail.getWindow().getDecorView(), R.id.orderStatus));
        assertEquals("完成收单", text(detail.getWindow().getDecorView(), R.id.submit));
    }

    @Test
    public void eachLoadMoreWithoutAFixSaysSo() throws Exception {
        // The shared base-class assertion is given the tab button and the list it should drive.
        assertEachLoadMoreWithoutAFixSaysSo(R.id.sending, R.id.orderList);
    }

    @Test
    public void aPackageWithoutExpiryShowsNoTimeLeft() {
        MainActivity main = startMain("13800000001");
        main.findViewById(R.id.sending).performClick();
        RecyclerView list = main.findViewById(R.id.orderList);
        // The wait also requires the time-left label to be showing first, so the empty text
        // checked later is a change made by the row's timer.
        waitFor(() -> list.getChildCount() == 1 && text(list.getChildAt(0), R.id.leftTime).startsWith("剩余"));

        // The row showed the time left; its package comes without expiry, as the server sends "null".
        ((OnGoingOrderListAdpater) list.getAdapter()).datas.get(0).expiredAt = "null";
        // The literal string "null" makes the row clear its time-left text.
        waitFor(() -> text(list.getChildAt(0), R.id.leftTime).isEmpty());
    }
}
