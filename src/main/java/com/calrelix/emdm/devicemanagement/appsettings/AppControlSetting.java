/*
 * Applies an app whitelist policy pushed in a profile payload. The payload is first handed to the
 * device-wide whitelist deployment, then apps that this device has disabled are re-enabled where
 * the policy allows it. The in-class stage blocks any re-enabling, so apps stay disabled during
 * class.
 */
package com.calrelix.emdm.devicemanagement.appsettings;

import android.content.Intent;
import android.text.TextUtils;

import com.calrelix.common.config.StageUtil;
import com.calrelix.emdm.MdmApp;
import com.calrelix.emdm.devicemanagement.profile.AppSetting;
import com.calrelix.emdm.pcpchild.Utility;
import com.calrelix.emdm.pcpchild.utility.UtilKillProcess;
import com.calrelix.pekallandroidutility.Application.UtilApplication;
import com.calrelix.plist.beans.AppInfo;
import com.calrelix.plist.beans.PayloadAppWhiteListPolicy;
import com.calrelix.plist.beans.PayloadBase;

public class AppControlSetting extends AppSetting {

    /**
     * Stays null unless setPayload received a PayloadAppWhiteListPolicy, and apply does nothing in
     * that case.
     */
    private PayloadAppWhiteListPolicy mPayLoad;

    public AppControlSetting(PayloadBase payload) {
        super(payload);
    }

    @Override
    public boolean apply(String pProfileId) {
        logAndShowToast("AppControlSetting", mPayLoad);

        // When setPayload was given any other payload type, nothing is deployed, but apply still
        // reports success.
        if (mPayLoad != null) {
            Utility.Apps.deployWhiteAppsPolicy(MdmApp.getInstance().getApplication(), mPayLoad);
            resetApp();
        }

        return true;
    }

    @Override
    public void setPayload(PayloadBase payLoad) {
        // Payloads of other types are ignored silently, and any earlier policy is kept.
        if (payLoad instanceof PayloadAppWhiteListPolicy) {
            mPayLoad = (PayloadAppWhiteListPolicy) payLoad;
        }
    }

    @Override
    public String getType() {
        return "com.calrelix.pcp.policy.restriction.apps";
    }

    @Override
    public void reset() {

    }

    private void initStrengthen() {
        Intent intent = new Intent("com.calrelix.mdm.action.strengthen");
        MdmApp.getInstance().getApplication().startService(intent);
    }

    private void resetApp() {
        // With the policy disabled and outside class, every disabled app is re-enabled. Otherwise
        // only apps named in the whitelist that are also in the disable list are re-enabled, and
        // only outside class.
        if (!mPayLoad.getEnabled() && StageUtil.getCurrStage(UtilApplication.getUtilApplication()) != StageUtil.STAGE_IN_CLASS) {
            UtilKillProcess.getInstance().resetAllEnable();
        } else if (mPayLoad.getWhiteList() != null && !mPayLoad.getWhiteList().isEmpty()) {
            for (AppInfo app : mPayLoad.getWhiteList()) {
                for (String pkgName : UtilKillProcess.getInstance().getDisableList()) {
                    if (TextUtils.equals(app.getAppPackage(), pkgName)
                            && StageUtil.getCurrStage(UtilApplication.getUtilApplication()) != StageUtil.STAGE_IN_CLASS) {
                        UtilKillProcess.getInstance().resetAppEnable(pkgName);
                        // Each package is matched at most once, so the scan of the disable list
                        // stops at the first match.
                        break;
                    }
                }
            }
        }
    }
}
