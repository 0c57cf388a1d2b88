package com.gartavik.mobilecontrolsdk;

/**
 * Posted on the default EventBus by PlatformService each time its connection to the platform
 * service comes up or goes down.
 */
public class EventPlatformServiceConnection {

    public enum State {
        CONNECTED,
        DISCONNECTED
    }

    private final State mState;

    public EventPlatformServiceConnection(State pState) {
        mState = pState;
    }

    public State getState() {
        return mState;
    }
}
