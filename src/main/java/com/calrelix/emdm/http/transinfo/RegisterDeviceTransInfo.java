/*
 * Sends keyIndex 2 with a single pushToken field. Parsing of the answer is delegated instead of
 * using the superclass's own processing.
 */
package com.calrelix.emdm.http.transinfo;

import android.os.Handler;

import com.calrelix.http.control.FormTransInfo;
import com.calrelix.http.result.ResultObj;
import com.calrelix.http.result.bean.RegisterResultBean;

/**
 * Registers the device with the token from the device check (keyIndex 2). The answer is the one
 * of binding, so BindDeviceTransInfo reads it and stores it in Configuration.
 */
public class RegisterDeviceTransInfo extends FormTransInfo {

    public RegisterDeviceTransInfo(Handler pHandler, String pPushToken) {
        super(pHandler, 2, "/child/v2/device/register_device", RegisterResultBean.class,
                "pushToken", pPushToken);
    }

    @Override
    public ResultObj internalProcessResponse(String strJsonResult) {
        // A throwaway BindDeviceTransInfo built with nulls is used only for its
        // internalProcessResponse, so this answer is parsed and stored exactly as a bind answer
        // would be.
        return new BindDeviceTransInfo(null, null, null).internalProcessResponse(strJsonResult);
    }
}
