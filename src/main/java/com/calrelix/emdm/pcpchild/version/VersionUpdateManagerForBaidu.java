/*
 * updateAgentFromBaidu queries the server on a worker thread and hands the answer to
 * onLatestVersion on the main thread, which either shows a toast and ends the check or enqueues
 * the APK. The completion receiver, registered once with the application context, passes the
 * matching download to onDownloadComplete, which stores the APK path in the ver_up_baidu
 * preferences. startInstall reads and removes that path, so each download is installed at most
 * once, whether from the receiver or from a later call when class ends. The stored path survives a
 * process restart.
 */
package com.calrelix.emdm.pcpchild.version;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.calrelix.common.config.StageUtil;
import com.calrelix.common.utils.PkgUtil;
import com.calrelix.emdm.launcher.R;
import com.calrelix.http.bean.CheckVersionResult;

import java.io.File;

/**
 * Update through the Baidu platform (update plate 3): checks and downloads a newer version, then
 * installs it silently; during class the install waits until the class ends (startInstall).
 */
public class VersionUpdateManagerForBaidu {

    private static final String KEY_SERVER_URL = "baidu_server_url";
    private static final String SP_NAME = "ver_up_baidu";
    private static final String KEY_APK_PATH = "apk_path";

    private static VersionUpdateManagerForBaidu sInstance;

    /**
     * The application context, so the singleton does not hold on to an activity.
     */
    private Context mContext;
    private SharedPreferences mSharedPreferences;
    private boolean mIsChecking;
    /**
     * -1 means no download is pending; only the id returned by the last enqueue is followed.
     */
    private long mDownloadId = -1;

    private Handler mMainHandler = new Handler(Looper.getMainLooper());

    private VersionUpdateManagerForBaidu(Context pContext) {
        mContext = pContext.getApplicationContext();
        mSharedPreferences = mContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        mContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (id != -1 && id == mDownloadId) {
                    onDownloadComplete(VersionUpdateUtil.getDownloadedPath(mContext, id));
                }
            }
        }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    public static synchronized VersionUpdateManagerForBaidu getInstance(Context pContext) {
        if (sInstance == null) {
            sInstance = new VersionUpdateManagerForBaidu(pContext);
        }
        return sInstance;
    }

    /**
     * True from updateAgentFromBaidu until the download has completed or the check ended.
     */
    public boolean ischeckNewVersionNow() {
        return mIsChecking;
    }

    public void updateAgentFromBaidu() {
        mIsChecking = true;
        new Thread() {
            @Override
            public void run() {
                String url = VersionUpdateUtil.getServerUrl(mContext, KEY_SERVER_URL, R.string.baidu_server_url)
                        + "/update/latest";
                final CheckVersionResult latest = VersionUpdateUtil.queryVersion(url,
                        "platform", String.valueOf(VersionUpdateUtil.PLATE_BAIDU), "packageName", mContext.getPackageName());
                // Posted back to the main looper because onLatestVersion shows toasts and sets
                // mDownloadId, which the receiver reads.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onLatestVersion(latest);
                    }
                });
            }
        }.start();
    }

    private void onLatestVersion(CheckVersionResult pLatest) {
        // An answer without a download URL is reported the same way as a network error.
        if (pLatest == null || TextUtils.isEmpty(pLatest.getDownloadUrl())) {
            mIsChecking = false;
            Toast.makeText(mContext, R.string.update_net_error_message, Toast.LENGTH_SHORT).show();
        } else if (pLatest.getLatestVersion() <= PkgUtil.getVersion(mContext)) {
            mIsChecking = false;
            Toast.makeText(mContext, R.string.update_already_new_message, Toast.LENGTH_SHORT).show();
        } else {
            // mIsChecking stays true here and is cleared only when the download completes.
            String fileName = mContext.getPackageName() + "_" + pLatest.getLatestVersion() + ".apk";
            mDownloadId = DownloadNewVersion.sendNewDownloadRequest(pLatest.getDownloadUrl(), fileName, mContext);
        }
    }

    /**
     * Keeps the downloaded APK for startInstall, and installs it at once unless the phone is in class.
     */
    private void onDownloadComplete(String pPath) {
        mIsChecking = false;
        mDownloadId = -1;
        // On a failed download the state is reset and nothing is stored, so the next check starts
        // afresh.
        if (pPath == null) {
            return;
        }
        // commit writes synchronously, so the path is on disk before any install starts.
        mSharedPreferences.edit().putString(KEY_APK_PATH, pPath).commit();
        // During class the path waits in preferences for a later startInstall.
        if (StageUtil.getCurrStage(mContext) != StageUtil.STAGE_IN_CLASS) {
            startInstall();
        }
    }

    /**
     * Installs the version downloaded earlier, if one is waiting.
     */
    public void startInstall() {
        String path = mSharedPreferences.getString(KEY_APK_PATH, null);
        if (path == null) {
            return;
        }
        // Removed before installing, so repeated calls never install the same file twice, and a
        // failed install is not retried.
        mSharedPreferences.edit().remove(KEY_APK_PATH).commit();
        // A file deleted in the meantime is skipped without notice.
        if (new File(path).exists()) {
            VersionUpdateUtil.silentInstall(mContext, path);
        }
    }
}
