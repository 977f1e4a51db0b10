/*
 * Robolectric tests of the home-page pool list. Each test starts MainActivity with the mobile
 * given to startMain and waits for the RecyclerView verticalList to lay out its three rows. It
 * then checks row text, the count-down, the pull-to-refresh banner or load-more logging. Rows are
 * read by position, so the assertions depend on the order the adapter gives them. Two tests change
 * expiredAt in the adapter's public datas list and then poll with waitFor until the row's own
 * timer redraws it.
 */
package com.landevo.android.rider.delivery;

import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.landevo.android.rider.MainActivity;
import com.landevo.android.rider.R;
import com.landevo.android.rider.adapter.homepage.HomePageSendingListAdapter;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The home page: the packages to grab in the rider's area. */
public class HomePageTest extends DeliveryTestCase {

    @Test
    public void homePageListsThePackagesToGrabNearestFirst() {
        MainActivity main = startMain("13800000001");
        RecyclerView list = main.findViewById(R.id.verticalList);
        // Rows appear only after the pool is fetched, so the child count is polled rather than
        // read at once.
        waitFor(() -> list.getChildCount() == 3);

        View nearest = list.getChildAt(0);
        assertEquals("一品面馆", text(nearest, R.id.merchantNum));
        assertEquals("玉泉教学主楼", text(nearest, R.id.destinationAddress));
        assertEquals("￥3.5", text(nearest, R.id.income));
        // The count-down is minutes and seconds. The regex accepts 44 or 45 minutes, so the check
        // still passes if a minute boundary falls between loading and reading.
        assertTrue(text(nearest, R.id.publishTime).matches("4[45]:\\d\\d"));
        assertEquals("未开工", text(nearest, R.id.chooseThis));
        assertEquals("老娘舅(玉古路店),一品面馆", text(list.getChildAt(1), R.id.merchantNum));
        assertEquals("老娘舅(玉古路店),茶百道(求是路店)", text(list.getChildAt(2), R.id.merchantNum));
        // Only the third row is expected to show the gift-money marker.
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.giftMoney).getVisibility());
    }

    @Test
    public void countDownsRunOutAndExpiredPackagesLeaveTheList() {
        MainActivity main = startMain("13800000001");
        RecyclerView list = main.findViewById(R.id.verticalList);
        waitFor(() -> list.getChildCount() == 3);

        // The expiry of the nearest package comes near, as time would bring it.
        ((HomePageSendingListAdapter) list.getAdapter()).datas.get(0).expiredAt = String.valueOf(System.currentTimeMillis() + 3000);
        // With expiry set three seconds ahead, the poll may catch 00:02, 00:01 or 00:00. After
        // that the expired package is dropped, and the former second row moves to position 0.
        waitFor(() -> text(list.getChildAt(0), R.id.publishTime).matches("00:0[0-2]"));
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("老娘舅(玉古路店),一品面馆", text(list.getChildAt(0), R.id.merchantNum));
    }

    @Test
    public void aPackageWithoutExpiryShowsNoCountDown() {
        MainActivity main = startMain("13800000001");
        RecyclerView list = main.findViewById(R.id.verticalList);
        waitFor(() -> list.getChildCount() == 3);

        // The row showed a count-down; its package comes without expiry, as the server sends "null".
        ((HomePageSendingListAdapter) list.getAdapter()).datas.get(0).expiredAt = "null";
        // The literal string "null", not a Java null, is what makes the row clear its count-down
        // to empty text.
        waitFor(() -> text(list.getChildAt(0), R.id.publishTime).isEmpty());
    }

    @Test
    public void aPullRefreshesTheBannerOfOrdersNotYetPackedWhichTheDrawerFades() {
        MainActivity main = startMain("13800000001");
        RecyclerView list = main.findViewById(R.id.verticalList);
        TextView banner = main.findViewById(R.id.unPacked);
        waitFor(() -> list.getChildCount() == 3);
        // The banner stays hidden until a pull fetches the forecast of orders not yet packed.
        assertEquals(View.GONE, banner.getVisibility());

        // A positive drag pulls the list down to refresh; the negative drags in the last test move
        // it the other way, toward load-more.
        drag(list, 300);
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        // The two forecast lines come as one text with a blank line, two newlines, between them.
        assertEquals("待发包订单预告：女生上楼订单1单\n\n待发包订单预告：其他订单1单", banner.getText().toString());

        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // The drawer is opened and closed without animation, so the banner's alpha goes straight
        // to 0 and back to 1, and exact equality with zero tolerance holds.
        drawer.openDrawer(Gravity.START, false);
        assertEquals(0f, banner.getAlpha(), 0f);
        drawer.closeDrawer(Gravity.START, false);
        assertEquals(1f, banner.getAlpha(), 0f);
    }

    @Test
    public void aLoadMoreWithoutAFixLeavesTheNextOneFree() throws Exception {
        MainActivity main = startMain("13800000001");
        RecyclerView list = main.findViewById(R.id.verticalList);
        waitFor(() -> list.getChildCount() == 3);

        // The base-class helper is called with null, and its return is handed back to it after the
        // first drag. The second drag must still reach the load-more path, which the test observes
        // as a log entry under the tag SENDINGFOOD.
        Object fix = fix(null);
        drag(list, -300);
        fix(fix);
        drag(list, -300);
        waitFor(() -> !ShadowLog.getLogsForTag("SENDINGFOOD").isEmpty());
    }
}
