/*
 * Stops apps found in the recent-task list and switches two hard-coded packages off or back on,
 * based on an allow table read from the database. One lazily created instance holds four SDK
 * executors; each is driven by setting its public fields, calling doCall with the application
 * context, then reading its result field. killAllProcess force-stops every recent top-activity
 * package except the system launcher, this app and allowed packages, then re-enables each
 * mDisableList entry that is allowed and disables those with a running process of that exact name.
 * checkAppStatus repeats only the disabling step, and only during the in-class stage.
 */
package com.calrelix.emdm.pcpchild.utility;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.calrelix.common.config.StageUtil;
import com.calrelix.emdm.database.DataBaseOpenHelper;
import com.calrelix.emdm.database.entity.AllowApps;
import com.calrelix.pekallandroidutility.Application.UtilApplication;
import com.calrelix.pekallandroidutility.utility.CommonApplicationInfo;
import com.calrelix.pekallandroidutility.utility.CommonIntent;
import com.gartavik.mobilecontrolsdk.executor.procedure.ExecutorForceStopPackages;
import com.gartavik.mobilecontrolsdk.executor.procedure.ExecutorGetRecentTask;
import com.gartavik.mobilecontrolsdk.executor.procedure.ExecutorGetRunningAppProcesses;
import com.gartavik.mobilecontrolsdk.executor.procedure.ExecutorSetAppEnable;

import java.util.ArrayList;
import java.util.List;

/**
 * This class provide interface to kill process
 *
 */

public class UtilKillProcess {
    private final String QQ = "com.tencent.mobileqq";
    private static final String WEIXIN = "com.tencent.mm";
    private ExecutorGetRecentTask mGetRecentTask;
    private ExecutorForceStopPackages mForceStopPackages;
    private ExecutorSetAppEnable mSetEnable;
    private ExecutorGetRunningAppProcesses mGetRunningApp;
    private static UtilKillProcess mInstance;
    private Context mContext;
    /**
     * Holds the two package names above, added in the constructor; getDisableList returns this
     * same list object, so a caller's changes affect every later loop over it.
     */
    private List<String> mDisableList;

    private UtilKillProcess() {
        mGetRecentTask = new ExecutorGetRecentTask();
        mForceStopPackages = new ExecutorForceStopPackages();
        mSetEnable = new ExecutorSetAppEnable();
        mGetRunningApp = new ExecutorGetRunningAppProcesses();
        // The application object serves as the context for every executor call and database
        // lookup.
        mContext = UtilApplication.getUtilApplication();
        mDisableList = new ArrayList<>();
        mDisableList.add(WEIXIN);
        mDisableList.add(QQ);
    }

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static UtilKillProcess getInstance() {
        if (mInstance == null) {
            mInstance = new UtilKillProcess();
        }
        return mInstance;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void killAllProcess() {
        try {
            // doCall fills mRecentTask on the shared executor, so the list is read right after the
            // call; a null or empty list skips the kill loop but not the disable loop below.
            mGetRecentTask.doCall(mContext);
            ArrayList<ActivityManager.RecentTaskInfo> recentTaskInfoList = mGetRecentTask.mRecentTask;
            if (recentTaskInfoList != null && !recentTaskInfoList.isEmpty()) {
                for (ActivityManager.RecentTaskInfo taskInfo : recentTaskInfoList) {
                    // Tasks without a top activity are skipped.
                    if (taskInfo.topActivity != null && isNeedToKill(taskInfo.topActivity.getPackageName())) {
                        killProcessByPackageName(taskInfo.topActivity.getPackageName());
                    }
                }
            }
            // Allowed packages are re-enabled and skip the running check, so an allowed package
            // ends up enabled even while it runs.
            for (String pkgName : mDisableList) {
                if (isAppAllowToUse(pkgName)) {
                    resetAppEnable(pkgName);
                    continue;
                }
                if (isNeedToDisable(pkgName)) {
                    setAppEnableByPackage(pkgName, false);
                }
            }

        } catch (Exception e) {
            // Any exception from an executor or the database ends the whole pass and is only
            // printed, so entries not yet reached in either loop are left as they were.
            e.printStackTrace();
        }
    }

    public void killProcessByPackageName(String pPackageName) {
        // Null or empty names are ignored; otherwise the name is written into the shared executor
        // before doCall.
        if (!TextUtils.isEmpty(pPackageName)) {
            try {
                mForceStopPackages.mPackageName = pPackageName;
                mForceStopPackages.doCall(mContext);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Queries running processes on every call and matches the process name exactly, so a process
     * named "pkg:remote" does not count as "pkg" running.
     */
    private boolean isNeedToDisable(String pPkgName) {
        boolean isNeedDisable = false;
        mGetRunningApp.doCall(mContext);
        ArrayList<ActivityManager.RunningAppProcessInfo> runningAppList = mGetRunningApp.mRunningApps;
        if (runningAppList != null && !runningAppList.isEmpty()) {
            for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : runningAppList) {
                if (TextUtils.equals(runningAppProcessInfo.processName, pPkgName)) {
                    isNeedDisable = true;
                    break;
                }
            }
        }

        return isNeedDisable;
    }

    /**
     * Always attempts the stop, but disables only an mDisableList package that still has a running
     * process; unlike killAllProcess, it does not check the allow table.
     */
    public void stopAppAndDisable(String pPackageName) {
        killProcessByPackageName(pPackageName);
        for (String disablePkgName : mDisableList) {
            if (TextUtils.equals(pPackageName, disablePkgName)) {
                if (isNeedToDisable(pPackageName)) {
                    setAppEnableByPackage(pPackageName, false);
                }
            }
        }
    }

    /**
     * True for any package other than the system launcher, this app's own package and packages in
     * the allow table.
     */
    private boolean isNeedToKill(String pPackageName) {
        boolean isNeedToKill = false;
        String systemLauncher = CommonIntent.getSystemLauncherPkgName();
        String selfPackage = mContext.getPackageName();
        if (!TextUtils.equals(pPackageName, systemLauncher)
                && !TextUtils.equals(pPackageName, selfPackage)
                && !isAppAllowToUse(pPackageName)) {
            isNeedToKill = true;
        }

        return isNeedToKill;
    }

    private void setAppEnableByPackage(String pPackageName, boolean pEnable) {
        // Does nothing when checkApkExist reports the package missing; both fields are set before
        // doCall because the executor is shared.
        if (CommonApplicationInfo.checkApkExist(pPackageName)) {
            mSetEnable.mEnable = pEnable;
            mSetEnable.mPackageName = pPackageName;
            mSetEnable.doCall(mContext);
        }

    }

    private boolean isAppAllowToUse(String pPackageName) {
        boolean allow = false;
        // Loads every allow-table row on each call; a null or empty table means no package is
        // allowed.
        List<AllowApps> allowApps = DataBaseOpenHelper.getInstances(mContext).getSession().getAllowAppsDao().loadAll();
        if (allowApps != null && !allowApps.isEmpty()) {
            for (AllowApps app : allowApps) {
                if (TextUtils.equals(app.getPackageName(), pPackageName)) {
                    allow = true;
                    break;
                }
            }
        }
        return allow;
    }

    public void resetAppEnable(String pPkgName) {
        setAppEnableByPackage(pPkgName, true);
    }

    /**
     * Re-enables both listed packages regardless of the allow table or the stage.
     */
    public void resetAllEnable() {
        for (String pkgName : mDisableList) {
            resetAppEnable(pkgName);
        }
    }

    public List<String> getDisableList() {
        return mDisableList;
    }

    public void checkAppStatus() {
        // Outside the in-class stage this does nothing at all.
        if (StageUtil.getCurrStage(mContext) == StageUtil.STAGE_IN_CLASS) {
            for (String pkgName : mDisableList) {
                if (!isAppAllowToUse(pkgName)
                        && isNeedToDisable(pkgName)) {
                    setAppEnableByPackage(pkgName, false);
                }
            }
        }
    }
}
