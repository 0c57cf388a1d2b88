/*
 * Writes the lock_to_app_enabled secure setting as 1 or 0 through the platform service, and does
 * nothing when that service is not installed.
 */
package com.gartavik.mobilecontrolsdk.business;

import com.gartavik.mobilecontrolsdk.PlatformService;
import com.gartavik.mobilecontrolsdk.tools.Utils;

public class BusinessLockToApp {
    public static final String LOCK_TO_APP_ENABLED = "lock_to_app_enabled";

    /**
     * 设置 lock_to_app_enabled 开关
     *
     * @param pEnabled 是否开启
     */
    public static void setEnabled(boolean pEnabled) {
        if (Utils.isPlatformServiceInstalled()) {
            PlatformService.getInstance().putIntSecure(LOCK_TO_APP_ENABLED,
                    pEnabled ? 1 : 0,
                    2);
        }
    }
}
