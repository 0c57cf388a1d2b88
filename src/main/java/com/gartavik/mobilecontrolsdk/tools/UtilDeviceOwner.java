/*
 * All calls go to the DevicePolicyManager of the application context and pass the component from
 * BusinessDevicePolicyManager as admin. The framework rejects these admin calls with a
 * SecurityException when the app is not device owner, so callers check isDeviceOwnerApp first. No
 * state is kept besides the singleton.
 */
package com.gartavik.mobilecontrolsdk.tools;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.calrelix.pekallandroidutility.Application.UtilApplication;
import com.gartavik.mobilecontrolsdk.business.BusinessDevicePolicyManager;

/**
 * Device-owner calls of DevicePolicyManager, made as this app's device admin. Only meaningful
 * when isDeviceOwnerApp() is true.
 */
public class UtilDeviceOwner {

    private static UtilDeviceOwner sInstance;

    public static synchronized UtilDeviceOwner getInstance() {
        if (sInstance == null) {
            sInstance = new UtilDeviceOwner();
        }
        return sInstance;
    }

    /**
     * Fetched on each call rather than cached, so it always uses the current application object.
     */
    private DevicePolicyManager getDevicePolicyManager() {
        return (DevicePolicyManager) UtilApplication.getUtilApplication().getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    private ComponentName getAdmin() {
        return BusinessDevicePolicyManager.DEVICE_POLICY_MANAGER;
    }

    public boolean isDeviceOwnerApp() {
        return getDevicePolicyManager().isDeviceOwnerApp(UtilApplication.getUtilApplication().getPackageName());
    }

    public void setGlobalSetting(String pSetting, int pValue) {
        // The API takes strings, so for example pValue 1 is written as "1".
        getDevicePolicyManager().setGlobalSetting(getAdmin(), pSetting, String.valueOf(pValue));
    }

    /**
     * Drops the home preference this app set as device owner.
     */
    public void clearPreferredLauncher() {
        // Clears persistent preferences whose target is this app's own package, so it undoes
        // setPreferredLauncher only when pLauncher belongs to this package.
        getDevicePolicyManager().clearPackagePersistentPreferredActivities(getAdmin(),
                UtilApplication.getUtilApplication().getPackageName());
    }

    /**
     * Makes pLauncher the persistent answer to the home intent.
     */
    public void setPreferredLauncher(ComponentName pLauncher) {
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_MAIN);
        homeFilter.addCategory(Intent.CATEGORY_HOME);
        // CATEGORY_DEFAULT is needed because implicit activity starts add it, so without it the
        // filter would not match the home intent.
        homeFilter.addCategory(Intent.CATEGORY_DEFAULT);
        getDevicePolicyManager().addPersistentPreferredActivity(getAdmin(), homeFilter, pLauncher);
    }
}
