/*
 * Shared helpers for every update path: the platform constants, server URL lookup, a blocking form
 * POST that parses a CheckVersionResult, a DownloadManager lookup of the finished file, and silent
 * installation. The usual order is getServerUrl, then queryVersion on a worker thread, then a
 * DownloadNewVersion request, then getDownloadedPath when the completion broadcast arrives, and
 * finally silentInstall.
 */
package com.calrelix.emdm.pcpchild.version;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.calrelix.common.config.Configuration;
import com.calrelix.emdm.launcher.R;

import com.calrelix.http.bean.CheckVersionResult;
import com.gartavik.mobilecontrolsdk.tools.Utils;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class VersionUpdateUtil {

    /**
     * Update platforms: 2 Pgyer (PgyerUpdate), 3 Baidu (VersionUpdateManagerForBaidu), 4 QiNiu
     * (QiNiuUpdate).
     */
    public static final int PLATE_PGYER = 2;
    public static final int PLATE_BAIDU = 3;
    public static final int PLATE_QINIU = 4;

    /**
     * The update platform this build uses; 3 would route updates to VersionUpdateManagerForBaidu.
     */
    public static int getUpdatePlate() {
        return PLATE_PGYER;
    }

    /**
     * The distribution platforms UpdateChildManager tries, in this order.
     */
    public static int[] getUpdateArray() {
        return new int[]{PLATE_PGYER, PLATE_QINIU};
    }

    /**
     * Base URL of an outside update server: the setting under pKey, else the string resource.
     */
    static String getServerUrl(Context pContext, String pKey, int pDefaultRes) {
        // Reads the shared Configuration.PREFS_NAME preferences; the resource default is resolved
        // on every call, even when the setting exists.
        return pContext.getSharedPreferences(Configuration.PREFS_NAME, Context.MODE_PRIVATE)
                .getString(pKey, pContext.getString(pDefaultRes));
    }

    /**
     * Posts the key/value pairs form-encoded to pUrl and reads the answer. Blocks, so call it off the
     * main thread. Null when the server can't be reached or answers a non-zero errorCode.
     */
    static CheckVersionResult queryVersion(String pUrl, String... pKeyValuePairs) {
        HttpURLConnection conn = null;
        try {
            StringBuilder form = new StringBuilder();
            // Walks the arguments in pairs; an odd trailing key is dropped, so (a, 1, b) sends
            // only a=1.
            for (int i = 0; i + 1 < pKeyValuePairs.length; i += 2) {
                if (form.length() > 0) {
                    form.append('&');
                }
                // Keys and values are URL-encoded as UTF-8, so a space becomes + and & becomes
                // %26.
                form.append(URLEncoder.encode(pKeyValuePairs[i], "UTF-8")).append('=')
                        .append(URLEncoder.encode(pKeyValuePairs[i + 1], "UTF-8"));
            }
            conn = (HttpURLConnection) new URL(pUrl).openConnection();
            // Connecting and reading may each wait up to 15 seconds, so an unresponsive server
            // blocks the calling thread for that long.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            // getInputStream throws for HTTP error statuses, which ends in the catch and returns
            // null.
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // The loop stops at end of stream, where read returns -1.
            while ((n = in.read(buf)) > 0) {
                body.write(buf, 0, n);
            }
            in.close();
            CheckVersionResult result = new Gson().fromJson(body.toString("UTF-8"), CheckVersionResult.class);
            // An empty body parses to null and so also yields null.
            return result != null && result.getErrorCode() == 0 ? result : null;
        } catch (Exception e) {
            // Any failure, including malformed JSON, becomes null, so callers cannot tell network
            // errors from server errors.
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Local file of a download that has completed successfully; null while it runs, when it failed
     * or when DownloadManager has no such id.
     */
    static String getDownloadedPath(Context pContext, long pDownloadId) {
        DownloadManager manager = (DownloadManager) pContext.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(pDownloadId));
        String path = null;
        if (cursor != null) {
            // Only a successful status yields a path; a pending, running, paused or failed
            // download gives null, as does an id DownloadManager no longer knows, where
            // moveToFirst is false.
            if (cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                    == DownloadManager.STATUS_SUCCESSFUL) {
                String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                path = localUri == null ? null : Uri.parse(localUri).getPath();
            }
            cursor.close();
        }
        return path;
    }

    /**
     * Installs the APK silently through the platform service; a failed install shows a toast.
     */
    static void silentInstall(final Context pContext, String pPath) {
        // The handler runs on the main looper so that the toast can be shown; any message other
        // than the failure code is ignored.
        Utils.silentInstallApk(pPath, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == Utils.MSG_SILENT_INSTALL_FAILED) {
                    Toast.makeText(pContext, R.string.update_install_failed, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
