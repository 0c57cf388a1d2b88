/*
 * Wrappers over the vendor operation-control interface covering accessibility services, the
 * default launcher, device-admin components and safe mode. Each method is gated on the inherited
 * checkPermission and returns false, or does nothing, when the vendor manager is absent.
 * setDevicePolicyManager reads the current admin state first and writes only on a mismatch.
 */
package com.calrelix.vivoromsdk;

import android.content.ComponentName;

public class OperationControl extends VivoSDKBase {

    /**
     * 设置无障碍服务是否开启
     */
    public static boolean setAccessibilityServcie(final boolean pEnabled, final ComponentName pComponentName) {
        // The arguments are passed on in swapped order, because the vendor method takes the
        // component first.
        return checkPermission() && getVivoOperationControl().setAccessibilityServcie(pComponentName, pEnabled);
    }


    /**
     * 设置默认桌面
     */
    public static boolean setLauncher(final ComponentName pDefaultLauncherActivity) {
        if (checkPermission()) {
            boolean result = getVivoOperationControl().setDefaultLauncher(pDefaultLauncherActivity, 1);
            try {
                // The result is captured before a fixed 500 ms pause on the calling thread, so
                // every permitted call blocks. An interrupt is only printed, and the result is
                // still returned.
                Thread.sleep(500);
            } catch (InterruptedException pE) {
                pE.printStackTrace();
            }
            return result;
        }
        return false;
    }

    public static boolean isDevicePolicyManagerEnable(final ComponentName pComponentName) {
        return checkPermission() && getVivoOperationControl().isDevicePolicyManagerEnable(pComponentName);
    }

    public static boolean setDevicePolicyManager(final ComponentName pComponentName, final boolean pEnabled) {
        if (checkPermission()) {
            // If the component is already in the asked state, this returns true without calling
            // the vendor.
            if (isDevicePolicyManagerEnable(pComponentName) != pEnabled) {
                // A false vendor result is passed straight back; every other permitted path
                // reports true.
                boolean result = getVivoOperationControl().setDevicePolicyManager(pComponentName, pEnabled);
                if (!result) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public static void setSafeModeState(final int pState) {
        if (checkPermission()) {
            getVivoOperationControl().setSafeModeState(pState);
        }
    }
}
