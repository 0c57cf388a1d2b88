/*
 * Holds a single vendor DriverImpl and hands out its manager interfaces. getInstance creates the
 * driver and the manager together, under the class lock, on first use. The instance getters read
 * the static driver, so they depend on getInstance having run first; VivoSDKBase always reaches
 * them through it.
 */
package com.calrelix.vivoromsdk;

import com.vivo.customized.support.DriverImpl;
import com.vivo.customized.support.inter.VivoApplicationControl;
import com.vivo.customized.support.inter.VivoDeviceControl;
import com.vivo.customized.support.inter.VivoDeviceInfoControl;
import com.vivo.customized.support.inter.VivoNetworkControl;
import com.vivo.customized.support.inter.VivoOperationControl;
import com.vivo.customized.support.inter.VivoTelecomControl;

/**
 * vivo sdk 接口类
 * {@link com.vivo.customized.support.DriverImpl}
 */
public class VivoSDKManager {
    private static VivoSDKManager INSTANCE;
    private static DriverImpl VIVO_CUSTOM_DRIVER;

    public static synchronized VivoSDKManager getInstance(){
        if(INSTANCE == null){
            // The driver is assigned before INSTANCE. If the DriverImpl constructor throws,
            // INSTANCE stays null and the next call tries again.
            VIVO_CUSTOM_DRIVER = new DriverImpl();
            INSTANCE = new VivoSDKManager();
        }
        return INSTANCE;
    }

    public VivoApplicationControl getVivoApplicationControl() {
        return VIVO_CUSTOM_DRIVER.getApplicationManager();
    }

    public VivoDeviceControl getVivoDeviceControl() {
        return VIVO_CUSTOM_DRIVER.getDeviceManager();
    }

    public VivoDeviceInfoControl getVivoDeviceInfoControl() {
        return VIVO_CUSTOM_DRIVER.getDeviceInfoManager();
    }

    public VivoNetworkControl getVivoNetworkControl() {
        return VIVO_CUSTOM_DRIVER.getNetworkManager();
    }

    public VivoOperationControl getVivoOperationControl() {
        return VIVO_CUSTOM_DRIVER.getOperationManager();
    }

    public VivoTelecomControl getVivoTelecomControl() {
        return VIVO_CUSTOM_DRIVER.getTelecomManager();
    }

    /**
     * Delegates back to VivoSDKBase, which goes through getInstance again, so this gives the same
     * answer as the static check.
     */
    public boolean checkPermission() {
        return VivoSDKBase.checkPermission();
    }
}
