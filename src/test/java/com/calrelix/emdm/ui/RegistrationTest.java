/*
 * Drives child registration against StandInServer. It covers the splash routing that picks the
 * registration screen and parent code, typed and scanned binding codes, the device-admin step,
 * device check and check-in, and failing answers. Server answers come back through Handlers on the
 * main looper, so waitFor idles that looper and sleeps 20 ms for up to 500 passes. Completion is
 * judged from preferences the app writes, such as beginTime in "begin_time", and from the per-path
 * request log that StandInServer.requests returns. setUp points the app at the server, resets it,
 * and keeps the device UUID that server-side records are keyed by.
 */
package com.calrelix.emdm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calrelix.common.config.Configuration;
import com.calrelix.common.config.StageUtil;
import com.calrelix.emdm.R;
import com.calrelix.emdm.http.control.MdmTransaction;
import com.calrelix.emdm.http.transinfo.BindDeviceTransInfo;
import com.calrelix.emdm.pcpchild.ArbitratorActivity;
import com.calrelix.emdm.pcpchild.RegisterConfig;
import com.calrelix.http.control.Transaction;
import com.calrelix.http.result.TransResult;
import com.calrelix.plist.beans.CommandStatusMsg;
import com.calrelix.testsupport.StandInServer;
import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Registration against the MDM stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private Application app;
    private String uuid;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        StandInServer.pointAppAtIt();
        StandInServer.admin("/admin/reset");
        // The UUID addresses the bindings, website entries and queued payloads set up through
        // admin calls.
        uuid = Configuration.getDeviceUuid();
    }

    /**
     * Idles before each check so that the Handler answers posted so far are delivered; 500 × 20 ms
     * gives about 10 s.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** The screen has handled the register answer and the website answers that follow it. */
    private void waitForRegistrationDone() throws Exception {
        // A beginTime entry is taken as the sign that the sequence has finished; hasRegistered is
        // then asserted, not waited for.
        waitFor(() -> app.getSharedPreferences("begin_time", Context.MODE_PRIVATE).contains("beginTime"));
        assertTrue(Configuration.hasRegistered());
    }

    private void waitForToast(final String text) throws Exception {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private PCPRegistDeviceActivity startScreen(Intent intent) {
        // setup() runs create, start and resume, so the screen's views and camera preview exist
        // when it returns.
        return Robolectric.buildActivity(PCPRegistDeviceActivity.class, intent).setup().get();
    }

    private PCPRegistDeviceActivity typeAndRegister(PCPRegistDeviceActivity a, String code) {
        // The typed code goes into the EditTextWithDelete field, and the button click starts the
        // bind request.
        a.<com.calrelix.emdm.widget.EditTextWithDelete>findViewById(R.id.pcp_regist_passcode_edit).setText(code);
        a.findViewById(R.id.pcp_regist_btn).performClick();
        return a;
    }

    private String bindRequests() {
        return StandInServer.requests("/child/v2/register/bind_device");
    }

    /** Runs the main looper until every request queued so far (one worker, in order) is handled. */
    private static void waitForQueuedAnswers() throws Exception {
        final boolean[] done = new boolean[1];
        // The answer to this extra request can only come after those of the requests queued before
        // it.
        Transaction.getBindingInfo(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                done[0] = true;
            }
        });
        waitFor(() -> done[0]);
    }

    /** Lets the splash's 1500 ms timer fire, then returns the one screen the splash started. */
    private static Intent onlyScreenAfterTimer(SplashActivity splash) {
        // idleFor advances the main looper's clock by exactly the splash delay, so the timer
        // fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        // A second started activity would mean the splash moved on twice.
        assertNull(shadowOf(splash).getNextStartedActivity());
        return next;
    }

    @Test
    public void firstStartOpensRegistrationWithParentCode() throws Exception {
        Activity arbitrator = Robolectric.buildActivity(ArbitratorActivity.class).setup().get();
        Intent splashIntent = shadowOf(arbitrator).getNextStartedActivity();
        // The arbitrator starts the splash with this action on first start.
        assertEquals("pcp.action.launch.splash", splashIntent.getAction());

        // never bound: no alias from the server, and the APK holds no META-INF/parent_ entry;
        // the answer comes before the timer, and the splash moves on once, when the timer fires
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, splashIntent).setup().get();
        waitForQueuedAnswers();
        assertFalse(splash.isFinishing());
        Intent next = onlyScreenAfterTimer(splash);
        assertEquals(PCPRegistDeviceActivity.class.getName(), next.getComponent().getClassName());
        // With no alias, the parent code extra is the empty string, not missing.
        assertEquals("", next.getStringExtra(PCPRegistDeviceActivity.PARENT_CODE));

        // the parent bound this phone before: its alias comes back, mostly after the timer fired,
        // and then the answer moves on
        StandInServer.admin("/child/v2/register/bind_device", "bindingCode", "123456", "deviceUuid", uuid);
        final SplashActivity splash2 = Robolectric.buildActivity(SplashActivity.class, splashIntent).setup().get();
        // The timer is fired before the wait, so finishing must still follow when the answer comes
        // after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        waitFor(() -> splash2.isFinishing());
        next = shadowOf(splash2).getNextStartedActivity();
        assertNull(shadowOf(splash2).getNextStartedActivity());
        assertEquals("Mom", next.getStringExtra(PCPRegistDeviceActivity.PARENT_CODE));
        startScreen(next);
        waitForRegistrationDone();
        // The alias itself, not the numeric code, is sent as bindingCode.
        assertTrue(bindRequests().contains("\"bindingCode\":\"Mom\""));

        // registered: no lookup, the timer alone moves on
        shadowOf(app).clearNextStartedActivities();
        SplashActivity splash3 = Robolectric.buildActivity(SplashActivity.class, splashIntent).setup().get();
        assertEquals(ArbitratorActivity.class.getName(), onlyScreenAfterTimer(splash3).getComponent().getClassName());
    }

    @Test
    public void typedCodeRegistersAndActivatesAdmin() throws Exception {
        // Three website entries for this device with isApproved 0, 1 and 2; countUrls later
        // expects the two with 0 and 2 to be stored locally.
        StandInServer.admin("/admin/website", "deviceUuid", uuid, "websiteAddress", "a.example", "isApproved", "0");
        StandInServer.admin("/admin/website", "deviceUuid", uuid, "websiteAddress", "b.example", "isApproved", "1");
        StandInServer.admin("/admin/website", "deviceUuid", uuid, "websiteAddress", "c.example", "isApproved", "2");
        final PCPRegistDeviceActivity a = startScreen(new Intent(app, PCPRegistDeviceActivity.class));

        // An empty code gets a local toast, and no request reaches the server.
        typeAndRegister(a, "");
        assertEquals(app.getString(R.string.pcp_regist_passcode_null), ShadowToast.getTextOfLatestToast());
        assertEquals("[]", bindRequests());

        // An unknown code gets the company-id error toast and leaves the phone unregistered.
        typeAndRegister(a, "999999");
        waitForToast(app.getString(R.string.mdm_reg_company_id_error));
        assertFalse(Configuration.hasRegistered());

        typeAndRegister(a, "123456");
        // Both beginTime and the URL count are waited on, since the tests treat them as written by
        // separate answers.
        waitFor(() -> app.getSharedPreferences("begin_time", Context.MODE_PRIVATE).getLong("beginTime", 0) > 0
                && countUrls() == 2);
        android.content.SharedPreferences conf = app.getSharedPreferences("configuration", Context.MODE_PRIVATE);
        assertTrue(Configuration.hasRegistered());
        assertEquals("parent@example.com", conf.getString("account", null));
        assertTrue(conf.getString("server_token", "").startsWith("st-"));
        assertEquals(StandInServer.url() + "/push", conf.getString("push_assign_server_url", null));
        assertTrue(conf.getLong("register_date", 0) > 0);
        assertTrue(RegisterConfig.isRegisteredOnce());
        assertEquals("policy-123456",
                app.getSharedPreferences("profile", Context.MODE_PRIVATE).getString("policy_id", null));
        // The register step is 2 after binding; the stage is also expected to be 2 once the admin
        // result has been delivered.
        assertEquals(2, Configuration.getRegisterStep());
        assertTrue(bindRequests().contains("\"bindingCode\":\"123456\""));
        // A typed code sends no userId; in the QR test the scanned payload carries one.
        assertFalse(bindRequests().contains("userId"));

        Intent admin = shadowOf(a).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, admin.getAction());
        ComponentName receiver = admin.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
        assertTrue(receiver.getClassName().endsWith("MdmDeviceAdminReceiver"));
        // The admin is activated in the shadow before RESULT_OK is delivered, so the device state
        // matches the result the screen receives.
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(receiver);
        shadowOf(a).receiveResult(admin, Activity.RESULT_OK, null);
        assertEquals(ArbitratorActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2, StageUtil.getCurrStage(app));
        assertTrue(a.isFinishing());
    }

    private int countUrls() {
        // Reads the app's url_apply database directly. Any RuntimeException, such as a table not
        // yet created, gives -1, so waitFor keeps polling.
        try (SQLiteDatabase db = app.openOrCreateDatabase("url_apply.db", Context.MODE_PRIVATE, null);
             Cursor cursor = db.rawQuery("SELECT website_address FROM url_apply WHERE is_approved IN (?, ?)",
                     new String[]{"0", "2"})) {
            return cursor.getCount();
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** An NV21 camera frame (640x480, the camera's preview size) showing text as a QR code. */
    private static byte[] frame(String text) throws Exception {
        // A 400x400 QR code is drawn at offset (120, 40), which centres it in the 640x480 frame:
        // 120 + 400 + 120 = 640 and 40 + 400 + 40 = 480.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        // NV21 is a full-size luma plane followed by half as many chroma bytes: 640 × 480 × 3 / 2
        // = 460800. Only luma is written, and the chroma bytes stay 0.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                boolean dark = x >= 120 && x < 520 && y >= 40 && y < 440 && m.get(x - 120, y - 40);
                // Dark modules become luma 0 and everything else 255, giving the decoder a
                // black-on-white image.
                nv21[y * 640 + x] = (byte) (dark ? 0 : 255);
            }
        }
        return nv21;
    }

    @Test
    public void qrCodeBeforeCameraRegistersWithUserId() throws Exception {
        final PCPRegistDeviceActivity a = startScreen(new Intent(app, PCPRegistDeviceActivity.class));
        QRCodeReaderView reader = a.findViewById(R.id.qrdecoderview);
        assertTrue(reader.getCameraManager().isPreviewing());

        // QR text that is readable but not a binding payload shows the error toast and leaves the
        // camera previewing.
        reader.onPreviewFrame(frame("just some text"), null);
        waitForToast("不是有效的绑定码");
        assertTrue(reader.getCameraManager().isPreviewing());

        // A JSON payload with code and userId stops the preview and registers, sending that
        // userId.
        reader.onPreviewFrame(frame("{\"code\":\"123456\",\"userId\":\"child-7\"}"), null);
        assertFalse(reader.getCameraManager().isPreviewing());
        waitForRegistrationDone();
        assertTrue(bindRequests().contains("\"userId\":\"child-7\""));
    }

    @Test
    public void backOpensExitDialog() {
        ActivityController<PCPRegistDeviceActivity> controller =
                Robolectric.buildActivity(PCPRegistDeviceActivity.class).setup();
        PCPRegistDeviceActivity a = controller.get();

        a.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // button1 is the positive button and button2 the negative one. Here the positive one only
        // dismisses the dialog, and the negative one finishes the screen.
        dialog.findViewById(android.R.id.button1).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(a.isFinishing());

        a.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void checkDeviceGoesOnWithRegisterDeviceAndCheckInComesBack() throws Exception {
        PCPRegistDeviceActivity a = startScreen(new Intent(app, PCPRegistDeviceActivity.class));
        // The screen's private handler is read by reflection so that checkDevice answers the
        // screen, which then continues with register_device.
        Field field = PCPRegistDeviceActivity.class.getDeclaredField("mHandler");
        field.setAccessible(true);
        MdmTransaction.checkDevice((Handler) field.get(a), "parent@example.com", "1", "pass");
        waitForRegistrationDone();
        assertTrue(StandInServer.requests("/child/v2/device/check_device").contains("\"account\":\"parent@example.com\""));
        assertTrue(StandInServer.requests("/child/v2/device/register_device").contains("\"pushToken\":\"rdt-"));

        // A payload queued for this device gives check-in something to return, and result code 0
        // is expected.
        StandInServer.admin("/admin/queue_payload", "deviceUuid", uuid, "payload", "{\"PayloadType\":\"none\"}");
        final TransResult[] answer = new TransResult[1];
        MdmTransaction.checkIn(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                answer[0] = (TransResult) msg.obj;
            }
        }, new CommandStatusMsg("cmd-1", "Acknowledged"));
        waitFor(() -> answer[0] != null);
        assertEquals(0, answer[0].getResultObj().getResultCode());
        // The command status passed to checkIn is sent to the server as status "Acknowledged".
        assertTrue(StandInServer.requests("/child/v2/device/check_in").contains("\"status\":\"Acknowledged\""));
    }

    @Test
    public void badAnswersAndUnreachableServerLeaveThePhoneUnregistered() throws Exception {
        BindDeviceTransInfo info = new BindDeviceTransInfo("123456", null, null);
        // The response parser is called directly, with no request made: unparseable text gives
        // code 9, and an empty answer gives code 8 with no object.
        assertEquals(9, info.internalProcessResponse("{not json").getResultCode());
        assertEquals(8, info.internalProcessResponse("").getResultCode());
        assertNull(info.internalProcessResponse("").getObj());

        app.getSharedPreferences("configuration", Context.MODE_PRIVATE).edit()
                .putString("mdm_server_url", "http://127.0.0.1:1").commit();
        PCPRegistDeviceActivity a = startScreen(new Intent(app, PCPRegistDeviceActivity.class));
        typeAndRegister(a, "123456");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().equals(app.getString(R.string.mdm_network_error)));
        assertFalse(Configuration.hasRegistered());
    }
}
