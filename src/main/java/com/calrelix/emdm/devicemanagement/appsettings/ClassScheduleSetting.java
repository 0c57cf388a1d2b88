/*
 * Ties the class-schedule policy's type string to the time manager's class-schedule control type.
 * Payload handling and applying come from BaseClassScheduleSetting, and ProfileManager matches
 * incoming payloads against getType().
 */
package com.calrelix.emdm.devicemanagement.appsettings;

import com.calrelix.emdm.timemanager.ConstantTimeManage;
import com.calrelix.plist.beans.PayloadBase;

/**
 * The class-schedule policy: its ranges are kept under ConstantTimeManage.TYPE_CLASS_SCHEDULE.
 */
public class ClassScheduleSetting extends BaseClassScheduleSetting {

    /**
     * ProfileManager.applyPayload compares this with the payload's PayloadType using equals, so it
     * must match the server's string exactly.
     */
    private static final String TYPE = "com.calrelix.pcp.policy.classschedule";

    public ClassScheduleSetting(PayloadBase payLoad) {
        super(payLoad);
    }

    @Override
    public int getControlType() {
        return ConstantTimeManage.TYPE_CLASS_SCHEDULE;
    }

    @Override
    public String getType() {
        return TYPE;
    }
}
