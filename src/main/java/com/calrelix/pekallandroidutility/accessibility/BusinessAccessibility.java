package com.calrelix.pekallandroidutility.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.calrelix.pekallandroidutility.Application.UtilApplication;
import com.calrelix.pekallandroidutility.accessibility.Launcher.AccessibilityObserverSetLauncher;

/**
 * Holds the accessibility subject and the observers that callers switch on and off.
 */
public class BusinessAccessibility {

    private static final String SETTINGS_PKG = "com.android.settings";
    private static final String[] CLEAR_DEFAULT_TEXTS = {"清除默认设置", "清除默认", "Clear defaults"};

    private static BusinessAccessibility sInstance;

    private final PcpAccessibilitySubject mPcpAccessibilitySubject = new PcpAccessibilitySubject();
    private boolean mIsEnabled = true;

    /**
     * In the launcher stage: leaves any Settings page that shows this app (its app info,
     * accessibility switch or device-admin page) by going home, so the child cannot turn control off.
     */
    private final IAccessibilityObserver mAvoidDisengageControlObserver = new IAccessibilityObserver() {
        @Override
        public void onAccessibilityEvent(PcpAccessibilitySubject pSubject, AccessibilityEvent pEvent) {
            if (!isSettingsEvent(pEvent)) {
                return;
            }
            AccessibilityNodeInfo node = pSubject.getNodeByTypeAndText(
                    IAccessibilityObserver.AccessibilityNodeType.TEXTVIEW, getAppName());
            AccessibilityService service = pSubject.getService();
            if (node != null && service != null) {
                service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME);
            }
        }
    };

    /**
     * While the user is asked to clear another launcher's default: presses its "clear defaults"
     * button in the app info page.
     */
    private final IAccessibilityObserver mClearDefaultLauncherObserver = new IAccessibilityObserver() {
        @Override
        public void onAccessibilityEvent(PcpAccessibilitySubject pSubject, AccessibilityEvent pEvent) {
            if (!isSettingsEvent(pEvent)) {
                return;
            }
            for (String text : CLEAR_DEFAULT_TEXTS) {
                AccessibilityNodeInfo node = pSubject.getNodeByTypeAndText(
                        IAccessibilityObserver.AccessibilityNodeType.BUTTON, text);
                if (node != null && node.isEnabled()) {
                    node.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                    return;
                }
            }
        }
    };

    private BusinessAccessibility() {
        mPcpAccessibilitySubject.attach(new AccessibilityObserverSetLauncher());
    }

    public static synchronized BusinessAccessibility getInstance() {
        if (sInstance == null) {
            sInstance = new BusinessAccessibility();
        }
        return sInstance;
    }

    private static boolean isSettingsEvent(AccessibilityEvent pEvent) {
        return pEvent.getPackageName() != null && SETTINGS_PKG.equals(pEvent.getPackageName().toString());
    }

    /**
     * The name this app is listed under in the accessibility settings.
     */
    public String getAppName() {
        Context context = UtilApplication.getUtilApplication();
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public PcpAccessibilitySubject getPcpAccessibilitySubject() {
        return mPcpAccessibilitySubject;
    }

    /**
     * When false the observers get no events (the platform service does their work); the last
     * event is still kept and reported.
     */
    public void setEnabled(boolean pEnabled) {
        mIsEnabled = pEnabled;
    }

    public boolean isEnabled() {
        return mIsEnabled;
    }

    public void registerAvoidDisengageControlObserver() {
        mPcpAccessibilitySubject.attach(mAvoidDisengageControlObserver);
    }

    public void removeAvoidDisengageControlObserver() {
        mPcpAccessibilitySubject.detach(mAvoidDisengageControlObserver);
    }

    public void registerClearDefaultLauncherObserver() {
        mPcpAccessibilitySubject.attach(mClearDefaultLauncherObserver);
    }

    public void removeClearDefaultLauncherObserver() {
        mPcpAccessibilitySubject.detach(mClearDefaultLauncherObserver);
    }
}
