/*
 * Allows or disallows booting into safe mode through the first available route: the Vivo ROM SDK,
 * the platform service, or a device-owner global setting. Each route stores the inverse of
 * pEnable, so true writes 0 and false writes 1, meaning disallowed.
 */
package com.gartavik.mobilecontrolsdk.business;

import com.calrelix.vivoromsdk.OperationControl;
import com.calrelix.vivoromsdk.VivoSDKManager;
import com.gartavik.mobilecontrolsdk.PlatformService;
import com.gartavik.mobilecontrolsdk.tools.UtilDeviceOwner;
import com.gartavik.mobilecontrolsdk.tools.Utils;

public class BusinessPreventSafeMode {
    public static final String SAFE_BOOT_DISALLOWED = "safe_boot_disallowed";

    public static void setSafeModeEnable(boolean pEnable) {

        if(VivoSDKManager.getInstance().checkPermission()){
            OperationControl.setSafeModeState(pEnable ? 0 : 1);
        }else if (Utils.isPlatformServiceInstalled()) {
            PlatformService.getInstance().putIntSecure(SAFE_BOOT_DISALLOWED, pEnable ? 0 : 1, 1);
            // The platform-service route also sets a matching user restriction alongside the
            // secure setting.
            BusinessUserRestriction.setSafeBoot(pEnable);
        } else {
            // Without device-owner status nothing is changed.
            if (UtilDeviceOwner.getInstance().isDeviceOwnerApp()) {
                UtilDeviceOwner.getInstance().setGlobalSetting(SAFE_BOOT_DISALLOWED,
                        pEnable ? 0 : 1);
            }
        }
    }
}
