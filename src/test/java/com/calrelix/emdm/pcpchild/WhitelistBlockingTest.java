/*
 * Robolectric tests for how PcpService enforces the app whitelist. The top app is found either by
 * polling usage events and running processes or from an accessibility event posted on EventBus. An
 * app outside the list is force-stopped and a BLOCK intent is started, which the tests feed back
 * into the service to check the toast and where the child is sent. setUp clears the
 * UtilKillProcess singleton, sets the normal stage, enables a white_app_policy with only
 * com.allowed, installs two packages and creates the service; each test must call begin before
 * expecting blocks, and tearDown stops and destroys the service.
 */
package com.calrelix.emdm.pcpchild;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.calrelix.common.config.StageUtil;
import com.calrelix.emdm.database.DataBaseOpenHelper;
import com.calrelix.emdm.database.entity.AllowApps;
import com.calrelix.emdm.launcher.R;
import com.calrelix.emdm.pcpchild.utility.UtilKillProcess;
import com.calrelix.pekallandroidutility.accessibility.AccessibilityTopActivityPackageNameEvent;
import com.calrelix.testsupport.PlatformHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.lang.reflect.Field;
import java.util.Collections;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
public class WhitelistBlockingTest {
    /**
     * Action of the intent the service starts when it blocks an app; PcpServiceTest.nextStarted is
     * given it to pick that intent out of the started ones.
     */
    static final String BLOCK = "com.calrelix.pcpchild.BLOCK_APP";
    /**
     * Public so other test classes reuse the same package name and install it with their own
     * label.
     */
    public static final String WEIXIN = "com.tencent.mm";
    static final String GAME = "com.example.game";

    private Application app;
    private ServiceController<PcpService> controller;

    /** Installs a package (label = name) with one activity; flags e.g. ApplicationInfo.FLAG_SYSTEM. */
    public static ComponentName install(String pkg, String name, int flags) {
        // The label is stored as nonLocalizedLabel, so label lookups return name; the first test
        // relies on this when it compares the block intent's appname extra with the label passed
        // in setUp.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = name;
        info.applicationInfo.flags = flags;
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).installPackage(info);
        // Adds a main activity named pkg + ".Main" and returns it, so callers that need launcher
        // or home resolution can add intent filters to that component themselves.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(pm).addActivityIfNotPresent(main);
        return main;
    }

    /** A fresh UtilKillProcess for this test's application. */
    public static void resetUtilKillProcess() throws Exception {
        // Static fields outlive a single test, so the singleton is nulled by reflection; the
        // string must match the private field name or getDeclaredField throws
        // NoSuchFieldException.
        Field instance = UtilKillProcess.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PlatformHost.install();
        resetUtilKillProcess();
        // The normal stage is the one in which these tests expect apps outside the whitelist to be
        // blocked.
        StageUtil.setStage(app, StageUtil.STAGE_NORMAL);
        // com.allowed is the only listed package, so WEIXIN and GAME fall outside the policy,
        // while the accessibility test uses com.allowed to show that a listed app passes.
        app.getSharedPreferences("white_app_policy", Context.MODE_PRIVATE).edit().putBoolean("enabled", true)
                .putStringSet("packages", Collections.singleton("com.allowed")).commit();
        install(WEIXIN, "微信", 0);
        install(GAME, "Game", 0);
        // Only create runs here; the begin action is sent later by each test, so a test can set up
        // processes and usage events before monitoring starts.
        controller = Robolectric.buildService(PcpService.class).create();
    }

    private void begin() {
        // begin uses start id 1, tearDown's stop uses 2 and a replayed block intent uses 3.
        controller.withIntent(new Intent(PcpService.ACTION_SERVICE_BEGIN)).startCommand(0, 1);
    }

    @After
    public void tearDown() {
        // Stopping before destroy ends the monitoring this test started, so it cannot act during
        // the next test.
        controller.withIntent(new Intent(PcpService.ACTION_SERVICE_STOP)).startCommand(0, 2).destroy();
    }

    private Intent awaitBlock() throws InterruptedException {
        Intent block = null;
        // Polls up to 100 times with a 50 ms sleep after each check, about 5 seconds in all,
        // because the polled path does not produce the block within begin(); it returns null on
        // timeout, and the caller's getStringExtra then throws NullPointerException.
        for (int i = 0; i < 100 && block == null; i++, Thread.sleep(50)) {
            block = PcpServiceTest.nextStarted(app, BLOCK);
        }
        return block;
    }

    @Test
    public void polledTopAppOutsideWhitelistIsStoppedDisabledAndToasted() throws Exception {
        // WEIXIN is made both a running process and the latest MOVE_TO_FOREGROUND usage event,
        // stamped 1 ms in the past, so polling sees it as the top app.
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = WEIXIN;
        shadowOf(am).setProcesses(Collections.singletonList(process));
        UsageStatsManager usm = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usm).addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(WEIXIN)
                .setClass(WEIXIN + ".ui.LauncherUI").setTimeStamp(System.currentTimeMillis() - 1)
                .setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());
        begin();

        Intent block = awaitBlock();
        assertEquals("微信", block.getStringExtra("appname"));
        // The polled path both force-stops the package and disables it.
        assertTrue(shadowOf(am).isPackageForceStopped(WEIXIN));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getApplicationEnabledSetting(WEIXIN));

        // this app is the default launcher here: the child is sent home
        controller.withIntent(block).startCommand(0, 3);
        // Idling runs the toast and the home start that the service posted on the main looper, so
        // both exist before they are checked.
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.app_forbidden, "微信"), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void accessibilityEventBlocksOnlyAppsOutsideWhitelist() throws Exception {
        // No awaitBlock here: unlike the polled path, each posted event is handled before post
        // returns, so nextStarted is read at once.
        begin();
        // This app's own package and the listed com.allowed must both pass, so no block intent is
        // queued.
        EventBus.getDefault().post(new AccessibilityTopActivityPackageNameEvent(app.getPackageName(), "any.Window"));
        EventBus.getDefault().post(new AccessibilityTopActivityPackageNameEvent("com.allowed", "com.allowed.Main"));
        assertNull(PcpServiceTest.nextStarted(app, BLOCK));

        // this app's launcher switched off: the child gets ArbitratorActivity instead of home
        Utility.Apps.setPcpLauncherEnabled(app, false);
        EventBus.getDefault().post(new AccessibilityTopActivityPackageNameEvent(GAME, GAME + ".Main"));
        Intent block = PcpServiceTest.nextStarted(app, BLOCK);
        // With this app's launcher disabled, the block intent carries isToast false.
        assertFalse(block.getBooleanExtra("isToast", true));
        assertTrue(shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).isPackageForceStopped(GAME));
        // The accessibility path force-stops GAME but leaves its enabled setting at the default.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, app.getPackageManager().getApplicationEnabledSetting(GAME));
        controller.withIntent(block).startCommand(0, 3);
        ShadowLooper.idleMainLooper();
        // No toast is shown because the block intent's isToast is false.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(ArbitratorActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void whitelistFollowsTheStage() {
        // The first argument is a stage number; at stage 10 ArbitratorActivity is allowed, and the
        // list that stage checks comes from AllowApps rows loaded by init, not from
        // white_app_policy, which is why com.allowed is refused.
        WhiteAppListManager manager = WhiteAppListManager.getInstance();
        ComponentName game = new ComponentName(GAME, GAME + ".Main");
        ComponentName allowed = new ComponentName("com.allowed", "com.allowed.Main");
        assertTrue(manager.isCurrentAcitivtyInWhiteAppList(10, new ComponentName(app, ArbitratorActivity.class)));

        AllowApps row = new AllowApps();
        row.setPackageName(GAME);
        DataBaseOpenHelper.getInstances(app).getSession().getAllowAppsDao().insert(row);
        manager.init();
        assertTrue(manager.isCurrentAcitivtyInWhiteAppList(10, game));
        assertFalse(manager.isCurrentAcitivtyInWhiteAppList(10, allowed));
        // Passing null empties the loaded list, so GAME is refused again at stage 10.
        manager.refreshAllowApps(null);
        assertFalse(manager.isCurrentAcitivtyInWhiteAppList(10, game));

        // At stage 2 GAME is allowed even with the list emptied, and after reset so is it at stage
        // 20.
        assertTrue(manager.isCurrentAcitivtyInWhiteAppList(2, game));
        manager.reset();
        assertTrue(manager.isCurrentAcitivtyInWhiteAppList(20, game));
    }
}
