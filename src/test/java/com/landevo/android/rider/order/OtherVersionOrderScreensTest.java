package com.landevo.android.rider.order;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.landevo.android.rider.AppTestCase;
import com.landevo.android.rider.R;
import com.landevo.android.rider.activity.order.CancelOrders;
import com.landevo.android.rider.activity.order.PackageDetail;
import com.landevo.android.rider.activity.working.OrderDetail;
import com.landevo.android.rider.application.MainApplication;
import com.landevo.android.rider.tool.GenData;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The other versions' order screens, each started directly as its callers would start it, against
 * the server replacement; rider U10001 holds package PK1004 in ACCEPT with one cancellation to
 * confirm.
 */
public class OtherVersionOrderScreensTest extends AppTestCase {

    private void login(String mobile) {
        MainApplication.userId = server.userIdOf(mobile);
        MainApplication.accessToken = server.issueToken(MainApplication.userId);
        MainApplication.wetherLogin = true;
    }

    /** The "package" extra the package lists give: the server's package as GenData reads it. */
    private Intent packageIntent(Class<? extends Activity> screen, String packageId) throws Exception {
        JSONArray data = MainApplication.packageController.getPackage(packageId, "30.265", "120.123");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        intent.putExtra("package", GenData.GenPackageData(data.getJSONObject(0)));
        return intent;
    }

    @Test
    public void cancelOrdersListsThePackagesWithACancellationToConfirm() {
        login("13800000001");
        CancelOrders activity = Robolectric.buildActivity(CancelOrders.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.orderList);
        waitFor(() -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);

        assertEquals(1, list.getAdapter().getItemCount());
        String texts = texts(activity);
        assertTrue(texts, texts.contains("老娘舅(玉古路店),茶百道(求是路店)\n2单"));
        assertTrue(texts, texts.contains("收单中"));
    }

    @Test
    public void packageDetailFinishesThePickUp() throws Exception {
        login("13800000001");
        PackageDetail activity = Robolectric.buildActivity(PackageDetail.class, packageIntent(PackageDetail.class, "PK1004")).setup().get();
        String texts = texts(activity);
        assertTrue(texts, texts.contains("外卖单详情") && texts.contains("收单中"));

        activity.findViewById(R.id.submit).performClick();
        waitFor(activity::isFinishing);

        assertEquals("收单成功", ShadowToast.getTextOfLatestToast());
        assertEquals("PICKED_UP", server.packageStatus("PK1004"));
    }

    @Test
    public void orderDetailFinishesTheDelivery() throws Exception {
        login("13800000001");
        MainApplication.packageController.setPackageState("PK1004", "PICKED_UP");
        OrderDetail activity = Robolectric.buildActivity(OrderDetail.class, packageIntent(OrderDetail.class, "PK1004")).setup().get();
        assertTrue(texts(activity).contains("完成配送"));

        activity.findViewById(R.id.submit).performClick();
        waitFor(activity::isFinishing);

        assertEquals("配送完成", ShadowToast.getTextOfLatestToast());
        assertEquals("DELIVERED", server.packageStatus("PK1004"));
    }
}
