/*
 * Stand-in for the vivo customization SDK (com.vivo.customized.support, the device vendor's
 * library for enterprise control on vivo ROMs). The managers exist only on a vivo device
 * (Build.BRAND or Build.MANUFACTURER "vivo") and keep their state in memory.
 */
package com.vivo.customized.support.inter;

import android.content.ComponentName;

public interface VivoOperationControl {

    boolean setAccessibilityServcie(ComponentName pComponentName, boolean pEnabled);

    boolean setDefaultLauncher(ComponentName pLauncher, int pFlag);

    boolean isDevicePolicyManagerEnable(ComponentName pComponentName);

    boolean setDevicePolicyManager(ComponentName pComponentName, boolean pEnabled);

    void setSafeModeState(int pState);
}
