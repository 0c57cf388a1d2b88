/*
 * Stand-in for the vivo customization SDK (com.vivo.customized.support, the device vendor's
 * library for enterprise control on vivo ROMs). The managers exist only on a vivo device
 * (Build.BRAND or Build.MANUFACTURER "vivo") and keep their state in memory.
 */
package com.vivo.customized.support;

import android.content.ComponentName;
import android.os.Build;

import com.vivo.customized.support.inter.VivoApplicationControl;
import com.vivo.customized.support.inter.VivoDeviceControl;
import com.vivo.customized.support.inter.VivoDeviceInfoControl;
import com.vivo.customized.support.inter.VivoNetworkControl;
import com.vivo.customized.support.inter.VivoOperationControl;
import com.vivo.customized.support.inter.VivoTelecomControl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Every getter returns null unless this is a vivo device.
 */
public class DriverImpl {

    private final ApplicationManager mApplicationManager = new ApplicationManager();
    private final OperationManager mOperationManager = new OperationManager();

    public static boolean isVivoDevice() {
        return "vivo".equalsIgnoreCase(Build.BRAND) || "vivo".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public VivoApplicationControl getApplicationManager() {
        return isVivoDevice() ? mApplicationManager : null;
    }

    public VivoDeviceInfoControl getDeviceInfoManager() {
        return isVivoDevice() ? new VivoDeviceInfoControl() { } : null;
    }

    public VivoDeviceControl getDeviceManager() {
        return isVivoDevice() ? new VivoDeviceControl() { } : null;
    }

    public VivoNetworkControl getNetworkManager() {
        return isVivoDevice() ? new VivoNetworkControl() { } : null;
    }

    public VivoOperationControl getOperationManager() {
        return isVivoDevice() ? mOperationManager : null;
    }

    public VivoTelecomControl getTelecomManager() {
        return isVivoDevice() ? new VivoTelecomControl() { } : null;
    }

    /** Uninstall blacklist and pattern, in memory. */
    public static class ApplicationManager implements VivoApplicationControl {
        private final List<String> mUninstallBlackList = new ArrayList<String>();
        private int mUninstallPattern;

        @Override
        public synchronized List<String> getUninstallBlackList() {
            return new ArrayList<String>(mUninstallBlackList);
        }

        @Override
        public synchronized void addUninstallBlackList(List<String> pPackageNames) {
            for (String name : pPackageNames) {
                if (!mUninstallBlackList.contains(name)) {
                    mUninstallBlackList.add(name);
                }
            }
        }

        @Override
        public synchronized void deleteUninstallBlackList(List<String> pPackageNames) {
            mUninstallBlackList.removeAll(pPackageNames);
        }

        @Override
        public synchronized int getUninstallPattern() {
            return mUninstallPattern;
        }

        @Override
        public synchronized void setUninstallPattern(int pPattern) {
            mUninstallPattern = pPattern;
        }
    }

    /** Accessibility services, default launcher, device admins and safe mode, in memory. */
    public static class OperationManager implements VivoOperationControl {
        private final Set<ComponentName> mAccessibilityServices = new HashSet<ComponentName>();
        private final Set<ComponentName> mDeviceAdmins = new HashSet<ComponentName>();
        private ComponentName mDefaultLauncher;
        private int mSafeModeState;

        @Override
        public synchronized boolean setAccessibilityServcie(ComponentName pComponentName, boolean pEnabled) {
            if (pEnabled) {
                mAccessibilityServices.add(pComponentName);
            } else {
                mAccessibilityServices.remove(pComponentName);
            }
            return true;
        }

        public synchronized boolean isAccessibilityServiceEnabled(ComponentName pComponentName) {
            return mAccessibilityServices.contains(pComponentName);
        }

        @Override
        public synchronized boolean setDefaultLauncher(ComponentName pLauncher, int pFlag) {
            mDefaultLauncher = pLauncher;
            return true;
        }

        public synchronized ComponentName getDefaultLauncher() {
            return mDefaultLauncher;
        }

        @Override
        public synchronized boolean isDevicePolicyManagerEnable(ComponentName pComponentName) {
            return mDeviceAdmins.contains(pComponentName);
        }

        @Override
        public synchronized boolean setDevicePolicyManager(ComponentName pComponentName, boolean pEnabled) {
            if (pEnabled) {
                mDeviceAdmins.add(pComponentName);
            } else {
                mDeviceAdmins.remove(pComponentName);
            }
            return true;
        }

        @Override
        public synchronized void setSafeModeState(int pState) {
            mSafeModeState = pState;
        }

        public synchronized int getSafeModeState() {
            return mSafeModeState;
        }
    }
}
