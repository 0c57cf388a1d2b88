package com.calrelix.pekallandroidutility.accessibility.Launcher;

import com.calrelix.pekallandroidutility.utility.RomTypeUtil;

public class LauncherSetCheck {

    /**
     * True on ROMs (MIUI, EMUI) whose default home is set in their own settings page rather than
     * in the system chooser, so the user is guided there with an animation.
     */
    public static boolean isSpecialSetLauncherMode() {
        return RomTypeUtil.isMiui() || RomTypeUtil.isEMUI();
    }
}
