/*
 * Robolectric tests of the package-detail screen opened from the on-the-way list. They cover the
 * pick-up and delivery steps against the server's package status, a second stale copy of the
 * screen, delivery photos stored in table imgs, and the phone buttons. Each test opens the tab
 * through R.id.sending, waits for orderList to fill and calls openDetail. Results are fed back to
 * MainActivity by hand with receiveResult and detailIntent, because the activities are built
 * separately. LegacyMediaStore is registered as the media-store provider so the camera flow gets a
 * content URI back, and photosKept reads the app's SQLite table directly.
 */
package com.landevo.android.rider.delivery;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.landevo.android.rider.MainActivity;
import com.landevo.android.rider.R;
import com.landevo.android.rider.activity.working.PackageDetail;
import com.landevo.android.rider.tool.database.Sqlite;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** PackageDetail: the merchants and orders of a package, pick-up, delivery, photos and calls. */
public class PackageDetailTest extends DeliveryTestCase {

    @Test
    public void thePackageIsPickedUpThenDelivered() {
        MainActivity main = startMain("13800000001");
        main.findViewById(R.id.sending).performClick();
        RecyclerView list = main.findViewById(R.id.orderList);
        // The list fills asynchronously; one row must be present before its detail is opened.
        waitFor(() -> list.getChildCount() == 1);

        PackageDetail detail = openDetail(main, list, 0);
        ListView orders = detail.findViewById(R.id.orderDetailList);
        // Rows 0 and 1 are the headings of the two merchants' orders, and row 2 carries the
        // package total of 7.5.
        assertEquals("老娘舅(玉古路店)订单", text(orders.getChildAt(0), R.id.indexOfMerchant));
        assertEquals("茶百道(求是路店)订单", text(orders.getChildAt(1), R.id.indexOfMerchant));
        assertEquals("7.5", text(orders.getChildAt(2), R.id.totalFee));
        // The first submit completes pick-up. The screen finishes itself, and the server moves
        // PK1004 to PICKED_UP.
        detail.findViewById(R.id.submit).performClick();
        waitFor(detail::isFinishing);
        assertEquals("收单成功", ShadowToast.getTextOfLatestToast());
        assertEquals("PICKED_UP", server.packageStatus("PK1004"));

        // The detail's result code is passed back by hand so that MainActivity reloads the list
        // and the row shows the delivering label.
        shadowOf(main).receiveResult(detailIntent, shadowOf(detail).getResultCode(), null);
        waitFor(() -> text(list.getChildAt(0), R.id.chooseThis).equals("配送中"));
        // Reopening builds a fresh detail from the updated package, and its submit button now
        // completes delivery.
        detail = openDetail(main, list, 0);
        assertEquals("完成配送", text(detail.getWindow().getDecorView(), R.id.submit));
        detail.findViewById(R.id.submit).performClick();
        waitFor(detail::isFinishing);
        assertEquals("配送完成", ShadowToast.getTextOfLatestToast());
        assertEquals("DELIVERED", server.packageStatus("PK1004"));
        shadowOf(main).receiveResult(detailIntent, shadowOf(detail).getResultCode(), null);
        // A delivered package leaves the on-the-way list, so no rows remain.
        waitFor(() -> list.getChildCount() == 0);
    }

    @Test
    public void aStaleScreenCannotRepeatAStep() {
        MainActivity main = startMain("13800000001");
        main.findViewById(R.id.sending).performClick();
        RecyclerView list = main.findViewById(R.id.orderList);
        waitFor(() -> list.getChildCount() == 1);
        PackageDetail detail = openDetail(main, list, 0);
        // A second detail is built from the same intent before either screen submits, so it still
        // offers the pick-up step.
        PackageDetail stale = Robolectric.buildActivity(PackageDetail.class, detailIntent).setup().get();

        detail.findViewById(R.id.submit).performClick();
        waitFor(detail::isFinishing);
        // The stale screen asks for pick-up again. The server refuses, and the screen hides its
        // indicator and stays open. The status stays PICKED_UP.
        stale.findViewById(R.id.submit).performClick();
        waitFor(() -> "包裹当前状态不能进行此操作".equals(ShadowToast.getTextOfLatestToast())
                && stale.findViewById(R.id.indicator).getVisibility() == View.GONE);
        assertFalse(stale.isFinishing());
        assertEquals("PICKED_UP", server.packageStatus("PK1004"));
    }

    @Test
    public void deliveryPhotosAreKeptInTableImgsAndDeletedAgain() throws Exception {
        // The provider is registered under the media-store authority so that inserting a new image
        // returns a content URI.
        Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
        // The package manager is given an activity that answers ACTION_IMAGE_CAPTURE in the
        // default category; without it the capture intent would resolve to nothing.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(camera, capture);
        MainActivity main = startMain("13800000001");
        main.findViewById(R.id.sending).performClick();
        RecyclerView list = main.findViewById(R.id.orderList);
        waitFor(() -> list.getChildCount() == 1);
        PackageDetail detail = openDetail(main, list, 0);
        ListView orders = detail.findViewById(R.id.orderDetailList);

        // Unfolding the first order shows its photo grid, which holds a single cell at first.
        orders.getChildAt(0).findViewById(R.id.unfoldRelativeLayout).performClick();
        waitFor(() -> photos(orders).getChildCount() == 1);
        photos(orders).getChildAt(0).findViewById(R.id.addPhoto).performClick();
        // The capture request is taken from the started-for-result queue and answered with
        // RESULT_OK, as a camera app would answer it.
        ShadowActivity.IntentForResult shot = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        shadowOf(detail).receiveResult(shot.intent, Activity.RESULT_OK, null);
        // The new photo adds a second cell. Its path, runner_image_ followed by digits and .jpg,
        // is stored in imgs for order OD2006.
        waitFor(() -> photos(orders).getChildCount() == 2);
        List<String> kept = photosKept("OD2006");
        assertEquals(1, kept.size());
        assertTrue(kept.get(0).matches(".*/runner_image_\\d+\\.jpg"));
        // The test creates the file at the stored path itself, so that the delete below can be
        // checked against a real file on disk.
        File photo = new File(kept.get(0));
        photo.getParentFile().mkdirs();
        assertTrue("the camera app writes the photo", photo.createNewFile());

        // Deleting cell 0 removes the row from imgs and the file from disk, leaving one cell in
        // the grid.
        photos(orders).getChildAt(0).findViewById(R.id.delete).performClick();
        waitFor(() -> photos(orders).getChildCount() == 1);
        assertEquals(0, photosKept("OD2006").size());
        assertFalse(photo.exists());
    }

    @Test
    public void phoneButtonsCallTheMerchantOrTheClientOrAskForTheNumber() {
        MainActivity main = startMain("13800000001");
        startWork(main);
        RecyclerView pool = main.findViewById(R.id.verticalList);
        // After startWork, the test waits until the third pool row's button begins with the grab
        // label.
        waitFor(() -> pool.getChildCount() == 3 && text(pool.getChildAt(2), R.id.chooseThis).startsWith("抢单"));
        // Grabbing the third package and confirming the dialog moves PK1002 to ACCEPT, which gives
        // the rider two packages on the way.
        pool.getChildAt(2).findViewById(R.id.chooseThis).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        waitFor(() -> "ACCEPT".equals(server.packageStatus("PK1002")));
        main.findViewById(R.id.sending).performClick();
        RecyclerView list = main.findViewById(R.id.orderList);
        waitFor(() -> list.getChildCount() == 2);
        PackageDetail detail = openDetail(main, list, 0);
        ListView orders = detail.findViewById(R.id.orderDetailList);

        // For the first order both buttons dial at once; each click yields a started activity with
        // a tel: URI.
        orders.getChildAt(0).findViewById(R.id.merchantPhone).performClick();
        assertEquals("tel:057188000001", shadowOf(detail).getNextStartedActivity().getData().toString());
        orders.getChildAt(0).findViewById(R.id.clientPhone).performClick();
        assertEquals("tel:13900000003", shadowOf(detail).getNextStartedActivity().getData().toString());
        // The second order's client button opens a dialog instead of dialing, and the number typed
        // there is the one dialed after agree.
        orders.getChildAt(1).findViewById(R.id.clientPhone).performClick();
        Dialog reminder = ShadowDialog.getLatestDialog();
        ((EditText) reminder.findViewById(R.id.phoneEdit)).setText("13900000004");
        reminder.findViewById(R.id.agree).performClick();
        assertEquals("tel:13900000004", shadowOf(detail).getNextStartedActivity().getData().toString());
    }

    /**
     * The device's media store as it serves an app targeting API 28 (legacy storage): it takes the
     * file path of a new image.
     */
    public static class LegacyMediaStore extends ContentProvider {
        /**
         * This is the insert counter; each new image gets the next id, starting at 1.
         */
        private long rows;

        @Override
        public boolean onCreate() {
            // Returning true reports that the provider loaded.
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Pre-increment gives the first insert uri/1 and the second uri/2. The values are
            // ignored, so nothing about the image is kept here.
            return ContentUris.withAppendedId(uri, ++rows);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * Returns the photo grid of the first order row; the order list must already be laid out, or
     * getChildAt(0) is null.
     */
    private static GridView photos(ListView orders) {
        return orders.getChildAt(0).findViewById(R.id.photos);
    }

    /** The photo paths that table imgs keeps for the order. */
    private static List<String> photosKept(String orderId) {
        // Opens the app's own database helper on the test application and reads imgs directly, so
        // the assertion sees what the screen stored.
        SQLiteDatabase db = new Sqlite(RuntimeEnvironment.getApplication()).getReadableDatabase();
        Cursor cursor = db.rawQuery("select imgUrl from imgs where orderId=?", new String[]{orderId});
        List<String> paths = new ArrayList<>();
        while (cursor.moveToNext()) {
            paths.add(cursor.getString(0));
        }
        // Cursor and database are both closed so that the repeated calls in one test leave no
        // handles open.
        cursor.close();
        db.close();
        return paths;
    }
}
