/*
 * Robolectric tests of password login. openLogin waits for MainActivity to show the logged-out
 * status and hold a public key, taps the profile, and builds the Login screen it starts. Tests
 * then fill in account and password and check several results: the token stored in the runners
 * table and the rider shown after MainActivity restarts. They also cover the button colour, the
 * password eye, LoginWithPWD with and without a key, and a wrong password.
 */
package com.landevo.android.rider.login;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.landevo.android.rider.AppTestCase;
import com.landevo.android.rider.MainActivity;
import com.landevo.android.rider.R;
import com.landevo.android.rider.activity.login.Login;
import com.landevo.android.rider.activity.login.LoginWithPWD;
import com.landevo.android.rider.application.MainApplication;
import com.landevo.android.rider.tool.ToolBox;
import com.landevo.android.rider.tool.database.Sqlite;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;



import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Password login (activity/login/Login) as MainActivity opens it when logged out.
 */
public class LoginTest extends AppTestCase {

    /** Starts MainActivity logged out, taps the profile and builds the Login it starts. */
    public static Login openLogin(ActivityController<MainActivity> main) {
        TextView status = main.get().findViewById(R.id.status);
        // The key arrives in the background, so both the logged-out text and a non-null publicKey
        // are awaited before any login is sent.
        waitFor(() -> "已退出".equals(status.getText().toString()) && MainApplication.publicKey != null);
        main.get().findViewById(R.id.profile).performClick();
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        // Pausing and stopping MainActivity matches Login coming to the front, so a later
        // restart().resume() runs its reload.
        main.pause().stop();
        return Robolectric.buildActivity(Login.class, next).setup().get();
    }

    @Test
    public void passwordLoginStoresTheTokenAndMainShowsTheRider() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Login login = openLogin(main);
        TextView button = login.findViewById(R.id.login);
        ((EditText) login.findViewById(R.id.account)).setText("13800000001");
        ((EditText) login.findViewById(R.id.pwd)).setText("123456");
        button.performClick();
        waitFor(login::isFinishing);

        SQLiteDatabase db = new Sqlite(RuntimeEnvironment.getApplication()).getReadableDatabase();
        // Only the last row is checked, so earlier rows in runners do not affect the result.
        Cursor cursor = db.rawQuery("select userId, accessToken from runners", null);
        assertTrue(cursor.moveToLast());
        assertEquals("U10001", cursor.getString(0));
        // The token in MainApplication must be the same one written to the database.
        assertEquals(MainApplication.accessToken, cursor.getString(1));
        cursor.close();
        db.close();

        main.restart().resume();
        TextView status = main.get().findViewById(R.id.status);
        waitFor(() -> "审核通过".equals(status.getText().toString()));
        String screen = texts(main.get());
        assertTrue(screen, screen.contains("张伟先生"));
        assertTrue(screen, screen.contains("开工"));
    }

    /** The button is enabled only while both fields hold text; the eye shows the password. */
    @Test
    public void loginButtonNeedsBothFieldsAndTheEyeTogglesThePassword() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Login login = openLogin(main);
        EditText account = login.findViewById(R.id.account);
        EditText pwd = login.findViewById(R.id.pwd);
        TextView button = login.findViewById(R.id.login);
        pwd.setText("123456");
        // -1 is opaque white, the colour while a field is empty; 0xff333333 appears once both
        // fields hold text.
        assertEquals(-1, button.getCurrentTextColor());
        account.setText("13800000001");
        assertEquals(0xff333333, button.getCurrentTextColor());
        pwd.setText("");
        assertEquals(-1, button.getCurrentTextColor());

        // Each tap of the eye switches between plain and masked text.
        login.findViewById(R.id.eye).performClick();
        assertTrue(pwd.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        login.findViewById(R.id.eye).performClick();
        assertTrue(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    /** The other version, started directly (the key fetched as MainActivity does), logs in the same way. */
    @Test
    public void loginWithPwdStartedDirectlyLogsIn() {
        // MainActivity is not started here, so the key is fetched first.
        ToolBox.getPublicKey();
        LoginWithPWD login = Robolectric.buildActivity(LoginWithPWD.class).setup().get();
        ((EditText) login.findViewById(R.id.account)).setText("13800000002");
        ((EditText) login.findViewById(R.id.pwd)).setText("654321");
        login.findViewById(R.id.login).performClick();
        waitFor(login::isFinishing);
        assertEquals("U10002", MainApplication.userId);
        assertTrue(MainApplication.wetherLogin);
    }

    /** The other version without a key: the server down, the indicator goes with the message; then the key is fetched and the login sent. */
    @Test
    public void loginWithPwdWithoutAKeyFetchesItAndLogsIn() {
        LoginWithPWD login = Robolectric.buildActivity(LoginWithPWD.class).setup().get();
        ((EditText) login.findViewById(R.id.account)).setText("13800000002");
        ((EditText) login.findViewById(R.id.pwd)).setText("654321");
        // With the server stopped and no key yet, the click shows the network toast and hides the
        // indicator again.
        server.stop();
        login.findViewById(R.id.login).performClick();
        waitFor(() -> "网络问题，请关闭重试".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, login.findViewById(R.id.indicator).getVisibility());

        // The same screen is reused; the second tap now gets a key and completes the login.
        startAFreshServer();
        login.findViewById(R.id.login).performClick();
        waitFor(login::isFinishing);
        assertEquals("U10002", MainApplication.userId);
    }

    /** A wrong password shows the server's message and stays on Login. */
    @Test
    public void wrongPasswordShowsTheServersMessage() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Login login = openLogin(main);
        ((EditText) login.findViewById(R.id.account)).setText("13800000001");
        ((EditText) login.findViewById(R.id.pwd)).setText("654321");
        login.findViewById(R.id.login).performClick();
        // The message comes from the server. The screen stays open, and wetherLogin stays false.
        waitFor(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertFalse(MainApplication.wetherLogin);
    }
}
