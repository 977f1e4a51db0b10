/*
 * Drives the registration screen end to end under Robolectric and checks each step against what
 * the shared server field reports. openRegister reaches Register the way a user does: it taps the
 * new-user link on Login, then builds Register from the intent Login started, and waits for the
 * captcha image and the protocol dialog. askCode fills the phone and captcha fields and taps
 * confirm, and the caller checks the outcome. All tests but one start through openRegister, and
 * each must agree to or decline the protocol dialog before using the form. The cases run from
 * captcha through SMS code and password to a real login, then cover refusals and failures after
 * server.stop().
 */
package com.landevo.android.rider.registration;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.landevo.android.rider.AppTestCase;
import com.landevo.android.rider.MainActivity;
import com.landevo.android.rider.R;
import com.landevo.android.rider.activity.login.Login;
import com.landevo.android.rider.activity.registration.Register;
import com.landevo.android.rider.application.MainApplication;
import com.landevo.android.rider.dialog.RegProtocol;
import com.landevo.android.rider.login.LoginPhoneTest;
import com.landevo.android.rider.login.LoginTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Registration (activity/registration/Register with dialog RegProtocol), opened from Login.
 */
public class RegisterTest extends AppTestCase {

    /** Opens Register from Login; the protocol dialog is up and the captcha image arrives. */
    private Register openRegister() {
        // The link must finish Login and leave a started intent behind. That intent is replayed
        // into a fresh Register, so Register receives exactly what Login sent.
        Login login = LoginTest.openLogin(Robolectric.buildActivity(MainActivity.class).setup());
        login.findViewById(R.id.newuser_reg).performClick();
        assertTrue(login.isFinishing());
        Intent next = shadowOf(login).getNextStartedActivity();
        Register register = Robolectric.buildActivity(Register.class, next).setup().get();
        ImageView image = register.findViewById(R.id.imageCode);
        // The captcha image arrives asynchronously. Waiting for a non-null drawable makes the
        // later captchaText lookups refer to the image on screen.
        waitFor(() -> image.getDrawable() != null);
        // The protocol dialog opens by itself with the screen, so every caller has to dismiss it
        // through agree or notAgree.
        assertTrue(ShadowDialog.getLatestDialog() instanceof RegProtocol);
        return register;
    }

    /**
     * Only fills the fields and clicks. The result, a toast or a visible code field, may come
     * asynchronously, so callers often follow with waitFor.
     */
    private void askCode(Register register, String mobile, String captcha) {
        ((EditText) register.findViewById(R.id.inputPhone)).setText(mobile);
        ((EditText) register.findViewById(R.id.inputImageCode)).setText(captcha);
        register.findViewById(R.id.confirm).performClick();
    }

    @Test
    public void newRiderRegistersSetsThePasswordAndLogsIn() {
        Register register = openRegister();
        Dialog protocol = ShadowDialog.getLatestDialog();
        // Agreeing must hide the dialog before the form underneath is used.
        protocol.findViewById(R.id.agree).performClick();
        assertFalse(protocol.isShowing());

        // Tapping the image requests a new captcha. The test waits until a different drawable
        // object is shown, then checks that the server's captcha text for this deviceId changed,
        // so the old text no longer matches.
        ImageView image = register.findViewById(R.id.imageCode);
        Drawable first = image.getDrawable();
        String firstText = server.captchaText(MainApplication.deviceId);
        image.performClick();
        waitFor(() -> image.getDrawable() != first);
        assertNotEquals(firstText, server.captchaText(MainApplication.deviceId));

        // The captcha is typed upper-cased, so the check in the app must not depend on letter
        // case.
        askCode(register, "13800000009", server.captchaText(MainApplication.deviceId).toUpperCase());
        View codes = register.findViewById(R.id.inputCode);
        waitFor(() -> codes.getVisibility() == View.VISIBLE);
        // The SMS code is read from the server by phone number and typed through the helper the
        // phone-login tests share.
        LoginPhoneTest.typeCode(register, server.lastSmsCode("13800000009"));
        View setPwd = register.findViewById(R.id.setPWD);
        waitFor(() -> setPwd.getVisibility() == View.VISIBLE);
        // Once the code is accepted, the server already holds the rider with status REGD, before
        // any password is set.
        assertEquals("REGD", server.riderStatus(server.userIdOf("13800000009")));

        ((EditText) register.findViewById(R.id.pwd1)).setText("abc123");
        ((EditText) register.findViewById(R.id.pwd2)).setText("abc123");
        // Both password fields carry the same value. confirmPWD leads to the succeed panel, and
        // confirmSucceed finishes Register.
        register.findViewById(R.id.confirmPWD).performClick();
        View succeed = register.findViewById(R.id.succeed);
        waitFor(() -> succeed.getVisibility() == View.VISIBLE);
        register.findViewById(R.id.confirmSucceed).performClick();
        assertTrue(register.isFinishing());

        // Register's next activity is Login. Logging in there with the new phone and password must
        // set MainApplication.userId to the id the server keeps for that phone.
        Login login = Robolectric.buildActivity(Login.class, shadowOf(register).getNextStartedActivity()).setup().get();
        ((EditText) login.findViewById(R.id.account)).setText("13800000009");
        ((EditText) login.findViewById(R.id.pwd)).setText("abc123");
        login.findViewById(R.id.login).performClick();
        waitFor(login::isFinishing);
        assertEquals(server.userIdOf("13800000009"), MainApplication.userId);
    }

    /** A wrong captcha is caught on the device; a registered mobile gets no code. */
    @Test
    public void wrongCaptchaAndRegisteredMobileAreRefused() {
        Register register = openRegister();
        ShadowDialog.getLatestDialog().findViewById(R.id.agree).performClick();
        // A captcha of 0000 is refused right away with a toast, which is why the assertion below
        // needs no waitFor.
        askCode(register, "13800000009", "0000");
        assertEquals("验证码错误！", ShadowToast.getTextOfLatestToast());

        // This phone is already registered on the server. The refusal arrives asynchronously as a
        // toast, the code field stays GONE and no SMS code is recorded.
        askCode(register, "13800000001", server.captchaText(MainApplication.deviceId));
        waitFor(() -> "手机号已注册".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, register.findViewById(R.id.inputCode).getVisibility());
        assertEquals(null, server.lastSmsCode("13800000001"));
    }

    /** With the server gone and no key yet, asking the code ends with a message, not a lasting indicator. */
    @Test
    public void codeRequestWithoutServerOrKeyEndsWithAMessage() {
        // Register is built from a bare intent here, skipping Login, unlike every other test in
        // this class.
        Register register = Robolectric.buildActivity(Register.class).setup().get();
        ImageView image = register.findViewById(R.id.imageCode);
        waitFor(() -> image.getDrawable() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.agree).performClick();
        // The captcha text is read before stopping the server, so the code request is the only
        // call that meets the stopped server.
        String captcha = server.captchaText(MainApplication.deviceId);
        server.stop();
        askCode(register, "13800000009", captcha);
        waitFor(() -> "发送失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure toast, the progress indicator must end GONE rather than stay on
        // screen.
        assertEquals(View.GONE, register.findViewById(R.id.indicator).getVisibility());
    }

    /** With the server gone once the code is sent, typing it ends with a message, not a lasting indicator. */
    @Test
    public void registrationWithoutServerEndsWithAMessage() {
        Register register = openRegister();
        ShadowDialog.getLatestDialog().findViewById(R.id.agree).performClick();
        askCode(register, "13800000009", server.captchaText(MainApplication.deviceId));
        View codes = register.findViewById(R.id.inputCode);
        waitFor(() -> codes.getVisibility() == View.VISIBLE);
        // The code is taken while the server still runs. Only the registration call made by typing
        // it meets the stopped server, so no user id may exist for the phone afterwards.
        String code = server.lastSmsCode("13800000009");
        server.stop();
        LoginPhoneTest.typeCode(register, code);
        waitFor(() -> "网络连接有问题".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, register.findViewById(R.id.indicator).getVisibility());
        assertEquals(null, server.userIdOf("13800000009"));
    }

    /** Declining the protocol closes the screen. */
    @Test
    public void decliningTheProtocolClosesRegister() {
        Register register = openRegister();
        // Declining must finish Register; waitFor allows the finish to happen after the click
        // returns.
        ShadowDialog.getLatestDialog().findViewById(R.id.notAgree).performClick();
        waitFor(register::isFinishing);
    }
}
