package com.calrelix.lbs.geofence;

import android.content.Context;

import com.calrelix.pekallandroidutility.Application.UtilApplication;

/**
 * Geofence status kept in the "geofence_status" preferences.
 */
public class StatusManager {
    private static final String PREFS = "geofence_status";

    /**
     * Forgets every stored geofence status (used when the device is unbound).
     */
    public static void reset() {
        UtilApplication.getUtilApplication().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().clear().apply();
    }
}
