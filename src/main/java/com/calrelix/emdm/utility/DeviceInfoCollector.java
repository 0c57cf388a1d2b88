/*
 * Builds the registration JSON from the device UUID, Build fields and this app's package version,
 * and reports that Knox is unsupported.
 */
package com.calrelix.emdm.utility;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.google.gson.JsonObject;
import com.calrelix.common.config.Configuration;
import com.calrelix.pekallandroidutility.Application.UtilApplication;

/**
 * Device details sent to the server at registration.
 */
public class DeviceInfoCollector {

    /**
     * The device details as JSON: maker, model, OS version, SDK level, this app's version and the
     * device UUID.
     */
    public static String getRegistDeviceJson() {
        // The application context from UtilApplication, so no caller context is needed.
        Context context = UtilApplication.getUtilApplication();
        JsonObject info = new JsonObject();
        info.addProperty("deviceUuid", Configuration.getDeviceUuid());
        info.addProperty("manufacturer", Build.MANUFACTURER);
        info.addProperty("brand", Build.BRAND);
        info.addProperty("model", Build.MODEL);
        info.addProperty("osVersion", Build.VERSION.RELEASE);
        // sdkInt is added as a JSON number; the other device fields are strings.
        info.addProperty("sdkInt", Build.VERSION.SDK_INT);
        // If the package lookup fails, the two version fields are left out and the rest is still
        // returned.
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            info.addProperty("appVersionName", pi.versionName);
            info.addProperty("appVersionCode", pi.versionCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Serialized as compact JSON, with keys in insertion order.
        return info.toString();
    }

    /** Samsung Knox is not used by this build. */
    public static boolean isKnoxSupported() {
        return false;
    }
}
