/*
 * Holds no state: the constructor takes a context and ignores it, and there are no methods.
 */
package com.calrelix.emdm.pcpchild.business;

import android.content.Context;

/**
 * Launcher-setting business of the whitelist monitor; the monitor only creates it.
 */
public class BusinessSetLauncher {

    public BusinessSetLauncher(Context context) {
    }
}
