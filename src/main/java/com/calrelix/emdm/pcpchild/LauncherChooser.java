/*
 * Picks the home-screen app to hand off to, stores its package under SYSTEM_LAUNCHER_PACKAGE in
 * shared preferences, and keeps a HOME intent aimed at it. initLauncher resolves the default
 * launcher, swaps resolver packages for a concrete launcher, and falls back to the system launcher
 * for unusable results before rebuilding the intent. createIntent drops the intent whenever the
 * stored package is not installed, and getLauncherPkg then reports this app's own package.
 * recordBadLauncher counts failures against the stored launcher and, on the third, forgets it and
 * kills its background processes.
 */
package com.calrelix.emdm.pcpchild;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.calrelix.common.utils.LogUtil;
import com.calrelix.common.utils.PkgUtil;
import com.calrelix.emdm.launcher.R;
import com.calrelix.pekallandroidutility.SharedPreferences.SharedPreferencesUtil;
import com.calrelix.pekallandroidutility.Widget.UtilToast;
import com.calrelix.pekallandroidutility.utility.CommonIntent;
import com.umeng.analytics.MobclickAgent;

import java.util.Arrays;
import java.util.List;

public class LauncherChooser {

    /**
     * Preference key for the chosen launcher package; createIntent reads it back on every rebuild.
     */
    public static final String SYSTEM_LAUNCHER_PACKAGE = "SYSTEM_LAUNCHER_PACKAGE";

    public static final String PKG_HOME_LENOVO = "com.android.launcher3";
    public static final String PKG_HOME_YUNOS = "com.aliyun.homeshell";

    /**
     * 黑名单
     */
    private static final List<String> blackLaunchers = Arrays.asList(
            "com.tencent.qlauncher.lite",
            "com.moxiu.launcher"
    );

    private static LauncherChooser mChooser;

    private Context mContext;

    /**
     * Failures seen by recordBadLauncher since the last reset; once it reaches 2, the next report
     * clears the saved launcher.
     */
    private int mBadRecordCount = 0;

    /**
     * Null whenever the saved package is not installed, which getLauncherPkg and getLauncherIntent
     * both expose.
     */
    private Intent mIntent;

    private LauncherChooser(Context context) {
        mContext = context;
        // Restores the intent from a launcher saved by an earlier initLauncher run, if one is
        // still installed.
        createIntent();
    }

    /**
     * Only the context passed on the first call is kept; later arguments are ignored.
     */
    public synchronized static LauncherChooser getInstance(Context context) {
        if (mChooser == null) {
            mChooser = new LauncherChooser(context);
        }
        return mChooser;
    }


    /**
     * 获取系统默认的桌面并保存
     */
    public void initLauncher() {
        SharedPreferencesUtil.remove(SYSTEM_LAUNCHER_PACKAGE);

        String pkg = CommonIntent.getDefaultValidLauncherPackageName();

        // A Huawei resolver package is replaced by the Huawei launcher when it is installed.
        if ("com.huawei.android.internal.app".equals(pkg) && PkgUtil.isAppInstalled(mContext, "com.huawei.android.launcher")) {
            pkg = "com.huawei.android.launcher";
        }

        else if ("android".equals(pkg)) {
            // A result of "android" is treated as no concrete launcher: launcher3 is tried first,
            // then homeshell, then the only other launcher if exactly one exists.
            if (PkgUtil.isAppInstalled(mContext, "com.android.launcher3")) {
                pkg = "com.android.launcher3";
            }
            else if (PkgUtil.isAppInstalled(mContext, "com.aliyun.homeshell")) {
                pkg = "com.aliyun.homeshell";
            }

            // 如果等于1, 可以直接使用
            else {
                ComponentName[] componentNames = CommonIntent.getAllLauncherByExcludeSelfAndSetting();
                if (componentNames.length == 1) {
                    pkg = componentNames[0].getPackageName();
                }
            }
        }

        LogUtil.logW("defalut launcher = " + pkg);

        // 认为是bad桌面
        if (TextUtils.isEmpty(pkg) || pkg.equals(mContext.getPackageName()) || blackLaunchers.contains(pkg)) {
            // An empty result, this app itself or a blacklisted launcher is replaced by the system
            // launcher.
            pkg = CommonIntent.getSystemLauncherPkgName();
            LogUtil.logW("system launcher = " + pkg);
        }

        SharedPreferencesUtil.setString(SYSTEM_LAUNCHER_PACKAGE, pkg);
        // Rebuilds the intent so it targets the package just saved.
        createIntent();
    }

    public void invalidate() {
        createIntent();
    }

    /**
     * Reuses an existing intent object; when the stored package is not reported installed the
     * intent becomes null, so the next call builds a fresh one.
     */
    private void createIntent() {
        if (mIntent == null) {
            mIntent = new Intent(Intent.ACTION_MAIN);
            mIntent.addCategory(Intent.CATEGORY_HOME);
            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        String launcher = SharedPreferencesUtil.getString(SYSTEM_LAUNCHER_PACKAGE, null);
        if(!PkgUtil.isAppInstalled(mContext, launcher)) {
            mIntent = null;
        }else{
            mIntent.setPackage(launcher);
        }
    }


    public String getLauncherPkg() {
        // With no intent this returns the app's own package, which recordBadLauncher treats as
        // nothing to record.
        return mIntent == null ? mContext.getPackageName() : mIntent.getPackage();
    }
    
    @Nullable
    public Intent getLauncherIntent(){
        return mIntent;
    }

    public void recordBadLauncher() {
        String pkg = getLauncherPkg();
        LogUtil.logW("recordBadLauncher mSaved launcher = " + pkg);

        if (!TextUtils.isEmpty(pkg) && !mContext.getPackageName().equals(pkg)) {

            try {
                ApplicationInfo appInfo = mContext.getPackageManager().getApplicationInfo(pkg, 0);
                // Example: counter 0, first report makes it 1, second makes it 2, third takes this
                // branch and resets it to 0.
                if (appInfo != null && mBadRecordCount >= 2) {
                    mBadRecordCount = 0;
                    // Removing the preference before invalidate leaves the intent null, so later
                    // reports see this app's package and stop.
                    SharedPreferencesUtil.remove(SYSTEM_LAUNCHER_PACKAGE);
                    invalidate();

                    String label = appInfo.loadLabel(mContext.getPackageManager()).toString();

                    // 冲突桌面
                    MobclickAgent.reportError(mContext, "conflict launcher : " + label + "(" + pkg + ")");
                    UtilToast.getInstance(mContext).showToastLong(String.format(mContext.getString(R.string.launcher_conflict), label));

                    ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
                    am.killBackgroundProcesses(pkg);
                } else {
                    mBadRecordCount++;
                }
            } catch (Exception e) {
                // getApplicationInfo throws when the package is not installed; the counter is then
                // left unchanged.
                e.printStackTrace();
            }
        }

    }

}
