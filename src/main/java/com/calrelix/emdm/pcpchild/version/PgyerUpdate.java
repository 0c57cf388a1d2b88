package com.calrelix.emdm.pcpchild.version;

import android.content.Context;

import com.calrelix.emdm.launcher.R;

/**
 * The Pgyer distribution platform (update-array id 2).
 */
public class PgyerUpdate extends UpdateFactoty {

    public static final String KEY_SERVER_URL = "pgyer_server_url";

    public PgyerUpdate(Context pContext) {
        super(pContext);
    }

    @Override
    protected int getPlatform() {
        return VersionUpdateUtil.PLATE_PGYER;
    }

    @Override
    protected String getServerUrl() {
        return VersionUpdateUtil.getServerUrl(mContext, KEY_SERVER_URL, R.string.pgyer_server_url);
    }
}
