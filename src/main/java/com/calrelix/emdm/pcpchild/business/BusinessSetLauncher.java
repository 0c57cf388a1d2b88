package com.calrelix.emdm.pcpchild.business;

import android.content.Context;

/**
 * Launcher-setting business of the whitelist monitor; it only holds the monitor's context.
 */
public class BusinessSetLauncher {
    private final Context mContext;

    public BusinessSetLauncher(Context context) {
        mContext = context;
    }
}
