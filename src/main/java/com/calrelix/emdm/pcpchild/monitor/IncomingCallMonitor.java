/*
 * Rejects incoming calls from numbers that are not on the allowed list while the monitor runs.
 * start registers a PhoneStateListener with the TelephonyManager. Each ringing callback runs
 * isAllowedNumber, which scans the phone_1 column of every contact row, and when nothing matches,
 * endCall hangs up. The object in mListener is both the running flag and the handle that stop
 * passes back to listen with LISTEN_NONE to unregister it, so start and stop come in pairs and a
 * second start before stop is ignored.
 */
package com.calrelix.emdm.pcpchild.monitor;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Process;
import android.telecom.TelecomManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.calrelix.emdm.provider.PcpStore;

import java.lang.reflect.Method;

/**
 * While started, rejects every ringing call whose number is not the phone_1 of an allowed contact
 * in PcpStore (family and emergency contacts alike). A hidden number matches no contact. Without
 * READ_PHONE_STATE start does nothing.
 */
public class IncomingCallMonitor extends PcpMonitor {
    private static final String TAG = "IncomingCallMonitor";

    private static final int TYPE = 2;

    /**
     * Null before start, after stop, and when start lacked the permission, so a later start checks
     * the permission again.
     */
    private PhoneStateListener mListener;

    private IncomingCallMonitor(Context context) {
        super(context);
    }

    /**
     * Returns a new monitor on every call and caches nothing, so the caller must keep the instance
     * it will later stop.
     */
    public static PcpMonitor obtain(Context context) {
        return new IncomingCallMonitor(context);
    }

    @Override
    public int getType() {
        return TYPE;
    }

    @Override
    public void start() {
        // Already listening; registering again would replace the reference, and stop could then no
        // longer remove the first listener.
        if (mListener != null) {
            return;
        }
        // Listening to the call state needs READ_PHONE_STATE (a SecurityException from API 31).
        if (mContext.checkPermission(Manifest.permission.READ_PHONE_STATE, Process.myPid(), Process.myUid())
                != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "no phone state permission");
            return;
        }
        mListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                // Only the ringing state is acted on; off-hook and idle pass through, so a call
                // already answered or placed by the user is never ended here.
                if (state == TelephonyManager.CALL_STATE_RINGING && !isAllowedNumber(incomingNumber)) {
                    Log.i(TAG, "reject incoming call: " + incomingNumber);
                    endCall();
                }
            }
        };
        getTelephonyManager().listen(mListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    public void stop() {
        if (mListener != null) {
            getTelephonyManager().listen(mListener, PhoneStateListener.LISTEN_NONE);
            mListener = null;
        }
    }

    private TelephonyManager getTelephonyManager() {
        return (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private boolean isAllowedNumber(String number) {
        // A missing number counts as not allowed, so such a call is rejected without querying the
        // provider.
        if (number == null || number.isEmpty()) {
            return false;
        }
        Cursor cursor = mContext.getContentResolver().query(PcpStore.CONTENT_URI_ALL_CONTACTS,
                new String[]{PcpStore.COLUMN_PHONE_1}, null, null, null);
        // A failed query counts as no match, so every ringing call is rejected while the contacts
        // provider cannot be queried.
        if (cursor == null) {
            return false;
        }
        try {
            while (cursor.moveToNext()) {
                String phone = cursor.getString(0);
                // compare matches numbers that differ only in separators such as spaces or dashes,
                // so the stored and incoming formats need not be identical.
                if (phone != null && PhoneNumberUtils.compare(number, phone)) {
                    return true;
                }
            }
        } finally {
            cursor.close();
        }
        // The table was empty or no row matched.
        return false;
    }

    /**
     * TelecomManager.endCall from API 28; before that the hidden ITelephony.endCall.
     */
    private void endCall() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ((TelecomManager) mContext.getSystemService(Context.TELECOM_SERVICE)).endCall();
            } else {
                // getITelephony is not public API, so it is reached by reflection; any failure
                // along this chain ends in the catch below and the call keeps ringing.
                Method getITelephony = TelephonyManager.class.getDeclaredMethod("getITelephony");
                getITelephony.setAccessible(true);
                Object telephony = getITelephony.invoke(getTelephonyManager());
                telephony.getClass().getMethod("endCall").invoke(telephony);
            }
        } catch (Exception e) {
            // A failure is only logged; the call is not retried and the listener stays registered
            // for the next ring.
            Log.w(TAG, "endCall failed", e);
        }
    }
}
