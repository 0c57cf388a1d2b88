/*
 * Static helpers that turn a string resource or text into a toast, and a failed Transaction result
 * into a long toast.
 */
package com.calrelix.emdm.tools;

import android.content.Context;
import android.widget.Toast;

import com.calrelix.emdm.R;
import com.calrelix.http.control.Transaction;

/**
 * UI helpers shared by the screens: toasts and the error of a failed request.
 */
public class Util {

    /**
     * Closes the shared progress dialog. No screen of this build opens one (the registration
     * screen has its own waiting dialog), so there is nothing to close.
     */
    public static void dismissProgress() {
    }

    /**
     * pLong picks LENGTH_LONG, otherwise LENGTH_SHORT.
     */
    public static void showToast(Context pContext, int pResId, boolean pLong) {
        Toast.makeText(pContext, pResId, pLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context pContext, String pText, boolean pLong) {
        Toast.makeText(pContext, pText, pLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    /**
     * Tells the user why a request failed: no network, or the error code and description.
     */
    public static void showTransactionError(Context pContext, int pResultCode, int pErrCode, String pDesc) {
        String text;
        // Network failures get a fixed message. Every other result code formats the server error
        // string with pErrCode and pDesc as its two arguments; for example, 1002 and "expired"
        // both go into its placeholders.
        if (pResultCode == Transaction.RESULT_NETWORK_ERROR) {
            text = pContext.getString(R.string.mdm_network_error);
        } else {
            text = pContext.getString(R.string.mdm_server_error, pErrCode, pDesc);
        }
        // Error toasts are always long.
        showToast(pContext, text, true);
    }
}
