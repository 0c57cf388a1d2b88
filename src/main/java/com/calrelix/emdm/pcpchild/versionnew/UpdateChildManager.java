/*
 * Drives a self-update of this app: updateChild asks a maintenance platform for the latest version
 * code, and a code higher than the installed one leads to checkAndDownload. A previous download
 * recorded in SharedPreferences is reused, installed or discarded; otherwise the current update
 * platform is asked through installNewAgent. mInstallHandler then either records the returned
 * DownloadManager id or falls through to the next platform in VersionUpdateUtil's array.
 * DownloadNotificationReceiver watches DownloadManager broadcasts for the recorded id and hands a
 * finished APK to a signature check and a silent install. mIsChecking is the shared busy flag, and
 * the paths that end a check clear it so isUpdateNow lets the next request through.
 */
package com.calrelix.emdm.pcpchild.versionnew;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calrelix.common.utils.PkgUtil;
import com.calrelix.emdm.launcher.R;
import com.calrelix.emdm.pcpchild.version.InstallResult;
import com.calrelix.emdm.pcpchild.version.MaintenencePlatUpdate;
import com.calrelix.emdm.pcpchild.version.PgyerUpdate;
import com.calrelix.emdm.pcpchild.version.QiNiuUpdate;
import com.calrelix.emdm.pcpchild.version.UpdateFactoty;
import com.calrelix.emdm.pcpchild.version.VersionUpdateUtil;
import com.calrelix.http.bean.CheckVersionResult;
import com.calrelix.pekallandroidutility.Application.UtilApplication;
import com.calrelix.pekallandroidutility.utility.RomTypeUtil;
import com.gartavik.mobilecontrolsdk.tools.Utils;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

public class UpdateChildManager {
    /**
     * Single instance built lazily by getInstance; it owns the registered receiver and all check
     * state.
     */
    private static UpdateChildManager mInstance;

    private UpdateFactoty mUpdate;
    /**
     * Application-wide context, so the receiver and toasts are not tied to an activity;
     * showNetConfirmDialog checks for this Application type to choose a window type.
     */
    private Context mContext = UtilApplication.getUtilApplication();
    private SharedPreferences mSharedPreferences;
    private DownloadManager mDownloadManager;
    /**
     * Download id that DownloadNotificationReceiver matches against; it is set only in
     * mInstallHandler, so until a platform starts a download in this process it stays -1 and
     * broadcasts are ignored.
     */
    private long mDownloadingId = -1;
    private DownloadNotificationReceiver mReceiver;
    private static final String SP_NAME = "ver_up";
    /**
     * The download id is stored together with the server version it was for, so a later check can
     * tell whether the saved download is stale.
     */
    private static final String KEY_DOWNLOADING_ID = "downloading_id";
    private static final String KEY_SERVER_VERSION = "server_ver";

    /**
     * Latest version code from the maintenance platform; set only when it is higher than the
     * installed code, and saved alongside the download id.
     */
    private int mServerVersionCode;
    // index of the update platform currently being tried
    private int mPlateFormArrayIndex;
    /**
     * True when the check was started as a self-check; toast() then shows nothing.
     */
    private boolean isSelfChecking;
    private AlertDialog mNetConfirmDialog;
    /**
     * Busy flag read by isUpdateNow; set in setUpdateState and cleared where a check ends.
     */
    private boolean mIsChecking;

    /**
     * Gets the maintenance platform's reply; as a no-arg Handler it runs on the looper of the
     * thread that first built the singleton. Example: latest 106 against installed 105 stores 106
     * and continues to checkAndDownload, while 105 against 105 ends the check; a null reply is
     * reported as a network failure.
     */
    private Handler mGetInfoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            CheckVersionResult bean = (CheckVersionResult) msg.obj;
            if (bean != null) {
                int newCode = bean.getLatestVersion();
                int localCode = PkgUtil.getVersion(mContext);
                if (newCode > localCode) {
                    mServerVersionCode = newCode;
                    checkAndDownload();
                } else {
                    mIsChecking = false;
                    toast("孩子端已是最新版本");
                }
            } else {
                mIsChecking = false;
                toast("升级失败，请检查网络后重试");
            }
        }
    };

    /**
     * Gets the platform's InstallResult. Id -1 means this platform started no download, so the
     * next platform is tried; any other id is kept in memory for the receiver and persisted with
     * mServerVersionCode.
     */
    private Handler mInstallHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == UpdateFactoty.MSG_INSTALL_RESULT) {
                InstallResult result = (InstallResult) msg.obj;
                if (result.mDownloadId == -1) {
                    updateFromOther(false);
                } else {
                    mDownloadingId = 0;
                    mIsChecking = false;
                    mDownloadingId = result.mDownloadId;
                    saveDownloadRecord(mDownloadingId);
                }
            }
        }
    };

    /**
     * Bound to the main looper so the failure toast can be shown even when Utils reports from
     * another thread; other message codes are ignored.
     */
    private Handler silentInstallHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // silent install failed
            if (msg.what == Utils.MSG_SILENT_INSTALL_FAILED) {
                silentInstallHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext, "升级安装失败，请手动下载安装", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    };

    /**
     * Registers for download-complete and notification-click broadcasts on the application
     * context, so they arrive for as long as the singleton exists.
     */
    private UpdateChildManager() {
        mSharedPreferences = mContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        mDownloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        mReceiver = new DownloadNotificationReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        mContext.registerReceiver(mReceiver, filter);
    }

    public static UpdateChildManager getInstance() {
        if (mInstance == null) {
            mInstance = new UpdateChildManager();
        }

        return mInstance;
    }

    /**
     * Preconditions come before any download: external storage must be present, and the system
     * downloads provider package must be default-enabled or enabled. Each failure ends the check
     * with a toast. On mobile data the user must confirm first; otherwise the platform held in
     * mUpdate is asked to install right away.
     */
    private void checkAndDownload() {
        String path = UpdateUtil.getExternalStoragePath();
        if (path == null) {
            mIsChecking = false;
            Toast.makeText(mContext, R.string.no_sdcard_toast, Toast.LENGTH_SHORT).show();
            return;
        }
        int state = mContext.getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads");
        if (state != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT && state != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            mIsChecking = false;
            Toast.makeText(mContext, R.string.update_download_manager_disabled, Toast.LENGTH_LONG).show();
        } else {
            if (downloadNewClient()) {
                if (UpdateUtil.isMobileNet()) {
                    showNetConfirmDialog(mContext);
                } else {
                    startInstall();
                }
            } else {
                // No new download is needed: either the saved APK was handed to install, or the
                // saved download is in another state and is left alone.
                mIsChecking = false;
            }
        }
    }

    /**
     * Returns true when a fresh download is needed. No saved id, an id DownloadManager no longer
     * knows, or a row with no local path all give true. A successful download saved for the same
     * server version is installed directly and false is returned. Example: saved server_ver 105
     * against current 106 removes the old download and its file and returns true.
     */
    private boolean downloadNewClient() {
        boolean downNew = false;
        long preDownloadId = mSharedPreferences.getLong(KEY_DOWNLOADING_ID, -1);
        if (preDownloadId == -1) {
            downNew = true;
        } else {
            Result result = queryDownloadFromDB(preDownloadId);
            if (result != null && !TextUtils.isEmpty(result.path)) {
                File file = new File(result.path);
                int serverVersionCode = mSharedPreferences.getInt(KEY_SERVER_VERSION, -1);
                // A saved download is discarded and started again in three cases: its file is gone
                // even though the row says successful, it failed with DownloadManager.ERROR_UNKNOWN,
                // or it was saved for a different server version.
                if ((!file.exists() && result.status == DownloadManager.STATUS_SUCCESSFUL)
                        || (result.status == DownloadManager.STATUS_FAILED && result.reason == DownloadManager.ERROR_UNKNOWN)
                        || (serverVersionCode != mServerVersionCode)) {
                    mDownloadManager.remove(preDownloadId);
                    file.delete();
                    downNew = true;
                } else if (result.status == DownloadManager.STATUS_SUCCESSFUL) {
                    notifyDownloadFinish(result);
                }
            } else {
                downNew = true;
            }
        }

        return downNew;
    }

    /**
     * Moves to the next platform in the array. Example: with two platforms, index 0 becomes 1 and
     * the second is tried; a further failure makes it 2, past the last index, so the check ends
     * with an error toast unless pIsAlreadyNew is set.
     */
    private void updateFromOther(boolean pIsAlreadyNew) {
        mPlateFormArrayIndex++;
        if (VersionUpdateUtil.getUpdateArray().length - 1 >= mPlateFormArrayIndex) {
            generateUpdate(VersionUpdateUtil.getUpdateArray()[mPlateFormArrayIndex]);
            mUpdate.installNewAgent(mInstallHandler);
        } else {
            mIsChecking = false;
            if (!pIsAlreadyNew) {
                toast(mContext.getString(R.string.update_confirm_dialog_error_message));
            }
        }
    }

    /**
     * Reads the first row for pId, or returns null when DownloadManager has none; path is null
     * when the row has no local URI, and the cursor is closed in every case.
     */
    private Result queryDownloadFromDB(long pId) {
        Result result = null;
        Cursor cursor = mDownloadManager.query(new DownloadManager.Query().setFilterById(pId));
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToNext()) {
                result = new Result();
                result.status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                result.reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                // COLUMN_LOCAL_FILENAME throws SecurityException for apps targeting API 24+.
                String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                result.path = localUri == null ? null : Uri.parse(localUri).getPath();
                result.url = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        return result;
    }

    /**
     * Needs mUpdate set by generateUpdate; the outcome arrives later in mInstallHandler.
     */
    private void startInstall() {
        mUpdate.installNewAgent(mInstallHandler);
    }

    /**
     * The check is marked finished before installing. The APK is installed only if it is this same
     * package with an identical signature set; otherwise MSG_SILENT_INSTALL_FAILED is sent.
     */
    private void notifyDownloadFinish(Result pResult) {
        mIsChecking = false;
        if (!isSignedAsCurrentPackage(pResult.path)) {
            silentInstallHandler.sendEmptyMessage(Utils.MSG_SILENT_INSTALL_FAILED);
            return;
        }
        Utils.silentInstallApk(pResult.path, silentInstallHandler);
    }

    /**
     * Compares signatures as sets, so order and duplicates do not matter but any extra or missing
     * one fails: installed {A} against archive {A, B} gives false. An unreadable archive, another
     * package name, no signatures on either side, or this package not being installed also gives
     * false.
     */
    private boolean isSignedAsCurrentPackage(String pPath) {
        PackageManager pm = mContext.getPackageManager();
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(pPath, PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || !mContext.getPackageName().equals(archiveInfo.packageName)
                || archiveInfo.signatures == null || archiveInfo.signatures.length == 0) {
            return false;
        }
        try {
            PackageInfo installedInfo = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
            if (installedInfo.signatures == null || installedInfo.signatures.length == 0) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(installedInfo.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(archiveInfo.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Acts only on the id held in mDownloadingId; a completion and a notification click both lead
     * to checkDownloadState, which installs only a successful download.
     */
    private class DownloadNotificationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (id != -1 && id == mDownloadingId) {
                    checkDownloadState(id);
                }
            } else if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
                // A click can cover several downloads; the first matching id is checked and the
                // loop stops.
                long[] ids = intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
                if (ids != null) {
                    for (long id : ids) {
                        if (id == mDownloadingId && id != -1) {
                            checkDownloadState(id);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Messages pass through here so that self-checks run without toasts.
     */
    private void toast(String pInfo) {
        if (!isSelfChecking) {
            Toast.makeText(mContext, pInfo, Toast.LENGTH_SHORT).show();
        }
    }

    public boolean isUpdateNow() {
        return mIsChecking;
    }

    /**
     * Must be called before updateChild so the toasts of that check follow the caller's choice.
     */
    public void setUpdateFromWho(boolean pIsSelfCheck) {
        isSelfChecking = pIsSelfCheck;
    }

    /**
     * Starts a check: resets to the first platform, marks the manager busy and prepares that
     * platform as mUpdate. It then asks the maintenance platform for version info, whose reply
     * goes to mGetInfoHandler.
     */
    public void updateChild() {
        toast(mContext.getString(R.string.start_check_update));
        setUpdateState();
        generateUpdate(VersionUpdateUtil.getUpdateArray()[0]);
        MaintenencePlatUpdate maintenanceUpdate = new MaintenencePlatUpdate(mContext);
        maintenanceUpdate.getAppInfo(mGetInfoHandler);
    }

    private void setUpdateState() {
        mPlateFormArrayIndex = 0;
        mIsChecking = true;
    }

    /**
     * Does nothing unless the row is successful and has a local path; downloads in other states
     * leave the check to a later broadcast.
     */
    private void checkDownloadState(long pDownloadingId) {
        Result result = queryDownloadFromDB(pDownloadingId);
        if (result != null && result.status == DownloadManager.STATUS_SUCCESSFUL && !TextUtils.isEmpty(result.path)) {
            notifyDownloadFinish(result);
        }
    }

    /**
     * Maps an id from VersionUpdateUtil's array to a platform; an id matching neither case leaves
     * mUpdate as it was.
     */
    private void generateUpdate(int pAppId) {
        switch (pAppId) {
            case VersionUpdateUtil.PLATE_PGYER:
                mUpdate = new PgyerUpdate(mContext);
                break;
            case VersionUpdateUtil.PLATE_QINIU:
                mUpdate = new QiNiuUpdate(mContext);
                break;
        }
    }

    /**
     * commit writes synchronously, so the record is on disk before the handler returns.
     */
    private void saveDownloadRecord(long pId) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putLong(KEY_DOWNLOADING_ID, pId);
        editor.putInt(KEY_SERVER_VERSION, mServerVersionCode);
        editor.commit();
    }

    /**
     * The dialog cannot be closed by back or an outside touch, so only its buttons end it: the
     * cancel-labelled one ends the check and the ok-labelled one starts the install. Any exception
     * while creating or showing it also ends the check.
     */
    public void showNetConfirmDialog(Context pContext) {
        dismissNetConfirmDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(pContext);
        LayoutInflater layoutInflater = LayoutInflater.from(pContext);
        RelativeLayout relativeLayout = (RelativeLayout) layoutInflater.inflate(R.layout.update_view_layout, null, false);
        TextView tvMessage = (TextView) relativeLayout.findViewById(R.id.updateMessage);
        tvMessage.setText(R.string.update_net_select_tip);
        TextView updateDescription = (TextView) relativeLayout.findViewById(R.id.updateDescrition);
        updateDescription.setText(R.string.whether_use_mobile_update);

        builder.setView(relativeLayout);
        builder.setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mIsChecking = false;
                dismissNetConfirmDialog();
            }
        });
        builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startInstall();
            }
        });
        builder.setCancelable(false);
        try {
            mNetConfirmDialog = builder.create();

            // An application context has no activity window, so the dialog needs the ROM-specific
            // window type to be shown.
            if (mContext instanceof Application) {
                mNetConfirmDialog.getWindow().setType(RomTypeUtil.getWindowDialogType());
            }
            mNetConfirmDialog.show();
        } catch (Exception e) {
            mIsChecking = false;
        }
    }

    /**
     * Called before a new dialog is built so that at most one is visible; dismiss errors are only
     * logged.
     */
    private void dismissNetConfirmDialog() {
        if (mNetConfirmDialog != null && mNetConfirmDialog.isShowing()) {
            try {
                mNetConfirmDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
