package com.calrelix.pekallandroidutility.accessibility;

import android.view.accessibility.AccessibilityEvent;

/**
 * Observer of the accessibility events PcpAccessibilitySubject receives.
 */
public interface IAccessibilityObserver {

    /**
     * Kinds of view nodes looked up by text, by their widget class.
     */
    enum AccessibilityNodeType {
        TEXTVIEW("android.widget.TextView"),
        BUTTON("android.widget.Button");

        private final String mClassName;

        AccessibilityNodeType(String pClassName) {
            mClassName = pClassName;
        }

        public String getClassName() {
            return mClassName;
        }
    }

    void onAccessibilityEvent(PcpAccessibilitySubject pSubject, AccessibilityEvent pEvent);
}
