/*
 * Singleton that only forwards to Configuration.getRegisterStep and keeps no state of its own.
 */
package com.calrelix.emdm.pcpchild;

import android.content.Context;

import com.calrelix.common.config.Configuration;

/**
 * Tells how far registration has come: the register step Configuration keeps (2 once the device is
 * bound, 3 once the device admin is active too).
 */
public class RegisterStateManager {

    private static RegisterStateManager sInstance;

    private RegisterStateManager() {
    }

    /**
     * The context is neither used nor stored.
     */
    public static synchronized RegisterStateManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new RegisterStateManager();
        }
        return sInstance;
    }

    public int getRegisterState() {
        // Read on every call, so it always reflects the latest stored step.
        return Configuration.getRegisterStep();
    }
}
