/*
 * Launch smoke test: it finds the launcher activity through the package manager and runs it
 * through create, start and resume against the test server. It then waits for the status header to
 * settle, prints the visible texts and saves a picture of the screen. Last it checks that the
 * launcher is MainActivity and that the header matches the login state.
 */
package com.landevo.android.rider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;

/**
 * The README's start command: launches the launcher activity that the manifest names against the
 * server replacement, prints the screen's visible texts and saves it as target/start.png. With
 * -Dstart.mobile=13800000001 it starts with that seeded rider's stored login.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartAppTest extends AppTestCase {

    @Test
    public void launcherStartsTheMainScreen() throws Exception {
        // The mobile is empty unless the property is set; an empty mobile means no stored login,
        // so the app starts logged out.
        String mobile = System.getProperty("start.mobile", "");
        if (!mobile.isEmpty()) {
            storeLogin(mobile);
        }
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class comes from the launch intent rather than being named in the test, so the
        // assertion below really checks what the manifest declares.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        TextView status = activity.findViewById(R.id.status);
        // With a login the wait also lasts until no visible text contains 定位中, so the saved screen
        // shows the state after locating.
        waitFor(() -> status.getText().length() > 0 && (mobile.isEmpty() || !texts(activity).contains("定位中")));

        System.out.println(texts(activity));
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        assertEquals(MainActivity.class, launcher);
        // Logged out, the header must read 已退出; with a stored login it must read anything else.
        assertEquals(mobile.isEmpty(), status.getText().toString().equals("已退出"));
    }
}
