/*
 * Decides, on MIUI devices only, whether the foreground app should be intercepted, based on
 * whether MIUI's second-space feature is detected as on. needIntercept reads the latest
 * accessibility event from the shared PcpAccessibilitySubject when the security-core app is in
 * front, or looks for a TextView with a fixed text when the system UI is in front. A detected
 * state is saved under KEY_MIUI_SEC_SPACE, a warning is shown when it changes to enabled, and
 * interception is requested only when the feature is detected as off. The singleton reads the
 * application context, ROM type and accessibility subject once, at construction.
 */
package com.calrelix.emdm.pcpchild;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.calrelix.common.utils.LogUtil;
import com.calrelix.emdm.launcher.R;
import com.calrelix.pekallandroidutility.Application.UtilApplication;
import com.calrelix.pekallandroidutility.SharedPreferences.SharedPreferencesUtil;
import com.calrelix.pekallandroidutility.accessibility.BusinessAccessibility;
import com.calrelix.pekallandroidutility.accessibility.IAccessibilityObserver;
import com.calrelix.pekallandroidutility.accessibility.PcpAccessibilitySubject;
import com.calrelix.pekallandroidutility.utility.RomTypeUtil;

import java.util.List;

/**
 * 小米MIUI的特殊性, 针对 MIUI 的处理逻辑
 */
public class MiuiProcessor {

    // MIUI安全空间
    private static final String PKG_MIUI_SECURE = "com.miui.securitycore";
    private static final String ACTIVITY_MIUI_SEC_SPACE_MAIN = "com.miui.securityspace.ui.activity.PrivateSpaceMainActivity";
    private static final String ACTIVITY_MIUI_SEC_SPACE_GUIDE = "com.miui.securityspace.ui.activity.GuideStartActivity";
    private static final String PKG_SYSTEM_UI = "com.android.systemui";

    /**
     * Preference holding the last detected second-space state, default false.
     */
    private static final String KEY_MIUI_SEC_SPACE = "miui8_sec_space_enabled";

    private static MiuiProcessor mInstance;

    private Context mContext;

    /**
     * Evaluated once in the constructor, so non-MIUI devices never intercept.
     */
    private boolean mIsMiui;
    private PcpAccessibilitySubject mAccessibilitySubject;

    public synchronized static MiuiProcessor getInstance(){
        if(mInstance == null){
            mInstance = new MiuiProcessor();
        }

        return mInstance;
    }

    private MiuiProcessor(){
        mContext = UtilApplication.getUtilApplication();
        mIsMiui = RomTypeUtil.isMiui();
        mAccessibilitySubject = BusinessAccessibility.getInstance().getPcpAccessibilitySubject();
    }


    /**
     * @param viewId like "com.android.systemui:id/back"
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private AccessibilityNodeInfo findById(AccessibilityEvent parent, String viewId) {
        // Searches under the event's source node and returns the first match, or null when the
        // event, its source or the search yields nothing.
        AccessibilityNodeInfo tmp = null;
        if (parent != null && parent.getSource() != null) {
            List<AccessibilityNodeInfo> nodeInfos = parent.getSource().findAccessibilityNodeInfosByViewId(viewId);
            if (nodeInfos != null && !nodeInfos.isEmpty()) {
                tmp = nodeInfos.get(0);
            }
        }
        return tmp;
    }


    /**
     * Returns true only on MIUI, when the current screen lets the state be detected and it is
     * found off; otherwise false.
     */
    public boolean needIntercept(String currentPkg){

        boolean needIntercept = false;

        if(mIsMiui){
            // 分身空间是否打开
            boolean isEnabled = false;

            // 当前页面可以中获取信息
            boolean isDetected = false;

            if(PKG_MIUI_SECURE.equals(currentPkg)){
                AccessibilityEvent event =  mAccessibilitySubject.getAccessibilityEvent();
                if(event != null){

                    // On the main page the state comes from the createSpace button: enabled when
                    // its text equals the miui_switch_sec_space string.
                    if(ACTIVITY_MIUI_SEC_SPACE_MAIN.equals(event.getClassName())){
                        AccessibilityNodeInfo nodeInfo = findById(event, "com.miui.securitycore:id/creteSpace");
                        if(nodeInfo != null){
                            isDetected = true;

                            isEnabled = mContext.getString(R.string.miui_switch_sec_space).equals(nodeInfo.getText());
                        }
                    }

                    else if(ACTIVITY_MIUI_SEC_SPACE_GUIDE.equals(event.getClassName())){
                        // Reaching the guide page counts as enabled without inspecting any node.
                        isDetected = true;

                        // 打开
                        isEnabled = true;
                    }


                }
            }

            else if(PKG_SYSTEM_UI.equals(currentPkg)){
                // The system UI case is matched by the exact TextView text; finding it means
                // enabled.
                AccessibilityNodeInfo nodeInfo = mAccessibilitySubject.getNodeByTypeAndText(IAccessibilityObserver.AccessibilityNodeType.TEXTVIEW, "点击切换至手机分身");
                if(nodeInfo != null){
                    isDetected = true;
                    isEnabled = true;
                }
            }

            // When nothing is detected the saved state is left as is and no interception is
            // requested.
            if(isDetected){

                // 状态改变
                if(SharedPreferencesUtil.getBoolean(KEY_MIUI_SEC_SPACE, false) != isEnabled){
                    // Only a change is stored, so the warning appears once per switch to enabled
                    // rather than on every event.
                    SharedPreferencesUtil.setBoolean(KEY_MIUI_SEC_SPACE, isEnabled);

                    if(isEnabled) {
                        MessagePrompter.getInstance().promptMessage(mContext.getString(R.string.miui_sec_space_enabled_warning));
                    }
                }

                LogUtil.log("detected pkg = " + currentPkg + "; isEnabled = " + isEnabled);

                // Example: main page shows a different button text, so isEnabled is false and this
                // returns true.
                needIntercept = !isEnabled;
            }
        }

        return needIntercept;
    }

    @Deprecated
    private boolean isSecSpaceEnabled() {

        // A null property gives false; otherwise Boolean.parseBoolean yields true only for "true",
        // ignoring case.
        String tmp = RomTypeUtil.getSystemProperty("sys.miui.user_authenticated_sec");
        if (tmp == null) {
            return false;
        }

        return Boolean.parseBoolean(tmp);
    }

}
