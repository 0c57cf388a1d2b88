package com.calrelix.common.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class PkgUtil {

    /**
     * Version code of this app, 0 if it cannot be read.
     */
    public static int getVersion(Context pContext) {
        try {
            return pContext.getPackageManager().getPackageInfo(pContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static boolean isAppInstalled(Context pContext, String pPackageName) {
        if (pPackageName == null) {
            return false;
        }
        try {
            pContext.getPackageManager().getPackageInfo(pPackageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
