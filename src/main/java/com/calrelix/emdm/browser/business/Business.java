/*
 * Edge detector over top-activity names: it remembers the last answer in memory and writes to
 * preferences only when the browser's foreground state flips.
 */
package com.calrelix.emdm.browser.business;

import android.content.Context;
import android.content.SharedPreferences;

import com.calrelix.pekallandroidutility.Application.UtilApplication;

/**
 * Keeps track of whether the safe browser is in the foreground, from the top activities the
 * whitelist monitor sees. Each change is stored in the "browser_status" preferences ("in_use" and
 * the time of the change, "changed_at").
 */
public class Business {
    private static final String PREFS = "browser_status";
    private static final String BROWSER_ACTIVITY = "com.calrelix.emdm.browser.BrowserActivity";

    private Boolean mInUse;

    /**
     * @param shortClassName the top activity's ComponentName.getShortClassName()
     */
    public void addBrowserStatus(String shortClassName) {
        boolean inUse = BROWSER_ACTIVITY.equals(shortClassName);
        // mInUse is null until the first call, so the first report is always written; after that,
        // two non-browser names in a row cause only one write.
        if (mInUse != null && mInUse == inUse) {
            return;
        }
        mInUse = inUse;
        SharedPreferences sp = UtilApplication.getUtilApplication().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        sp.edit().putBoolean("in_use", inUse).putLong("changed_at", System.currentTimeMillis()).apply();
    }
}
