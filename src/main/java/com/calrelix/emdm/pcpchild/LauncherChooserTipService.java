/*
 * On the show action, shows one non-touchable tip naming this app by its application label; any
 * other start is ignored.
 */
package com.calrelix.emdm.pcpchild;

import android.content.Intent;

import com.calrelix.emdm.launcher.R;

/**
 * Tip over the home chooser telling the user to pick this app and "always". Started with
 * "action.show_chooser_tip"; stopping the service removes the tip.
 */
public class LauncherChooserTipService extends TipWindowService {

    private static final String ACTION_SHOW_CHOOSER_TIP = "action.show_chooser_tip";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_SHOW_CHOOSER_TIP.equals(intent.getAction())) {
            String appName = getApplicationInfo().loadLabel(getPackageManager()).toString();
            // Not touchable, so the chooser below keeps its taps.
            showTip(getString(R.string.chooser_tip, appName), false);
        }
        // The system does not restart the service after its process is killed.
        return START_NOT_STICKY;
    }
}
