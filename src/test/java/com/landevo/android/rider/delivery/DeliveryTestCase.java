package com.landevo.android.rider.delivery;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.landevo.android.rider.AppTestCase;
import com.landevo.android.rider.MainActivity;
import com.landevo.android.rider.R;
import com.landevo.android.rider.activity.working.PackageDetail;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of the packages begin on MainActivity with a seeded rider's stored login; a tall screen
 * leaves room for the rows of its lists.
 */
@Config(qualifiers = "h1200dp")
public abstract class DeliveryTestCase extends AppTestCase {

    protected ActivityController<MainActivity> mainController;

    /** The Intent of the PackageDetail last opened by openDetail. */
    protected Intent detailIntent;

    /** MainActivity started with the stored login of the seeded rider, once its header shows the rider. */
    protected MainActivity startMain(String mobile) {
        storeLogin(mobile);
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        TextView status = main.findViewById(R.id.status);
        waitFor(() -> status.getText().toString().equals("审核通过"));
        return main;
    }

    /** Starts manual work: the start button, then "manual" in ChooseWorkType. */
    protected void startWork(MainActivity main) {
        main.findViewById(R.id.begin).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.manual).performClick();
        TextView beginText = main.findViewById(R.id.beginText);
        waitFor(() -> beginText.getText().toString().equals("手工接单"));
    }

    /** Taps the row of a list of packages and opens the PackageDetail that MainActivity starts for it. */
    protected PackageDetail openDetail(MainActivity main, RecyclerView list, int row) {
        list.getChildAt(row).findViewById(R.id.orderDetail).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        detailIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(PackageDetail.class, detailIntent).setup().get();
    }

    /** The text of the TextView with this id under the view. */
    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The texts of the visible TextViews of the dialog, one a line. */
    protected static String texts(Dialog dialog) {
        return texts(dialog.getWindow().getDecorView());
    }

    /** A finger drag over the view by dy pixels (down when positive). */
    protected static void drag(View view, float dy) {
        long time = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, x, y + dy / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    /** Opens the tab with its one row; without a fix, each of two load-mores of its list says so. */
    protected void assertEachLoadMoreWithoutAFixSaysSo(int tab, int listId) throws Exception {
        MainActivity main = startMain("13800000001");
        main.findViewById(tab).performClick();
        RecyclerView list = main.findViewById(listId);
        waitFor(() -> list.getChildCount() == 1);

        fix(null);
        int toasts = ShadowToast.shownToastCount();
        drag(list, -300);
        drag(list, -300);
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertEquals("定位失败", ShadowToast.getTextOfLatestToast());
    }
}
