/*
 * Activates or removes a device admin receiver, by default the fixed MdmDeviceAdminReceiver
 * component in this app's package. The Vivo ROM SDK is used when its permission check passes;
 * otherwise a MakeActiveAdmin procedure runs with the application context, with no further
 * availability check.
 */
package com.gartavik.mobilecontrolsdk.business;

import android.content.ComponentName;

import com.calrelix.pekallandroidutility.Application.UtilApplication;
import com.calrelix.vivoromsdk.OperationControl;
import com.calrelix.vivoromsdk.VivoSDKManager;
import com.gartavik.mobilecontrolsdk.executor.procedure.MakeActiveAdmin;

public class BusinessDevicePolicyManager {
    /**
     * Built when the class is first loaded, so UtilApplication must already be set up by then.
     */
    public static final ComponentName DEVICE_POLICY_MANAGER = new ComponentName(UtilApplication.getUtilApplication().getPackageName(), "com.calrelix.emdm.MdmDeviceAdminReceiver");


    public static void setDevicePolicyManager() {

        setDevicePolicyManager(DEVICE_POLICY_MANAGER, true);
    }

    public static void removeDevicePolicyManager() {
        setDevicePolicyManager(DEVICE_POLICY_MANAGER, false);
    }

    public static void setDevicePolicyManager(ComponentName pComponentName, boolean pEnable) {
        if (VivoSDKManager.getInstance().checkPermission()) {
            OperationControl.setDevicePolicyManager(pComponentName, pEnable);
        } else {
            MakeActiveAdmin mMakeActiveAdmin = new MakeActiveAdmin();
            mMakeActiveAdmin.mComponentName = pComponentName;
            mMakeActiveAdmin.mEnable = pEnable;
            mMakeActiveAdmin.doCall(UtilApplication.getUtilApplication());
        }
    }

}
