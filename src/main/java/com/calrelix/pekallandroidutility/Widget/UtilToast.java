package com.calrelix.pekallandroidutility.Widget;

import android.content.Context;
import android.widget.Toast;

/**
 * One Toast reused for every message, so a new message replaces the one still shown.
 */
public class UtilToast {

    private static UtilToast sInstance;

    private final Context mContext;
    private Toast mToast;

    private UtilToast(Context pContext) {
        mContext = pContext.getApplicationContext();
    }

    public static synchronized UtilToast getInstance(Context pContext) {
        if (sInstance == null) {
            sInstance = new UtilToast(pContext);
        }
        return sInstance;
    }

    public void showToastLong(String pMessage) {
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(mContext, pMessage, Toast.LENGTH_LONG);
        mToast.show();
    }
}
