/*
 * Thin wrappers over android.util.Log at debug and warn levels; String.valueOf turns a null
 * message into the text "null", so Log never receives null.
 */
package com.calrelix.common.utils;

import android.util.Log;

/**
 * App-wide logging under one tag.
 */
public class LogUtil {

    private static final String TAG = "PcpChild";

    public static void log(String pMsg) {
        Log.d(TAG, String.valueOf(pMsg));
    }

    public static void log(String pTag, String pMsg) {
        Log.d(pTag, String.valueOf(pMsg));
    }

    public static void logW(String pMsg) {
        Log.w(TAG, String.valueOf(pMsg));
    }
}
