/*
 * Two static checks for the app-update flow: where external storage is rooted, and whether the
 * active network is a mobile one.
 */
package com.calrelix.emdm.pcpchild.versionnew;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.calrelix.pekallandroidutility.Application.UtilApplication;

public class UpdateUtil {

    /**
     * Root of the external storage, where DownloadManager puts the new APK; null when no storage is
     * mounted.
     */
    public static String getExternalStoragePath() {
        // Only the fully mounted state counts, so read-only or removed storage returns null.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return null;
    }

    /**
     * True when the active network is a mobile one, so a download costs the user data.
     */
    public static boolean isMobileNet() {
        // Uses the application context from UtilApplication, so callers need no Context of their
        // own.
        ConnectivityManager manager = (ConnectivityManager) UtilApplication.getUtilApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network returns false, as does Wi-Fi or any other network type.
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }
}
