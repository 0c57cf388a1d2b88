/*
 * Runs PcpService under Robolectric through a ServiceController and checks what its begin and stop
 * commands do. This covers the white-list monitor thread, location updates and their log,
 * component disabling, restart after destroy, uploads and policy fetches via StandInServer, push
 * status, and the recent-apps and default-launcher handling. setUp builds and creates the service;
 * command and send deliver start intents and then drain the main looper, so posted work runs
 * before the asserts. Server answers arrive off the main thread, so awaitUpload and await poll
 * with sleeps. tearDown stops a started service and destroys it unless the test already did.
 */
package com.calrelix.emdm.pcpchild;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Button;

import com.calrelix.common.config.Configuration;
import com.calrelix.common.config.StageUtil;
import com.calrelix.emdm.browser.BrowserActivity;
import com.calrelix.emdm.devicemanagement.appsettings.AppPolicyTest;
import com.calrelix.emdm.pcp.bean.AppListBean;
import com.calrelix.emdm.pcpchild.business.BusinessPushStatus;
import com.calrelix.emdm.pcpchild.log.FileUtil;
import com.calrelix.emdm.pcpchild.setting.SettingActivity2;
import com.calrelix.emdm.timemanager.ClassTimeLockTest;
import com.calrelix.testsupport.StandInServer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PcpServiceTest {
    /**
     * Action of the service start that an app-change broadcast leads to. A test sends that intent
     * back to the service so it processes the change.
     */
    static final String CHANGED = "com.calrelix.pcpchild.APP_PACKAGE_CHANGED";

    private Application app;
    private ServiceController<PcpService> controller;
    private PcpService service;
    /**
     * Set by the test that destroys the controller itself, so tearDown does not destroy it a
     * second time.
     */
    private boolean destroyed;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        StandInServer.pointAppAtIt();
        // Location permission is granted by default; the location test denies it first to reach
        // the denied path.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        controller = Robolectric.buildService(PcpService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // A started service is stopped through its own stop action before it is destroyed.
        if (service.mIsServiceStarted) {
            command(PcpService.ACTION_SERVICE_STOP);
        }
        if (!destroyed) {
            controller.destroy();
        }
    }

    private void command(String action) {
        send(new Intent(action));
    }

    private void send(Intent intent) {
        // startCommand(0, 1) means no flags and start id 1.
        controller.withIntent(intent).startCommand(0, 1);
        // Draining the main looper runs whatever the command posted before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    /** The next service start with this action, skipping others. */
    public static Intent nextStarted(Application app, String action) {
        Intent intent;
        // Each call removes the next started service from the shadow's queue. Skipped intents are
        // therefore consumed and never seen by later calls, and the result is null once the queue
        // runs dry without a match.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /** Waits for this device's upload of the type whose content holds mark; returns all their contents. */
    static String awaitUpload(String type, String mark) throws InterruptedException {
        StringBuilder contents = new StringBuilder();
        // Polls up to 100 times, 100 ms apart after the first try, about 10 s in all. Each round
        // rebuilds contents from every upload request the server has logged, so earlier matching
        // uploads are included too.
        for (int i = 0; i < 100 && contents.indexOf(mark) < 0; i++) {
            Thread.sleep(i == 0 ? 0 : 100);
            contents.setLength(0);
            for (JsonElement e : JsonParser.parseString(StandInServer.requests("/child/v2/upload")).getAsJsonArray()) {
                JsonObject params = e.getAsJsonObject().getAsJsonObject("params");
                // Only uploads from this device and of the given type are kept, one content per
                // line.
                if (Configuration.getDeviceUuid().equals(params.get("deviceUuid").getAsString())
                        && type.equals(params.get("type").getAsString())) {
                    contents.append(params.get("content").getAsString()).append('\n');
                }
            }
        }
        // The message shows everything received if the mark never appeared.
        assertTrue(contents.toString(), contents.indexOf(mark) >= 0);
        return contents.toString();
    }

    @Test
    public void startRunsTheServiceAndStopTearsItDown() throws Exception {
        command(PcpService.ACTION_SERVICE_BEGIN);
        // Kept so the test can check that a second BEGIN reuses this thread and that STOP ends it.
        AppWhiteListMonitorThread thread = service.mAppWhiteListMonitorThread;
        assertTrue(thread.isAlive());
        assertTrue(app.getSharedPreferences("pcp_child", Context.MODE_PRIVATE).getBoolean("need_lock_device", false));
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        String versionName = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        // The version upload carries the app's own versionName, read from PackageManager.
        awaitUpload("version", "\"versionName\":\"" + versionName + "\"");

        command(PcpService.ACTION_SERVICE_BEGIN);
        // A second BEGIN while started must not replace the monitor thread.
        assertSame(thread, service.mAppWhiteListMonitorThread);

        command(PcpService.ACTION_SERVICE_STOP);
        assertFalse(service.mIsServiceStarted);
        // Waits at most 5 s; the next assert fails if the thread is still running.
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        PackageManager pm = app.getPackageManager();
        // After STOP, both BrowserActivity and SettingActivity2 are disabled.
        for (Class<?> component : new Class<?>[]{BrowserActivity.class, SettingActivity2.class}) {
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    pm.getComponentEnabledSetting(new ComponentName(app, component)));
        }
        assertTrue(shadowOf(service).isStoppedBySelf());

        // in normal use (stage 20) the destroyed service asks to be started again
        StageUtil.setStage(app, StageUtil.STAGE_NORMAL);
        // Destroyed here rather than in tearDown, after setting the stage, so the BEGIN start it
        // requests can be read.
        controller.destroy();
        destroyed = true;
        assertEquals(PcpService.class.getName(),
                nextStarted(app, PcpService.ACTION_SERVICE_BEGIN).getComponent().getClassName());
    }

    @Test
    public void appChangesAndTasksReachTheServerOnlyWhileStarted() throws Exception {
        Intent task = new Intent("com.calrelix.pcpchild.ACTION_UPLOAD_NEW_TASK");
        // Sent before BEGIN: the package broadcast must not lead to a CHANGED start, and this task
        // must never be uploaded.
        broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.early")));
        send(task.putExtra("extra:upload_task", new AppListBean("task.before", "installed")));
        assertNull(nextStarted(app, CHANGED));

        command(PcpService.ACTION_SERVICE_BEGIN);
        WhitelistBlockingTest.install("com.example.game", "Game", 0);
        broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
        // The CHANGED start from the broadcast is sent back to the service, which then uploads the
        // install as an AppListBean record.
        send(nextStarted(app, CHANGED));
        awaitUpload(AppListBean.TYPE, "{\"packageName\":\"com.example.game\",\"action\":\"installed\"");

        // Reuses the same intent; putExtra replaces the earlier "extra:upload_task" value.
        send(task.putExtra("extra:upload_task", new AppListBean("task.during", "installed")));
        // Even after a task sent while started has been uploaded, the one sent before BEGIN has
        // not.
        assertFalse(awaitUpload(AppListBean.TYPE, "task.during").contains("task.before"));

        command(PcpService.ACTION_SERVICE_STOP);
        // After STOP, a package removal no longer leads to CHANGED.
        broadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.game")));
        assertNull(nextStarted(app, CHANGED));
    }

    @Test
    public void recentAppsScreenIsClosedOtherClosesAreLeft() {
        // Only the "recentapps" reason makes the service send its own close broadcast; "homekey"
        // leaves it alone.
        broadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        assertEquals(0L, closesSentByService());
        broadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
        assertEquals(1L, closesSentByService());
    }

    private long closesSentByService() {
        // The service's close broadcast is told apart from the test's own by having no "reason"
        // extra.
        return shadowOf(app).getBroadcastIntents().stream().filter(i ->
                Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(i.getAction()) && !i.hasExtra("reason")).count();
    }

    @Test
    public void locationFixesGoToTheLogOnceThePermissionIsGranted() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        command(PcpService.ACTION_SERVICE_BEGIN);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With the permission denied, BEGIN registers no location listener.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        command(PcpService.ACTION_SERVICE_BEGIN);
        // After two BEGINs while denied, exactly one notification is showing.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());

        // a later START re-checks: the permission is there now
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        command(PcpService.ACTION_SERVICE_BEGIN);
        // Once the permission is granted, the next BEGIN clears the notification and registers for
        // updates.
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.23);
        fix.setLongitude(121.47);
        shadowOf(lm).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        String log = new String(Files.readAllBytes(FileUtil.getLogFile("location").toPath()), "UTF-8");
        // The log line gives provider, latitude and longitude to six decimals, and accuracy in
        // metres. The fix has no accuracy set, hence 0m.
        assertTrue(log, log.contains("gps 31.230000,121.470000 0m"));
    }

    @Test
    public void policyDeployStartsNewTimetableAndAdminStopsTheService() {
        command(PcpService.ACTION_SERVICE_BEGIN);
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(app);
        // Policy deploys arrive over LocalBroadcastManager. A "TimeTable" type makes the service
        // start NEW_TIMETABLE within the app's own package.
        lbm.sendBroadcast(new Intent("com.calrelix.emdm.pcpchild.POLICY_DEPLOY").putExtra("Type", "TimeTable"));
        ShadowLooper.idleMainLooper();
        assertEquals(app.getPackageName(), nextStarted(app, "com.calrelix.pcpchild.NEW_TIMETABLE").getPackage());

        // An "Admin" deploy makes the service request its own STOP; resolving that intent shows it
        // targets PcpService.
        lbm.sendBroadcast(new Intent("com.calrelix.emdm.pcpchild.POLICY_DEPLOY").putExtra("Type", "Admin"));
        ShadowLooper.idleMainLooper();
        Intent stop = nextStarted(app, PcpService.ACTION_SERVICE_STOP);
        assertEquals(PcpService.class.getName(), app.getPackageManager().resolveService(stop, 0).serviceInfo.name);
    }

    /** Idles the main looper until the condition holds; answers come from the network thread. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 250 rounds of 20 ms, about 5 s.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void queue(String payload) {
        StandInServer.admin("/admin/queue_payload", "deviceUuid", Configuration.getDeviceUuid(), "payload", payload);
    }

    @Test
    public void queuedPoliciesArriveOnStartAndWhenThePhoneIsUnlocked() throws Exception {
        // Queued before BEGIN, this whitelist is fetched on start. Waiting for com.c to be blocked
        // waits until the policy is applied.
        queue(AppPolicyTest.whitelist(true, "com.a", "com.b"));
        StageUtil.setStage(app, StageUtil.STAGE_NORMAL);
        command(PcpService.ACTION_SERVICE_BEGIN);
        await(() -> !AppPolicyTest.allowedAt20("com.c"));
        assertTrue(AppPolicyTest.allowedAt20("com.a") && AppPolicyTest.allowedAt20("com.b"));

        // A timetable whose schedule starts one hour from now is queued next. The unlock broadcast
        // must fetch it, and its stored form in "time_manager" mentions Math.
        queue(ClassTimeLockTest.policy(",\"enabled\":true,\"schedules\":["
                + ClassTimeLockTest.schedule(System.currentTimeMillis() + 3600000, 45) + "]"));
        broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        await(() -> app.getSharedPreferences("time_manager", Context.MODE_PRIVATE).getAll().toString().contains("Math"));
    }

    @Test
    public void pushStatusFollowsWhetherTheServerAnswers() throws Exception {
        // PUSH_CONNECTED is set first, so the switch to PUSH_UNCONNECTED can only come from the
        // service.
        BusinessPushStatus.setPushStatus(BusinessPushStatus.PUSH_CONNECTED);
        int closedPort;
        // Binds a free port and closes the socket, so the URL below points at a port where nothing
        // is listening.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        app.getSharedPreferences("configuration", Context.MODE_PRIVATE).edit()
                .putString("mdm_server_url", "http://127.0.0.1:" + closedPort).commit();
        command(PcpService.ACTION_SERVICE_BEGIN);
        await(() -> BusinessPushStatus.getPushStatus() == BusinessPushStatus.PUSH_UNCONNECTED);

        StandInServer.pointAppAtIt();
        // Now that the server is reachable, an unlock broadcast makes the service connect again.
        broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        await(() -> BusinessPushStatus.getPushStatus() == BusinessPushStatus.PUSH_CONNECTED);
    }

    @Test
    public void anotherDefaultLauncherBringsLauncherSetupBackOnce() throws Exception {
        StageUtil.setStage(app, StageUtil.STAGE_NORMAL);
        ComponentName other = new ComponentName("net.bluekite.launcher", "net.bluekite.launcher.Home");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(other);
        // A second home activity with MAIN/HOME/DEFAULT at priority 1 answers the home intent.
        // After BEGIN, the service should react to it.
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        home.setPriority(1);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(other, home);
        command(PcpService.ACTION_SERVICE_BEGIN);
        Intent[] request = new Intent[1];
        // The array lets the lambda keep the first matching intent, because nextStarted consumes
        // the queue; later rounds only check that it is set.
        await(() -> request[0] != null || (request[0] = nextStarted(app, "com.calrelix.mdm.action.cleardefaultlauncher")) != null);
        // The "isSend" flag in "strengthenManagement" records that the request was sent.
        assertTrue(app.getSharedPreferences("strengthenManagement", Context.MODE_PRIVATE).getBoolean("isSend", false));

        assertEquals(PcpService.class.getName(), app.getPackageManager().resolveService(request[0], 0).serviceInfo.name);
        // Handling the request starts exactly one activity, RegisterLauncherActivity2, in a new
        // task.
        send(request[0]);
        Intent setup = shadowOf(app).getNextStartedActivity();
        assertEquals(RegisterLauncherActivity2.class.getName(), setup.getComponent().getClassName());
        assertTrue((setup.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertNull(shadowOf(app).getNextStartedActivity());

        // The setup screen offers to clear the other launcher's default, on its details page.
        Button set = Robolectric.buildActivity(RegisterLauncherActivity2.class, setup).setup().get()
                .findViewById(com.calrelix.emdm.launcher.R.id.btn_register_set);
        assertEquals(app.getString(com.calrelix.emdm.launcher.R.string.clear_default), set.getText().toString());
        set.performClick();
        // The button opens the other launcher's details page, named by a package: URI.
        assertEquals("package:net.bluekite.launcher", shadowOf(app).getNextStartedActivity().getDataString());
    }
}
