/*
 * Static helpers that route through the platform service or check this app's standing with it.
 * silentInstallApk reports only failure, by posting a message to the caller's Handler.
 */
package com.gartavik.mobilecontrolsdk.tools;

import android.content.pm.PackageManager;
import android.os.Handler;

import com.calrelix.pekallandroidutility.Application.UtilApplication;
import com.gartavik.mobilecontrolsdk.PlatformService;

public class Utils {

    /** Signature permission the platform-service app defines for the apps it trusts. */
    public static final String PS_SIGNATURE_PERMISSION = "com.gartavik.platformservice.permission.PLATFORM_SERVICE";

    /** msg.what sent to silentInstallApk's handler when the install fails. */
    public static final int MSG_SILENT_INSTALL_FAILED = 19;

    /**
     * Same check as {@link PlatformService#isPlatformServiceInstalled(android.content.Context)},
     * on the application context.
     */
    public static boolean isPlatformServiceInstalled() {
        return PlatformService.isPlatformServiceInstalled(UtilApplication.getUtilApplication());
    }

    /**
     * Whether this app holds the platform service's signature permission.
     */
    public static boolean hasPSSignaturePermission() {
        // checkCallingOrSelfPermission checks the Binder caller during an incoming IPC, and
        // otherwise this process.
        return UtilApplication.getUtilApplication().checkCallingOrSelfPermission(PS_SIGNATURE_PERMISSION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Installs the APK at pPath through the platform service without asking the user. When the
     * install cannot be done (service not connected, or it refuses) pHandler gets
     * {@link #MSG_SILENT_INSTALL_FAILED}.
     */
    public static void silentInstallApk(String pPath, Handler pHandler) {
        // false covers not connected, a RemoteException, and refusal; success sends no message, so
        // the handler hears only about failures.
        if (!PlatformService.getInstance().installPackage(pPath)) {
            pHandler.sendEmptyMessage(MSG_SILENT_INSTALL_FAILED);
        }
    }
}
