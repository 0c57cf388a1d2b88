/*
 * Robolectric tests for UtilKillProcess, which force-stops running packages and enables or
 * disables them. setUp resets the singleton, installs QQ and WEIXIN, stores QQ as an AllowApps
 * row, lists both as running processes and disables QQ, so a test can see an allowed app
 * re-enabled and a disallowed one disabled. killAllProcess is driven by the recent-task list, and
 * checkAppStatus depends on the current stage.
 */
package com.calrelix.emdm.pcpchild.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.calrelix.common.config.StageUtil;
import com.calrelix.emdm.database.DataBaseOpenHelper;
import com.calrelix.emdm.database.entity.AllowApps;
import com.calrelix.emdm.pcpchild.ArbitratorActivity;
import com.calrelix.emdm.pcpchild.WhitelistBlockingTest;
import com.calrelix.testsupport.PlatformHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilKillProcessTest {
    static final String QQ = "com.tencent.mobileqq";
    static final String WEIXIN = WhitelistBlockingTest.WEIXIN;

    private Application app;
    private ActivityManager am;
    private PackageManager pm;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        pm = app.getPackageManager();
        PlatformHost.install();
        // The singleton is reset before any package or allow row is added, so each test gets a new
        // instance.
        WhitelistBlockingTest.resetUtilKillProcess();
        WhitelistBlockingTest.install(QQ, "QQ", 0);
        WhitelistBlockingTest.install(WEIXIN, "WeChat", 0);
        AllowApps allowed = new AllowApps();
        allowed.setPackageName(QQ);
        DataBaseOpenHelper.getInstances(app).getSession().getAllowAppsDao().insert(allowed);
        // both run; QQ was disabled before it became allowed
        List<ActivityManager.RunningAppProcessInfo> running = new ArrayList<>();
        for (String pkg : new String[]{QQ, WEIXIN}) {
            ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
            process.processName = pkg;
            running.add(process);
        }
        shadowOf(am).setProcesses(running);
        // QQ starts disabled so the first test can show that an allowed app is switched back to
        // enabled.
        pm.setApplicationEnabledSetting(QQ, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
    }

    private ActivityManager.RecentTaskInfo task(ComponentName top) {
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        // topActivity may be null, which the first test uses for a task without a top activity.
        info.topActivity = top;
        return info;
    }

    private int enabled(String pkg) {
        return pm.getApplicationEnabledSetting(pkg);
    }

    @Test
    public void killAllProcessSparesSystemLauncherSelfAndAllowedApps() {
        // A system-flagged package with a HOME filter is the device launcher, which must not be
        // stopped.
        ComponentName launcher = WhitelistBlockingTest.install("com.android.launcher3", "Launcher", ApplicationInfo.FLAG_SYSTEM);
        IntentFilter home = new IntentFilter("android.intent.action.MAIN");
        home.addCategory("android.intent.category.HOME");
        shadowOf(pm).addIntentFilterForActivity(launcher, home);
        ComponentName game = WhitelistBlockingTest.install("com.example.game", "Game", 0);
        // Recent tasks hold the launcher, this app's ArbitratorActivity, the allowed QQ, a task
        // with no top activity, which must be skipped without failing, and GAME, the only package
        // force-stopped.
        shadowOf(am).setRecentTasks(Arrays.asList(task(launcher), task(new ComponentName(app, ArbitratorActivity.class)),
                task(new ComponentName(QQ, QQ + ".Main")), task(null), task(game)));

        UtilKillProcess.getInstance().killAllProcess();

        assertTrue(shadowOf(am).isPackageForceStopped("com.example.game"));
        assertFalse(shadowOf(am).isPackageForceStopped("com.android.launcher3"));
        assertFalse(shadowOf(am).isPackageForceStopped(app.getPackageName()));
        assertFalse(shadowOf(am).isPackageForceStopped(QQ));
        // WEIXIN is not in the recent tasks but runs outside the allow list, so it ends disabled,
        // while QQ goes from disabled to enabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, enabled(WEIXIN));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, enabled(QQ));
    }

    @Test
    public void checkAppStatusDisablesRunningAppsInClassOnly() {
        StageUtil.setStage(app, StageUtil.STAGE_NORMAL);
        // At STAGE_NORMAL checkAppStatus leaves WEIXIN at its default setting.
        UtilKillProcess.getInstance().checkAppStatus();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, enabled(WEIXIN));

        StageUtil.setStage(app, StageUtil.STAGE_IN_CLASS);
        // At STAGE_IN_CLASS running packages end disabled, QQ included even though it is allowed,
        // so this path does not re-enable allowed apps.
        UtilKillProcess.getInstance().checkAppStatus();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, enabled(WEIXIN));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, enabled(QQ));
    }
}
