/*
 * Binds UpdateFactoty to PLATE_PGYER and to the server URL stored under pgyer_server_url, with a
 * bundled default.
 */
package com.calrelix.emdm.pcpchild.version;

import android.content.Context;

import com.calrelix.emdm.launcher.R;

/**
 * The Pgyer distribution platform (update-array id 2).
 */
public class PgyerUpdate extends UpdateFactoty {

    public PgyerUpdate(Context pContext) {
        super(pContext, VersionUpdateUtil.PLATE_PGYER, "pgyer_server_url", R.string.pgyer_server_url);
    }
}
