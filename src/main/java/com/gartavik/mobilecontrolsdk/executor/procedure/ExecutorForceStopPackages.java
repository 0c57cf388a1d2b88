/*
 * A command object: the caller fills mPackageName and then calls doCall, which ignores pContext
 * and is skipped silently while the service is disconnected.
 */
package com.gartavik.mobilecontrolsdk.executor.procedure;

import android.content.Context;

import com.gartavik.mobilecontrolsdk.PlatformService;

/**
 * Force-stops mPackageName through the platform service.
 */
public class ExecutorForceStopPackages {
    public String mPackageName;

    public void doCall(Context pContext) {
        PlatformService.getInstance().forceStopPackage(mPackageName);
    }
}
