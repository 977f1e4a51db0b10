/*
 * Checks how dispatch offers reach the rider: a broadcast shaped as JPush or Aliyun push sends it
 * carries the server's offer JSON to the app's receivers. The receivers forward it inside the app
 * to MainActivity, and an AutoReceiveOrderDialog lists each offer with its income, merchants,
 * destination and a countdown. Accepting and declining are checked by the package status on the
 * test server, and expiry by the list emptying. Tests that open the dialog end with settle,
 * because its pruning thread outlives it and uses the static semaphore whose single permit must be
 * free again.
 */
package com.landevo.android.rider.delivery;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.landevo.android.rider.MainActivity;
import com.landevo.android.rider.R;
import com.landevo.android.rider.dialog.AutoReceiveOrderDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Auto-dispatch: the server offers a package by push; the rider accepts or declines it in time. */
public class AutoDispatchTest extends DeliveryTestCase {

    @Test
    public void aJPushOfferIsShownWithItsCountDownAndAccepted() throws InterruptedException {
        startMain("13800000001");
        jpush(server.dispatchOffer("PK1001", "U10001", 5));
        ListView offers = offers();
        waitFor(() -> offers.getChildCount() == 1);
        assertForwardedInsideTheApp();

        View offer = offers.getChildAt(0);
        assertEquals("￥6.5", text(offer, R.id.income));
        assertEquals("老娘舅(玉古路店)、一品面馆", text(offer, R.id.merchantName));
        assertEquals("玉泉校区1舍", text(offer, R.id.destinationAddress));
        String countDown = text(offer, R.id.confirm);
        // The button reads 确定, a line break and two digits with s in parentheses; the row is read
        // anew inside the wait, and the text changing shows the countdown ticks.
        assertTrue(countDown.matches("确定\n\\(\\d\\ds\\)"));
        waitFor(() -> !text(offers.getChildAt(0), R.id.confirm).equals(countDown));

        offers.getChildAt(0).findViewById(R.id.confirm).performClick();
        // Once its one offer is handled the dialog closes, and by then the server has recorded
        // ACCEPT.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("ACCEPT", server.packageStatus("PK1001"));
        settle();
    }

    @Test
    public void anAliyunOfferSoundsAndIsDeclined() throws InterruptedException {
        // The ring volume is set above zero, and media info with a 1000 ms duration is registered
        // for the raw auto_order sound so the shadow player can prepare and start it. The create
        // listener collects each player so the test can see one reach STARTED.
        Context app = RuntimeEnvironment.getApplication();
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        Uri sound = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.auto_order);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        startMain("13800000001");

        // This is the Aliyun notification action: the offer JSON is quoted as a string under
        // payload inside extraMap, and the package is set so only this app receives it.
        Intent push = new Intent("com.alibaba.sdk.android.push.NOTIFICATION");
        push.setPackage(app.getPackageName());
        push.putExtra("title", "新派单");
        push.putExtra("summary", "有新的派单");
        push.putExtra("extraMap", "{\"payload\":" + JSONObject.quote(server.dispatchOffer("PK1002", "U10001", 5)) + "}");
        app.sendBroadcast(push);
        ListView offers = offers();
        waitFor(() -> offers.getChildCount() == 1);
        waitFor(() -> players.stream().anyMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED));
        assertForwardedInsideTheApp();

        // Declining puts the package back to TB_PICK rather than leaving it with the rider.
        offers.getChildAt(0).findViewById(R.id.delete).performClick();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("TB_PICK", server.packageStatus("PK1002"));
        settle();
    }

    @Test
    public void anOfferLeavesTheListWhenItExpires() throws InterruptedException {
        startMain("13800000001");
        // This offer is shown and then leaves with no tap at all; the dialog closes on its own
        // with an empty list.
        jpush(server.dispatchOffer("PK1003", "U10001", 0));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AutoReceiveOrderDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        waitFor(() -> !dialog.isShowing());
        assertEquals(0, ((ListView) dialog.findViewById(R.id.orderList)).getAdapter().getCount());
        settle();
    }

    /** A JPush notification opened without extra data opens the main screen. */
    @Test
    public void aJPushNotificationWithoutExtrasOpensMain() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED");
        intent.setPackage(app.getPackageName());
        intent.putExtra("cn.jpush.android.NOTIFICATION_CONTENT_TITLE", "新订单");
        app.sendBroadcast(intent);
        // Running the main looper lets the receiver finish, so the start of MainActivity is
        // recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** The receivers hand the payload on to MainActivity by a broadcast that only this app receives. */
    private static void assertForwardedInsideTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> forwarded = new ArrayList<>();
        // Only broadcasts with MainActivity's action are kept; there must be at least one, and
        // each must name this package.
        shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> MainActivity.MESSAGE_RECEIVED_ACTION.equals(intent.getAction())).forEach(forwarded::add);
        assertFalse(forwarded.isEmpty());
        forwarded.forEach(intent -> assertEquals(app.getPackageName(), intent.getPackage()));
    }

    @Test
    public void theOtherVersionsOfferListKeepsDroppingExpiredOffers() throws Exception {
        MainActivity main = startMain("13800000001");
        // The name is written in full because the imported AutoReceiveOrderDialog is a different
        // class with the same simple name.
        com.landevo.android.rider.dialog.autoreceive.AutoReceiveOrderDialog dialog =
                new com.landevo.android.rider.dialog.autoreceive.AutoReceiveOrderDialog(main, new Handler(Looper.getMainLooper()));
        JSONObject offer = new JSONObject(server.dispatchOffer("PK1003", "U10001", 5));
        // expireDate is replaced by epoch milliseconds 2.5 s ahead, written as a string, so the
        // offer is present at first and must be removed while the dialog stays open.
        offer.put("expireDate", String.valueOf(System.currentTimeMillis() + 2500));
        dialog.addData(offer);
        assertEquals(1, dialog.getCount());

        waitFor(() -> dialog.getCount() == 0);
        dialog.dismiss();
    }

    /** Delivers the custom message as the JPush service does. */
    private static void jpush(String message) {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED");
        // With the category and package both set to this app, the broadcast matches only its own
        // receiver; EXTRA marks the event as AUTO_ORDER_CONFIRM.
        intent.addCategory(app.getPackageName());
        intent.setPackage(app.getPackageName());
        intent.putExtra("cn.jpush.android.MESSAGE", message);
        intent.putExtra("cn.jpush.android.EXTRA", "{\"pushEventType\":\"AUTO_ORDER_CONFIRM\"}");
        app.sendBroadcast(intent);
    }

    /** The offer list of the AutoReceiveOrderDialog, once it shows. */
    private static ListView offers() {
        // Checking isShowing keeps a dialog from an earlier offer that has since closed from being
        // taken.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AutoReceiveOrderDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.findViewById(R.id.orderList);
    }

    /**
     * Lets the pruning thread of the closed dialog end, its last pass handled: after that no pass
     * takes the permit any more.
     */
    private static void settle() throws InterruptedException {
        // It waits 1.5 s by the clock through waitFor, then sleeps another 1.1 s so a pass already
        // under way can return its permit; one free permit shows none is still held.
        long end = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > end);
        Thread.sleep(1100);
        assertEquals(1, AutoReceiveOrderDialog.semaphore.availablePermits());
    }
}
