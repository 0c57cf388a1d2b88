package com.calrelix.pekallandroidutility.SharedPreferences;

import android.content.Context;

/**
 * Settings read and written through a given Context, in the same file as SharedPreferencesUtil.
 */
public class UtilSharedPreferences {

    public static int getPrefInt(Context pContext, String pKey, int pDefault) {
        return pContext.getSharedPreferences(SharedPreferencesUtil.PREFS_NAME, Context.MODE_PRIVATE)
                .getInt(pKey, pDefault);
    }

    public static void setPrefInt(Context pContext, String pKey, int pValue) {
        pContext.getSharedPreferences(SharedPreferencesUtil.PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putInt(pKey, pValue).commit();
    }
}
