/*
 * Deletes every class-schedule range that BusinessTimeManager keeps and sets its lock status to
 * false; Utility.clearData calls this as its last step.
 */
package com.calrelix.emdm.pcpchild.classtime;

import com.calrelix.emdm.timemanager.ConstantTimeManage;
import com.calrelix.emdm.timemanager.business.BusinessTimeManager;

/**
 * Forgets the class times when the phone leaves its parent.
 */
public class TimeController {

    public static void reset() {
        BusinessTimeManager.getInstance().deleteTimeRanges(ConstantTimeManage.TYPE_CLASS_SCHEDULE);
        BusinessTimeManager.getInstance().setLockStatue(false);
    }
}
