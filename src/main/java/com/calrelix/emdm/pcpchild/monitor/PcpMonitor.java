/*
 * Abstract base that holds the Context a monitor works with; subclasses receive it once through
 * the constructor and supply getType, start and stop.
 */
package com.calrelix.emdm.pcpchild.monitor;

import android.content.Context;

/**
 * A monitor PcpService creates with the service, starts on START_SERVICE and stops on
 * STOP_SERVICE. getType tells PcpService which monitor a PcpPolicyInformer message is for.
 */
public abstract class PcpMonitor {
    protected final Context mContext;

    protected PcpMonitor(Context context) {
        mContext = context;
    }

    public abstract int getType();

    public abstract void start();

    public abstract void stop();
}
