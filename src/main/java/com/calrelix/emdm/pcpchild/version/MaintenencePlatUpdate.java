/*
 * Queries the maintenance server for the latest version of this package on a worker thread and
 * posts the result back through the caller's Handler. The base URL comes from the setting under
 * KEY_SERVER_URL, or else from the bundled default, with /update/maintenance appended.
 */
package com.calrelix.emdm.pcpchild.version;

import android.content.Context;
import android.os.Handler;

import com.calrelix.emdm.launcher.R;

/**
 * The maintenance platform, which knows the latest released version of the app.
 */
public class MaintenencePlatUpdate {

    public static final String KEY_SERVER_URL = "maintenance_server_url";

    private Context mContext;

    public MaintenencePlatUpdate(Context pContext) {
        mContext = pContext;
    }

    /**
     * Asks for the latest version off the main thread; the handler gets the CheckVersionResult as
     * msg.obj, null when it can't be had.
     */
    public void getAppInfo(final Handler pHandler) {
        new Thread() {
            @Override
            public void run() {
                String url = VersionUpdateUtil.getServerUrl(mContext, KEY_SERVER_URL, R.string.maintenance_server_url)
                        + "/update/maintenance";
                // The message's what is always 0, and the request sends only the package name,
                // with no platform id.
                pHandler.obtainMessage(0, VersionUpdateUtil.queryVersion(url, "packageName", mContext.getPackageName()))
                        .sendToTarget();
            }
        }.start();
    }
}
