/*
 * Acts only on the show action. It stores the receiver name, looks up the home app's label and
 * shows a touchable tip through TipWindowService. A tap removes the tip, brings the named activity
 * forward if there is one, and stops the service.
 */
package com.calrelix.emdm.pcpchild;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.calrelix.emdm.launcher.R;

/**
 * Tip over the app details page of the current default home app, telling the user to clear its
 * defaults. Started with "action.show_clear_default_tip", the home app's package in
 * "extra:clear_default_home_pkg_name" and, in "extra:clear_default_home_receiver", the simple name
 * of the activity of this package to return to; tapping the tip returns there. Stopping the
 * service removes the tip.
 */
public class ClearDefaultTipService extends TipWindowService {

    private static final String ACTION_SHOW_CLEAR_DEFAULT_TIP = "action.show_clear_default_tip";
    private static final String EXTRA_HOME_PKG_NAME = "extra:clear_default_home_pkg_name";
    private static final String EXTRA_RECEIVER = "extra:clear_default_home_receiver";

    /**
     * Set on each show start, so the last start's value is the one read on tap; null when the
     * extra was absent.
     */
    private String mReceiver;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any other action, or a null intent, leaves the service running without showing a tip.
        if (intent != null && ACTION_SHOW_CLEAR_DEFAULT_TIP.equals(intent.getAction())) {
            mReceiver = intent.getStringExtra(EXTRA_RECEIVER);
            String pkg = intent.getStringExtra(EXTRA_HOME_PKG_NAME);
            // true makes the tip touchable, which lets onTipClick fire.
            showTip(getString(R.string.clear_default_tip, getLabel(pkg)), true);
        }
        // The system does not restart the service after its process dies, so no tip reappears
        // without a new start.
        return START_NOT_STICKY;
    }

    @Override
    protected void onTipClick() {
        removeTip();
        if (mReceiver != null) {
            Intent intent = new Intent().setClassName(this,
                    ClearDefaultTipService.class.getPackage().getName() + "." + mReceiver);
            // NEW_TASK is required when a service starts an activity; SINGLE_TOP reuses the
            // activity if it is already on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
        stopSelf();
    }

    private String getLabel(String pkg) {
        try {
            PackageManager pm = getPackageManager();
            return pm.getApplicationInfo(pkg, 0).loadLabel(pm).toString();
        } catch (Exception e) {
            return String.valueOf(pkg);
        }
    }
}
