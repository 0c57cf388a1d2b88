package com.calrelix.emdm.pcpchild.version;

import android.content.Context;

import com.calrelix.emdm.launcher.R;

/**
 * The QiNiu distribution platform (update-array id 4).
 */
public class QiNiuUpdate extends UpdateFactoty {

    public static final String KEY_SERVER_URL = "qiniu_server_url";

    public QiNiuUpdate(Context pContext) {
        super(pContext);
    }

    @Override
    protected int getPlatform() {
        return VersionUpdateUtil.PLATE_QINIU;
    }

    @Override
    protected String getServerUrl() {
        return VersionUpdateUtil.getServerUrl(mContext, KEY_SERVER_URL, R.string.qiniu_server_url);
    }
}
