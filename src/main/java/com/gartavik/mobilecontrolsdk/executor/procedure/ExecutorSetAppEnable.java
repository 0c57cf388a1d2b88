/*
 * Command object: set mPackageName and mEnable, then call doCall; pContext is unused and nothing
 * happens while the service is disconnected.
 */
package com.gartavik.mobilecontrolsdk.executor.procedure;

import android.content.Context;

import com.gartavik.mobilecontrolsdk.PlatformService;

/**
 * Enables or disables mPackageName through the platform service.
 */
public class ExecutorSetAppEnable {
    public String mPackageName;
    public boolean mEnable;

    public void doCall(Context pContext) {
        PlatformService.getInstance().setApplicationEnabledSetting(mPackageName, mEnable);
    }
}
