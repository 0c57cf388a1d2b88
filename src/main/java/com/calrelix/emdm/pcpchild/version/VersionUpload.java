/*
 * Reads this app's own package version from the PackageManager and hands it, wrapped in a bean of
 * upload type "version", to PcpUploadManager's task queue; nothing is sent from here directly.
 */
package com.calrelix.emdm.pcpchild.version;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.calrelix.emdm.pcp.bean.Bean;
import com.calrelix.emdm.pcpchild.PcpUploadManager;

/**
 * Reports the installed version of this app to the MDM server (upload type "version").
 */
public class VersionUpload {

    /**
     * Queued on PcpUploadManager, so it goes out only while that is initialised.
     */
    public static void uploadVersionInfo(Context context) {
        try {
            // Flags 0 are enough, because versionCode and versionName are filled without extra
            // flags.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            PcpUploadManager.getInstance(context).addTask(
                    new VersionBean(context.getPackageName(), info.versionCode, info.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup only prints the trace, so no task is queued and the caller is not
            // told.
            e.printStackTrace();
        }
    }

    static class VersionBean extends Bean {
        private static final long serialVersionUID = 1L;

        String packageName;
        int versionCode;
        String versionName;

        VersionBean(String packageName, int versionCode, String versionName) {
            // Passes the upload type to Bean; the three fields below are the payload.
            super("version");
            this.packageName = packageName;
            this.versionCode = versionCode;
            this.versionName = versionName;
        }
    }
}
