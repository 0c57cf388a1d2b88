/*
 * Has no fields or methods beyond a constructor, so nothing can be read back from an instance.
 */
package com.calrelix.emdm.business;

import android.content.Context;
import android.os.Handler;

/**
 * The disclaimer shown before registration. The splash currently shows none (see SplashActivity's
 * empty getDisclaimerNotTips branch), so it holds nothing.
 */
public class BusinessDisclaimer {

    public BusinessDisclaimer(Context pContext, Handler pHandler) {
    }
}
