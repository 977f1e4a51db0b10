/*
 * Starts each account screen directly with Robolectric after logging in through the AppTestCase
 * helpers. It then compares what the screen shows or sends against the figures the server holds
 * for that user. The tests cover the balance and the cashable amount handed to Withdraw, the
 * profile MainActivity loaded, the cash-flow and withdrawal lists, and a withdrawal through its
 * confirmation dialogs down to the server's reduced cashable amount.
 */
package com.landevo.android.rider.rider;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.landevo.android.rider.AppTestCase;
import com.landevo.android.rider.MainActivity;
import com.landevo.android.rider.R;
import com.landevo.android.rider.activity.registration.RegSociety;
import com.landevo.android.rider.activity.ridder.functional.Withdraw;
import com.landevo.android.rider.activity.ridder.info.PersonalAccount;
import com.landevo.android.rider.activity.ridder.info.PersonalInfo;
import com.landevo.android.rider.activity.ridder.info.ProfitDetail;
import com.landevo.android.rider.activity.ridder.info.WithdrawRecords;
import com.landevo.android.rider.application.MainApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The other versions' account screens (ridder/info and functional/Withdraw), each started directly
 * as its callers would start it, against the server replacement.
 */
public class OtherVersionAccountScreensTest extends AppTestCase {

    @Test
    public void personalAccountShowsTheBalanceAndPassesTheCashableAmountToWithdraw() {
        String userId = login("13800000001");
        PersonalAccount activity = Robolectric.buildActivity(PersonalAccount.class).setup().get();
        TextView balance = activity.findViewById(R.id.balance);
        // A known status label appearing is taken as the sign that the account data has been bound
        // to the views.
        waitFor(() -> texts(activity).contains("待确认"));

        // The balance text is parsed as a double and compared within 0.001, so formatting such as
        // trailing zeros does not matter.
        assertEquals(server.balance(userId), Double.parseDouble(balance.getText().toString()), 0.001);
        activity.findViewById(R.id.withdraw).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Withdraw.class.getName(), next.getComponent().getClassName());
        // Withdraw receives the cashable amount, not the balance. It travels as a string extra
        // under the key balance.
        assertEquals(server.cashable(userId), Double.parseDouble(next.getStringExtra("balance")), 0.001);
    }

    @Test
    public void personalInfoShowsTheProfileMainActivityLoadedAndOpensTheSocietyForm() {
        storeLogin("13800000002");
        Robolectric.buildActivity(MainActivity.class).setup();
        // PersonalInfo shows the profile MainActivity loaded into the application, so MainActivity
        // must run until wetherLogin turns true before PersonalInfo is built.
        waitFor(() -> MainApplication.wetherLogin);

        PersonalInfo activity = Robolectric.buildActivity(PersonalInfo.class).setup().get();
        String texts = texts(activity);
        // The screen's texts serve as the assertion message, so a failure shows what was actually
        // displayed.
        assertTrue(texts, texts.contains("李娜") && texts.contains("女") && texts.contains("审核通过") && texts.contains("13800000002"));
        activity.findViewById(R.id.changeInfo).performClick();
        assertEquals(RegSociety.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void profitDetailListsTheCashFlows() {
        login("13800000001");
        ProfitDetail activity = Robolectric.buildActivity(ProfitDetail.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.profitDetailsList);
        waitFor(() -> list.getAdapter().getItemCount() > 0);

        // Exactly five cash-flow rows are expected for this user, following the server's data for
        // that account.
        assertEquals(5, list.getAdapter().getItemCount());
        String texts = texts(activity);
        assertTrue(texts, texts.contains("1.0份外卖") && texts.contains("+1.0奖励金"));
    }

    @Test
    public void withdrawRecordsListsTheWithdrawals() {
        login("13800000001");
        WithdrawRecords activity = Robolectric.buildActivity(WithdrawRecords.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.profitDetailsList);
        waitFor(() -> list.getAdapter().getItemCount() > 0);

        // Two withdrawal rows are expected, one still in progress and one completed, matched by
        // their status texts.
        assertEquals(2, list.getAdapter().getItemCount());
        String texts = texts(activity);
        assertTrue(texts, texts.contains("提现中") && texts.contains("完成"));
    }

    @Test
    public void withdrawSendsTheRequestAfterTheWechatAccountIsConfirmed() {
        String userId = login("13800000001");
        double cashable = server.cashable(userId);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Withdraw.class)
                .putExtra("balance", String.valueOf(cashable)).putExtra("unsettledAmount", "0.0");
        Withdraw activity = Robolectric.buildActivity(Withdraw.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.amountEditor)).setText(".");
        activity.findViewById(R.id.submit).performClick();
        assertEquals("请输入提现金额", ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.amountEditor)).setText("5");
        activity.findViewById(R.id.submit).performClick();
        // A valid amount makes the screen show the user's WeChat account for confirmation. That
        // dialog appears asynchronously.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        Dialog wechat = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) wechat.findViewById(R.id.name)).getText().toString().contains("阿伟"));
        wechat.findViewById(R.id.agree).performClick();
        // Confirming replaces the account dialog with a result dialog. The wait compares object
        // identity, so it ends once another dialog is the latest.
        waitFor(() -> ShadowDialog.getLatestDialog() != wechat);

        TextView content = ShadowDialog.getLatestDialog().findViewById(R.id.content);
        assertTrue(content.getText().toString().startsWith("您提现5元到阿伟微信零钱"));
        // The server deducts exactly the requested amount. For example, a cashable amount of 20.0
        // must become 15.0 after withdrawing 5.
        assertEquals(cashable - 5, server.cashable(userId), 0.001);
    }
}
