/*
 * Read-only result of a version check, with no setters. It holds an error code and text and, on
 * success, the latest version code, name and download URL.
 */
package com.calrelix.http.bean;

/**
 * Answer of an update server about the latest version of the app: the maintenance platform's
 * version check, and a distribution platform's latest-APK query (same fields).
 */
public class CheckVersionResult {
    /**
     * 0 when the server has the version; any other value means it gave none.
     */
    private int errorCode;
    private String description;
    private int versionCode;
    private String versionName;
    private String downloadUrl;

    public int getErrorCode() {
        return errorCode;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Version code of the latest version on the server.
     */
    public int getLatestVersion() {
        // Exposed as getLatestVersion; comparing it with the installed versionCode shows whether a
        // newer build exists.
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }
}
