/*
 * Checks grabbing from the home list: a rider at work taps a package's grab button, confirms in
 * the dialog, and the server assigns the package. The tests cover the dialog's summary, the rule
 * that only an approved rider at work may grab, and a race lost to a second rider. The second
 * rider acts through plain HTTP calls to the test server.
 */
package com.landevo.android.rider.delivery;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;

import com.landevo.android.rider.MainActivity;
import com.landevo.android.rider.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Grabbing a package from the home page through ChooseThisOrderDialog. */
public class GrabTest extends DeliveryTestCase {

    @Test
    public void grabTakesThePackage() {
        MainActivity main = startMain("13800000001");
        startWork(main);
        RecyclerView list = main.findViewById(R.id.verticalList);
        // The second row's package holds 3 orders from 2 merchants; after the grab, the list drops
        // to 2 rows.
        waitFor(() -> list.getChildCount() == 3 && text(list.getChildAt(1), R.id.chooseThis).equals("抢单（共3单)"));

        list.getChildAt(1).findViewById(R.id.chooseThis).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The profit of 6.5 and a bonus of 1.0 come from the dialog's own views.
        assertTrue(texts(dialog).contains("来自2位商家的3份外卖单\n"));
        assertEquals("6.5", text(dialog.getWindow().getDecorView(), R.id.profit));
        assertEquals("奖励金再+1.0元", text(dialog.getWindow().getDecorView(), R.id.thankFee));
        dialog.findViewById(R.id.confirm).performClick();

        waitFor(() -> list.getChildCount() == 2);
        assertEquals("ACCEPT", server.packageStatus("PK1001"));
        assertEquals("U10001", server.packageRider("PK1001"));
    }

    @Test
    public void onlyAnApprovedRiderAtWorkMayGrab() {
        MainActivity main = startMain("13800000001");
        RecyclerView list = main.findViewById(R.id.verticalList);
        waitFor(() -> list.getChildCount() == 3);
        // Before work starts the button reads 未开工, and a tap opens no dialog.
        assertEquals("未开工", text(list.getChildAt(0), R.id.chooseThis));
        list.getChildAt(0).findViewById(R.id.chooseThis).performClick();
        assertNull(ShadowDialog.getLatestDialog());

        startWork(main);
        // The rider's status is changed on the server after the list has loaded, so the dialog
        // still opens and only the server refuses, leaving PK1003 at TB_PICK.
        server.setRiderStatus("U10001", "RSTD");
        waitFor(() -> text(list.getChildAt(0), R.id.chooseThis).equals("抢单（共1单)"));
        list.getChildAt(0).findViewById(R.id.chooseThis).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        waitFor(() -> "骑手未通过审核，不能抢单".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("TB_PICK", server.packageStatus("PK1003"));
    }

    @Test
    public void theFirstGrabWins() throws IOException {
        MainActivity main = startMain("13800000001");
        startWork(main);
        RecyclerView list = main.findViewById(R.id.verticalList);
        waitFor(() -> list.getChildCount() == 3 && text(list.getChildAt(0), R.id.chooseThis).equals("抢单（共1单)"));
        list.getChildAt(0).findViewById(R.id.chooseThis).performClick();

        // The other rider takes the package while the dialog is open, so this rider's confirm
        // loses and PK1003 stays with U10002.
        otherRiderGrabs("PK1003");
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        waitFor(() -> "手慢了，包裹已被抢走".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("U10002", server.packageRider("PK1003"));
    }

    /** The other rider's phone: starts work and grabs the package. */
    private void otherRiderGrabs(String packageId) throws IOException {
        // The other rider must first be put online in manual mode, and only then is the grab
        // posted with its own token.
        String token = server.issueToken("U10002");
        post("/U10002/state", token, "{\"state\":\"ONLINE_ACTV\",\"assignType\":\"MANUAL\"}");
        post("/packageState", token, "{\"packageId\":\"" + packageId + "\",\"status\":\"ACCEPT\"}");
    }

    private void post(String path, String token, String body) throws IOException {
        // Each request is sent with the access-token header, and the response body must contain
        // code 200; a failed call makes the test fail here.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("access-token", token);
        connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        assertTrue(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("\"code\":\"200\""));
    }
}
