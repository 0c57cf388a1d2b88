/*
 * Decides whether a component may run in the current stage, and tracks the foreground activity and
 * pending app-list changes. Stage-10 answers come from an in-memory set, filled lazily from the
 * AllowApps table or replaced by refreshAllowApps. Stage-20 answers read the whitelist preferences
 * that Utility.Apps writes, on every call. getCurrentTopActivity moves its query window forward
 * through mLastQueryTime, and addAppChange and getUploadAppListBean pass recorded changes by
 * integer id. reset drops all of this state together.
 */
package com.calrelix.emdm.pcpchild;

import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.util.SparseArray;

import com.calrelix.common.config.StageUtil;
import com.calrelix.emdm.database.DataBaseOpenHelper;
import com.calrelix.emdm.database.entity.AllowApps;
import com.calrelix.emdm.pcp.bean.AppListBean;
import com.calrelix.pekallandroidutility.Application.UtilApplication;
import com.calrelix.plist.beans.AppInfo;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Which apps the child may use. Stage 20 (normal): the whitelist policy in the "white_app_policy"
 * preferences (all apps while it is not enabled). Stage 10 (class time): the AllowApps table, kept
 * here in memory. Other stages: every app. This app's own components are always allowed.
 * Also finds the top activity and keeps the app-list changes waiting for upload.
 */
public class WhiteAppListManager {
    /**
     * The first top-activity query looks this far back.
     */
    private static final long FIRST_QUERY_SPAN = 10 * 1000;

    /**
     * Swapped for a new manager whenever getInstance sees a different application object.
     */
    private static WhiteAppListManager sInstance;

    private final Context mContext;
    /**
     * Stage-10 packages; null until loaded from the AllowApps table.
     */
    private volatile Set<String> mAllowApps;
    /**
     * Recorded changes, keyed by the id addAppChange returns; each is removed the first time it is
     * read.
     */
    private final SparseArray<AppListBean> mAppChanges = new SparseArray<>();
    /**
     * Counts up from 0, one id per recorded change.
     */
    private int mNextChangeId;
    /**
     * Last foreground activity seen; it is returned again when a query finds no newer event.
     */
    private ComponentName mTopActivity;
    /**
     * End of the previous usage-events query, in wall-clock milliseconds; 0 means no query has run
     * yet.
     */
    private long mLastQueryTime;

    private WhiteAppListManager(Context context) {
        mContext = context;
    }

    /**
     * One instance per application object.
     */
    public static synchronized WhiteAppListManager getInstance() {
        // A different application object, not just a null instance, makes a fresh manager.
        if (sInstance == null || sInstance.mContext != UtilApplication.getUtilApplication()) {
            sInstance = new WhiteAppListManager(UtilApplication.getUtilApplication());
        }
        return sInstance;
    }

    /**
     * Loads the stage-10 list from the AllowApps table.
     */
    public void init() {
        Set<String> packages = new HashSet<>();
        // Reads the whole table on the calling thread; a null result leaves the set empty, which
        // allows no outside app in stage 10.
        List<AllowApps> apps = DataBaseOpenHelper.getInstances(mContext).getSession().getAllowAppsDao().loadAll();
        if (apps != null) {
            for (AllowApps app : apps) {
                packages.add(app.getPackageName());
            }
        }
        // The set is published whole through the volatile field, so readers never see a
        // half-filled set.
        mAllowApps = packages;
    }

    /**
     * Clears the whitelist policy and everything kept in memory; the stage-10 list is read from
     * the AllowApps table again when next needed.
     */
    public synchronized void reset() {
        // Clearing the whitelist preferences makes stage 20 fall back to allowing every app.
        mContext.getSharedPreferences(Utility.Apps.PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply();
        mAllowApps = null;
        mAppChanges.clear();
        mTopActivity = null;
        mLastQueryTime = 0;
    }

    /**
     * New stage-10 list from a class-schedule policy (null = no app allowed).
     */
    public void refreshAllowApps(List<AppInfo> apps) {
        Set<String> packages = new HashSet<>();
        if (apps != null) {
            for (AppInfo app : apps) {
                packages.add(app.getAppPackage());
            }
        }
        mAllowApps = packages;
    }

    /**
     * Rules in order: this app's own package always passes; stage 10 needs the package in the
     * allow set; stage 20 passes everything while the policy is off, and otherwise only listed
     * packages; any other stage passes. Example: stage 20 with enabled true and packages {a} gives
     * true for a and false for b.
     */
    public boolean isCurrentAcitivtyInWhiteAppList(int stage, ComponentName component) {
        String pkg = component.getPackageName();
        if (mContext.getPackageName().equals(pkg)) {
            return true;
        }
        if (stage == StageUtil.STAGE_IN_CLASS) {
            if (mAllowApps == null) {
                init();
            }
            return mAllowApps.contains(pkg);
        }
        if (stage == StageUtil.STAGE_NORMAL) {
            SharedPreferences sp = mContext.getSharedPreferences(Utility.Apps.PREFS_NAME, Context.MODE_PRIVATE);
            return !sp.getBoolean(Utility.Apps.KEY_ENABLED, false)
                    || sp.getStringSet(Utility.Apps.KEY_PACKAGES, Collections.<String>emptySet()).contains(pkg);
        }
        return true;
    }

    /**
     * The activity most recently moved to the foreground, from the usage-stats events since the
     * last call (before API 21 the top of the running tasks). Null until one is seen.
     */
    public synchronized ComponentName getCurrentTopActivity() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
            return tasks == null || tasks.isEmpty() ? null : tasks.get(0).topActivity;
        }
        UsageStatsManager usm = (UsageStatsManager) mContext.getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        // Example: a first call at now 100000 looks back from 90000, and the next call at 105000
        // looks from 100000. A last time ahead of now, as after the clock is set back, restarts
        // with the 10-second span.
        long begin = mLastQueryTime == 0 || mLastQueryTime > now ? now - FIRST_QUERY_SPAN : mLastQueryTime;
        UsageEvents events = usm.queryEvents(begin, now);
        // Saved before the events are read, so the next call starts where this one ended.
        mLastQueryTime = now;
        if (events != null) {
            UsageEvents.Event event = new UsageEvents.Event();
            // Events arrive in time order, so the last MOVE_TO_FOREGROUND in the window wins.
            while (events.hasNextEvent()) {
                events.getNextEvent(event);
                if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND && event.getClassName() != null) {
                    mTopActivity = new ComponentName(event.getPackageName(), event.getClassName());
                }
            }
        }
        return mTopActivity;
    }

    /**
     * Records an installed or removed app (AppMonitor) as an AppListBean with the launchable apps
     * installed now; returns the id getUploadAppListBean takes.
     */
    public synchronized int addAppChange(String packageName, boolean installed) {
        AppListBean bean = new AppListBean(packageName,
                installed ? AppListBean.ACTION_INSTALLED : AppListBean.ACTION_REMOVED);
        PackageManager pm = mContext.getPackageManager();
        Set<String> seen = new HashSet<>();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (ResolveInfo info : pm.queryIntentActivities(launcher, 0)) {
            String pkg = info.activityInfo.packageName;
            // seen keeps one entry per package, even when a package has several launcher
            // activities; this app is left out of the list.
            if (!pkg.equals(mContext.getPackageName()) && seen.add(pkg)) {
                bean.apps.add(new AppListBean.App(pkg, info.activityInfo.applicationInfo.loadLabel(pm).toString()));
            }
        }
        // Ids start at 0; the bean is kept until getUploadAppListBean takes it.
        int id = mNextChangeId++;
        mAppChanges.put(id, bean);
        return id;
    }

    /**
     * The change recorded under uploadId, handed out once; null for an unknown id.
     */
    public synchronized AppListBean getUploadAppListBean(int uploadId) {
        AppListBean bean = mAppChanges.get(uploadId);
        // Removed on read, so a second call with the same id returns null.
        mAppChanges.remove(uploadId);
        return bean;
    }
}
