/*
 * Reports whether the SIM is in the ready state, asking the given TelephonyManager or, when that
 * is null, the context's telephony service.
 */
package com.calrelix.emdm.pcpchild;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * SIM card checks.
 */
public class SimCardUtils {

    /**
     * True when the SIM card is ready for use.
     *
     * @param telephonyManager the manager to ask; null takes the context's own
     */
    public static boolean isSimCardOk(Context context, TelephonyManager telephonyManager) {
        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        }
        // A missing telephony service counts as not ready, and so does any state other than
        // SIM_STATE_READY, such as absent or locked.
        return telephonyManager != null
                && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
    }
}
