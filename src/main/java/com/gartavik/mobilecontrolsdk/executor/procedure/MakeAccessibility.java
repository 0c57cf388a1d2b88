/*
 * Fill both fields and then call doCall. The boolean result of setAccessibilityServiceEnabled is
 * dropped, so the caller cannot see whether the change took effect.
 */
package com.gartavik.mobilecontrolsdk.executor.procedure;

import android.content.ComponentName;
import android.content.Context;

import com.gartavik.mobilecontrolsdk.PlatformService;

/**
 * Turns mComponentName on or off (mEnable) among the enabled accessibility services, through the
 * platform service.
 */
public class MakeAccessibility {
    public ComponentName mComponentName;
    public boolean mEnable;

    public void doCall(Context pContext) {
        PlatformService.getInstance().setAccessibilityServiceEnabled(mComponentName, mEnable);
    }
}
