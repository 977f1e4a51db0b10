/*
 * Walks a rider's profile submission from MainActivity's dialogs through the student or
 * non-student forms to the confirmation screen, and checks what reaches the test server.
 * registeredRider creates a registered account through the app's own controllers. choose, pick,
 * pickEnrolment, chooseDormitory and pickPhoto fill form rows through Robolectric's dialog and
 * activity shadows, and submit taps the form's button and confirms on RegConfirm. Native graphics
 * mode lets Bitmap.compress produce real JPEG bytes, which the server keeps and serves back at the
 * livePic URL. Rejected and logged-out cases start from server.setRiderStatus or a stored login
 * and check the prefilled form values and the resulting rider status.
 */
package com.landevo.android.rider.registration;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.landevo.android.rider.AppTestCase;
import com.landevo.android.rider.MainActivity;
import com.landevo.android.rider.R;
import com.landevo.android.rider.account.AccountTest;
import com.landevo.android.rider.activity.registration.RegConfirm;
import com.landevo.android.rider.activity.registration.RegSociety;
import com.landevo.android.rider.activity.registration.RegStudent;
import com.landevo.android.rider.activity.registration.RegisterAsStudent;
import com.landevo.android.rider.activity.registration.RegisterConfirmation;
import com.landevo.android.rider.activity.ridder.functional.Setting;
import com.landevo.android.rider.activity.ridder.info.PersonalInfo;
import com.landevo.android.rider.application.MainApplication;
import com.landevo.android.rider.dialog.RegDialog;
import com.landevo.android.rider.dialog.RunnerRegisterRemindDialog;
import com.landevo.android.rider.settings.SettingTest;
import com.landevo.android.rider.tool.ToolBox;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Rider profile: RunnerRegisterRemindDialog and RegDialog on MainActivity, RegStudent or RegSociety,
 * then RegConfirm. Real bitmaps, so the photo reaches the server as a JPEG.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest extends AppTestCase {

    /** Registers the mobile through the app's controllers (REGD, no profile) and stores its login. */
    private String registeredRider(String mobile) {
        // Each step needs the one before: the captcha is issued per device id, its text encrypted
        // with the server's public key requests the SMS code, and that code, encrypted the same
        // way, completes the registration as RIDER.
        MainApplication.commonControllerAPI.getCaptcha(MainApplication.deviceId);
        ToolBox.getPublicKey();
        PublicKey key = ToolBox.getPubKey(MainApplication.publicKey);
        // The captcha text is read from the test server and lowercased before it is encrypted.
        String captcha = server.captchaText(MainApplication.deviceId).toLowerCase();
        MainApplication.commonControllerAPI.getSmsCode(mobile, ToolBox.encryptDataByPublicKey(captcha.getBytes(), key), MainApplication.deviceId);
        MainApplication.loginController.register(mobile, true,
                ToolBox.encryptDataByPublicKey(server.lastSmsCode(mobile).getBytes(), key), "RIDER", MainApplication.deviceId);
        // The login is stored only after register, so the next MainActivity starts as this new
        // rider.
        storeLogin(mobile);
        return server.userIdOf(mobile);
    }

    /** Picks the text in the picker that is showing; false (and the picker closed) when it isn't offered. */
    private static boolean pick(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ShadowAlertDialog picker = shadowOf((AlertDialog) dialog);
        // Null items mean the latest dialog shows no list yet; -1 then takes the same path as a
        // text that isn't offered.
        int i = picker.getItems() == null ? -1 : Arrays.asList(picker.getItems()).indexOf(text);
        if (i < 0) {
            // Dismissed so the next attempt opens a fresh picker, and getLatestDialog returns that
            // new one.
            dialog.dismiss();
            return false;
        }
        picker.clickOnItem(i);
        return true;
    }

    /** Taps the row and picks the text; again while its list is still on the way. */
    private static void choose(Activity form, int row, String text) {
        // Each attempt taps the row again and tries the pick; the wait ends once the text is found
        // and clicked.
        waitFor(() -> {
            form.findViewById(row).performClick();
            return pick(text);
        });
    }

    /** Picks September 2022 as the enrolment date. */
    private static Dialog pickEnrolment(Activity form) {
        form.findViewById(R.id.chooseSchoolTime).performClick();
        AlertDialog date = (AlertDialog) ShadowDialog.getLatestDialog();
        ((DatePicker) shadowOf(date).getView()).updateDate(2022, 8, 1);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the positive button's handling and any posted work complete before the
        // dialog is returned.
        shadowOf(Looper.getMainLooper()).idle();
        // The date dialog is returned so chooseDormitory can tell the dormitory list apart from
        // it.
        return date;
    }

    /** The gallery hands back a small JPEG, as the picker app would. */
    private static void pickPhoto(Activity form, int button) throws Exception {
        form.findViewById(button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(form).getNextStartedActivityForResult();
        // The form must ask for an image with ACTION_PICK; any other action fails here.
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 64 × 48 blue bitmap at quality 90 gives a small real JPEG under native graphics.
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // The supplier makes a new stream on each open, so the form can read the URI more than
        // once.
        shadowOf(form.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(jpeg.toByteArray()));
        // The result goes straight to the form's onActivityResult with the URI as its data.
        shadowOf(form).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** Taps the dormitory row twice: the second list is the first, not the first twice; picks the text. */
    private static void chooseDormitory(Activity form, Dialog shown, String text) {
        form.findViewById(R.id.chooseDormitory).performClick();
        // The latest dialog stays the date dialog until the dormitory list appears.
        waitFor(() -> ShadowDialog.getLatestDialog() != shown);
        Dialog first = ShadowDialog.getLatestDialog();
        // Records the first list's items, then dismisses it so the second tap must open a new one.
        List<CharSequence> offered = Arrays.asList(shadowOf((AlertDialog) first).getItems());
        first.dismiss();
        form.findViewById(R.id.chooseDormitory).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != first);
        // Equal lists mean the second tap did not append the dormitories again.
        assertEquals(offered, Arrays.asList(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getItems()));
        assertTrue(pick(text));
    }

    /** Submits the form; RegConfirm follows and closes on its button. */
    private static void submit(Activity form) {
        form.findViewById(R.id.submit).performClick();
        // The form finishes once the server accepts the profile; the confirmation intent is then
        // next in its started queue.
        waitFor(form::isFinishing);
        Intent next = shadowOf(form).getNextStartedActivity();
        RegConfirm confirm = Robolectric.buildActivity(RegConfirm.class, next).setup().get();
        confirm.findViewById(R.id.confirm).performClick();
        assertTrue(confirm.isFinishing());
    }

    @Test
    public void registeredRiderSendsTheStudentProfileAndAwaitsReview() throws Exception {
        String userId = registeredRider("13800000009");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A registered rider without a profile gets the remind dialog on start, and the status
        // reads 未完善信息.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof RunnerRegisterRemindDialog);
        assertEquals("未完善信息", ((TextView) main.findViewById(R.id.status)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.register).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof RegDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.student).performClick();
        // The form is built from the intent MainActivity started for the student choice.
        RegStudent form = Robolectric.buildActivity(RegStudent.class, shadowOf(main).getNextStartedActivity()).setup().get();

        ((EditText) form.findViewById(R.id.name)).setText("王芳");
        choose(form, R.id.chooseGender, "女");
        choose(form, R.id.chooseSchool, "浙江大学(玉泉校区)");
        // pickEnrolment runs first and its dialog is passed in so the dormitory wait can skip past
        // it.
        chooseDormitory(form, pickEnrolment(form), "玉泉校区10舍");
        choose(form, R.id.chooseCardType, "身份证");
        pickPhoto(form, R.id.choosePicture);

        EditText cardNum = form.findViewById(R.id.cardNum);
        // The wrong check digit must be stopped before sending: a toast appears and the form stays
        // open.
        cardNum.setText("330106200309150021");
        form.findViewById(R.id.submit).performClick();
        assertEquals("身份证号码校验位错误，不是合法的身份证号码", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        cardNum.setText("330106200309150020");
        submit(form);

        // A successful submit leaves TBAP on the server and riderStatus 2 in the app.
        assertEquals("TBAP", server.riderStatus(userId));
        assertEquals(2, MainApplication.riderStatus);
        JSONObject info = MainApplication.infoController.getRiderInfo(userId, MainApplication.accessToken);
        // The fields are joined in a fixed order: name, gender, rider type, school, dormitory,
        // enrolment year and month, ID number.
        assertEquals("王芳 FEMALE STUDENT 浙江大学(玉泉校区) 玉泉校区10舍 202209 330106200309150020",
                String.join(" ", info.getString("realName"), info.getString("gender"), info.getString("riderType"),
                        info.getString("university"), info.getString("apartment"), info.getString("enrollYear"), info.getString("idCode")));
        // A non-null image from ImageIO proves the uploaded bytes decode as an image.
        assertNotNull(ImageIO.read(new URL(info.getString("livePic"))));
    }

    /** A rejected rider finds the profile filled in, sends it again (with a new photo) and awaits review. */
    @Test
    public void rejectedRiderSendsTheProfileAgain() throws Exception {
        storeLogin("13800000002");
        // The status is set after the login is stored and before the activity starts, so the start
        // shows 审核拒绝.
        server.setRiderStatus("U10002", "RJCT");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TextView status = main.get().findViewById(R.id.status);
        waitFor(() -> "审核拒绝".equals(status.getText().toString()));
        main.get().findViewById(R.id.profile).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.notStudent).performClick();
        RegSociety form = Robolectric.buildActivity(RegSociety.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        EditText cardNum = form.findViewById(R.id.cardNum);
        // The card number appearing is the sign that the server's profile has been filled in.
        waitFor(() -> cardNum.getText().length() > 0);
        assertEquals("李娜", ((EditText) form.findViewById(R.id.name)).getText().toString());
        assertEquals("女", ((TextView) form.findViewById(R.id.gender)).getText().toString());

        // Only the photo is new; the remaining fields go back as prefilled.
        pickPhoto(form, R.id.addPhoto);
        submit(form);
        assertEquals("TBAP", server.riderStatus("U10002"));
    }

    /** A rejected student (status tapped) sends the profile again with the school as shown, not picked anew. */
    @Test
    public void rejectedStudentSendsAgainWithTheSchoolAsShown() throws Exception {
        storeLogin("13800000001");
        server.setRiderStatus("U10001", "RJCT");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = main.findViewById(R.id.status);
        waitFor(() -> "审核拒绝".equals(status.getText().toString()));
        // Here the status text, not the profile row, opens the choice dialog.
        status.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.student).performClick();
        RegStudent form = Robolectric.buildActivity(RegStudent.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TextView school = form.findViewById(R.id.school);
        // The school must be filled from the server before submit, since it is sent as shown and
        // not picked again.
        waitFor(() -> school.getText().length() > 0);

        choose(form, R.id.chooseCardType, "身份证");
        pickPhoto(form, R.id.choosePicture);
        submit(form);
        assertEquals("TBAP", server.riderStatus("U10001"));
    }

    /** With the server gone, each form's submit ends with a message and the indicator hidden; the form stays. */
    @Test
    public void submitWithoutServerEndsWithAMessageOnEachForm() throws Exception {
        login("13800000001");
        MainApplication.riderStatus = 5;
        RegStudent student = Robolectric.buildActivity(RegStudent.class).setup().get();
        RegisterAsStudent other = Robolectric.buildActivity(RegisterAsStudent.class).setup().get();
        RegSociety society = Robolectric.buildActivity(RegSociety.class).setup().get();
        Activity[] forms = {student, other, society};
        for (Activity form : forms) {
            EditText cardNum = form.findViewById(R.id.cardNum);
            // Each form must finish loading its prefill before the server stops.
            waitFor(() -> cardNum.getText().length() > 0);
        }
        choose(student, R.id.chooseCardType, "身份证");
        pickPhoto(student, R.id.choosePicture);
        pickPhoto(other, R.id.choosePicture);
        pickPhoto(society, R.id.addPhoto);
        // Stopped only after all photos are attached, so only the submits meet the missing server.
        server.stop();
        for (Activity form : forms) {
            // The toast text is the same each time, so the wait compares the count of shown toasts
            // instead.
            int shown = ShadowToast.shownToastCount();
            form.findViewById(R.id.submit).performClick();
            waitFor(() -> ShadowToast.shownToastCount() > shown);
            assertEquals("网络连接有问题", ShadowToast.getTextOfLatestToast());
            assertEquals(View.GONE, form.findViewById(R.id.indicator).getVisibility());
            assertFalse(form.isFinishing());
        }
    }

    /** After a logout, a new rider who has sent no profile logs in: the header shows no name, not the former rider's. */
    @Test
    public void newRiderAfterALogoutIsShownWithoutTheFormerName() {
        storeLogin("13800000001");
        // Only create(), so onStart's requests for the former rider never run.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create();
        TextView name = main.get().findViewById(R.id.name);
        // Logged out before the first onStart, whose requests of the former rider could be answered
        // (401) after the new rider's login and log it out.
        waitFor(() -> "张伟先生".equals(name.getText().toString()));
        SettingTest.logout(main.get());
        // The new rider is registered and its login stored between create and start.
        registeredRider("13800000009");

        // start().resume() now loads the header for the new rider.
        main.start().resume();
        TextView status = main.get().findViewById(R.id.status);
        waitFor(() -> "未完善信息".equals(status.getText().toString()));
        // The name view must be empty, not still showing 张伟先生.
        assertEquals("", name.getText().toString());
    }

    /**
     * The other version's profile edit: functional Setting, 账户与安全 (info.PersonalInfo), 修改资料
     * opens RegisterAsStudent prefilled; sent with a new name and photo, the school as shown.
     */
    @Test
    public void otherVersionsProfileEditReachesTheServer() throws Exception {
        storeLogin("13800000001");
        server.setRiderStatus("U10001", "TBAP");
        // The activity is built only to load the rider status; the wait ends when riderStatus
        // reaches 2.
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> MainApplication.riderStatus == 2);
        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
        setting.findViewById(R.id.accountSecurity).performClick();
        PersonalInfo info = AccountTest.next(setting, PersonalInfo.class);
        info.findViewById(R.id.changeInfo).performClick();
        RegisterAsStudent form = AccountTest.next(info, RegisterAsStudent.class);
        TextView school = form.findViewById(R.id.school);
        // The school must be shown before submit, since it goes back as shown.
        waitFor(() -> school.getText().length() > 0);

        ((EditText) form.findViewById(R.id.name)).setText("张维");
        pickPhoto(form, R.id.choosePicture);
        form.findViewById(R.id.submit).performClick();
        waitFor(form::isFinishing);
        // The new name must come back from the server for U10001.
        assertEquals("张维", MainApplication.infoController.getRiderInfo("U10001", MainApplication.accessToken).getString("realName"));
    }

    /**
     * The other versions: dialog.registration.RegDialog (shown here on MainActivity) leads to
     * RegisterAsStudent, whose profile goes out the same way, then RegisterConfirmation; its
     * non-student button leads to RegSociety.
     */
    @Test
    public void otherVersionsSendTheStudentProfile() throws Exception {
        String userId = registeredRider("13800000008");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof RunnerRegisterRemindDialog);
        // Constructed directly with MainActivity and its nHandler, so the same dialog can be shown
        // again after the student path.
        com.landevo.android.rider.dialog.registration.RegDialog dialog =
                new com.landevo.android.rider.dialog.registration.RegDialog(main, main.nHandler);
        dialog.show();
        dialog.findViewById(R.id.student).performClick();
        RegisterAsStudent form = Robolectric.buildActivity(RegisterAsStudent.class, shadowOf(main).getNextStartedActivity()).setup().get();

        ((EditText) form.findViewById(R.id.name)).setText("赵磊");
        choose(form, R.id.chooseGender, "男");
        choose(form, R.id.chooseSchool, "浙江工业大学(朝晖校区)");
        chooseDormitory(form, pickEnrolment(form), "浙工大家和东苑");
        ((EditText) form.findViewById(R.id.cardNum)).setText("11010519491231002X");
        pickPhoto(form, R.id.choosePicture);
        form.findViewById(R.id.submit).performClick();
        waitFor(form::isFinishing);
        // RegisterConfirmation, not RegConfirm, follows this form.
        RegisterConfirmation confirm = Robolectric.buildActivity(RegisterConfirmation.class, shadowOf(form).getNextStartedActivity()).setup().get();
        confirm.findViewById(R.id.confirm).performClick();
        assertTrue(confirm.isFinishing());
        assertEquals("TBAP", server.riderStatus(userId));

        // The same dialog shown again now tests the non-student button, which must start
        // RegSociety.
        dialog.show();
        dialog.findViewById(R.id.notStudent).performClick();
        assertEquals(RegSociety.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
