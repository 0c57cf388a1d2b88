package com.calrelix.emdm.pcpchild.version;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.calrelix.common.buildvariant.UtilBuildVariant;

public class DownloadNewVersion {

    /**
     * send request to download new version
     *
     * @return downloadId
     */

    public static long sendNewDownloadRequest(String downloadUrl, String destFilePath, Context pContext) {
        // The returned id identifies this download in later DownloadManager queries.
        DownloadManager.Request request = createDownloadRequest(downloadUrl, destFilePath, pContext);
        DownloadManager downloadManager = (DownloadManager) pContext.getSystemService(Context.DOWNLOAD_SERVICE);
        return downloadManager.enqueue(request);
    }


    public static DownloadManager.Request createDownloadRequest(String downloadUrl, String destFilePath, Context pContext) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
        // Downloads over mobile networks and Wi-Fi, never while roaming. The file goes to the public
        // Downloads directory under destFilePath, with a notification shown during and after the
        // download.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setAllowedOverRoaming(false)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, destFilePath)
                .setVisibleInDownloadsUi(true)
                .setTitle(UtilBuildVariant.getAppName());
        return request;
    }
}
