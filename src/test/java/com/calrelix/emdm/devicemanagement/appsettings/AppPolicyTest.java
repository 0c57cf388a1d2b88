/*
 * Checks that an app whitelist payload, written as JSON and parsed with Gson into
 * PayloadAppWhiteListPolicy, is applied by AppControlSetting and then decides which activities
 * WhiteAppListManager lets run at stage 20. Every test starts at STAGE_NORMAL after
 * PlatformHost.install(). The disabled-whitelist test shows that turning disabled apps back on
 * depends on the stage. The last test brings the payload in through a server check-in instead of
 * applying it directly. whitelist and allowedAt20 are public so that PcpServiceTest can queue the
 * same payloads and make the same checks.
 */
package com.calrelix.emdm.devicemanagement.appsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calrelix.common.config.Configuration;
import com.calrelix.common.config.StageUtil;
import com.calrelix.emdm.http.control.MdmTransaction;
import com.calrelix.emdm.pcpchild.WhiteAppListManager;
import com.calrelix.plist.beans.CommandStatusMsg;
import com.calrelix.plist.beans.PayloadAppWhiteListPolicy;
import com.calrelix.testsupport.PlatformHost;
import com.calrelix.testsupport.StandInServer;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Whitelist policy and payloads from check-in. */
@RunWith(RobolectricTestRunner.class)
public class AppPolicyTest {
    /**
     * Packages that the disabled-whitelist test installs in the shadow PackageManager and
     * disables, so it can see whether applying the policy turns them back on.
     */
    private static final String[] DISABLE_LIST = {"com.tencent.mm", "com.tencent.mobileqq"};

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PlatformHost.install();
        // Each test begins at STAGE_NORMAL. The disabled-whitelist test switches to STAGE_IN_CLASS
        // and back.
        StageUtil.setStage(app, StageUtil.STAGE_NORMAL);
    }

    /**
     * Builds the payload JSON by hand, using each package as both appName and appPackage, with a
     * comma before every entry but the first. For example, whitelist(true, "com.a", "com.b") gives
     * a whiteList of two objects, and no packages gives an empty array.
     */
    public static String whitelist(boolean enabled, String... packages) {
        StringBuilder apps = new StringBuilder();
        for (String pkg : packages) {
            apps.append(apps.length() == 0 ? "" : ",").append("{\"appName\":\"").append(pkg)
                    .append("\",\"appPackage\":\"").append(pkg).append("\"}");
        }
        return "{\"PayloadType\":\"com.calrelix.pcp.policy.restriction.apps\",\"enabled\":" + enabled
                + ",\"whiteList\":[" + apps + "]}";
    }

    public static boolean allowedAt20(String pkg) {
        // Every check uses a component named pkg + ".Main" at stage 20, so only the package varies
        // between calls.
        return WhiteAppListManager.getInstance().isCurrentAcitivtyInWhiteAppList(20, new ComponentName(pkg, pkg + ".Main"));
    }

    private static void apply(boolean enabled, String... packages) {
        // Goes through the same Gson parse that a received payload string would; apply is given
        // null.
        new AppControlSetting(new Gson().fromJson(whitelist(enabled, packages), PayloadAppWhiteListPolicy.class)).apply(null);
    }

    @Test
    public void enabledWhitelistIsWhatStage20Allows() {
        apply(true, "com.a", "com.b");

        assertTrue(allowedAt20("com.a"));
        assertTrue(allowedAt20("com.b"));
        // com.c is not listed, so an enabled whitelist blocks it.
        assertFalse(allowedAt20("com.c"));
    }

    @Test
    public void disabledWhitelistReenablesDisabledAppsButNotInClass() {
        PackageManager pm = app.getPackageManager();
        for (String pkg : DISABLE_LIST) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(pm).installPackage(info);
            pm.setApplicationEnabledSetting(pkg, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        }

        // In class, an empty disabled whitelist leaves the apps disabled; only the first package
        // is checked here.
        StageUtil.setStage(app, StageUtil.STAGE_IN_CLASS);
        apply(false);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getApplicationEnabledSetting(DISABLE_LIST[0]));

        // Back at STAGE_NORMAL, the same payload re-enables every listed package and, with the
        // whitelist off, lets the unlisted com.c through.
        StageUtil.setStage(app, StageUtil.STAGE_NORMAL);
        apply(false);
        for (String pkg : DISABLE_LIST) {
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getApplicationEnabledSetting(pkg));
        }
        assertTrue(allowedAt20("com.c"));
    }

    @Test
    public void payloadQueuedAtServerIsAppliedOnCheckIn() throws Exception {
        StandInServer.pointAppAtIt();
        // Resetting first means the queued whitelist is the only payload waiting for this device's
        // uuid.
        StandInServer.admin("/admin/reset");
        StandInServer.admin("/admin/queue_payload", "deviceUuid", Configuration.getDeviceUuid(),
                "payload", whitelist(true, "com.queued"));
        // An array lets the anonymous Handler store the reply. Message.obtain(msg) copies the
        // message, because the original is recycled once handleMessage returns.
        final Message[] answer = new Message[1];
        MdmTransaction.checkIn(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                answer[0] = Message.obtain(msg);
            }
        }, new CommandStatusMsg(null, "Idle"));
        // The reply is posted to the main looper, so the loop idles the looper and sleeps until
        // the handler has run, for at most 500 × 20 ms = 10 s.
        for (int i = 0; i < 500 && answer[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        // com.queued passes and the unlisted com.c is blocked, so the enabled policy arrived
        // through check-in.
        assertTrue(allowedAt20("com.queued"));
        assertFalse(allowedAt20("com.c"));
    }
}
