/*
 * Follows a cancellation request from the red dots on MainActivity, through CancelOrdersActivity
 * or the sending list, into PackageDetail, where the rider agrees to or rejects the second order's
 * cancellation. The activities are moved by their controllers through pause, stop, restart and
 * resume, so each screen reloads and the dots and rows show the outcome the server recorded.
 */
package com.landevo.android.rider.delivery;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.landevo.android.rider.MainActivity;
import com.landevo.android.rider.R;
import com.landevo.android.rider.activity.order.CancelOrdersActivity;
import com.landevo.android.rider.activity.working.PackageDetail;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Cancellation requests: the merchant or the client asks to cancel an order of the rider's package. */
public class CancelOrdersTest extends DeliveryTestCase {

    @Test
    public void aConfirmedCancellationLeavesTheListAndTheRedDotsGo() {
        MainActivity main = startMain("13800000001");
        View dot = main.findViewById(R.id.cancelOrderRedCircle);
        View myDot = main.findViewById(R.id.myRedCircle);
        waitFor(() -> dot.getVisibility() == View.VISIBLE && myDot.getVisibility() == View.VISIBLE);

        main.findViewById(R.id.cancelOrder).performClick();
        // The tap only records a start-for-result, so the test builds CancelOrdersActivity from
        // that intent and pauses and stops main as a real switch would.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        mainController.pause().stop();
        ActivityController<CancelOrdersActivity> cancels = Robolectric.buildActivity(CancelOrdersActivity.class, intent).setup();
        RecyclerView list = cancels.get().findViewById(R.id.orderList);
        waitFor(() -> list.getChildCount() == 1);
        PackageDetail detail = openDetail(main, list, 0);
        ListView orders = detail.findViewById(R.id.orderDetailList);
        // Only the second order carries the request; the first row's confirmation panel stays
        // invisible.
        assertEquals(View.INVISIBLE, orders.getChildAt(0).findViewById(R.id.cancelConfirmation).getVisibility());
        orders.getChildAt(1).findViewById(R.id.agreeCancel).performClick();
        waitFor(detail::isFinishing);
        assertEquals("同意取消成功", ShadowToast.getTextOfLatestToast());

        // Cycling the cancel screen makes it reload, and with no request left it shows its empty
        // surface.
        cancels.pause().stop().restart().resume();
        waitFor(() -> cancels.get().findViewById(R.id.defaultSurface).getVisibility() == View.VISIBLE);
        cancels.pause().stop();
        // Main reloads on resume, and both dots go once no request is left.
        mainController.restart().resume();
        waitFor(() -> dot.getVisibility() == View.GONE && myDot.getVisibility() == View.GONE);
        assertEquals("ACCEPT", server.packageStatus("PK1004"));
    }

    @Test
    public void aRejectedCancellationKeepsTheOrder() {
        MainActivity main = startMain("13800000001");
        main.findViewById(R.id.sending).performClick();
        RecyclerView list = main.findViewById(R.id.orderList);
        waitFor(() -> list.getChildCount() == 1);
        PackageDetail detail = openDetail(main, list, 0);
        ((ListView) detail.findViewById(R.id.orderDetailList)).getChildAt(1).findViewById(R.id.rejectCancel).performClick();
        waitFor(detail::isFinishing);
        assertEquals("拒绝取消成功", ShadowToast.getTextOfLatestToast());

        // Main is cycled so it reloads; after the rejection the package still counts 2单, and its
        // to-confirm mark turns invisible.
        mainController.pause().stop().restart().resume();
        View dot = main.findViewById(R.id.cancelOrderRedCircle);
        waitFor(() -> dot.getVisibility() == View.GONE
                && list.getChildAt(0).findViewById(R.id.orderToConfirm).getVisibility() == View.INVISIBLE);
        assertEquals("2单", text(list.getChildAt(0), R.id.orderNum));
    }
}
