/*
 * Stand-in for the platform service: a separate, system-signed host app
 * (package com.gartavik.platformservice) that does privileged work for the app over the
 * IPlatformService Binder. This plain version does each call with the ordinary Android API
 * (Settings, PackageManager, ActivityManager, DevicePolicyManager, UserManager,
 * PackageInstaller), so it only has the power a system app would have where it runs with
 * system rights (or under Robolectric). The uninstall blacklist is kept in memory: enforcing it
 * is the real host's business inside the system.
 */
package com.gartavik.platformservice;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.UserManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.gartavik.mobilecontrolsdk.IPlatformService;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PlatformHostService extends Service {

    public static final String ACTION_INSTALL_RESULT = "com.gartavik.platformservice.INSTALL_RESULT";

    private final Set<String> mUninstallBlackList = Collections.synchronizedSet(new HashSet<String>());

    /** Packages on the in-memory uninstall blacklist. */
    public Set<String> getUninstallBlackList() {
        return new HashSet<String>(mUninstallBlackList);
    }

    private final IPlatformService.Stub mBinder = new IPlatformService.Stub() {

        @Override
        public int getIntSecure(String pKey, int pDefault, int pTable) {
            ContentResolver cr = getContentResolver();
            switch (pTable) {
                case 0:
                    return Settings.Secure.getInt(cr, pKey, pDefault);
                case 1:
                    return Settings.Global.getInt(cr, pKey, pDefault);
                default:
                    return Settings.System.getInt(cr, pKey, pDefault);
            }
        }

        @Override
        public boolean putIntSecure(String pKey, int pValue, int pTable) {
            ContentResolver cr = getContentResolver();
            switch (pTable) {
                case 0:
                    return Settings.Secure.putInt(cr, pKey, pValue);
                case 1:
                    return Settings.Global.putInt(cr, pKey, pValue);
                default:
                    return Settings.System.putInt(cr, pKey, pValue);
            }
        }

        @Override
        public boolean addPreferredActivity(IntentFilter pFilter, int pMatch, ComponentName[] pSet, ComponentName pActivity) {
            getPackageManager().addPreferredActivity(pFilter, pMatch, pSet, pActivity);
            return true;
        }

        @Override
        public void clearPackagePreferredActivities(String pPackageName) {
            getPackageManager().clearPackagePreferredActivities(pPackageName);
        }

        @Override
        public void setApplicationEnabledSetting(String pPackageName, boolean pEnabled) {
            getPackageManager().setApplicationEnabledSetting(pPackageName,
                    pEnabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                            : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        }

        @Override
        public void forceStopPackage(String pPackageName) {
            // A system app's call (FORCE_STOP_PACKAGES).
            getActivityManager().forceStopPackage(pPackageName);
        }

        @Override
        public List<ActivityManager.RecentTaskInfo> getRecentTasks(int pMaxNum, int pFlags) {
            return getActivityManager().getRecentTasks(pMaxNum, pFlags);
        }

        @Override
        public List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses() {
            return getActivityManager().getRunningAppProcesses();
        }

        @Override
        public boolean setAccessibilityServiceEnabled(ComponentName pService, boolean pEnabled) {
            ContentResolver cr = getContentResolver();
            String enabled = Settings.Secure.getString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            List<String> services = new ArrayList<String>();
            if (!TextUtils.isEmpty(enabled)) {
                services.addAll(Arrays.asList(enabled.split(":")));
            }
            String name = pService.flattenToString();
            services.remove(name);
            if (pEnabled) {
                services.add(name);
            }
            Settings.Secure.putString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, TextUtils.join(":", services));
            return Settings.Secure.putInt(cr, Settings.Secure.ACCESSIBILITY_ENABLED, services.isEmpty() ? 0 : 1);
        }

        @Override
        public boolean setActiveAdmin(ComponentName pAdmin, boolean pEnabled) {
            DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (pEnabled) {
                activateAdmin(dpm, pAdmin);
            } else {
                dpm.removeActiveAdmin(pAdmin);
            }
            return dpm.isAdminActive(pAdmin) == pEnabled;
        }

        @Override
        public void setUserRestriction(String pKey, boolean pValue) {
            ((UserManager) getSystemService(Context.USER_SERVICE)).setUserRestriction(pKey, pValue);
        }

        @Override
        public void setUninstallBlocked(String pPackageName, boolean pBlocked) {
            if (pBlocked) {
                mUninstallBlackList.add(pPackageName);
            } else {
                mUninstallBlackList.remove(pPackageName);
            }
        }

        /**
         * Writes the APK into a PackageInstaller session and commits it; the outcome arrives
         * later as ACTION_INSTALL_RESULT. false when the session could not be written.
         */
        @Override
        public boolean installPackage(String pApkPath) {
            PackageInstaller installer = getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params =
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            PackageInstaller.Session session = null;
            try {
                session = installer.openSession(installer.createSession(params));
                try (InputStream in = new FileInputStream(pApkPath);
                     OutputStream out = session.openWrite("base.apk", 0, -1)) {
                    byte[] buffer = new byte[65536];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                }
                Intent result = new Intent(ACTION_INSTALL_RESULT).setPackage(getPackageName());
                session.commit(PendingIntent.getBroadcast(PlatformHostService.this, 0, result,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
                return true;
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                if (session != null) {
                    session.abandon();
                }
                return false;
            }
        }
    };

    /**
     * A system app's call (MANAGE_DEVICE_ADMINS): activates the admin without asking the user.
     */
    protected void activateAdmin(DevicePolicyManager pDpm, ComponentName pAdmin) {
        pDpm.setActiveAdmin(pAdmin, false);
    }

    private ActivityManager getActivityManager() {
        return (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
