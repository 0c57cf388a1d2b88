/*
 * Checks which screen ArbitratorActivity opens for each stage, registration and device-admin
 * state, and how RegisterLauncherActivity2 sets a default home at stage 2. setUp starts at stage 2
 * with another home app present. Helpers add activities to the shadow PackageManager, activate the
 * device admin, and read started activities and services from the shadow queues.
 * ArbitratorActivity is expected to finish inside create, so target checks that and returns what
 * it started. LauncherChooser keeps a static instance, which is cleared by reflection after each
 * test and before each homeAtStage20 call.
 */
package com.calrelix.emdm.pcpchild;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.calrelix.common.config.ConfigSetLauncher;
import com.calrelix.common.config.Configuration;
import com.calrelix.common.config.StageUtil;
import com.calrelix.emdm.launcher.Launcher;
import com.calrelix.emdm.launcher.R;
import com.calrelix.emdm.pcpchild.activity.ActivityForceRegisterLauncher;
import com.calrelix.emdm.pcpchild.activity.RequireUsageSettingActivity;
import com.calrelix.testsupport.PlatformHost;
import com.calrelix.testsupport.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.time.Duration;

/** ArbitratorActivity picks the screen of the stage; launcher setup at stage 2 and the launcher it leads to. */
@RunWith(RobolectricTestRunner.class)
public class ScreensStageTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Another home app is installed, as on any phone. */
    @Before
    public void setUp() {
        StageUtil.setStage(app, 2);
        addActivity(new ComponentName("com.example.home", "com.example.home.Home"), Intent.ACTION_MAIN, Intent.CATEGORY_HOME);
    }

    private void addActivity(ComponentName component, String action, String category) {
        ShadowPackageManager spm = shadowOf(app.getPackageManager());
        spm.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        // Every filter gets CATEGORY_DEFAULT, which implicit activity starts need; category may be
        // null for a plain action filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (category != null) {
            filter.addCategory(category);
        }
        spm.addIntentFilterForActivity(component, filter);
    }

    private void activateAdmin() {
        shadowOf(app.getSystemService(DevicePolicyManager.class))
                .setActiveAdmin(new ComponentName(app, "com.calrelix.emdm.MdmDeviceAdminReceiver"));
    }

    /** The component class (or, for implicit intents, the action) of the next started activity. */
    private String started() {
        Intent started = shadowOf(app).getNextStartedActivity();
        // Explicit starts are identified by class, implicit ones such as the splash and
        // reactive-admin actions by their action.
        return started.getComponent() != null ? started.getComponent().getClassName() : started.getAction();
    }

    private String target(int stage) {
        StageUtil.setStage(app, stage);
        // The stage is set first because ArbitratorActivity routes on it and finishes within
        // onCreate.
        assertTrue(Robolectric.buildActivity(ArbitratorActivity.class).create().get().isFinishing());
        return started();
    }

    private boolean pcpServiceStarted() {
        Intent i;
        // Skips services started for other components, stops at PcpService, and reports whether
        // that start used START_SERVICE.
        while ((i = shadowOf(app).getNextStartedService()) != null
                && !PcpService.class.getName().equals(i.getComponent().getClassName())) {
        }
        return i != null && "com.calrelix.pcpchild.START_SERVICE".equals(i.getAction());
    }

    @Test
    public void routesByRegistrationAdminAndStage() {
        StandInServer.pointAppAtIt();
        // Unregistered, stage 20 goes to the splash. Registered but without an active admin, it
        // goes to reactivating the admin. Only with both does the stage pick the screen.
        assertEquals("pcp.action.launch.splash", target(20));
        Configuration.setRegistered(true);
        assertEquals("pcp.action.reactive_admin", target(20));
        activateAdmin();
        assertEquals(RegisterLauncherActivity2.class.getName(), target(2));
        assertEquals(RequireUsageSettingActivity.class.getName(), target(3));
        // Its class status 1 is checked in ClassTimeLockTest.
        assertEquals(PcpKeyguardActivity.class.getName(), target(10));
        // Stage 10 also starts PcpService with its start action.
        assertTrue(pcpServiceStarted());
        assertEquals(ActivityForceRegisterLauncher.class.getName(), target(30));
    }

    @Test
    public void normalStageReportsStatusStartsTheServiceAndSetsLocation() throws Exception {
        StandInServer.pointAppAtIt();
        PlatformHost.install();
        Configuration.setRegistered(true);
        activateAdmin();

        assertEquals(Launcher.class.getName(), target(20));
        assertTrue(pcpServiceStarted());
        // Stage 20 switches location mode to high accuracy.
        assertEquals(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY,
                Settings.Secure.getInt(app.getContentResolver(), "location_mode"));

        String statuses = "";
        // Polls up to 250 × 20 ms for this device's class-time status reports. The loop ends at
        // the first round with any report, so "0" means that round held exactly one, with status
        // 0.
        for (int i = 0; i < 250 && statuses.isEmpty(); i++, Thread.sleep(20)) {
            JSONArray sent = new JSONArray(StandInServer.requests("/child/v2/class_time/status"));
            for (int r = 0; r < sent.length(); r++) {
                JSONObject params = sent.getJSONObject(r).getJSONObject("params");
                if (Configuration.getDeviceUuid().equals(params.optString("deviceUuid"))) {
                    statuses += params.getString("status");
                }
            }
        }
        assertEquals("0", statuses);
    }

    private ActivityController<RegisterLauncherActivity2> open(boolean retry) {
        // retry is passed as "extra:need_retry_set_launcher".
        Intent intent = new Intent(app, RegisterLauncherActivity2.class).putExtra("extra:need_retry_set_launcher", retry);
        return Robolectric.buildActivity(RegisterLauncherActivity2.class, intent).setup();
    }

    private boolean chooserOpened() {
        Intent started = shadowOf(app).getNextStartedActivity();
        // With the shadow told to show a chooser, a home intent resolves to ResolverActivity.
        return started.hasCategory(Intent.CATEGORY_HOME)
                && "com.android.internal.app.ResolverActivity".equals(started.getComponent().getClassName());
    }

    /** Presses a button of the retry dialog shown last. */
    private void press(int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
        // Idles so that work posted by the click runs before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void defaultSetThroughPlatformServiceFinishesRegistration() {
        PlatformHost.install();
        // With PlatformHost installed, the default is set without a chooser. After 3 s of looper
        // time the stage is STAGE_NORMAL and a home intent has been started.
        open(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(StageUtil.STAGE_NORMAL, StageUtil.getCurrStage(app));
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        // Once a usage-access settings screen exists, finishing stage 2 advances to stage 3 and
        // hands back to ArbitratorActivity.
        addActivity(new ComponentName("com.android.settings", "com.android.settings.UsageAccess"),
                Settings.ACTION_USAGE_ACCESS_SETTINGS, null);
        StageUtil.setStage(app, 2);
        assertTrue(open(false).get().isFinishing());
        assertEquals(3, StageUtil.getCurrStage(app));
        assertEquals(ArbitratorActivity.class.getName(), started());
    }

    /** Leaves launcher setup with Home; returns the intent that brings it back. */
    private Intent leave(ActivityController<RegisterLauncherActivity2> controller) {
        // Pausing and stopping is what pressing Home looks like to the activity. The screen then
        // starts itself again in a new task.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(RegisterLauncherActivity2.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return back;
    }

    @Test
    public void leavingSetupBringsItBackWithRetryDialogAbortGoesBack() {
        // No default home yet: the home intent resolves to the chooser.
        shadowOf(app.getPackageManager()).setShouldShowActivityChooser(true);
        ActivityController<RegisterLauncherActivity2> controller = open(false);
        // With no default home, the set button opens the chooser.
        controller.get().findViewById(R.id.btn_register_set).performClick();
        assertTrue(chooserOpened());

        // The relaunch intent builds a new instance showing the retry dialog; the positive button
        // opens the chooser again.
        controller = Robolectric.buildActivity(RegisterLauncherActivity2.class, leave(controller)).setup();
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(chooserOpened());

        // The second return reaches the existing instance as a new intent. checkActivities(true)
        // makes any start with no matching activity throw.
        controller.newIntent(leave(controller)).start().resume();
        shadowOf(app).checkActivities(true);
        // The negative button aborts: the abort flag ends up false, and ArbitratorActivity is
        // started and left enabled.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(ConfigSetLauncher.getIsAbortLauncher());
        assertEquals(ArbitratorActivity.class.getName(), started());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, ArbitratorActivity.class)));

        // A SELECT_ERASE broadcast closes the setup screen.
        app.sendBroadcast(new Intent("com.calrelix.mdm.action.SELECT_ERASE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
    }

    /** A fresh LauncherChooser, so no test's launcher leaks into another. */
    @After
    public void resetLauncherChooser() throws Exception {
        // mChooser is the static LauncherChooser instance; nulling it makes the next getInstance
        // build a fresh one.
        Field instance = LauncherChooser.class.getDeclaredField("mChooser");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The chooser answers the home intent; registration saves the launcher ArbitratorActivity starts at stage 20. */
    private Intent homeAtStage20() throws Exception {
        shadowOf(app.getPackageManager()).setShouldShowActivityChooser(true);
        resetLauncherChooser();
        // initLauncher runs while the chooser answers the home intent.
        LauncherChooser.getInstance(app).initLauncher();
        StageUtil.setStage(app, StageUtil.STAGE_NORMAL);
        assertTrue(Robolectric.buildActivity(ArbitratorActivity.class).create().get().isFinishing());
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void chooserAsDefaultLeadsToLauncher3OrTheBuiltInLauncher() throws Exception {
        StandInServer.pointAppAtIt();
        Configuration.setRegistered(true);
        activateAdmin();
        addActivity(new ComponentName("com.example.home2", "com.example.home2.Home"), Intent.ACTION_MAIN, Intent.CATEGORY_HOME);
        // With two other home apps present, stage 20 starts the built-in Launcher.
        assertEquals(Launcher.class.getName(), homeAtStage20().getComponent().getClassName());

        // Once a launcher3 activity exists under LauncherChooser's package constant, stage 20
        // starts a home intent aimed at that package instead.
        addActivity(new ComponentName(LauncherChooser.PKG_HOME_LENOVO, "com.android.launcher3.Launcher"),
                Intent.ACTION_MAIN, Intent.CATEGORY_HOME);
        assertEquals(LauncherChooser.PKG_HOME_LENOVO, homeAtStage20().getPackage());
    }
}
