/*
 * Robolectric tests for four child screens: the usage-access prompt, the device-admin activation
 * screen, the location log viewer and the about screen. Each test sets the platform state a screen
 * reads (app-op mode, active admin, stage, preferences or a logged line), drives the activity
 * through its lifecycle, and checks the intents it starts, the stage it moves to and whether it
 * finishes. The about-screen tests point the mdm_server_url preference at StandInServer or at an
 * unreachable address, then poll the main looper until the account line changes.
 */
package com.calrelix.emdm.pcpchild.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.widget.TextView;

import com.calrelix.common.config.Configuration;
import com.calrelix.common.config.StageUtil;
import com.calrelix.emdm.launcher.R;
import com.calrelix.emdm.pcpchild.ArbitratorActivity;
import com.calrelix.emdm.pcpchild.business.BusinessPushStatus;
import com.calrelix.emdm.pcpchild.log.FileUtil;
import com.calrelix.testsupport.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Usage access, device admin activation, the about screen, the location log. */
@RunWith(RobolectricTestRunner.class)
public class ScreensActivitiesTest {

    /**
     * JUnit builds a new instance for each test method, so this holds the application of the test
     * that is running.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sets the GET_USAGE_STATS app-op for this process's uid and package, which the first test
     * switches from ignored to allowed to make the screen see access denied and then granted.
     */
    private void setUsageAccess(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void usageAccessGrantedSetsLauncherStageAndGoesHome() {
        setUsageAccess(AppOpsManager.MODE_IGNORED);
        StageUtil.setStage(app, 3);
        ActivityController<RequireUsageSettingActivity> controller =
                Robolectric.buildActivity(RequireUsageSettingActivity.class).setup();

        // The click only opens the system usage-access settings; the stage stays at 3 until access
        // is really granted.
        controller.get().findViewById(R.id.btnOpenUsageSetting).performClick();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(3, StageUtil.getCurrStage(app));

        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        // Pause then resume makes the activity check access again after the mode is allowed; it
        // then sets STAGE_NORMAL, starts home and finishes.
        controller.pause().resume();
        assertEquals(StageUtil.STAGE_NORMAL, StageUtil.getCurrStage(app));
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void adminActivationAsksForAdminThenGoesOnToArbitrator() {
        StageUtil.setStage(app, 30);
        ActivityController<ActivityForceRegisterLauncher> controller =
                Robolectric.buildActivity(ActivityForceRegisterLauncher.class).setup();

        // With no admin active at setup, the screen asks at once to activate
        // MdmDeviceAdminReceiver; the test reads the admin component from that request.
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
        ComponentName admin = ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
        assertEquals("com.calrelix.emdm.MdmDeviceAdminReceiver", admin.getClassName());

        // Marking the requested admin active and resuming moves the screen on to
        // ArbitratorActivity and stage 2 from stage 30.
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
        controller.pause().resume();
        assertEquals(ArbitratorActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2, StageUtil.getCurrStage(app));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void locationLogShowsWhatWasLogged() {
        // A line written under the location tag must appear in the log view when the activity is
        // set up.
        FileUtil.WriteLog("lat=30.5 lng=114.3", "location");
        ActivityLocationLog activity = Robolectric.buildActivity(ActivityLocationLog.class).setup().get();
        String shown = ((TextView) activity.findViewById(R.id.tvLocationLog)).getText().toString();
        assertTrue(shown, shown.contains("lat=30.5 lng=114.3"));
    }

    /** Opens the screen and waits for the server's answer to reach the account line. */
    private ActivityAbout openAndWait(String serverUrl) throws InterruptedException {
        // The about screen takes its server address from the configuration preferences, so the
        // address is written before the activity is built.
        app.getSharedPreferences("configuration", Context.MODE_PRIVATE).edit()
                .putString("mdm_server_url", serverUrl).commit();
        ActivityAbout about = Robolectric.buildActivity(ActivityAbout.class).setup().get();
        // Waits up to 500 rounds of 20 ms, about 10 seconds, while the account line still shows
        // its placeholder text, idling the main looper each round so results posted back from the
        // request are applied; on timeout it returns the screen unchanged and the caller's
        // assertion fails.
        for (int i = 0; i < 500 && "获取中，请稍候...".equals(text(about, R.id.tvAccount)); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return about;
    }

    private static String text(ActivityAbout about, int id) {
        return ((TextView) about.findViewById(id)).getText().toString();
    }

    @Test
    public void accountLineComesFromServer() throws Exception {
        // Registers a binding for this device's uuid, with binding code 123456, before the screen
        // asks the server for its account.
        StandInServer.admin("/child/v2/register/bind_device", "bindingCode", "123456",
                "deviceUuid", Configuration.getDeviceUuid(), "detailInfo", "{}");
        assertEquals(app.getString(R.string.parent_account, "Mom", 1),
                text(openAndWait(StandInServer.url()), R.id.tvAccount));
    }

    @Test
    public void unboundPhoneIsReset() throws Exception {
        // Sets up the state that an unbound answer must clear: normal stage, an enabled whitelist
        // policy, need_lock_device set and an active admin; no binding is registered on the server
        // in this test.
        StageUtil.setStage(app, StageUtil.STAGE_NORMAL);
        app.getSharedPreferences("white_app_policy", Context.MODE_PRIVATE).edit().putBoolean("enabled", true).commit();
        app.getSharedPreferences("pcp_child", Context.MODE_PRIVATE).edit().putBoolean("need_lock_device", true).commit();
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(app, "com.calrelix.emdm.MdmDeviceAdminReceiver");
        shadowOf(dpm).setActiveAdmin(admin);

        assertTrue(openAndWait(StandInServer.url()).isFinishing());
        assertEquals(2, StageUtil.getCurrStage(app));
        assertTrue(app.getSharedPreferences("white_app_policy", Context.MODE_PRIVATE).getAll().isEmpty());
        // Because the default passed is true, this passes only if need_lock_device is present and
        // stored as false.
        assertFalse(app.getSharedPreferences("pcp_child", Context.MODE_PRIVATE).getBoolean("need_lock_device", true));
        assertFalse(dpm.isAdminActive(admin));
        // The erase request must be the first broadcast this test sends, and it is marked as a
        // device retirement.
        Intent erase = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.calrelix.mdm.action.SELECT_ERASE", erase.getAction());
        assertTrue(erase.getBooleanExtra("is_retire_device", false));
    }

    private void tap(ActivityAbout about, int... ids) {
        for (int id : ids) {
            about.findViewById(id).performClick();
        }
    }

    @Test
    public void unreachableServerPushLineAndHiddenEntries() throws Exception {
        // Port 1 on loopback makes the account request fail, so the line shows get_failure with an
        // empty second argument.
        ActivityAbout about = openAndWait("http://127.0.0.1:1");
        assertEquals(app.getString(R.string.parent_account, app.getString(R.string.get_failure), ""),
                text(about, R.id.tvAccount));
        // The push line updates on the open screen when the status is set, without recreating the
        // activity.
        BusinessPushStatus.setPushStatus(BusinessPushStatus.PUSH_CONNECTED);
        assertEquals(app.getString(R.string.push_current_status, app.getString(R.string.push_status_connected)),
                text(about, R.id.tvPushStatus));

        // Tapping the corners top left, top right, bottom right, bottom left opens emergency
        // unlock; the reverse order opens the location log.
        tap(about, R.id.btnLeftTop, R.id.btnRightTop, R.id.btnRightBottom, R.id.btnLeftBottom);
        assertEquals("com.calrelix.emdm.emergencyunlock", shadowOf(app).getNextStartedActivity().getAction());
        tap(about, R.id.btnLeftBottom, R.id.btnRightBottom, R.id.btnRightTop, R.id.btnLeftTop);
        assertEquals(ActivityLocationLog.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // A long press on the icon asks for a child agent update by broadcast, which is the first
        // broadcast sent in this test.
        about.findViewById(R.id.ivIcon).performLongClick();
        assertEquals("com.calrelix.mdm.action.ACTION_UPDATE_CHILD_AGENT",
                shadowOf(app).getBroadcastIntents().get(0).getAction());

        // Six taps on the version name, then one second of main-looper time for the delayed step,
        // open emergency unlock and finish the screen.
        tap(about, R.id.tvVersionName, R.id.tvVersionName, R.id.tvVersionName,
                R.id.tvVersionName, R.id.tvVersionName, R.id.tvVersionName);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("com.calrelix.emdm.emergencyunlock", shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(about.isFinishing());
    }
}
