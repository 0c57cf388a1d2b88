/*
 * Turns status-bar pull-down on or off for this app through the vendor custom manager, which is
 * reached only by reflection, so nothing here links against it at compile time.
 */
package com.calrelix.vivoromsdk;

import android.content.ComponentName;

import com.calrelix.pekallandroidutility.Application.UtilApplication;

import java.lang.reflect.Method;

public class NotificationBar {

    private final static String ACTION = "zte.ebag.choice.show";
    private final static String KEY = "task";

    public static void setEnabled(final boolean pEnabled) {
        ComponentName componentName = new ComponentName(UtilApplication.getUtilApplication(), UtilApplication.getUtilApplication().getPackageName());
        // Any failure is swallowed, from a vendor class that is absent to the invoked method
        // throwing, and the caller gets no result.
        try {
            Class<?> pClz = Class.forName("com.vivo.services.cust.VivoCustomManager");
            Object customManager = pClz.newInstance();
            Method setStatusBarExpand = pClz.getDeclaredMethod("setStatusBarExpand", ComponentName.class, boolean.class);
            setStatusBarExpand.invoke(customManager, componentName, pEnabled);
        } catch (Exception pE) {

        }
    }
}
