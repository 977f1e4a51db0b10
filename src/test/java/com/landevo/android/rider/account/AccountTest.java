/*
 * Drives the rider's account screens from MainActivity against the test server. Helpers open the
 * main screen, follow the activity that each click started and wait for asynchronous loads to
 * finish. The tests then compare the shown figures, record rows and list paging with the server's
 * seeded state. Changes to that state, such as settlePackage or direct withdrawals, are made
 * before the screen that shows them is opened.
 */
package com.landevo.android.rider.account;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.landevo.android.rider.AppTestCase;
import com.landevo.android.rider.MainActivity;
import com.landevo.android.rider.R;
import com.landevo.android.rider.activity.ridder.PersonalAccount;
import com.landevo.android.rider.activity.ridder.PersonalInfo;
import com.landevo.android.rider.activity.ridder.ProfitDetail;
import com.landevo.android.rider.activity.ridder.ScoreDetail;
import com.landevo.android.rider.activity.ridder.Withdraw;
import com.landevo.android.rider.activity.ridder.WithdrawRecords;
import com.landevo.android.rider.activity.working.PackageDetail;
import com.landevo.android.rider.application.MainApplication;

import org.junit.Test;
import org.robolectric.Robolectric;



import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The drawer's rider screens: profile, account, withdrawal records, profit and score. The seeded
 * rider 13800000001 has 16.00 cashable and the 5.00 earning of a delivered package unsettled.
 */
public class AccountTest extends AppTestCase {

    /** MainActivity with the stored login of an approved rider, once the header shows the rider. */
    public static MainActivity main() {
        // Waiting for 审核通过 ties this helper to an approved rider, so callers store that rider's
        // login first; otherwise the wait fails after 20 s.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = main.findViewById(R.id.status);
        waitFor(() -> status.getText().toString().equals("审核通过"));
        return main;
    }

    /** Builds the activity that the given one started last. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        // Each started intent is taken off the shadow's queue, so it can be followed only once,
        // and the class check fails if the click started another screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The rider's account screen, opened from the drawer, once its figures have arrived. */
    public static PersonalAccount account(MainActivity main) {
        main.findViewById(R.id.personalAccount).performClick();
        PersonalAccount account = next(main, PersonalAccount.class);
        TextView unsettled = account.findViewById(R.id.unsettledAmount);
        // The (待确认 prefix shows that the server's figures have been written into the screen.
        waitFor(() -> unsettled.getText().toString().startsWith("(待确认"));
        return account;
    }

    @Test
    public void profileShowsTheRiderAsTheServerHoldsIt() {
        storeLogin("13800000001");
        MainActivity main = main();
        main.findViewById(R.id.profile).performClick();
        String texts = texts(next(main, PersonalInfo.class));
        assertTrue(texts, texts.contains("张伟\n") && texts.contains("男\n") && texts.contains("13800000001\n")
                && texts.contains("zhangwei@example.com\n") && texts.contains("审核通过\n"));
    }

    @Test
    public void accountShowsItsFiguresAndItsRowsOpenTheirScreens() {
        storeLogin("13800000001");
        PersonalAccount account = account(main());
        // 21.00 is the 16.00 cashable plus the 5.00 unsettled, and only the 16.0 is offered for
        // withdrawal.
        assertEquals("21.00", ((TextView) account.findViewById(R.id.balance)).getText().toString());
        assertEquals("(待确认: 5.0)", ((TextView) account.findViewById(R.id.unsettledAmount)).getText().toString());

        account.findViewById(R.id.withdraw).performClick();
        assertTrue(texts(next(account, Withdraw.class)).contains("账户可提现余额16.0元"));
        account.findViewById(R.id.withdrawRecords).performClick();
        assertEquals(WithdrawRecords.class.getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());
        account.findViewById(R.id.profitDetail).performClick();
        assertEquals(ProfitDetail.class.getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());
        account.findViewById(R.id.scoreDetail).performClick();
        assertEquals(ScoreDetail.class.getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());
    }

    /** The total is unsettled + cashable: a settlement moves money between them, not the total. */
    @Test
    public void totalIsUnsettledPlusCashable() {
        storeLogin("13800000001");
        MainActivity main = main();
        // Settling before the account screen opens moves the 5.00 into cashable: unsettled becomes
        // 0.0 and withdrawable 21.0, while the total is unchanged and equals the server's balance.
        server.settlePackage("PK0901");
        PersonalAccount account = account(main);
        assertEquals(String.format("%.2f", server.balance("U10001")), ((TextView) account.findViewById(R.id.balance)).getText().toString());
        assertEquals("(待确认: 0.0)", ((TextView) account.findViewById(R.id.unsettledAmount)).getText().toString());
        account.findViewById(R.id.withdraw).performClick();
        assertTrue(texts(next(account, Withdraw.class)).contains("账户可提现余额21.0元"));
    }

    @Test
    public void recordsShowTheirStatusAndDates() {
        storeLogin("13800000001");
        PersonalAccount account = account(main());
        account.findViewById(R.id.withdrawRecords).performClick();
        WithdrawRecords records = next(account, WithdrawRecords.class);
        // The indicator hides when loading ends, so the rows are compared only after that.
        waitFor(() -> records.findViewById(R.id.indicator).getVisibility() != View.VISIBLE);
        String texts = texts(records);
        // In order: a 10.0 request still 提现中 with one date, then a completed 30.0 with two dates,
        // followed by 财务.
        assertTrue(texts, texts.matches("(?s).*\n10\\.0\n提现中\n\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\n张伟\n"
                + "30\\.0\n完成\n\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\n\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\n张伟\n财务\n.*"));
    }

    /** Both lists load 20 rows a page, and scrolling to the end appends the next page. */
    @Test
    public void recordsAndProfitArePaged() {
        storeLogin("13800000001");
        MainActivity main = main();
        // Nineteen withdrawals of 1.0 are more than the 16.00 cashable before settlement, but
        // within the 21.00 after it.
        server.settlePackage("PK0901");
        for (int i = 0; i < 19; i++) {
            assertTrue(MainApplication.accountWithdrawController.withdraw(1.0));
        }
        PersonalAccount account = account(main);
        account.findViewById(R.id.withdrawRecords).performClick();
        // With pages of 20, the 21 records load as 20 and then 1 more after scrolling, and the
        // cash flow loads as 20 and then 4.
        assertPaged(next(account, WithdrawRecords.class), 21);
        main.findViewById(R.id.profitDetail).performClick();
        assertPaged(next(main, ProfitDetail.class), 24);
    }

    /** A page of records or of the cash flow that fails to load (the server is down) is asked for again, not skipped. */
    @Test
    public void aRecordsPageThatFailedIsLoadedByTheNextLoadMore() {
        // login sets the static session without a stored row, which is what the screens built
        // directly below expect.
        login("13800000001");
        // The seeded session, which the restarted server knows as well.
        MainApplication.accessToken = "seed-token-u10001";
        assertAFailedPageIsAskedAgain(WithdrawRecords.class, 21);
        assertAFailedPageIsAskedAgain(ProfitDetail.class, 24);
    }

    private void assertAFailedPageIsAskedAgain(Class<? extends Activity> type, int total) {
        // Each call restarts from the seed state, so the previous call's 19 withdrawals don't add
        // to this call's total.
        server.stop();
        startAFreshServer();
        withdrawNineteenTimes();
        Activity screen = Robolectric.buildActivity(type).setup().get();
        RecyclerView list = screen.findViewById(R.id.profitDetailsList);
        waitFor(() -> list.getAdapter().getItemCount() == 20);
        // A one-element array lets the anonymous observer count changes for the enclosing method.
        int[] pages = {0};
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                pages[0]++;
            }
        });

        server.stop();
        list.scrollBy(0, 100000);
        // One change notification marks that the failed load of page two has ended.
        waitFor(() -> pages[0] == 1);
        startAFreshServer();
        // The new server gets the same withdrawals, so page two exists again with the same rows.
        withdrawNineteenTimes();
        // Scrolling up and back down reaches the end again, which triggers another load-more.
        list.scrollBy(0, -100);
        list.scrollBy(0, 100000);
        // Reaching the full total shows that page two was requested again; had it been skipped,
        // the count would stay at 20.
        waitFor(() -> list.getAdapter().getItemCount() == total);
    }

    /** With PK0901 settled, 19 withdrawals of 1.0 join the two seeded ones: 21 records. */
    private void withdrawNineteenTimes() {
        server.settlePackage("PK0901");
        for (int i = 0; i < 19; i++) {
            assertTrue(MainApplication.accountWithdrawController.withdraw(1.0));
        }
    }

    private static void assertPaged(Activity screen, int total) {
        RecyclerView list = screen.findViewById(R.id.profitDetailsList);
        waitFor(() -> list.getAdapter().getItemCount() == 20);
        list.scrollBy(0, 100000);
        waitFor(() -> list.getAdapter().getItemCount() == total);
    }

    @Test
    public void profitShowsTheCashFlowsAndAnEarningOpensItsPackage() {
        storeLogin("13800000001");
        MainActivity main = main();
        main.findViewById(R.id.profitDetail).performClick();
        ProfitDetail profit = next(main, ProfitDetail.class);
        RecyclerView list = profit.findViewById(R.id.profitDetailsList);
        // The seeded rider's cash flow has five rows, all on the first page.
        waitFor(() -> list.getAdapter().getItemCount() == 5);
        String texts = texts(profit);
        assertTrue(texts, texts.contains("+1.0奖励金\n") && texts.contains("+4.0\n1.0份外卖\n+0红包\n") && texts.contains("-10.0\n提现\n"));

        list.getChildAt(0).performClick();
        // The package screen is started after an asynchronous step, so the test waits for the
        // intent instead of reading it at once.
        waitFor(() -> shadowOf(profit).peekNextStartedActivity() != null);
        assertTrue(texts(next(profit, PackageDetail.class)).contains("玉泉校区1舍"));
    }

    @Test
    public void scoreListsItsRows() {
        storeLogin("13800000001");
        MainActivity main = main();
        main.findViewById(R.id.myScore).performClick();
        ScoreDetail score = next(main, ScoreDetail.class);
        // The score list is checked only by its row count, which is eleven.
        assertEquals(11, ((ListView) score.findViewById(R.id.scoreDetailList)).getAdapter().getCount());
    }
}
