/*
 * Changes a system secure setting through the platform service's putIntSecure, passing the key,
 * the value and a third argument of 0.
 */
package com.calrelix.emdm.business;

import com.gartavik.mobilecontrolsdk.PlatformService;

/**
 * Settings applied when the device registers or unregisters.
 */
public class BusinessRegisterAndUnRegister {

    /**
     * Sets the location mode (Settings.Secure.LOCATION_MODE values, 3 = high accuracy) through
     * the platform service.
     */
    public static void setGpsState(int pState) {
        PlatformService.getInstance().putIntSecure("location_mode", pState, 0);
    }
}
