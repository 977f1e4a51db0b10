/*
 * Reaches ChooseDuration the way a rider does: stored login, MainActivity until the approved
 * status shows, its profit detail row, then ProfitDetail's chooseDuration button. Each next screen
 * is built from the intent the previous one started. pick taps a field, sets the date on the
 * dialog's DatePicker, confirms, and drains the main looper so the field's text is final when it
 * is read. The test fills the begin and end fields, then switches to month mode and fills the
 * month field.
 */
package com.landevo.android.rider.ridder;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.landevo.android.rider.AppTestCase;
import com.landevo.android.rider.MainActivity;
import com.landevo.android.rider.R;
import com.landevo.android.rider.activity.ridder.ChooseDuration;
import com.landevo.android.rider.activity.ridder.ProfitDetail;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 5: ChooseDuration, opened from the profit detail of the drawer, fills the begin and end day
 * or the month with the date picked in the time picker.
 */
public class ChooseDurationTest extends AppTestCase {

    /** Taps the field, picks the date and submits; returns the field's text. */
    private static String pick(ChooseDuration screen, int field, int year, int month, int day) {
        // The field's click must open an AlertDialog whose view is a DatePicker; otherwise the
        // casts below fail.
        screen.findViewById(field).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((DatePicker) shadowOf(picker).getView()).updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the positive button posted, so the text is updated
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) screen.findViewById(field)).getText().toString();
    }

    @Test
    public void pickedDatesFillTheDuration() {
        storeLogin("13800000001");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waiting for the approved status text makes sure MainActivity has loaded the rider before
        // the drawer row is tapped.
        waitFor(() -> texts(activity).contains("审核通过"));
        activity.findViewById(R.id.profitDetail).performClick();
        ProfitDetail profit = Robolectric.buildActivity(ProfitDetail.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        profit.findViewById(R.id.chooseDuration).performClick();
        ChooseDuration screen = Robolectric.buildActivity(ChooseDuration.class, shadowOf(profit).getNextStartedActivity()).setup().get();

        // DatePicker months are zero-based, so month 4 is shown as 05. The field shows year,
        // two-digit month and two-digit day, each followed by its Chinese unit character.
        assertEquals("2024年05月01日", pick(screen, R.id.beginTime, 2024, 4, 1));
        assertEquals("2024年05月31日", pick(screen, R.id.endTime, 2024, 4, 31));
        // Switching to month mode shows chooseOnMonth and hides chooseOnDate. The month field
        // still shows the full picked day, with month 5 appearing as 06.
        screen.findViewById(R.id.basedOnDate).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.chooseOnMonth).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.chooseOnDate).getVisibility());
        assertEquals("2024年06月30日", pick(screen, R.id.month, 2024, 5, 30));
    }
}
