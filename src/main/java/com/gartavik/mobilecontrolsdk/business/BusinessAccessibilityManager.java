/*
 * Turns an accessibility service on or off through whichever privileged route is available: the
 * Vivo ROM SDK when its permission check passes, otherwise the platform service through a
 * MakeAccessibility procedure. The no-argument form targets this app's own PcpAccessibilityService
 * and always enables it.
 */
package com.gartavik.mobilecontrolsdk.business;

import android.content.ComponentName;

import com.calrelix.pekallandroidutility.Application.UtilApplication;
import com.calrelix.pekallandroidutility.accessibility.PcpAccessibilityService;
import com.calrelix.vivoromsdk.OperationControl;
import com.calrelix.vivoromsdk.VivoSDKManager;
import com.gartavik.mobilecontrolsdk.executor.procedure.MakeAccessibility;
import com.gartavik.mobilecontrolsdk.tools.Utils;

public class BusinessAccessibilityManager {



    /**
     * 设置系统辅助功能，开启本应用的无障碍服务
     */
    public static void setAccessibilityServcie() {
        // The component joins the running application's package name with the service class name,
        // so it names the service inside this app.
        ComponentName componentName = new ComponentName(UtilApplication.getUtilApplication().getPackageName(),
                PcpAccessibilityService.class.getName());

        setAccessibilityServcie(true, componentName);
    }

    /**
     * 设置辅助总开关，无障碍服务
     *
     * @param pEnabled                  是否开启辅助功能
     * @param pAccessibilityServcieName 需要开启的无障碍服务名称
     */
    public static void setAccessibilityServcie(boolean pEnabled, ComponentName pAccessibilityServcieName) {
        // Vivo ROM permission is tried first, then the platform service. Both routes receive
        // pEnabled.
        if (VivoSDKManager.getInstance().checkPermission()) {
            OperationControl.setAccessibilityServcie(pEnabled, pAccessibilityServcieName);
        } else if (Utils.isPlatformServiceInstalled()) {

            // When neither route is available the call does nothing. Here the procedure object
            // gets its component and flag before doCall runs it with the application context.
            MakeAccessibility mMakeAccessibility = new MakeAccessibility();
            mMakeAccessibility.mComponentName = pAccessibilityServcieName;
            mMakeAccessibility.mEnable = pEnabled;
            mMakeAccessibility.doCall(UtilApplication.getUtilApplication());
        }
    }
}
