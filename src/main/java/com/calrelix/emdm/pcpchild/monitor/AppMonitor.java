/*
 * Turns package install and removal broadcasts into upload requests. The receiver records each
 * change with WhiteAppListManager, which also snapshots the launchable apps, and then starts
 * PcpService with the change id. The bean comes back through inform and reaches the upload
 * callback only while the monitor is started. start and stop make sure the receiver is registered
 * once and unregistered once.
 */
package com.calrelix.emdm.pcpchild.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.calrelix.emdm.pcp.bean.AppListBean;
import com.calrelix.emdm.pcpchild.PcpService;
import com.calrelix.emdm.pcpchild.PcpUploadCallback;
import com.calrelix.emdm.pcpchild.WhiteAppListManager;

/**
 * Watches apps being installed and removed while started. Each change is recorded with
 * WhiteAppListManager and its id sent to PcpService as APP_PACKAGE_CHANGED; PcpService hands the
 * resulting AppListBean back through inform (type 8), and it is uploaded through the callback.
 * Updates of an installed app (EXTRA_REPLACING) are not changes of the list.
 */
public class AppMonitor extends PcpMonitor implements PcpPolicyInformer {
    private static final String TAG = "AppMonitor";

    /**
     * Monitor type; inform accepts only this type.
     */
    private static final int TYPE = 8;
    /**
     * Action and extra that PcpService receives; the extra carries the WhiteAppListManager change
     * id.
     */
    static final String ACTION_APP_PACKAGE_CHANGED = "com.calrelix.pcpchild.APP_PACKAGE_CHANGED";
    static final String EXTRA_APP_UPLOAD_CHANGE_ID = "extra:app_upload_change_id";

    private final PcpUploadCallback mCallback;
    /**
     * Volatile, so a value set by start or stop is seen by other threads.
     */
    private volatile boolean mStarted;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Without data there is no package name to record. A removal that is part of an update
            // also carries EXTRA_REPLACING, so an update produces neither a removal nor an
            // install.
            if (intent.getData() == null || intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                return;
            }
            // Example: data package:com.example.game gives com.example.game.
            String pkg = intent.getData().getSchemeSpecificPart();
            // Any other action that reaches this receiver, such as ACTION_PACKAGE_REMOVED, counts
            // as a removal.
            boolean installed = Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction());
            int id = WhiteAppListManager.getInstance().addAppChange(pkg, installed);
            Log.d(TAG, "app " + (installed ? "installed: " : "removed: ") + pkg + " id=" + id);
            // The bean stays in WhiteAppListManager; only its id travels in the intent.
            mContext.startService(new Intent(mContext, PcpService.class)
                    .setAction(ACTION_APP_PACKAGE_CHANGED)
                    .putExtra(EXTRA_APP_UPLOAD_CHANGE_ID, id));
        }
    };

    private AppMonitor(Context context, PcpUploadCallback callback) {
        super(context);
        mCallback = callback;
    }

    public static PcpMonitor obtain(Context context, PcpUploadCallback callback) {
        return new AppMonitor(context, callback);
    }

    @Override
    public int getType() {
        return TYPE;
    }

    @Override
    public void start() {
        // The guard keeps the receiver registered only once.
        if (mStarted) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        mContext.registerReceiver(mReceiver, filter);
        mStarted = true;
    }

    @Override
    public void stop() {
        if (mStarted) {
            // Unregisters only when started, because unregistering a receiver that is not
            // registered throws.
            mStarted = false;
            mContext.unregisterReceiver(mReceiver);
        }
    }

    @Override
    public void inform(int type, int arg, Object data) {
        // Other types, other data or a stopped monitor are ignored, so nothing is uploaded after
        // stop.
        if (mStarted && type == TYPE && data instanceof AppListBean) {
            mCallback.onUpload((AppListBean) data);
        }
    }
}
