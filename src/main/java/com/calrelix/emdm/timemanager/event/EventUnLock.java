/*
 * Immutable event for the end of a lock; its flag says whether a new version is to be installed.
 */
package com.calrelix.emdm.timemanager.event;

/**
 * Posted when the class-time range ends: the phone is to be unlocked.
 */
public class EventUnLock {

    /**
     * BusinessTimeManager always posts false here when a range ends.
     */
    private final boolean mNeedInstallNewVersion;

    public EventUnLock(boolean needInstallNewVersion) {
        mNeedInstallNewVersion = needInstallNewVersion;
    }

    public boolean isNeedInstallNewVersion() {
        return mNeedInstallNewVersion;
    }
}
