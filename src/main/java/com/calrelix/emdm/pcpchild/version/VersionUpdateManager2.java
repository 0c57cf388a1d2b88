/*
 * Runs the maintenance-platform version check and drives the update dialogs. updateAgent sets
 * mIsChecking and starts MaintenencePlatUpdate, whose reply reaches mGetInfoHandler on the main
 * thread; the handler compares versions, keeps a newer result in mNewVersion and calls the
 * registered callback. The callback's activity then calls one of the show…Dialog methods, whose
 * buttons can lead to download. A receiver registered once in the constructor installs the
 * finished APK when its id matches mDownloadId. Only one check, one dialog and one pending
 * download are tracked at a time.
 */
package com.calrelix.emdm.pcpchild.version;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calrelix.common.utils.PkgUtil;
import com.calrelix.emdm.launcher.R;
import com.calrelix.emdm.pcpchild.versionnew.UpdateUtil;
import com.calrelix.http.bean.CheckVersionResult;
import com.calrelix.pekallandroidutility.Application.UtilApplication;

/**
 * Checks the maintenance platform for a newer version and answers the VersionActivity in front
 * through its NewVesionCallback. The dialogs shown there start the download, which is installed
 * silently once it completes.
 */
public class VersionUpdateManager2 {

    /**
     * Results of updateAgent, given to the VersionActivity registered at that moment.
     */
    public interface NewVesionCallback {
        void onNewVersion();

        void onNetError();

        void onAlreadyNew();

        /**
         * A newer version exists but the phone is on a mobile network.
         */
        void onNetComfirm();
    }

    private static VersionUpdateManager2 sInstance;

    /**
     * The application context, so the singleton and its receiver do not hold on to an activity.
     */
    private Context mContext = UtilApplication.getUtilApplication();
    /**
     * Holds at most one callback; registering a second replaces the first, and a result that
     * arrives with none registered reaches no activity.
     */
    private NewVesionCallback mCallback;
    private boolean mIsChecking;
    private CheckVersionResult mNewVersion;
    /**
     * -1 when no download is pending; the receiver ignores every other id.
     */
    private long mDownloadId = -1;
    /**
     * The single dialog on screen, kept so that the next showDialog can dismiss it first.
     */
    private AlertDialog mDialog;

    private Handler mGetInfoHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // msg.obj is null when the query failed or the server answered with an error.
            CheckVersionResult bean = (CheckVersionResult) msg.obj;
            NewVesionCallback callback = mCallback;
            // The check goes on only while a newer version waits for the user's answer.
            if (bean == null) {
                mIsChecking = false;
                if (callback != null) {
                    callback.onNetError();
                }
            } else if (bean.getLatestVersion() <= PkgUtil.getVersion(mContext)) {
                mIsChecking = false;
                if (callback != null) {
                    callback.onAlreadyNew();
                }
            } else {
                mNewVersion = bean;
                // With no activity to ask, the check ends, but the newer version stays in
                // mNewVersion.
                if (callback == null) {
                    mIsChecking = false;
                } else if (UpdateUtil.isMobileNet()) {
                    callback.onNetComfirm();
                } else {
                    callback.onNewVersion();
                }
            }
        }
    };

    private VersionUpdateManager2() {
        // Registered once for the process; every finished download reaches it, but only the one
        // started by download matches mDownloadId.
        mContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (id != -1 && id == mDownloadId) {
                    String path = VersionUpdateUtil.getDownloadedPath(mContext, id);
                    // A failed download or one without a local file gives null, and mDownloadId is
                    // then left unchanged.
                    if (path != null) {
                        // Cleared before installing, so a repeated broadcast for this id does not
                        // install twice.
                        mDownloadId = -1;
                        VersionUpdateUtil.silentInstall(mContext, path);
                    }
                }
            }
        }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /**
     * synchronized so that two threads calling first cannot create two instances, each registering
     * its own receiver.
     */
    public static synchronized VersionUpdateManager2 getInstance() {
        if (sInstance == null) {
            sInstance = new VersionUpdateManager2();
        }
        return sInstance;
    }

    /**
     * True from updateAgent until its result is answered (for a newer version: until the user
     * chose in the dialog).
     */
    public boolean ischeckNewVersionNow() {
        return mIsChecking;
    }

    public void registerNewVersionCallback(NewVesionCallback pCallback) {
        mCallback = pCallback;
    }

    public void unregisterNewVersionCallback() {
        mCallback = null;
    }

    /**
     * Asks the maintenance platform for the latest version; the registered callback gets the result.
     */
    public void updateAgent() {
        // Set before the request so that ischeckNewVersionNow is true at once; a second call while
        // one is running starts another request, and both replies reach the handler.
        mIsChecking = true;
        new MaintenencePlatUpdate(mContext).getAppInfo(mGetInfoHandler);
    }

    public void showUpdateConfirmDialog(Context pContext) {
        // Requires an earlier newer-version result, because only the handler sets mNewVersion.
        String description = mNewVersion.getDescription() == null ? "" : mNewVersion.getDescription();
        AlertDialog.Builder builder = new AlertDialog.Builder(pContext)
                .setTitle(R.string.update_confirm_dialog_title)
                .setMessage(pContext.getString(R.string.update_confirm_dialog_message,
                        mNewVersion.getVersionName(), description));
        setDownloadButtons(builder, R.string.update_confirm_dialog_ok);
        showDialog(pContext, builder);
    }

    /**
     * Asks whether to download over the mobile network.
     */
    public void showNetConfirmDialog(Context pContext) {
        // Inflated without a parent; the AlertDialog hosts it through setView.
        RelativeLayout layout = (RelativeLayout) LayoutInflater.from(pContext)
                .inflate(R.layout.update_view_layout, null, false);
        ((TextView) layout.findViewById(R.id.updateMessage)).setText(R.string.update_net_select_tip);
        ((TextView) layout.findViewById(R.id.updateDescrition)).setText(R.string.whether_use_mobile_update);
        AlertDialog.Builder builder = new AlertDialog.Builder(pContext).setView(layout);
        setDownloadButtons(builder, android.R.string.ok);
        showDialog(pContext, builder);
    }

    public void showNetErrorDialog(Context pContext) {
        showDialog(pContext, new AlertDialog.Builder(pContext)
                .setMessage(R.string.update_net_error_message)
                .setPositiveButton(android.R.string.ok, null));
    }

    public void showAlreadyNewDialog(Context pContext) {
        showDialog(pContext, new AlertDialog.Builder(pContext)
                .setMessage(R.string.update_already_new_message)
                .setPositiveButton(android.R.string.ok, null));
    }

    /**
     * The positive button downloads the new version, cancel ends the check.
     */
    private void setDownloadButtons(AlertDialog.Builder pBuilder, int pOkText) {
        // Not cancelable: back or a tap outside cannot dismiss it, so the user must pick a button,
        // and each button clears mIsChecking (download does so itself).
        pBuilder.setCancelable(false)
                .setPositiveButton(pOkText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        download();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mIsChecking = false;
                    }
                });
    }

    /**
     * A VersionDialogActivity exists only to host these dialogs, so it closes with them.
     */
    private void showDialog(final Context pContext, AlertDialog.Builder pBuilder) {
        // Only one dialog is kept, so one that is still showing is closed before the new one is
        // shown.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        pBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (pContext instanceof VersionDialogActivity) {
                    ((Activity) pContext).finish();
                }
            }
        });
        mDialog = pBuilder.create();
        mDialog.show();
    }

    private void download() {
        // The check ends as soon as the user agrees, even if the download then cannot start.
        mIsChecking = false;
        // Without external storage only a toast appears; nothing is downloaded and mDownloadId is
        // unchanged.
        if (UpdateUtil.getExternalStoragePath() == null) {
            Toast.makeText(mContext, R.string.no_sdcard_toast, Toast.LENGTH_SHORT).show();
            return;
        }
        // The file name follows the same rule as in UpdateFactoty; the completion receiver
        // installs the file once DownloadManager reports this id.
        String fileName = mContext.getPackageName() + "_" + mNewVersion.getLatestVersion() + ".apk";
        mDownloadId = DownloadNewVersion.sendNewDownloadRequest(mNewVersion.getDownloadUrl(), fileName, mContext);
    }
}
