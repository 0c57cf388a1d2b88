/*
 * A subclass fixes the platform id and the setting that holds the server URL, and installNewAgent
 * does the rest on a worker thread. It posts the platform and package name to the server's
 * /update/latest endpoint. If the answer carries a download URL, it enqueues the APK with
 * DownloadNewVersion. The caller's Handler then gets the download id; nothing in this class
 * watches the download or installs it.
 */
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

    private Context mContext;
    private int mPlatform;
    private String mServerUrlKey;
    private int mDefaultServerUrl;

    /**
     * @param pPlatform         platform id sent to the distribution server (VersionUpdateUtil.PLATE_*)
     * @param pServerUrlKey     setting that holds the distribution server's base URL
     * @param pDefaultServerUrl string resource with its default
     */
    protected UpdateFactoty(Context pContext, int pPlatform, String pServerUrlKey, int pDefaultServerUrl) {
        mContext = pContext;
        mPlatform = pPlatform;
        mServerUrlKey = pServerUrlKey;
        mDefaultServerUrl = pDefaultServerUrl;
    }

    /**
     * Asks the distribution server for the latest APK's address and enqueues its download. The
     * handler then gets MSG_INSTALL_RESULT with an InstallResult whose mDownloadId is the
     * DownloadManager id, or -1 when this platform gives no download.
     */
    public void installNewAgent(final Handler pHandler) {
        new Thread() {
            @Override
            public void run() {
                InstallResult result = new InstallResult();
                // Stays -1 when the server cannot be reached, reports an error or gives no
                // download URL; the handler cannot tell these cases apart.
                result.mDownloadId = -1;
                String url = VersionUpdateUtil.getServerUrl(mContext, mServerUrlKey, mDefaultServerUrl)
                        + "/update/latest";
                CheckVersionResult latest = VersionUpdateUtil.queryVersion(url,
                        "platform", String.valueOf(mPlatform), "packageName", mContext.getPackageName());
                if (latest != null && !TextUtils.isEmpty(latest.getDownloadUrl())) {
                    // The version number goes into the file name, so versionCode 42 gives
                    // <package>_42.apk and downloads of different versions do not share a file.
                    String fileName = mContext.getPackageName() + "_" + latest.getLatestVersion() + ".apk";
                    result.mDownloadId = DownloadNewVersion.sendNewDownloadRequest(latest.getDownloadUrl(), fileName, mContext);
                }
                pHandler.obtainMessage(MSG_INSTALL_RESULT, result).sendToTarget();
            }
        }.start();
    }
}
