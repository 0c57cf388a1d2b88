/*
 * Each call picks a backend: the VivoSDKManager route when its permission check passes, otherwise
 * the platform service when its app is installed. Both methods repeat the same check, so set and
 * delete reach the same backend as long as that permission does not change between calls.
 */
package com.gartavik.mobilecontrolsdk.business;

import com.calrelix.pekallandroidutility.Application.UtilApplication;
import com.calrelix.vivoromsdk.ApplicationControl;
import com.calrelix.vivoromsdk.VivoSDKManager;
import com.gartavik.mobilecontrolsdk.PlatformService;
import com.gartavik.mobilecontrolsdk.tools.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps this app on the system's uninstall blacklist, through the Vivo ROM SDK or else the
 * platform service; with neither, nothing happens.
 */
public class BusinessPreventUninstall {

    /**
     * 把本应用加入卸载黑名单
     */
    public static void setUninstallBlackList() {
        String selfPackage = UtilApplication.getUtilApplication().getPackageName();
        if (VivoSDKManager.getInstance().checkPermission()) {
            // The ApplicationControl call takes a list, here holding only this app's package.
            List<String> pkgList = new ArrayList<String>();
            pkgList.add(selfPackage);
            ApplicationControl.setUninstallBlackList(pkgList);
        } else if (Utils.isPlatformServiceInstalled()) {
            PlatformService.getInstance().setUninstallBlocked(selfPackage, true);
        }
    }

    /**
     * 清空卸载黑名单: on Vivo every package on the list is removed, so protected apps can be
     * uninstalled by hand; through the platform service this app is taken off.
     */
    public static void deleteUninstallBlackList() {
        if (VivoSDKManager.getInstance().checkPermission()) {
            ApplicationControl.deleteUninstallBlackList(ApplicationControl.getUninstallBlackList());
        } else if (Utils.isPlatformServiceInstalled()) {
            PlatformService.getInstance().setUninstallBlocked(
                    UtilApplication.getUtilApplication().getPackageName(), false);
        }
    }
}
