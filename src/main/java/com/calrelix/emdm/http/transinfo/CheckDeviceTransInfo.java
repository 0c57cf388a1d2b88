/*
 * Builds the device-check form request from keyIndex 8, the check_device path, the result bean
 * class and three name/value pairs, which FormTransInfo sends.
 */
package com.calrelix.emdm.http.transinfo;

import android.os.Handler;

import com.calrelix.http.control.FormTransInfo;
import com.calrelix.http.result.bean.CheckDeviceResultBean;

/**
 * Checks an account / company id / passcode with the server. The answer (keyIndex 8) carries the
 * token that registerDevice sends next.
 */
public class CheckDeviceTransInfo extends FormTransInfo {

    public CheckDeviceTransInfo(Handler pHandler, String pAccount, String pCid, String pPasscode) {
        // The arguments after the bean class alternate between field name and value.
        super(pHandler, 8, "/child/v2/device/check_device", CheckDeviceResultBean.class,
                "account", pAccount, "cid", pCid, "passcode", pPasscode);
    }
}
