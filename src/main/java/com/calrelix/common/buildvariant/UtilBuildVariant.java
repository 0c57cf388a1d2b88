/*
 * Compile-time answers for build variants: every variant check returns false, and the app name and
 * icon come from this build's own resources.
 */
package com.calrelix.common.buildvariant;

import com.calrelix.emdm.R;
import com.calrelix.pekallandroidutility.Application.UtilApplication;

/**
 * Build-variant switches. This build is the plain child build: not the custom-mobile, Subor or
 * VNet variant, and not a debug build.
 */
public class UtilBuildVariant {

    /**
     * Public and not final, so any code can switch it at runtime.
     */
    public static boolean DEBUG = false;

    /**
     * Company id sent with the binding request of the Subor variant.
     */
    private static final String SUBOR_COM_ID = "subor";

    public static boolean isCustomMobile() {
        return false;
    }

    public static boolean isSuborProject() {
        return false;
    }

    public static boolean isVNetProject() {
        return false;
    }

    public static String getSuborComId() {
        return SUBOR_COM_ID;
    }

    public static String getAppName() {
        // Reads through the UtilApplication singleton, so it must not run before that application
        // object exists.
        return UtilApplication.getUtilApplication().getString(R.string.app_name);
    }

    public static int getAppIcon() {
        return R.drawable.ic_launcher;
    }
}
