/*
 * Blocks until the main device admin is active. The system's add-admin screen opens once on its
 * own and again on each button press. Every onResume checks the admin state instead of reading the
 * activity result. When the admin is active, goOn may move the stage on and then hands over to
 * ArbitratorActivity.
 */
package com.calrelix.emdm.pcpchild.activity;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.calrelix.common.buildvariant.UtilBuildVariant;
import com.calrelix.common.config.StageUtil;
import com.calrelix.emdm.MdmApp;
import com.calrelix.emdm.launcher.R;
import com.calrelix.emdm.pcpchild.ArbitratorActivity;

/**
 * Device admin activation (stage 30, and pcp.action.reactive_admin when the admin must be activated
 * again). Asks for the device admin once on arrival, again on the button; once it is active
 * (checked on every resume, so also on return from the system screen), ArbitratorActivity picks
 * the next screen.
 */
public class ActivityForceRegisterLauncher extends Activity implements View.OnClickListener {

    /**
     * Used only to start the system screen; no result handler is defined, so onResume does the
     * check.
     */
    private static final int REQUEST_CODE_ACTIVATE_DEVICE_ADMIN = 1;

    /**
     * Not saved with the instance state, so a recreated activity asks once more on its first
     * resume.
     */
    private boolean mIsAsked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_force_register_launcher);
        findViewById(R.id.btnActivateAdmin).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked first, so a user who already activated the admin moves on without being asked
        // again.
        if (MdmApp.getInstance().isMainAdminActive()) {
            goOn();
        } else if (!mIsAsked) {
            mIsAsked = true;
            askForAdmin();
        }
    }

    @Override
    public void onClick(View v) {
        askForAdmin();
    }

    private void askForAdmin() {
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, MdmApp.getInstance().getMainDeviceAdmin());
        // The app name appears as the explanation text on the system screen.
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, UtilBuildVariant.getAppName());
        startActivityForResult(intent, REQUEST_CODE_ACTIVATE_DEVICE_ADMIN);
    }

    private void goOn() {
        // Admin activation comes before launcher setup (as in registration), so stage 30 moves on
        // to stage 2; otherwise ArbitratorActivity would bring this screen back.
        if (StageUtil.getCurrStage(this) == 30) {
            StageUtil.setStage(this, 2);
        }
        startActivity(new Intent(this, ArbitratorActivity.class));
        finish();
    }
}
