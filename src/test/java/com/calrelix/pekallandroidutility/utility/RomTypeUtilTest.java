/*
 * Checks RomTypeUtil's vendor ROM detection and overlay window type, and CommonApplicationInfo's
 * package lookups, on the Robolectric host. Detection is steered through ShadowSystemProperties
 * overrides and the ShadowBuild brand, and the window type follows from it: TYPE_PHONE when no
 * vendor matches, TYPE_TOAST once one does. Overrides are reset after every test so one test's ROM
 * never leaks into the next.
 */
package com.calrelix.pekallandroidutility.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;

/** ROM detection and application info on this host. */
@RunWith(RobolectricTestRunner.class)
public class RomTypeUtilTest {

    @After
    public void tearDown() {
        ShadowSystemProperties.reset();
    }

    @Test
    public void plainHostIsNoVendorRom() {
        assertFalse(RomTypeUtil.isMiui());
        assertFalse(RomTypeUtil.isFlyme());
        assertFalse(RomTypeUtil.isDidoOs());
        assertFalse(RomTypeUtil.isOppoDevice());
        // With no vendor match the window type falls back to TYPE_PHONE.
        assertEquals(WindowManager.LayoutParams.TYPE_PHONE, RomTypeUtil.getWindowDialogType());
        // getSystemProperty reads the host's real properties, so the SDK property equals
        // Build.VERSION.SDK_INT as text.
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), RomTypeUtil.getSystemProperty("ro.build.version.sdk"));
        assertNull(RomTypeUtil.getSystemProperty(""));
    }

    @Test
    public void vendorPropertiesAndBrandSwitchWindowType() {
        ShadowSystemProperties.override("ro.miui.ui.version.code", "8");
        // The brand value is not exactly the vendor name, yet it still counts, so the brand check
        // is looser than equality.
        ShadowSystemProperties.override("ro.product.brand", "oppo-x");
        assertTrue(RomTypeUtil.isMiui());
        assertTrue(RomTypeUtil.isOppoDevice());
        // Either detection switches the window type to TYPE_TOAST.
        assertEquals(WindowManager.LayoutParams.TYPE_TOAST, RomTypeUtil.getWindowDialogType());

        // Clearing the properties first leaves the Build brand as the only source for the next
        // detection.
        ShadowSystemProperties.reset();
        ShadowBuild.setBrand("Meizu");
        assertTrue(RomTypeUtil.isFlyme());
        assertEquals(WindowManager.LayoutParams.TYPE_TOAST, RomTypeUtil.getWindowDialogType());
    }

    @Test
    public void applicationInfoOfSelfOtherAndMissingPackage() {
        String self = RuntimeEnvironment.getApplication().getPackageName();
        // The app's own package resolves to label PCP and version code 1, and is reported as
        // installed.
        assertEquals("PCP", CommonApplicationInfo.getApplicationLable(self));
        assertEquals(1, CommonApplicationInfo.getVersionCode());
        assertTrue(CommonApplicationInfo.checkApkExist(self));

        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        other.applicationInfo.nonLocalizedLabel = "Other";
        // Installing a PackageInfo through the shadow package manager makes the label lookup
        // return its nonLocalizedLabel.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(other);
        assertEquals("Other", CommonApplicationInfo.getApplicationLable("com.example.other"));

        // An unknown package gives a null label and false from checkApkExist rather than an
        // exception.
        assertNull(CommonApplicationInfo.getApplicationLable("com.example.missing"));
        assertFalse(CommonApplicationInfo.checkApkExist("com.example.missing"));
    }
}
