/*
 * Starts the order screens directly, with the intent their callers would build, and checks them
 * against the test server's package state. packageIntent fetches a package through
 * MainApplication.packageController at fixed coordinates and puts element 0, converted by GenData,
 * into the "package" extra. Tests tap a screen's submit button, wait for the screen to finish,
 * then read the resulting toast and the server's package status or rider. The cancellation list
 * test follows a row tap through MainActivity's started-for-result intent into the package detail
 * screen.
 */
package com.landevo.android.rider.order;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.landevo.android.rider.AppTestCase;
import com.landevo.android.rider.MainActivity;
import com.landevo.android.rider.R;
import com.landevo.android.rider.account.AccountTest;
import com.landevo.android.rider.activity.order.CancelOrders;
import com.landevo.android.rider.activity.order.PackageDetail;
import com.landevo.android.rider.activity.working.OrderDetail;
import com.landevo.android.rider.application.MainApplication;
import com.landevo.android.rider.tool.GenData;
import com.landevo.android.rider.view.OrderView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The other versions' order screens, each started directly as its callers would start it, against
 * the server replacement; rider U10001 holds package PK1004 in ACCEPT with one cancellation to
 * confirm.
 */
public class OtherVersionOrderScreensTest extends AppTestCase {

    /** The "package" extra the package lists give: the server's package as GenData reads it. */
    private Intent packageIntent(Class<? extends Activity> screen, String packageId) throws Exception {
        // Coordinates are fixed at 30.265, 120.123; only element 0 of the returned array is used,
        // so the package id must yield at least one entry or getJSONObject throws.
        JSONArray data = MainApplication.packageController.getPackage(packageId, "30.265", "120.123");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        intent.putExtra("package", GenData.GenPackageData(data.getJSONObject(0)));
        return intent;
    }

    /** The express package PK1004 gets its own colours and badge; its row opens 代拿单详情 with each order's notes. */
    @Test
    public void cancelOrdersListsThePackagesWithACancellationToConfirm() {
        storeLogin("13800000001");
        // The row tap is later read as a start-for-result on main, so main must exist before
        // CancelOrders is built.
        MainActivity main = AccountTest.main();
        CancelOrders activity = Robolectric.buildActivity(CancelOrders.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.orderList);
        // Waits for both adapter items and laid-out children, because getChildAt(0) below needs a
        // row view and not just data.
        waitFor(() -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);

        // Only PK1004 has a cancellation to confirm, so the list holds exactly one row.
        assertEquals(1, list.getAdapter().getItemCount());
        String texts = texts(activity);
        assertTrue(texts, texts.contains("老娘舅(玉古路店),茶百道(求是路店)\n2单"));
        assertTrue(texts, texts.contains("收单中"));
        View row = list.getChildAt(0);
        // The express package's row background must equal the exact ARGB colour asserted, and its
        // type badge must be visible.
        assertEquals(0xfffff8dd, ((ColorDrawable) row.findViewById(R.id.orderDetail).getBackground()).getColor());
        assertEquals(View.VISIBLE, row.findViewById(R.id.orderType).getVisibility());

        row.findViewById(R.id.orderDetail).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        // The detail screen is built from the intent main recorded, as the system would deliver
        // it.
        PackageDetail detail = Robolectric.buildActivity(PackageDetail.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        assertTrue(texts(detail).contains("代拿单详情"));
        View order = ((ListView) detail.findViewById(R.id.orderDetailList)).getChildAt(0);
        assertEquals(View.VISIBLE, order.findViewById(R.id.memoLayout).getVisibility());
        // Memo, express address and time are joined with single spaces so the three fields are
        // compared at once.
        assertEquals("代取快递：中通 3-2-1015 玉泉校区菜鸟驿站 今天 18:00前", String.join(" ",
                ((TextView) order.findViewById(R.id.memo_string)).getText(), ((TextView) order.findViewById(R.id.expressAddress)).getText(),
                ((TextView) order.findViewById(R.id.expressTime)).getText()));
    }

    /**
     * Each detail screen grabs a waiting package and closes with RESULT_OK; a screen of the same
     * package opened before the grab fails, hides its indicator and stays open.
     */
    @Test
    public void grabClosesTheDetailScreensOnlyWhenItSucceeds() throws Exception {
        storeLogin("13800000001");
        MainActivity main = AccountTest.main();
        // Work starts in manual mode first; grabbing is tried only once beginText reads 手工接单.
        main.findViewById(R.id.begin).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.manual).performClick();
        waitFor(() -> ((TextView) main.findViewById(R.id.beginText)).getText().toString().equals("手工接单"));
        List<Class<? extends Activity>> screens = List.of(PackageDetail.class, OrderDetail.class,
                com.landevo.android.rider.activity.working.PackageDetail.class);
        String[] packages = {"PK1001", "PK1002", "PK1003"};
        for (int i = 0; i < 3; i++) {
            // other is the next screen in cyclic order; for example i = 2 pairs
            // working.PackageDetail with order.PackageDetail, so each of the three screens grabs
            // once and goes stale once.
            Class<? extends Activity> type = screens.get(i), other = screens.get((i + 1) % 3);
            // The stale screen is built before the grab, so its data still shows the package as
            // free.
            Activity stale = Robolectric.buildActivity(other, packageIntent(other, packages[i])).setup().get();
            Activity screen = Robolectric.buildActivity(type, packageIntent(type, packages[i])).setup().get();
            screen.findViewById(R.id.submit).performClick();
            waitFor(screen::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
            // The server must now hold the package for the logged-in rider U10001.
            assertEquals("U10001", server.packageRider(packages[i]));

            stale.findViewById(R.id.submit).performClick();
            // The failed grab must show 抢单失败 and hide the progress indicator; the next line checks
            // that the stale screen did not close.
            waitFor(() -> "抢单失败".equals(ShadowToast.getTextOfLatestToast()) && stale.findViewById(R.id.indicator).getVisibility() == View.GONE);
            assertFalse(stale.isFinishing());
        }
    }

    @Test
    public void packageDetailFinishesThePickUp() throws Exception {
        login("13800000001");
        // PK1004 is in ACCEPT for this rider, so submit here is the pick-up step.
        PackageDetail activity = Robolectric.buildActivity(PackageDetail.class, packageIntent(PackageDetail.class, "PK1004")).setup().get();
        String texts = texts(activity);
        assertTrue(texts, texts.contains("代拿单详情") && texts.contains("收单中"));

        activity.findViewById(R.id.submit).performClick();
        waitFor(activity::isFinishing);

        assertEquals("收单成功", ShadowToast.getTextOfLatestToast());
        // The server status must have moved from ACCEPT to PICKED_UP.
        assertEquals("PICKED_UP", server.packageStatus("PK1004"));
    }

    @Test
    public void orderDetailFinishesTheDelivery() throws Exception {
        login("13800000001");
        // PK1004 is moved to PICKED_UP through the app's controller before the screen reads it, so
        // OrderDetail offers the delivery step.
        MainApplication.packageController.setPackageState("PK1004", "PICKED_UP");
        OrderDetail activity = Robolectric.buildActivity(OrderDetail.class, packageIntent(OrderDetail.class, "PK1004")).setup().get();
        assertTrue(texts(activity).contains("完成配送"));

        activity.findViewById(R.id.submit).performClick();
        waitFor(activity::isFinishing);

        assertEquals("配送完成", ShadowToast.getTextOfLatestToast());
        assertEquals("DELIVERED", server.packageStatus("PK1004"));
    }

    @Test
    public void theOrderViewTakesItsColourAttributes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.hitColor, "#ffff4081").addAttribute(R.attr.missColor, "#ffffffff").build();
        // No assertion: the test passes when the constructor reads both colour attributes without
        // throwing.
        new OrderView(activity, attrs);
    }
}
