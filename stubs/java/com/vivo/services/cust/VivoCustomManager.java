/*
 * Stand-in for com.vivo.services.cust.VivoCustomManager, the vivo ROM's system customization
 * manager (NotificationBar reaches it by reflection). It can be made only on a vivo device
 * (Build.BRAND or Build.MANUFACTURER "vivo"); its state is kept in memory.
 */
package com.vivo.services.cust;

import android.content.ComponentName;
import android.os.Build;

public class VivoCustomManager {

    private static boolean sStatusBarExpandEnabled = true;

    public VivoCustomManager() {
        if (!"vivo".equalsIgnoreCase(Build.BRAND) && !"vivo".equalsIgnoreCase(Build.MANUFACTURER)) {
            throw new UnsupportedOperationException("not a vivo device");
        }
    }

    /**
     * Allows (true) or forbids pulling down the status bar.
     */
    public void setStatusBarExpand(ComponentName pCaller, boolean pEnabled) {
        sStatusBarExpandEnabled = pEnabled;
    }

    public static boolean isStatusBarExpandEnabled() {
        return sStatusBarExpandEnabled;
    }
}
