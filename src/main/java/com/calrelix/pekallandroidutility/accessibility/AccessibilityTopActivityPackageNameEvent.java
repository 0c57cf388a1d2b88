package com.calrelix.pekallandroidutility.accessibility;

/**
 * EventBus event: a new window came to the top (package and class of its activity or view).
 */
public class AccessibilityTopActivityPackageNameEvent {

    private final String mPkgName;
    private final CharSequence mClassName;

    public AccessibilityTopActivityPackageNameEvent(String pPkgName, CharSequence pClassName) {
        mPkgName = pPkgName;
        mClassName = pClassName;
    }

    public String getPkgName() {
        return mPkgName;
    }

    public CharSequence getClassName() {
        return mClassName;
    }
}
