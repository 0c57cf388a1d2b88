/*
 * Stand-in for com.umeng.analytics.MobclickAgent, the Umeng analytics SDK. Instead of sending
 * events to Umeng it writes each one to the log.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MobclickAgent {

    private static final String TAG = "MobclickAgent";

    public static void onEvent(Context pContext, String pEventId) {
        Log.i(TAG, "event " + pEventId);
    }

    public static void onEvent(Context pContext, String pEventId, Map<String, String> pAttributes) {
        Log.i(TAG, "event " + pEventId + " " + pAttributes);
    }

    public static void reportError(Context pContext, String pError) {
        Log.w(TAG, "error " + pError);
    }
}
