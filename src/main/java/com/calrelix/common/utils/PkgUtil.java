/*
 * Answers questions about installed packages by asking CommonApplicationInfo: this app's version
 * code and whether a named package exists.
 */
package com.calrelix.common.utils;

import android.content.Context;

import com.calrelix.pekallandroidutility.utility.CommonApplicationInfo;

public class PkgUtil {

    /**
     * Version code of this app, 0 if it cannot be read.
     */
    public static int getVersion(Context pContext) {
        return CommonApplicationInfo.getVersionCode();
    }

    public static boolean isAppInstalled(Context pContext, String pPackageName) {
        // A null package name returns false before CommonApplicationInfo is asked.
        return pPackageName != null && CommonApplicationInfo.checkApkExist(pPackageName);
    }
}
