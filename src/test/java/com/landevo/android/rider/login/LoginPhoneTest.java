/*
 * Robolectric tests of SMS-code login. They reach LoginPhone from Login as MainActivity would,
 * enter a mobile and wait for the six code boxes. They then type the code the test server last
 * sent for that mobile. requestCode and typeCode take any Activity, so LoginWithPhoneNumber,
 * started directly, goes through the same steps. Success is checked through MainApplication.userId
 * and, after restarting MainActivity, the status text; failures are checked through toasts.
 */
package com.landevo.android.rider.login;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.landevo.android.rider.AppTestCase;
import com.landevo.android.rider.MainActivity;
import com.landevo.android.rider.R;
import com.landevo.android.rider.activity.login.Login;
import com.landevo.android.rider.activity.login.LoginPhone;
import com.landevo.android.rider.activity.login.LoginWithPhoneNumber;
import com.landevo.android.rider.application.MainApplication;
import com.landevo.android.rider.tool.ToolBox;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * SMS-code login (activity/login/LoginPhone with its CodeInputHelper), opened from Login.
 */
public class LoginPhoneTest extends AppTestCase {

    /**
     * Opens Login through LoginTest.openLogin and taps the SMS-login link. It checks that Login
     * finishes, then builds LoginPhone from the intent Login started, since Robolectric does not
     * launch it by itself.
     */
    private static LoginPhone openLoginPhone(ActivityController<MainActivity> main) {
        Login login = LoginTest.openLogin(main);
        login.findViewById(R.id.login_phone).performClick();
        assertTrue(login.isFinishing());
        Intent next = shadowOf(login).getNextStartedActivity();
        return Robolectric.buildActivity(LoginPhone.class, next).setup().get();
    }

    /** Asks for the code: the screen turns to the six boxes once the server has sent it. */
    private void requestCode(android.app.Activity screen, String mobile) {
        ((EditText) screen.findViewById(R.id.inputPhone)).setText(mobile);
        // The boxes become visible only after the server answers, so their visibility is polled.
        screen.findViewById(R.id.login).performClick();
        View boxes = screen.findViewById(R.id.inputCode);
        waitFor(() -> boxes.getVisibility() == View.VISIBLE);
        assertEquals("已发送至" + mobile, ((TextView) screen.findViewById(R.id.sendHint)).getText().toString());
    }

    /** Types the digits one by one; the helper moves the focus on to the next box. */
    public static void typeCode(android.app.Activity screen, String code) {
        // The focus assertion in the loop fails as soon as typing a digit did not move the focus
        // on to the next box.
        int[] ids = {R.id.code1, R.id.code2, R.id.code3, R.id.code4, R.id.code5, R.id.code6};
        for (int i = 0; i < 6; i++) {
            EditText box = screen.findViewById(ids[i]);
            assertTrue("box " + (i + 1) + " has the focus", box.isFocused());
            // One character goes into each box; a code shorter than six characters makes substring
            // throw.
            box.setText(code.substring(i, i + 1));
        }
    }

    @Test
    public void smsCodeLogsInAndMainShowsTheRider() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        LoginPhone screen = openLoginPhone(main);
        requestCode(screen, "13800000002");
        // The code is read from the test server's record of the last SMS sent to this mobile.
        typeCode(screen, server.lastSmsCode("13800000002"));
        waitFor(screen::isFinishing);

        // Restart and resume make MainActivity reload the rider who is now logged in, so the
        // status then reads as approved.
        main.restart().resume();
        TextView status = main.get().findViewById(R.id.status);
        waitFor(() -> "审核通过".equals(status.getText().toString()));
        assertTrue(texts(main.get()).contains("李娜女士"));
        assertEquals("U10002", MainApplication.userId);
    }

    /** The other version, started directly (the key fetched as MainActivity does), logs in the same way. */
    @Test
    public void loginWithPhoneNumberStartedDirectlyLogsIn() {
        // MainActivity is not started here, so the public key is fetched first.
        ToolBox.getPublicKey();
        LoginWithPhoneNumber screen = Robolectric.buildActivity(LoginWithPhoneNumber.class).setup().get();
        requestCode(screen, "13800000002");
        typeCode(screen, server.lastSmsCode("13800000002"));
        waitFor(screen::isFinishing);
        assertEquals("U10002", MainApplication.userId);
    }

    /** After the count-down a new code can be asked for; the old one no longer logs in. */
    @Test
    public void resendAfterTheCountDownAndBackToPasswordLogin() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        LoginPhone screen = openLoginPhone(main);
        requestCode(screen, "13800000001");
        String first = server.lastSmsCode("13800000001");
        View resend = screen.findViewById(R.id.resendSms);
        assertEquals(View.GONE, resend.getVisibility());
        // The count-down runs out (it would after 60 s).
        java.lang.reflect.Field timer = LoginPhone.class.getDeclaredField("intTimer");
        timer.setAccessible(true);
        timer.setInt(screen, 0);
        waitFor(() -> resend.getVisibility() == View.VISIBLE);

        resend.performClick();
        // A resend must produce a different code and hide the resend link again.
        waitFor(() -> !first.equals(server.lastSmsCode("13800000001")) && resend.getVisibility() == View.GONE);
        // Typing the replaced first code is refused with the server's wrong-code message.
        typeCode(screen, first);
        waitFor(() -> "验证码不正确或账户类型不对".equals(ShadowToast.getTextOfLatestToast()));

        // The password-login link finishes this screen and starts Login.
        screen.findViewById(R.id.login_with_pwd2).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Login.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** An unregistered mobile gets no code; a sixth code within the hour is refused. */
    @Test
    public void unregisteredMobileAndTheHourlyLimit() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        LoginPhone screen = openLoginPhone(main);
        EditText mobile = screen.findViewById(R.id.inputPhone);
        mobile.setText("13900000009");
        screen.findViewById(R.id.login).performClick();
        // An unregistered mobile gets the not-registered toast and no code.
        waitFor(() -> "手机号未注册".equals(ShadowToast.getTextOfLatestToast()));

        for (int i = 1; i <= 5; i++) {
            // Five sends go straight through the login controller; on the i-th call it returns i,
            // the running count for this mobile.
            assertEquals(i, MainApplication.loginController.loginWithMobileSms("13800000001", "RIDER", MainApplication.deviceId));
        }
        mobile.setText("13800000001");
        screen.findViewById(R.id.login).performClick();
        waitFor(() -> "每小时可发送验证码5次，您已发送过5次。".equals(ShadowToast.getTextOfLatestToast()));
        // The sixth request, made through the screen, is refused, and the code boxes stay hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.inputCode).getVisibility());
    }
}
