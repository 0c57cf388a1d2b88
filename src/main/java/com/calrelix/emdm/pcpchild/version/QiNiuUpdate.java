/*
 * Binds UpdateFactoty to PLATE_QINIU and to the server URL stored under qiniu_server_url, with a
 * bundled default.
 */
package com.calrelix.emdm.pcpchild.version;

import android.content.Context;

import com.calrelix.emdm.launcher.R;

/**
 * The QiNiu distribution platform (update-array id 4).
 */
public class QiNiuUpdate extends UpdateFactoty {

    public QiNiuUpdate(Context pContext) {
        super(pContext, VersionUpdateUtil.PLATE_QINIU, "qiniu_server_url", R.string.qiniu_server_url);
    }
}
