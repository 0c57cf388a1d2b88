/*
 * doCall asks the platform service for up to MAX_TASKS recent tasks, skipping unavailable ones,
 * and stores a copy for the caller to read afterwards.
 */
package com.gartavik.mobilecontrolsdk.executor.procedure;

import android.app.ActivityManager;
import android.content.Context;

import com.gartavik.mobilecontrolsdk.PlatformService;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the recent tasks through the platform service into mRecentTask (null when it is not
 * connected).
 */
public class ExecutorGetRecentTask {
    /**
     * Passed as pMaxNum, so mRecentTask never holds more than 100 entries.
     */
    private static final int MAX_TASKS = 100;

    public ArrayList<ActivityManager.RecentTaskInfo> mRecentTask;

    public void doCall(Context pContext) {
        List<ActivityManager.RecentTaskInfo> tasks = PlatformService.getInstance()
                .getRecentTasks(MAX_TASKS, ActivityManager.RECENT_IGNORE_UNAVAILABLE);
        // Copied because the field is an ArrayList; null is kept apart from empty so callers can
        // tell disconnected from no tasks.
        mRecentTask = tasks == null ? null : new ArrayList<ActivityManager.RecentTaskInfo>(tasks);
    }
}
