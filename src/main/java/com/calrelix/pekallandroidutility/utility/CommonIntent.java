package com.calrelix.pekallandroidutility.utility;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import com.calrelix.pekallandroidutility.Application.UtilApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Launcher (home activity) and intent queries.
 */
public class CommonIntent {

    private static final String SETTINGS_PKG = "com.android.settings";
    /**
     * Package of the system resolver that answers the home intent while no default is set.
     */
    private static final String RESOLVER_PKG = "android";

    private static Intent homeIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
    }

    private static List<ResolveInfo> queryLaunchers() {
        return UtilApplication.getUtilApplication().getPackageManager()
                .queryIntentActivities(homeIntent(), 0);
    }

    private static ComponentName toComponent(ResolveInfo pInfo) {
        return new ComponentName(pInfo.activityInfo.packageName, pInfo.activityInfo.name);
    }

    /**
     * Every home activity installed, this app's included.
     */
    public static ComponentName[] getAllLauncherByIncludeSelf() {
        List<ComponentName> list = new ArrayList<ComponentName>();
        for (ResolveInfo info : queryLaunchers()) {
            list.add(toComponent(info));
        }
        return list.toArray(new ComponentName[list.size()]);
    }

    /**
     * Every home activity except this app's and the Settings app's fallback home.
     */
    public static ComponentName[] getAllLauncherByExcludeSelfAndSetting() {
        String self = UtilApplication.getUtilApplication().getPackageName();
        List<ComponentName> list = new ArrayList<ComponentName>();
        for (ResolveInfo info : queryLaunchers()) {
            String pkg = info.activityInfo.packageName;
            if (!self.equals(pkg) && !SETTINGS_PKG.equals(pkg)) {
                list.add(toComponent(info));
            }
        }
        return list.toArray(new ComponentName[list.size()]);
    }

    /**
     * Package the home intent resolves to now; "android" (the chooser) when no default is set,
     * null when nothing answers it.
     */
    public static String getDefaultLauncherPkgName() {
        ResolveInfo info = UtilApplication.getUtilApplication().getPackageManager()
                .resolveActivity(homeIntent(), PackageManager.MATCH_DEFAULT_ONLY);
        if (info == null || info.activityInfo == null) {
            return null;
        }
        return info.activityInfo.packageName;
    }

    /**
     * The default launcher's package as it resolves: "android" (the chooser) when no default is
     * set, null when nothing answers the home intent.
     */
    public static String getDefaultValidLauncherPackageName() {
        return getDefaultLauncherPkgName();
    }

    /**
     * The launcher that came with the system (not this app, not the Settings fallback), or null.
     */
    public static String getSystemLauncherPkgName() {
        String self = UtilApplication.getUtilApplication().getPackageName();
        for (ResolveInfo info : queryLaunchers()) {
            String pkg = info.activityInfo.packageName;
            if (self.equals(pkg) || SETTINGS_PKG.equals(pkg)) {
                continue;
            }
            if ((info.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                return pkg;
            }
        }
        return null;
    }

    /**
     * This app's own home activity, or null.
     */
    public static ComponentName getlauncherByPackageName() {
        Context context = UtilApplication.getUtilApplication();
        Intent intent = homeIntent().setPackage(context.getPackageName());
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
        return list.isEmpty() ? null : toComponent(list.get(0));
    }

    public static boolean isIntentAvailable(Intent pIntent) {
        return !UtilApplication.getUtilApplication().getPackageManager()
                .queryIntentActivities(pIntent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    /**
     * Whether the system has the usage-access settings page.
     */
    public static boolean isHasUsageAccessSettings() {
        return isIntentAvailable(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
    }

    /**
     * True when the home intent resolves to this app.
     */
    public static boolean isMyLauncherDefaultValid() {
        return UtilApplication.getUtilApplication().getPackageName().equals(getDefaultLauncherPkgName());
    }

    /**
     * True when another launcher is the default, so its default must be cleared first.
     */
    public static boolean isNeedClearDefaultLauncher() {
        String pkg = getDefaultValidLauncherPackageName();
        return pkg != null && !RESOLVER_PKG.equals(pkg) && !pkg.equals(UtilApplication.getUtilApplication().getPackageName());
    }

    /**
     * True when another launcher is installed, so this app must be chosen as the default.
     */
    public static boolean isNeedSetDefaultLauncher() {
        return getAllLauncherByExcludeSelfAndSetting().length > 0;
    }
}
