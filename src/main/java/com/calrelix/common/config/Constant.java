/*
 * Process-wide mutable flag holder; its values return to their defaults whenever the process
 * restarts.
 */
package com.calrelix.common.config;

public class Constant {
    /**
     * Whether the PIN entry is switched on (set by SplashActivity).
     */
    public static boolean PIN_TOGGLE = false;
}
