package com.landevo.android.rider;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.landevo.android.rider.application.MainApplication;
import com.landevo.android.rider.tool.database.Sqlite;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against a fresh server replacement on the port of the app's server setting, and
 * with the app's static login state cleared.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected BackendServer server;

    /** The device: permissions granted and a GPS fix in the seeded business area 浙大玉泉. */
    @Before
    public void startServer() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(30.265);
        here.setLongitude(120.123);
        here.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);
        MainApplication.userId = null;
        MainApplication.accessToken = null;
        MainApplication.wetherLogin = false;
        MainApplication.riderStatus = 0;
        MainApplication.workType = 0;
        MainApplication.latitude = 0;
        MainApplication.longitude = 0;
        MainApplication.tbAcceptOrders.clear();
        MainApplication.publicKey = null;
        MainApplication.showWechatInfo = false;
        startAFreshServer();
    }

    /** Starts a fresh server replacement, with only the seed's state, on the port of the app's server setting. */
    protected void startAFreshServer() {
        String url = RuntimeEnvironment.getApplication().getString(R.string.server_url);
        server = BackendServer.start(URI.create(url).getPort());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Stores a login of the seeded rider with this mobile, as Login does. */
    protected void storeLogin(String mobile) {
        String userId = server.userIdOf(mobile);
        ContentValues values = new ContentValues();
        values.put("userId", userId);
        values.put("accessToken", server.issueToken(userId));
        SQLiteDatabase db = new Sqlite(RuntimeEnvironment.getApplication()).getWritableDatabase();
        db.insert("runners", null, values);
        db.close();
    }

    /** Logs the rider in as the screens that other versions start directly expect it: no stored login. */
    protected String login(String mobile) {
        MainApplication.userId = server.userIdOf(mobile);
        MainApplication.accessToken = server.issueToken(MainApplication.userId);
        MainApplication.wetherLogin = true;
        return MainApplication.userId;
    }

    /** Sets the device's fix (null: none) and returns the one it had. */
    protected static Object fix(Object fix) throws Exception {
        Field location = MainApplication.class.getDeclaredField("location");
        location.setAccessible(true);
        Object had = location.get(null);
        location.set(null, fix);
        return had;
    }

    /** Runs the main looper until the condition holds: the app works on threads of its own. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 20 s");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the visible TextViews of the activity's window, one a line. */
    public static String texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The texts of the visible TextViews under the view, one a line. */
    public static String texts(View root) {
        StringBuilder builder = new StringBuilder();
        collect(root, builder);
        return builder.toString();
    }

    private static void collect(View view, StringBuilder builder) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            builder.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), builder);
            }
        }
    }
}
