package com.calrelix.pekallandroidutility.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What PcpAccessibilityService last saw (the connected service and its last event), handed to the
 * observers that are attached.
 */
public class PcpAccessibilitySubject {

    private final List<IAccessibilityObserver> mObservers = new CopyOnWriteArrayList<IAccessibilityObserver>();
    private AccessibilityService mService;
    private AccessibilityEvent mAccessibilityEvent;

    public void attach(IAccessibilityObserver pObserver) {
        if (!mObservers.contains(pObserver)) {
            mObservers.add(pObserver);
        }
    }

    public void detach(IAccessibilityObserver pObserver) {
        mObservers.remove(pObserver);
    }

    void setService(AccessibilityService pService) {
        mService = pService;
    }

    public AccessibilityService getService() {
        return mService;
    }

    /**
     * Keeps a copy of pEvent as the last event and, if pNotify, hands it to every observer.
     */
    void onAccessibilityEvent(AccessibilityEvent pEvent, boolean pNotify) {
        mAccessibilityEvent = AccessibilityEvent.obtain(pEvent);
        if (pNotify) {
            for (IAccessibilityObserver observer : mObservers) {
                observer.onAccessibilityEvent(this, mAccessibilityEvent);
            }
        }
    }

    /**
     * The last event the service received, or null before any.
     */
    public AccessibilityEvent getAccessibilityEvent() {
        return mAccessibilityEvent;
    }

    /**
     * First node of the given kind in the active window whose text contains pText, or null.
     */
    public AccessibilityNodeInfo getNodeByTypeAndText(IAccessibilityObserver.AccessibilityNodeType pType, String pText) {
        if (mService == null) {
            return null;
        }
        AccessibilityNodeInfo root = mService.getRootInActiveWindow();
        if (root == null) {
            return null;
        }
        List<AccessibilityNodeInfo> nodes = root.findAccessibilityNodeInfosByText(pText);
        if (nodes != null) {
            for (AccessibilityNodeInfo node : nodes) {
                if (node.getClassName() != null && pType.getClassName().equals(node.getClassName().toString())) {
                    return node;
                }
            }
        }
        return null;
    }
}
