package com.calrelix.pekallandroidutility.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

import de.greenrobot.event.EventBus;

/**
 * The app's accessibility service: reports its connection and each new top window on EventBus,
 * keeps the last event in PcpAccessibilitySubject and passes events to the switched-on observers.
 */
public class PcpAccessibilityService extends AccessibilityService {

    private static boolean sIsConnected = false;

    /**
     * True while the system has this service connected (the user switched it on).
     */
    public static boolean isServiceConnected() {
        return sIsConnected;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        sIsConnected = true;
        BusinessAccessibility.getInstance().getPcpAccessibilitySubject().setService(this);
        EventBus.getDefault().post(new AccessibilityConnectStateChangedEvent(true));
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null) {
            return;
        }
        BusinessAccessibility business = BusinessAccessibility.getInstance();
        business.getPcpAccessibilitySubject().onAccessibilityEvent(event, business.isEnabled());
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED && event.getPackageName() != null) {
            EventBus.getDefault().post(new AccessibilityTopActivityPackageNameEvent(
                    event.getPackageName().toString(), event.getClassName()));
        }
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public boolean onUnbind(Intent intent) {
        disconnected();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        disconnected();
        super.onDestroy();
    }

    private void disconnected() {
        if (sIsConnected) {
            sIsConnected = false;
            BusinessAccessibility.getInstance().getPcpAccessibilitySubject().setService(null);
            EventBus.getDefault().post(new AccessibilityConnectStateChangedEvent(false));
        }
    }
}
