package com.calrelix.common.business;

/**
 * EventBus event: the device's registration changed (REG: registered).
 */
public class EventRegisterAndUnRegister {

    public enum RegType {
        REG
    }

    private final RegType mRegType;

    public EventRegisterAndUnRegister(RegType pRegType) {
        mRegType = pRegType;
    }

    public RegType getRegType() {
        return mRegType;
    }
}
