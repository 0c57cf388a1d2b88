package com.calrelix.pekallandroidutility.SharedPreferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.calrelix.pekallandroidutility.Application.UtilApplication;

/**
 * App-wide settings without a Context argument, kept in the SharedPreferences file "pcp_util".
 */
public class SharedPreferencesUtil {

    public static final String PREFS_NAME = "pcp_util";

    private static SharedPreferences prefs() {
        return UtilApplication.getUtilApplication().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String pKey, boolean pDefault) {
        return prefs().getBoolean(pKey, pDefault);
    }

    public static void setBoolean(String pKey, boolean pValue) {
        prefs().edit().putBoolean(pKey, pValue).commit();
    }

    public static String getString(String pKey, String pDefault) {
        return prefs().getString(pKey, pDefault);
    }

    public static void setString(String pKey, String pValue) {
        prefs().edit().putString(pKey, pValue).commit();
    }

    public static void remove(String pKey) {
        prefs().edit().remove(pKey).commit();
    }
}
