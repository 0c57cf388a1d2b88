/*
 * Makes a given component the default home screen through the first route that applies: the Vivo
 * ROM SDK, then the platform service, then the device-owner preferred-launcher calls. The
 * no-argument form takes its component from CommonIntent.getlauncherByPackageName. Callers get
 * false when no route applies.
 */
package com.gartavik.mobilecontrolsdk.business;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.calrelix.pekallandroidutility.utility.CommonIntent;
import com.calrelix.vivoromsdk.OperationControl;
import com.calrelix.vivoromsdk.VivoSDKManager;
import com.gartavik.mobilecontrolsdk.PlatformService;
import com.gartavik.mobilecontrolsdk.tools.UtilDeviceOwner;
import com.gartavik.mobilecontrolsdk.tools.Utils;

public class BusinessLauncher {
    public static boolean setDefaultLauncher() {
        return setDefaultLauncher(CommonIntent.getlauncherByPackageName());
    }

    /**
     * 设置默认桌面
     *
     * @param pLauncher ComponentName 桌面包名
     * @return 是否设置成功
     */
    public static boolean setDefaultLauncher(ComponentName pLauncher) {
        // The Vivo and platform-service routes report their result; the device-owner route
        // reports true once it sets the launcher.
        boolean isSuccess = false;
        if(VivoSDKManager.getInstance().checkPermission()){
            isSuccess =  OperationControl.setLauncher(pLauncher);
        }else if (Utils.isPlatformServiceInstalled()) {
            // The filter matches a home intent (MAIN action with the HOME and DEFAULT categories),
            // the intent the system resolves when it picks a launcher.
            IntentFilter mHomeFilter = new IntentFilter();
            mHomeFilter.addAction(Intent.ACTION_MAIN);
            mHomeFilter.addCategory(Intent.CATEGORY_HOME);
            mHomeFilter.addCategory(Intent.CATEGORY_DEFAULT);

            int defaultMatch = IntentFilter.MATCH_CATEGORY_EMPTY;

            // Preferences held by the current default launcher package are cleared first. The new
            // preferred activity is then added against the set of all launchers, this app
            // included.
            PlatformService.getInstance().clearPackagePreferredActivities(
                    CommonIntent.getDefaultLauncherPkgName());

            isSuccess = PlatformService.getInstance().addPreferredActivity(mHomeFilter,
                    defaultMatch, CommonIntent.getAllLauncherByIncludeSelf(), pLauncher);
        } else {
            if (UtilDeviceOwner.getInstance().isDeviceOwnerApp()) {
                // The existing preferred launcher is cleared before the new one is set. isSuccess
                // becomes true without checking a result; without device-owner status it stays
                // false.
                UtilDeviceOwner.getInstance().clearPreferredLauncher();
                UtilDeviceOwner.getInstance().setPreferredLauncher(pLauncher);
                isSuccess = true;
            }
        }
        return isSuccess;
    }

}
