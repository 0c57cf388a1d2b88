/*
 * Two static accessors over one boolean in private shared preferences, which defaults to false.
 */
package com.calrelix.emdm.pcpchild;

import android.content.Context;

import com.calrelix.pekallandroidutility.Application.UtilApplication;

/**
 * Remembers, in prefs "register_config", whether this phone ever completed a registration. It
 * survives an unbind, unlike Configuration's registered flag.
 */
public class RegisterConfig {

    private static final String PREFS_NAME = "register_config";
    private static final String KEY_REGISTERED_ONCE = "registered_once";

    public static boolean isRegisteredOnce() {
        // Read fresh on every call; false on a new install or after the app's data is cleared.
        return UtilApplication.getUtilApplication().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_REGISTERED_ONCE, false);
    }

    public static void setRegisterOnce(boolean pRegisteredOnce) {
        UtilApplication.getUtilApplication().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_REGISTERED_ONCE, pRegisteredOnce).commit();
    }
}
