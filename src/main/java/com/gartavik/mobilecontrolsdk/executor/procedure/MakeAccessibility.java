package com.gartavik.mobilecontrolsdk.executor.procedure;

import android.content.ComponentName;
import android.content.Context;

import com.gartavik.mobilecontrolsdk.PlatformService;

/**
 * Turns accessibility on with mComponentName among the enabled services, through the platform
 * service.
 */
public class MakeAccessibility {
    public ComponentName mComponentName;

    public void doCall(Context pContext) {
        PlatformService.getInstance().setAccessibilityServiceEnabled(mComponentName, true);
    }
}
