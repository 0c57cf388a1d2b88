/*
 * Fill both fields and then call doCall; pContext is unused and the boolean result of
 * setActiveAdmin is discarded.
 */
package com.gartavik.mobilecontrolsdk.executor.procedure;

import android.content.ComponentName;
import android.content.Context;

import com.gartavik.mobilecontrolsdk.PlatformService;

/**
 * Activates (mEnable true) or removes the device admin mComponentName through the platform
 * service.
 */
public class MakeActiveAdmin {
    public ComponentName mComponentName;
    public boolean mEnable;

    public void doCall(Context pContext) {
        PlatformService.getInstance().setActiveAdmin(mComponentName, mEnable);
    }
}
