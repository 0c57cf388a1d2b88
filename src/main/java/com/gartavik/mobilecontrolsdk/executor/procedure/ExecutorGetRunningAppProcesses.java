/*
 * doCall fetches the process list over Binder and stores it in the public field, where the caller
 * reads it after the call returns.
 */
package com.gartavik.mobilecontrolsdk.executor.procedure;

import android.app.ActivityManager;
import android.content.Context;

import com.gartavik.mobilecontrolsdk.PlatformService;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads every running app process through the platform service into mRunningApps (null when it
 * is not connected).
 */
public class ExecutorGetRunningAppProcesses {
    public ArrayList<ActivityManager.RunningAppProcessInfo> mRunningApps;

    public void doCall(Context pContext) {
        List<ActivityManager.RunningAppProcessInfo> processes = PlatformService.getInstance().getRunningAppProcesses();
        // null passes through unchanged, so an empty list means the service answered and found no
        // processes.
        mRunningApps = processes == null ? null : new ArrayList<ActivityManager.RunningAppProcessInfo>(processes);
    }
}
