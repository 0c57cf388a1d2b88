/*
 * Allow and enable flags become restriction values by negation, because a set DISALLOW_*
 * restriction forbids the action. For example, setInstallApps(false) sends DISALLOW_INSTALL_APPS
 * with true.
 */
package com.gartavik.mobilecontrolsdk.business;

import android.os.UserManager;

import com.gartavik.mobilecontrolsdk.PlatformService;

/**
 * User restrictions, set through the platform service (nothing happens while it is not
 * connected).
 */
public class BusinessUserRestriction {

    /**
     * @param pAllow true lifts DISALLOW_INSTALL_APPS, false sets it
     */
    public static void setInstallApps(boolean pAllow) {
        PlatformService.getInstance().setUserRestriction(UserManager.DISALLOW_INSTALL_APPS, !pAllow);
    }

    /**
     * @param pEnable true lifts DISALLOW_SAFE_BOOT, false sets it
     */
    public static void setSafeBoot(boolean pEnable) {
        PlatformService.getInstance().setUserRestriction(UserManager.DISALLOW_SAFE_BOOT, !pEnable);
    }
}
