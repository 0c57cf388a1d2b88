/*
 * Checks that the business control suite applies its device controls once PlatformHost.install has
 * connected the platform service, and that its settings observer sets the default launcher only
 * after device setup completes. Every effect is read from Robolectric's own state: user
 * restrictions, active admins, secure and global settings, preferred activities, and the host
 * service's uninstall black list.
 */
package com.gartavik.mobilecontrolsdk.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.IntentFilter;
import android.os.UserManager;
import android.provider.Settings;

import com.calrelix.pekallandroidutility.accessibility.PcpAccessibilityService;
import com.calrelix.pekallandroidutility.utility.CommonIntent;
import com.calrelix.testsupport.PlatformHost;
import com.gartavik.platformservice.PlatformHostService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BusinessMobileControlSuitTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Collects the component names of all preferred activities; a null package name selects every
     * package.
     */
    private List<ComponentName> preferredActivities() {
        List<ComponentName> names = new ArrayList<>();
        app.getPackageManager().getPreferredActivities(new ArrayList<IntentFilter>(), names, null);
        return names;
    }

    /** MdmApp started the suit; connecting the platform service applies every control. */
    @Test
    public void connectingPlatformServiceAppliesControls() {
        // install idles the main looper after connecting, so work triggered by the connection has
        // run before these checks.
        PlatformHostService host = PlatformHost.install();

        UserManager um = app.getSystemService(UserManager.class);
        assertTrue(um.hasUserRestriction(UserManager.DISALLOW_INSTALL_APPS));
        assertTrue(app.getSystemService(DevicePolicyManager.class)
                .isAdminActive(BusinessDevicePolicyManager.DEVICE_POLICY_MANAGER));
        String accessibility = Settings.Secure.getString(app.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        // The settings string is the failure message, so a failure shows which services were
        // actually enabled.
        assertTrue(accessibility, accessibility.contains(PcpAccessibilityService.class.getName()));
        // The app's own package must be on the uninstall black list held in the host's memory.
        assertTrue(host.getUninstallBlackList().contains(app.getPackageName()));
        assertTrue(preferredActivities().contains(CommonIntent.getlauncherByPackageName()));
        // Safe boot is blocked twice over: the safe_boot_disallowed global setting is 1 (0 is the
        // fallback if it is unset) and DISALLOW_SAFE_BOOT is set.
        assertEquals(1, Settings.Global.getInt(app.getContentResolver(), "safe_boot_disallowed", 0));
        assertTrue(um.hasUserRestriction(UserManager.DISALLOW_SAFE_BOOT));
    }

    /** The settings observer sets the launcher only when both setup flags are 1. */
    @Test
    public void settingsObserverSetsLauncherWhenSetupComplete() {
        PlatformHost.install();
        // Clears the launcher preference set during install, so only the observer can bring it
        // back.
        app.getPackageManager().clearPackagePreferredActivities(app.getPackageName());
        ContentResolver cr = app.getContentResolver();

        Settings.Global.putInt(cr, Settings.Global.DEVICE_PROVISIONED, 1);
        // Only one of the two flags is 1, so the change delivered by idling must leave no launcher
        // preference.
        Settings.Secure.putInt(cr, "user_setup_complete", 0);
        // Content observer callbacks are delivered through the main looper, so it is idled after
        // each settings write.
        ShadowLooper.idleMainLooper();
        assertFalse(preferredActivities().contains(CommonIntent.getlauncherByPackageName()));

        // With both flags now 1, the observer sets the app as the preferred launcher.
        Settings.Secure.putInt(cr, "user_setup_complete", 1);
        ShadowLooper.idleMainLooper();
        assertTrue(preferredActivities().contains(CommonIntent.getlauncherByPackageName()));
    }
}
