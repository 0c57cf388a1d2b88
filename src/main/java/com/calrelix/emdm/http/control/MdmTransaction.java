/*
 * Gives one static entry point for each device-server request: check device, register the push
 * token, bind the device, and check in a command status. Each method builds the matching
 * TransInfo, passes it the caller's Handler, and queues it through enqueueTransInfo, which it
 * inherits from Transaction.
 */
package com.calrelix.emdm.http.control;

import android.os.Handler;

import com.calrelix.emdm.http.transinfo.BindDeviceTransInfo;
import com.calrelix.emdm.http.transinfo.CheckDeviceTransInfo;
import com.calrelix.emdm.http.transinfo.CheckInTransInfo;
import com.calrelix.emdm.http.transinfo.RegisterDeviceTransInfo;
import com.calrelix.http.control.Transaction;
import com.calrelix.plist.beans.CommandStatusMsg;

/**
 * Provides static method which gen a transaction that wrap a transinfo and
 * send it out
 */
public class MdmTransaction extends Transaction {

    public static void checkDevice(Handler handler, String account, String cid, String passscode) {
        CheckDeviceTransInfo info = new CheckDeviceTransInfo(handler, account, cid, passscode);
        enqueueTransInfo(info);
    }

    public static void registerDevice(Handler handler, String pushToken) {
        RegisterDeviceTransInfo info = new RegisterDeviceTransInfo(handler, pushToken);
        enqueueTransInfo(info);
    }

    /**
     * The parameter order differs from the other methods: the Handler comes last here.
     */
    public static void bindDevice(String pBindCode, String pUserId, Handler pHandler) {
        BindDeviceTransInfo info = new BindDeviceTransInfo(pBindCode, pUserId, pHandler);
        enqueueTransInfo(info);
    }

    /**
     * The command status message travels inside the check-in request.
     */
    public static void checkIn(Handler handler, CommandStatusMsg commandStatusMsg) {
        CheckInTransInfo info = new CheckInTransInfo(handler, commandStatusMsg);
        enqueueTransInfo(info);
    }
}
