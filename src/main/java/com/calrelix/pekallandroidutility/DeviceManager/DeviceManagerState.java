package com.calrelix.pekallandroidutility.DeviceManager;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.calrelix.common.config.Configuration;
import com.calrelix.pekallandroidutility.Application.UtilApplication;
import com.gartavik.mobilecontrolsdk.business.BusinessDevicePolicyManager;

/**
 * State of this app's device-admin component, BusinessDevicePolicyManager.DEVICE_POLICY_MANAGER.
 */
public class DeviceManagerState {

    /**
     * True when the device is registered but the device admin is no longer active (the user
     * turned it off), so it must be activated again.
     */
    public static boolean needReactiveAdminManager(Context pContext) {
        if (!Configuration.hasRegistered()) {
            return false;
        }
        DevicePolicyManager dpm = (DevicePolicyManager) pContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return !dpm.isAdminActive(BusinessDevicePolicyManager.DEVICE_POLICY_MANAGER);
    }

    /**
     * Gives up device admin, if it is active.
     */
    public static void removeActiveAdmin() {
        Context context = UtilApplication.getUtilApplication();
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = BusinessDevicePolicyManager.DEVICE_POLICY_MANAGER;
        if (dpm.isAdminActive(admin)) {
            dpm.removeActiveAdmin(admin);
        }
    }
}
