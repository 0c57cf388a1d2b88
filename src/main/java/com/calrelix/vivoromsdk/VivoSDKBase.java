/*
 * Base for the static wrapper classes. Each protected getter asks the VivoSDKManager singleton for
 * one vendor control interface on every call, with nothing cached here. checkPermission treats a
 * non-null application-control interface as the sign that the vendor SDK is usable, and the
 * wrappers gate their vendor calls on it.
 */
package com.calrelix.vivoromsdk;

import com.vivo.customized.support.inter.VivoApplicationControl;
import com.vivo.customized.support.inter.VivoDeviceControl;
import com.vivo.customized.support.inter.VivoDeviceInfoControl;
import com.vivo.customized.support.inter.VivoNetworkControl;
import com.vivo.customized.support.inter.VivoOperationControl;
import com.vivo.customized.support.inter.VivoTelecomControl;

public class VivoSDKBase {

    protected static VivoApplicationControl getVivoApplicationControl() {
        return VivoSDKManager.getInstance().getVivoApplicationControl();
    }

    protected static VivoDeviceControl getVivoDeviceControl() {
        return VivoSDKManager.getInstance().getVivoDeviceControl();
    }

    protected static VivoDeviceInfoControl getVivoDeviceInfoControl() {
        return VivoSDKManager.getInstance().getVivoDeviceInfoControl();
    }

    protected static VivoNetworkControl getVivoNetworkControl() {
        return VivoSDKManager.getInstance().getVivoNetworkControl();
    }

    protected static VivoOperationControl getVivoOperationControl() {
        return VivoSDKManager.getInstance().getVivoOperationControl();
    }

    protected static VivoTelecomControl getVivoTelecomControl() {
        return VivoSDKManager.getInstance().getVivoTelecomControl();
    }

    protected static boolean checkPermission() {
        // Only the application manager is tested, so the other getters can still return null when
        // this is true.
        return getVivoApplicationControl() != null;
    }
}
