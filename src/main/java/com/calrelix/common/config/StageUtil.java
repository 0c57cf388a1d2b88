/*
 * Stores the device stage as one int under the key "stage" in the shared "configuration" file.
 * Only -1, 10 and 20 have constants here.
 */
package com.calrelix.common.config;

import android.content.Context;

/**
 * The stage the child device is in, kept in the SharedPreferences file "configuration":
 * -1 none, 2 launcher setup, 3 usage access, 10 in class (keyguard), 20 normal (child launcher),
 * 30 device-admin activation.
 */
public class StageUtil {

    public static final String KEY_STAGE = "stage";

    public static final int STAGE_NONE = -1;
    public static final int STAGE_IN_CLASS = 10;
    public static final int STAGE_NORMAL = 20;

    public static int getCurrStage(Context pContext) {
        // Returns -1 when nothing was ever set, so a new install is in no stage.
        return pContext.getSharedPreferences(Configuration.PREFS_NAME, Context.MODE_PRIVATE)
                .getInt(KEY_STAGE, STAGE_NONE);
    }

    public static void setStage(Context pContext, int pStage) {
        // Accepts any int without checking it against the known stages; commit writes it before
        // returning.
        pContext.getSharedPreferences(Configuration.PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putInt(KEY_STAGE, pStage).commit();
    }

    /**
     * Registration is finished once the device has reached a working stage: in class (10) or
     * normal (20).
     */
    public static boolean isRegisterFinishFromStage(Context pContext) {
        int stage = getCurrStage(pContext);
        // For example, stage 30 or -1 gives false, and 10 or 20 gives true.
        return stage == STAGE_IN_CLASS || stage == STAGE_NORMAL;
    }
}
