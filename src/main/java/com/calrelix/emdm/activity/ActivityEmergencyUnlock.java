package com.calrelix.emdm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.calrelix.common.buildvariant.UtilBuildVariant;
import com.calrelix.common.config.Configuration;
import com.calrelix.common.config.StageUtil;
import com.calrelix.emdm.MdmApp;
import com.calrelix.emdm.R;
import com.calrelix.emdm.application.ActivityBase;
import com.calrelix.emdm.pcpchild.Utility;
import com.calrelix.pekallandroidutility.SharedPreferences.SharedPreferencesUtil;
import com.calrelix.pekallandroidutility.utility.UtilDataClean;
import com.gartavik.mobilecontrolsdk.business.BusinessPreventUninstall;

/**
 * Activity for emergency unlock
 */
public class ActivityEmergencyUnlock extends ActivityBase {


    /**
     * Set to true only when the unlock runs in a debug build.
     */
    public static String IS_EMERGENCY_UNLOCK_KEY = "isEmergencyUnlock";

    private EditText etPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_emergency_unlock);

        etPassword = (EditText) findViewById(R.id.etPassword);
    }

    public void btnUnlockOnClick(View view) {
        final boolean isDebugMode = UtilBuildVariant.DEBUG;

        // The trimmed input must equal the stored lock password, in every build; a null stored
        // password never matches.
        String prePassword = Configuration.getLockPassword();
        if (!etPassword.getText().toString().trim().equals(prePassword)) {
            Toast.makeText(this,
                    R.string.toast_check_unlock_password_error,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // update activation state
        StageUtil.setStage(this, StageUtil.STAGE_NONE);
        Configuration.clearInternalRegistered();

        // in special case, uninstall blacklist will be removed, so that
        // protected third party application could be uninstall manually
        if (isDebugMode) {
            BusinessPreventUninstall.deleteUninstallBlackList();
            SharedPreferencesUtil.setBoolean(IS_EMERGENCY_UNLOCK_KEY, true);
        }

        // set lpcp turn off
        Utility.setNeedLockDevice(false);

        // wipe all
        MdmApp.getInstance().deactivateAdmin();
        UtilDataClean.cleanSelfData();

        // erase data
        Intent intent = new Intent("com.calrelix.mdm.action.SELECT_ERASE");
        // Receivers of the erase action read this extra to treat the erase as a device retirement.
        intent.putExtra("is_retire_device", true);
        MdmApp.getInstance().sendBroadcast(intent);

        Toast.makeText(this,
                R.string.toast_emergency_unlock_succeed,
                Toast.LENGTH_LONG).show();

        finish();
    }
}
