package com.calrelix.emdm.pcpchild.version;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.calrelix.http.bean.CheckVersionResult;

/**
 * One distribution platform that serves the new APK. Subclasses name the platform and its server.
 */
public abstract class UpdateFactoty {

    public static final int MSG_INSTALL_RESULT = 1001;

    protected Context mContext;

    public UpdateFactoty(Context pContext) {
        mContext = pContext;
    }

    /**
     * Platform id sent to the distribution server (VersionUpdateUtil.PLATE_*).
     */
    protected abstract int getPlatform();

    /**
     * Base URL of this platform's distribution server.
     */
    protected abstract String getServerUrl();

    /**
     * Asks the distribution server for the latest APK's address and enqueues its download. The
     * handler then gets msg.what 1001 with an InstallResult whose mDownloadId is the DownloadManager
     * id, or -1 when this platform gives no download.
     */
    public void installNewAgent(final Handler pHandler) {
        new Thread() {
            @Override
            public void run() {
                InstallResult result = new InstallResult();
                result.mDownloadId = -1;
                CheckVersionResult latest = VersionUpdateUtil.queryVersion(getServerUrl() + "/update/latest",
                        "platform", String.valueOf(getPlatform()), "packageName", mContext.getPackageName());
                if (latest != null && !TextUtils.isEmpty(latest.getDownloadUrl())) {
                    String fileName = mContext.getPackageName() + "_" + latest.getLatestVersion() + ".apk";
                    result.mDownloadId = DownloadNewVersion.sendNewDownloadRequest(latest.getDownloadUrl(), fileName, mContext);
                }
                pHandler.obtainMessage(MSG_INSTALL_RESULT, result).sendToTarget();
            }
        }.start();
    }
}
