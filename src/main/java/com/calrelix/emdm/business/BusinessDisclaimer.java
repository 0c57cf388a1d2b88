package com.calrelix.emdm.business;

import android.content.Context;
import android.os.Handler;

/**
 * The disclaimer shown before registration. It keeps the screen and its handler; the splash
 * currently shows no disclaimer (see SplashActivity's empty getDisclaimerNotTips branch).
 */
public class BusinessDisclaimer {

    private Context mContext;
    private Handler mHandler;

    public BusinessDisclaimer(Context pContext, Handler pHandler) {
        mContext = pContext;
        mHandler = pHandler;
    }
}
