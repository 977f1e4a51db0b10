/*
 * Feeds WXEntryActivity.onResp hand-built WeChat SDK responses and checks the toast, what follows
 * on the network, and which screen comes next. A separate test starts MainPublic and reads the
 * SDK's own log lines. Before building WXEntryActivity, each onResp test stores a rider login and
 * calls AccountTest.main.
 */
package com.landevo.android.rider.wechat;

import android.content.ComponentName;
import android.content.Context;

import com.landevo.android.rider.AppTestCase;
import com.landevo.android.rider.MainActivity;
import com.landevo.android.rider.R;
import com.landevo.android.rider.account.AccountTest;
import com.landevo.android.rider.activity.publicAccount.MainPublic;
import com.landevo.android.rider.dialog.ShowBindInfoDialog;
import com.landevo.android.rider.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * WeChat's answers, handed to WXEntryActivity as the SDK would, and the public-account screen.
 * WeChat itself is not here: the SDK finds no WeChat app.
 */
public class WechatTest extends AppTestCase {

    /**
     * Only the error code varies between calls; scene and openId are fixed, so every answer looks
     * like it comes from the same WeChat user.
     */
    private static SubscribeMessage.Resp subscribe(int errCode) {
        SubscribeMessage.Resp resp = new SubscribeMessage.Resp();
        resp.errCode = errCode;
        resp.scene = 222;
        resp.openId = "o_u10001";
        return resp;
    }

    @Test
    public void acceptedSubscriptionAsksForTheBindingAndMainShowsBindInfo() {
        storeLogin("13800000001");
        AccountTest.main();
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        entry.onResp(subscribe(BaseResp.ErrCode.ERR_OK));
        assertEquals("微信授权成功", ShadowToast.getTextOfLatestToast());
        // The binding call: the app's server gives the WeChat access token, then WeChat is asked.
        waitFor(() -> ShadowLog.getLogsForTag("what happened").stream().anyMatch(log -> log.msg.contains("\"accessToken\"")));

        // AccountTest.next moves from the entry activity on to MainActivity. There the latest
        // dialog must be ShowBindInfoDialog, and its confirm button must close it.
        AccountTest.next(entry, MainActivity.class);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShowBindInfoDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Cancelled and denied say so; no answer but an accepted subscription leads to the binding. */
    @Test
    public void otherAnswersSaySoAndBindNothing() throws Exception {
        storeLogin("13800000001");
        AccountTest.main();
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        // An exception thrown on another thread after a response lands in crashes instead of
        // ending the run. The previous handler is put back in finally, so later tests keep the
        // default behaviour.
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            entry.onResp(subscribe(BaseResp.ErrCode.ERR_USER_CANCEL));
            assertEquals("微信授权已取消", ShadowToast.getTextOfLatestToast());
            entry.onResp(subscribe(BaseResp.ErrCode.ERR_AUTH_DENIED));
            assertEquals("微信授权被拒绝", ShadowToast.getTextOfLatestToast());
            // A SendAuth answer with ERR_OK still toasts success, but the final assertion requires
            // that it starts no activity.
            SendAuth.Resp auth = new SendAuth.Resp();
            auth.errCode = BaseResp.ErrCode.ERR_OK;
            entry.onResp(auth);
            assertEquals("微信授权成功", ShadowToast.getTextOfLatestToast());
            // The half-second pause gives background work started by these three answers time to
            // fail before crashes is checked.
            Thread.sleep(500);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // No thread may have crashed, and none of the answers may have started a screen.
        assertEquals(List.of(), crashes);
        assertNull(shadowOf(entry).getNextStartedActivity());
    }

    /** Declared, no route leads to it; started directly, its button sends WeChat a subscribe request. */
    @Test
    public void publicAccountScreenAsksTheWechatSdk() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // getActivityInfo throws NameNotFoundException when the activity is missing from the
        // manifest, so this call alone checks the declaration.
        app.getPackageManager().getActivityInfo(new ComponentName(app, MainPublic.class), 0);
        MainPublic screen = Robolectric.buildActivity(MainPublic.class).setup().get();
        // Clearing the log first leaves only the lines written because of the click.
        ShadowLog.clear();
        screen.findViewById(R.id.confirm).performClick();
        List<String> sdk = new ArrayList<>();
        ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").forEach(log -> sdk.add(log.msg));
        // Both SDK lines must appear: the app registration and the sendReq attempt, each refused
        // at the signature check. Together they show that the click got as far as sending the
        // request.
        assertTrue(sdk.toString(), sdk.contains("register app failed for wechat app signature check failed")
                && sdk.contains("sendReq failed for wechat app signature check failed"));
    }
}
