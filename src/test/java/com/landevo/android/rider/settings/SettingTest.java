/*
 * Exercises Setting opened from MainActivity's drawer: logout, the about page, and the
 * server-hosted privacy page and user guide. The static logout helper is shared with other tests.
 * It opens Setting, confirms the exit dialog, waits for Setting to finish, then hands Setting's
 * result back to MainActivity by hand, because Robolectric does not deliver it on its own.
 * assertPage opens a row's page and checks its title, its loaded URL and the HTML fetched from
 * that URL.
 */
package com.landevo.android.rider.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.WebView;
import android.widget.TextView;

import com.landevo.android.rider.AppTestCase;
import com.landevo.android.rider.MainActivity;
import com.landevo.android.rider.R;
import com.landevo.android.rider.account.AccountTest;
import com.landevo.android.rider.activity.info.AboutUs;
import com.landevo.android.rider.activity.info.ShowWebInfo;
import com.landevo.android.rider.activity.ridder.Setting;
import com.landevo.android.rider.dialog.ExitConfrimDialog;
import com.landevo.android.rider.tool.database.Sqlite;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Setting, opened from the drawer: logout, the about page, and the server's privacy page and user
 * guide.
 */
public class SettingTest extends AppTestCase {

    /** Logs out through Setting, opened from the drawer, and hands its result back to MainActivity. */
    public static Setting logout(MainActivity main) {
        main.findViewById(R.id.setting).performClick();
        // The request is peeked rather than consumed, so AccountTest.next can still take it. It is
        // kept to pair the result with it later.
        Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
        Setting setting = AccountTest.next(main, Setting.class);
        setting.findViewById(R.id.exit).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The exit button must open an ExitConfrimDialog, whose confirm button performs the
        // logout.
        assertTrue(dialog instanceof ExitConfrimDialog);
        dialog.findViewById(R.id.confirm).performClick();
        waitFor(setting::isFinishing);
        // receiveResult passes Setting's result code and intent to MainActivity, which then
        // updates its status view.
        shadowOf(main).receiveResult(request, shadowOf(setting).getResultCode(), shadowOf(setting).getResultIntent());
        return setting;
    }

    @Test
    public void logoutRemovesTheStoredLoginAndMainShowsLoggedOut() {
        storeLogin("13800000001");
        MainActivity main = AccountTest.main();
        Setting setting = logout(main);

        assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
        SQLiteDatabase db = new Sqlite(RuntimeEnvironment.getApplication()).getReadableDatabase();
        // The cursor is closed by try-with-resources. The runners table must be empty after
        // logout.
        try (Cursor rows = db.rawQuery("select * from runners", null)) {
            assertEquals(0, rows.getCount());
        }
        db.close();
        // MainActivity's status view must show the logged-out text once the result has been
        // received.
        assertEquals("已退出", ((TextView) main.findViewById(R.id.status)).getText().toString());
    }

    @Test
    public void aboutAndTheServersPagesOpenFromSetting() throws Exception {
        storeLogin("13800000001");
        MainActivity main = AccountTest.main();
        main.findViewById(R.id.setting).performClick();
        Setting setting = AccountTest.next(main, Setting.class);

        setting.findViewById(R.id.aboutUs).performClick();
        // AboutUs must show the version 1.0 text.
        assertTrue(texts(AccountTest.next(setting, AboutUs.class)).contains("版本 1.0"));
        assertPage(setting, R.id.law, "隐私政策", "/privacy/privacy.html");
        assertPage(setting, R.id.userInstruction, "用户指南", "/privacy/user_guide.html");
    }

    /** The row opens a WebView of the server's page under the page's title. */
    private void assertPage(Setting setting, int row, String title, String path) throws Exception {
        setting.findViewById(row).performClick();
        ShowWebInfo page = AccountTest.next(setting, ShowWebInfo.class);
        assertEquals(title, ((TextView) page.findViewById(R.id.title)).getText().toString());
        // The WebView's last URL must be the server's base URL plus the path. Fetching that URL
        // must return a page whose h1 equals the title.
        String url = shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
        assertEquals(server.url() + path, url);
        assertTrue(IOUtils.toString(new URL(url), StandardCharsets.UTF_8).contains("<h1>" + title + "</h1>"));
    }
}
