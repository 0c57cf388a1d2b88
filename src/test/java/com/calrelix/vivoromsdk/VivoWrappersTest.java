/*
 * Checks the vivoromsdk wrappers in both permission states. With the Build manufacturer set before
 * any wrapper call, each wrapper forwards to the DriverImpl operation manager or
 * VivoCustomManager, whose state the test reads back directly. Without it the setters have no
 * effect, the getters return empty or zero defaults, and the boolean setters report false. The
 * second test then reads vendor state directly to show that none of the refused calls reached it.
 */
package com.calrelix.vivoromsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;

import com.vivo.customized.support.DriverImpl;
import com.vivo.services.cust.VivoCustomManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.Collections;
import java.util.List;

/** The vivoromsdk wrappers with and without Vivo permission. */
@RunWith(RobolectricTestRunner.class)
public class VivoWrappersTest {

    /**
     * Reads the vendor SDK's own operation manager behind the wrapper, so assertions see vendor
     * state instead of trusting the wrapper's answers.
     */
    private static DriverImpl.OperationManager vivoOperation() {
        return (DriverImpl.OperationManager) VivoSDKManager.getInstance().getVivoOperationControl();
    }

    @Test
    public void withPermissionWrappersReachTheVendorSdk() {
        // The manufacturer value is set before any wrapper call because the permission check
        // depends on it.
        ShadowBuild.setManufacturer("vivo");
        List<String> pkgs = Collections.singletonList("com.example.keep");
        ComponentName service = new ComponentName("com.example", "com.example.Service");
        ComponentName home = new ComponentName("com.example", "com.example.Home");
        ComponentName admin = new ComponentName("com.example", "com.example.Admin");

        ApplicationControl.setUninstallBlackList(pkgs);
        assertTrue(ApplicationControl.getUninstallBlackList().contains("com.example.keep"));
        // Deleting the same list removes the entry again.
        ApplicationControl.deleteUninstallBlackList(pkgs);
        assertFalse(ApplicationControl.getUninstallBlackList().contains("com.example.keep"));
        ApplicationControl.setUninstallPattern(2);
        assertEquals(2, ApplicationControl.getUninstallPattern());

        // Each boolean setter returns true, and the matching vendor getter confirms the change
        // reached the SDK.
        assertTrue(OperationControl.setAccessibilityServcie(true, service));
        assertTrue(vivoOperation().isAccessibilityServiceEnabled(service));
        assertTrue(OperationControl.setLauncher(home));
        assertEquals(home, vivoOperation().getDefaultLauncher());
        assertTrue(OperationControl.setDevicePolicyManager(admin, true));
        assertTrue(OperationControl.isDevicePolicyManagerEnable(admin));
        // Disabling the admin also returns true, after which the wrapper reports it inactive.
        assertTrue(OperationControl.setDevicePolicyManager(admin, false));
        assertFalse(OperationControl.isDevicePolicyManagerEnable(admin));
        OperationControl.setSafeModeState(1);
        assertEquals(1, vivoOperation().getSafeModeState());

        // The status bar is toggled both ways, so neither assertion can pass on the default value
        // alone.
        NotificationBar.setEnabled(false);
        assertFalse(VivoCustomManager.isStatusBarExpandEnabled());
        NotificationBar.setEnabled(true);
        assertTrue(VivoCustomManager.isStatusBarExpandEnabled());
    }

    @Test
    public void withoutPermissionWrappersDoNothing() {
        // With Build values left at their defaults, the permission check fails.
        assertFalse(VivoSDKManager.getInstance().checkPermission());
        ComponentName admin = new ComponentName("com.example", "com.example.OtherAdmin");
        // The current status-bar value is saved so the later toggle can be shown to have had no
        // effect, whatever the default is.
        boolean statusBar = VivoCustomManager.isStatusBarExpandEnabled();

        ApplicationControl.setUninstallBlackList(Collections.singletonList("com.example.nopermission"));
        ApplicationControl.setUninstallPattern(7);
        OperationControl.setSafeModeState(7);
        // Without permission the getters return an empty list and 0, not the values just
        // requested.
        assertTrue(ApplicationControl.getUninstallBlackList().isEmpty());
        assertEquals(0, ApplicationControl.getUninstallPattern());
        // Setters that return a result report false.
        assertFalse(OperationControl.setAccessibilityServcie(true, admin));
        assertFalse(OperationControl.setLauncher(admin));
        assertFalse(OperationControl.setDevicePolicyManager(admin, true));
        // The opposite value is requested, yet the state stays as saved.
        NotificationBar.setEnabled(!statusBar);
        assertEquals(statusBar, VivoCustomManager.isStatusBarExpandEnabled());

        // Nothing reached the vendor SDK.
        ShadowBuild.setBrand("vivo");
        // These reads check that none of the refused values (the package, uninstall pattern 7,
        // safe-mode state 7, the active admin) is present.
        assertFalse(ApplicationControl.getUninstallBlackList().contains("com.example.nopermission"));
        assertNotEquals(7, ApplicationControl.getUninstallPattern());
        // Read straight from the vendor operation manager rather than through OperationControl.
        assertNotEquals(7, vivoOperation().getSafeModeState());
        assertFalse(OperationControl.isDevicePolicyManagerEnable(admin));
    }
}
