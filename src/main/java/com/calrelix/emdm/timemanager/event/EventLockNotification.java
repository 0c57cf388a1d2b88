/*
 * Immutable event holding the "HH:mm" begin time of the lesson about to start, as taken from its
 * schedule.
 */
package com.calrelix.emdm.timemanager.event;

/**
 * Posted two minutes before a class-time range begins; carries its "HH:mm" begin time.
 */
public class EventLockNotification {

    private final String mBeginLockTime;

    public EventLockNotification(String beginLockTime) {
        mBeginLockTime = beginLockTime;
    }

    public String getBeginLockTime() {
        return mBeginLockTime;
    }
}
