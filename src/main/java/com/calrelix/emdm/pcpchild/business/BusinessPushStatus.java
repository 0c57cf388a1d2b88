/*
 * Saves the push connection state in shared preferences and posts every change on the default
 * EventBus, so screens can read the saved value at start and follow later updates as events.
 */
package com.calrelix.emdm.pcpchild.business;

import com.calrelix.emdm.pcpchild.EventPushStatus;
import com.calrelix.pekallandroidutility.Application.UtilApplication;
import com.calrelix.pekallandroidutility.SharedPreferences.UtilSharedPreferences;

import de.greenrobot.event.EventBus;

public class BusinessPushStatus {
    private static final String PUSH_STATUS = "pcp_child_push_status";
    public static final int PUSH_UNCONNECTED= 0;
    public static final int PUSH_CONNECTED = 1;

    public static int getPushStatus(){
        // Returns PUSH_UNCONNECTED when no value has been saved yet.
        return UtilSharedPreferences.getPrefInt(UtilApplication.getUtilApplication(), PUSH_STATUS, PUSH_UNCONNECTED);
    }

    public static void setPushStatus(int pushStatus){
        UtilSharedPreferences.setPrefInt(UtilApplication.getUtilApplication(), PUSH_STATUS, pushStatus);
        EventBus.getDefault().post(new EventPushStatus(pushStatus));
    }
}
