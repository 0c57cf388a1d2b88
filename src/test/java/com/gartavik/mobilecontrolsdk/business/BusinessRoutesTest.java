package com.gartavik.mobilecontrolsdk.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.provider.Settings;

import com.calrelix.pekallandroidutility.accessibility.PcpAccessibilityService;
import com.calrelix.testsupport.PlatformHost;
import com.calrelix.vivoromsdk.VivoSDKManager;
import com.vivo.customized.support.DriverImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.List;

/** Each control by its routes, Vivo, platform service, device owner and none. */
@RunWith(RobolectricTestRunner.class)
public class BusinessRoutesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = app.getContentResolver();
    private final DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
    private final ComponentName launcher = new ComponentName("com.example.home", "com.example.home.Home");

    private List<ComponentName> preferred(boolean persistent) {
        List<ComponentName> names = new ArrayList<>();
        if (persistent) {
            shadowOf(app.getPackageManager()).getPersistentPreferredActivities(new ArrayList<>(), names, null);
        } else {
            app.getPackageManager().getPreferredActivities(new ArrayList<>(), names, null);
        }
        return names;
    }

    @Test
    public void vivoRouteGoesToTheVendorSdk() {
        ShadowBuild.setBrand("vivo");
        DriverImpl.OperationManager vivo = (DriverImpl.OperationManager) VivoSDKManager.getInstance().getVivoOperationControl();
        ComponentName accessibility = new ComponentName(app, PcpAccessibilityService.class);

        assertTrue(BusinessLauncher.setDefaultLauncher(launcher));
        BusinessPreventSafeMode.setSafeModeEnable(false);
        BusinessDevicePolicyManager.setDevicePolicyManager();
        BusinessAccessibilityManager.setAccessibilityServcie();

        assertEquals(launcher, vivo.getDefaultLauncher());
        assertEquals(1, vivo.getSafeModeState());
        assertTrue(vivo.isDevicePolicyManagerEnable(BusinessDevicePolicyManager.DEVICE_POLICY_MANAGER));
        assertTrue(vivo.isAccessibilityServiceEnabled(accessibility));
        assertTrue(preferred(false).isEmpty());
    }

    @Test
    public void platformServiceRoute() {
        PlatformHost.install();

        assertTrue(BusinessLauncher.setDefaultLauncher(launcher));
        BusinessLockToApp.setEnabled(true);
        BusinessPreventSafeMode.setSafeModeEnable(true);

        assertTrue(preferred(false).contains(launcher));
        assertEquals(1, Settings.System.getInt(cr, BusinessLockToApp.LOCK_TO_APP_ENABLED, 0));
        assertEquals(0, Settings.Global.getInt(cr, BusinessPreventSafeMode.SAFE_BOOT_DISALLOWED, -1));

        ComponentName accessibility = new ComponentName(app, PcpAccessibilityService.class);
        BusinessAccessibilityManager.setAccessibilityServcie();
        assertEquals(accessibility.flattenToString(), Settings.Secure.getString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES));
        BusinessAccessibilityManager.setAccessibilityServcie(false, accessibility);
        assertEquals("", Settings.Secure.getString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES));
    }

    @Test
    public void deviceOwnerRoute() {
        shadowOf(dpm).setDeviceOwner(BusinessDevicePolicyManager.DEVICE_POLICY_MANAGER);

        assertTrue(BusinessLauncher.setDefaultLauncher(launcher));
        // Safe boot goes to DevicePolicyManager.setGlobalSetting, which Robolectric does not carry out.
        BusinessPreventSafeMode.setSafeModeEnable(false);

        assertTrue(preferred(true).contains(launcher));
    }

    @Test
    public void withoutAnyRouteNothingChanges() {
        assertFalse(BusinessLauncher.setDefaultLauncher(launcher));
        BusinessLockToApp.setEnabled(true);
        BusinessPreventSafeMode.setSafeModeEnable(false);
        BusinessDevicePolicyManager.setDevicePolicyManager();
        BusinessAccessibilityManager.setAccessibilityServcie();

        assertTrue(preferred(false).isEmpty());
        assertTrue(preferred(true).isEmpty());
        assertEquals(-1, Settings.System.getInt(cr, BusinessLockToApp.LOCK_TO_APP_ENABLED, -1));
        assertEquals(-1, Settings.Global.getInt(cr, BusinessPreventSafeMode.SAFE_BOOT_DISALLOWED, -1));
        assertFalse(dpm.isAdminActive(BusinessDevicePolicyManager.DEVICE_POLICY_MANAGER));
        assertEquals(null, Settings.Secure.getString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES));
    }
}
