/*
 * EventBus message whose arrival alone is the signal; instances carry no fields.
 */
package com.calrelix.common.business;

/**
 * EventBus event: the device's registration changed (REG: registered).
 */
public class EventRegisterAndUnRegister {

    public enum RegType {
        REG
    }

    public EventRegisterAndUnRegister(RegType pRegType) {
    }
}
