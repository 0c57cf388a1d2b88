/*
 * Holds the control type number under which class-schedule ranges are stored, and the two states
 * of a lesson.
 */
package com.calrelix.emdm.timemanager;

/**
 * Constants of the class-time lock.
 */
public class ConstantTimeManage {

    /**
     * Control type of the ranges that the class-schedule policy owns.
     */
    public static final int TYPE_CLASS_SCHEDULE = 1;

    public enum State {
        ON_CLASS,
        AFTER_CLASS
    }
}
