package com.calrelix.pekallandroidutility.DeviceManager;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.calrelix.common.config.Configuration;
import com.calrelix.pekallandroidutility.Application.UtilApplication;

/**
 * State of this app's device-admin component, com.calrelix.emdm.MdmDeviceAdminReceiver.
 */
public class DeviceManagerState {

    private static final String ADMIN_RECEIVER = "com.calrelix.emdm.MdmDeviceAdminReceiver";

    private static ComponentName getAdminComponent(Context pContext) {
        return new ComponentName(pContext.getPackageName(), ADMIN_RECEIVER);
    }

    /**
     * True when the device is registered but the device admin is no longer active (the user
     * turned it off), so it must be activated again.
     */
    public static boolean needReactiveAdminManager(Context pContext) {
        if (!Configuration.hasRegistered()) {
            return false;
        }
        DevicePolicyManager dpm = (DevicePolicyManager) pContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return !dpm.isAdminActive(getAdminComponent(pContext));
    }

    /**
     * Gives up device admin, if it is active.
     */
    public static void removeActiveAdmin() {
        Context context = UtilApplication.getUtilApplication();
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = getAdminComponent(context);
        if (dpm.isAdminActive(admin)) {
            dpm.removeActiveAdmin(admin);
        }
    }
}
