/*
 * One boolean flag in the shared "configuration" preferences file, read with a default of true and
 * written synchronously with commit.
 */
package com.calrelix.common.config;

import android.content.Context;

import com.calrelix.pekallandroidutility.Application.UtilApplication;

/**
 * Whether setting this app as default launcher is still insisted on: while true, leaving the
 * set-launcher step without it asks again; the user's "cancel" in RegisterLauncherActivity2 turns
 * it off. Kept in the SharedPreferences file "configuration"; true until turned off.
 */
public class ConfigSetLauncher {

    public static final String KEY_IS_ABORT_LAUNCHER = "is_abort_launcher";

    public static boolean getIsAbortLauncher() {
        // The default true means a fresh install, or one where the key was removed, counts as
        // still insisting.
        return UtilApplication.getUtilApplication()
                .getSharedPreferences(Configuration.PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_IS_ABORT_LAUNCHER, true);
    }

    /**
     * commit blocks until the value is written, so it survives even if the process dies right
     * after.
     */
    public static void setIsAbortLauncher(boolean pIsAbort) {
        UtilApplication.getUtilApplication()
                .getSharedPreferences(Configuration.PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_IS_ABORT_LAUNCHER, pIsAbort).commit();
    }
}
