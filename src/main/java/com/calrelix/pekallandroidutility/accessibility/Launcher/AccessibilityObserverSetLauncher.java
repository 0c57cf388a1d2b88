package com.calrelix.pekallandroidutility.accessibility.Launcher;

import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.calrelix.pekallandroidutility.accessibility.AccessibilityObserverRegisterSteps;
import com.calrelix.pekallandroidutility.accessibility.BusinessAccessibility;
import com.calrelix.pekallandroidutility.accessibility.IAccessibilityObserver;
import com.calrelix.pekallandroidutility.accessibility.PcpAccessibilitySubject;
import com.calrelix.pekallandroidutility.utility.CommonAccessibilty;

/**
 * Before the launcher stage: in the system home chooser, picks this app and presses "Always",
 * reporting each step to the auto-register tips.
 */
public class AccessibilityObserverSetLauncher implements IAccessibilityObserver {

    /** Package of the system resolver that shows the home chooser. */
    private static final String RESOLVER_PKG = "android";
    private static final String[] ALWAYS_TEXTS = {"始终", "Always"};
    /** "Always" is pressed at most this many times until the launcher stage resets the count. */
    private static final int MAX_CLICK_SET_LAUNCHER = 3;

    /**
     * Whether this app has been picked in the home chooser; reset when the launcher stage is
     * entered.
     */
    public static boolean sIsSelectedMyLauncher = false;

    @Override
    public void onAccessibilityEvent(PcpAccessibilitySubject pSubject, AccessibilityEvent pEvent) {
        if (CommonAccessibilty.IS_STAGE_LAUNCHER || pEvent.getPackageName() == null
                || !RESOLVER_PKG.equals(pEvent.getPackageName().toString())) {
            return;
        }
        if (!sIsSelectedMyLauncher) {
            AccessibilityNodeInfo item = pSubject.getNodeByTypeAndText(AccessibilityNodeType.TEXTVIEW,
                    BusinessAccessibility.getInstance().getAppName());
            if (item != null && clickSelfOrParent(item)) {
                sIsSelectedMyLauncher = true;
                CommonAccessibilty.sendUpdateBroadCast(AccessibilityObserverRegisterSteps.STEP_SELECT_LAUNCHER);
            }
        }
        if (sIsSelectedMyLauncher && AccessibilityObserverRegisterSteps.sClickSetLauncherCount < MAX_CLICK_SET_LAUNCHER) {
            for (String text : ALWAYS_TEXTS) {
                AccessibilityNodeInfo button = pSubject.getNodeByTypeAndText(AccessibilityNodeType.BUTTON, text);
                if (button != null && button.isEnabled()) {
                    button.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                    AccessibilityObserverRegisterSteps.sClickSetLauncherCount++;
                    CommonAccessibilty.sendUpdateBroadCast(AccessibilityObserverRegisterSteps.STEP_SET_LAUNCHER_ALWAYS);
                    return;
                }
            }
        }
    }

    private static boolean clickSelfOrParent(AccessibilityNodeInfo pNode) {
        AccessibilityNodeInfo node = pNode;
        while (node != null && !node.isClickable()) {
            node = node.getParent();
        }
        return node != null && node.performAction(AccessibilityNodeInfo.ACTION_CLICK);
    }
}
