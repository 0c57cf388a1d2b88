package com.calrelix.pekallandroidutility.accessibility;

/**
 * EventBus event: PcpAccessibilityService was connected or disconnected.
 */
public class AccessibilityConnectStateChangedEvent {

    private final boolean mIsConnected;

    public AccessibilityConnectStateChangedEvent(boolean pIsConnected) {
        mIsConnected = pIsConnected;
    }

    public boolean isConnected() {
        return mIsConnected;
    }
}
