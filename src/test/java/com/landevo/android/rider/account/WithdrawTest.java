/*
 * Drives the withdraw screen end to end: each test stores a seeded rider's login, opens
 * PersonalAccount from the main screen, taps withdraw and takes the Withdraw activity that
 * follows. submit types an amount and taps submit, and dialog waits until a dialog of the wanted
 * class is the latest one and is showing. The tests therefore read the WeChat, receipt and bind
 * dialogs in the order the screen raises them. Outcomes are checked against the test server's
 * balance, the withdraw records and the latest toast.
 */
package com.landevo.android.rider.account;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.landevo.android.rider.AppTestCase;
import com.landevo.android.rider.R;
import com.landevo.android.rider.activity.ridder.PersonalAccount;
import com.landevo.android.rider.activity.ridder.Withdraw;
import com.landevo.android.rider.application.MainApplication;
import com.landevo.android.rider.dialog.BindWechatConfrimDialog;
import com.landevo.android.rider.dialog.ShowCanNotWithdrawInfoDialog;
import com.landevo.android.rider.dialog.ShowWechatInfoDialog;
import com.landevo.android.rider.dialog.ShowWithdrawInfoDialog;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Withdraw, opened from the account screen: the amount, the WeChat binding and the server's answer.
 */
public class WithdrawTest extends AppTestCase {

    /**
     * The login is stored before the main screen is built, so that screen starts signed in;
     * AccountTest.next hands back the Withdraw activity that the click on R.id.withdraw leads to.
     */
    private Withdraw withdraw(String mobile) {
        storeLogin(mobile);
        PersonalAccount account = AccountTest.account(AccountTest.main());
        account.findViewById(R.id.withdraw).performClick();
        return AccountTest.next(account, Withdraw.class);
    }

    /**
     * The text is set before the click so that the click handler reads the new amount; it is
     * passed as raw text, so empty or partial input reaches the screen unchanged.
     */
    private static void submit(Withdraw withdraw, String amount) {
        ((EditText) withdraw.findViewById(R.id.amountEditor)).setText(amount);
        withdraw.findViewById(R.id.submit).performClick();
    }

    /** Waits for a dialog of the type to show and gives it back. */
    private static <T extends Dialog> T dialog(Class<T> type) {
        // Requiring isShowing keeps an earlier, dismissed dialog of the same class from passing
        // the wait.
        waitFor(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return type.cast(ShadowDialog.getLatestDialog());
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * With 16.0 cashable, a withdrawal of 5 leaves 11.0 on the server (16.0 - 5). The record list
     * asked for with 0 and 20 then has 3 entries, the new unchecked one first.
     */
    @Test
    public void boundRiderConfirmsAndTheWithdrawalIsAccepted() throws Exception {
        Withdraw withdraw = withdraw("13800000001");
        submit(withdraw, "5");
        ShowWechatInfoDialog wechat = dialog(ShowWechatInfoDialog.class);
        assertEquals("阿伟", text(wechat, R.id.name));
        wechat.findViewById(R.id.agree).performClick();

        ShowWithdrawInfoDialog receipt = dialog(ShowWithdrawInfoDialog.class);
        assertEquals("您提现5元到阿伟微信零钱的申请已收到，到账时间24小时以内", text(receipt, R.id.content));
        assertEquals(11.0, server.cashable("U10001"), 0);
        JSONArray records = MainApplication.accountWithdrawController.getWithdrawList(0, 20);
        assertEquals(3, records.length());
        assertEquals(5.0, records.getJSONObject(0).getDouble("amount"), 0);
        assertEquals("UN_CHECKED", records.getJSONObject(0).getString("checkStatus"));
    }

    /** At least 1, at most the cashable amount (16.0 here), which also is what "all" fills in. */
    @Test
    public void amountIsCheckedBetweenOneAndTheCashableAmount() {
        Withdraw withdraw = withdraw("13800000001");
        EditText amount = withdraw.findViewById(R.id.amountEditor);
        // Empty text gets its own toast first, so 0.5 tests the 1.0 minimum on its own.
        submit(withdraw, "");
        assertEquals("请输入提现金额", ShadowToast.getTextOfLatestToast());
        submit(withdraw, "0.5");
        assertEquals("提现最低金额为1.0元", ShadowToast.getTextOfLatestToast());
        // The editor clamps the amount as it is typed, before any submit: 500 becomes 16.0.
        amount.setText("500");
        assertEquals("16.0", amount.getText().toString());
        amount.setText("");
        withdraw.findViewById(R.id.withdrawAll).performClick();
        assertEquals("16.0", amount.getText().toString());
        // The checks above stop at toasts and open no dialog.
        assertNull(ShadowDialog.getLatestDialog());

        // The reason dialog opens from its own button, with no amount submitted.
        withdraw.findViewById(R.id.checkReason).performClick();
        assertTrue(text(dialog(ShowCanNotWithdrawInfoDialog.class), R.id.content).startsWith("暂不可提现的原因如下"));
    }

    /** A lone decimal point, the start of an amount such as ".5", is no amount yet. */
    @Test
    public void aLoneDecimalPointIsNoAmount() {
        Withdraw withdraw = withdraw("13800000001");
        // The point stays in the editor rather than being cleared, yet counts as no amount and
        // gives the same toast as empty text.
        submit(withdraw, ".");
        assertEquals(".", ((EditText) withdraw.findViewById(R.id.amountEditor)).getText().toString());
        assertEquals("请输入提现金额", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** Unbound: the bind dialog; bound but not following: the follow dialog; then the confirmation. */
    @Test
    public void wechatBindingDecidesTheDialog() {
        // Rider 13800000002 starts with no WeChat bound, so submit shows the bind dialog together
        // with the 未绑定微信 toast.
        Withdraw withdraw = withdraw("13800000002");
        submit(withdraw, "5");
        BindWechatConfrimDialog bind = dialog(BindWechatConfrimDialog.class);
        assertEquals("绑定", text(bind, R.id.agree));
        assertEquals("未绑定微信", ShadowToast.getTextOfLatestToast());
        bind.findViewById(R.id.agree).performClick();

        // The binding is changed on the server between submits, and the screen asks again on each
        // submit, so the next tap finds the rider bound but not following.
        server.bindWechat("U10002", "o_u10002", "小娜", false);
        submit(withdraw, "5");
        // Both dialogs have the same class; waiting for a new latest dialog keeps dialog() from
        // returning the earlier bind dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != bind);
        BindWechatConfrimDialog follow = dialog(BindWechatConfrimDialog.class);
        assertEquals("关注", text(follow, R.id.agree));
        follow.findViewById(R.id.agree).performClick();

        server.bindWechat("U10002", "o_u10002", "小娜", true);
        submit(withdraw, "5");
        assertEquals("小娜", text(dialog(ShowWechatInfoDialog.class), R.id.name));
    }

    /** The cashable amount is gone by the time the rider confirms: the server refuses and says why. */
    @Test
    public void serverRefusalShowsItsMessage() {
        // While the confirmation is open, a direct withdrawal of all 16.0 empties the balance, so
        // agreeing asks for 10 of 0.0. The server refuses with a toast, and the balance stays 0.0.
        Withdraw withdraw = withdraw("13800000001");
        submit(withdraw, "10");
        ShowWechatInfoDialog wechat = dialog(ShowWechatInfoDialog.class);
        assertTrue(MainApplication.accountWithdrawController.withdraw(16.0));
        wechat.findViewById(R.id.agree).performClick();
        waitFor(() -> "可提现余额不足".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0.0, server.cashable("U10001"), 0);
    }

    /** No answer to the WeChat query (here the session has expired) logs out instead of crashing. */
    @Test
    public void noAnswerToTheWechatQueryDoesNotCrash() throws Exception {
        // The token is replaced after the screen opened, so the WeChat query after submit gets no
        // usable answer. Exceptions reaching the default handler are collected rather than ending
        // the run. The sleep gives background work time to fail after the toast, and finally
        // restores the handler for later tests.
        Withdraw withdraw = withdraw("13800000001");
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            MainApplication.accessToken = "expired";
            submit(withdraw, "5");
            waitFor(() -> "账号失效，请重新登陆".equals(ShadowToast.getTextOfLatestToast()));
            Thread.sleep(500);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals(List.of(), crashes);
    }
}
