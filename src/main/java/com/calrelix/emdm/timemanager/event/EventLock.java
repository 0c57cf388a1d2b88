package com.calrelix.emdm.timemanager.event;

/**
 * Posted when a class-time range begins: the phone is to be locked.
 */
public class EventLock {
}
