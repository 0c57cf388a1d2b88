package com.calrelix.pekallandroidutility.accessibility;

/**
 * Progress of the automatic registration steps done through accessibility; the step numbers are
 * the "update_step" values shown by AccessibilityTipsServer.
 */
public class AccessibilityObserverRegisterSteps {

    /** This app was picked in the home chooser. */
    public static final int STEP_SELECT_LAUNCHER = 1;
    /** "Always" was pressed in the home chooser. */
    public static final int STEP_SET_LAUNCHER_ALWAYS = 2;

    /**
     * How many times "Always" was pressed for this app; reset when the launcher stage is entered.
     */
    public static int sClickSetLauncherCount = 0;
}
