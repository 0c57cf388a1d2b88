/*
 * Holds the user at this step until usage access is granted. The button opens the system
 * usage-access page, and onResume checks the app op. Once it is allowed, onResume sets the stage,
 * opens the home screen and closes this screen.
 */
package com.calrelix.emdm.pcpchild.activity;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.view.View;

import com.calrelix.emdm.launcher.R;
import com.calrelix.emdm.pcpchild.Utility;

/**
 * Stage 3: asks for usage access. Once it is granted the stage becomes the launcher stage and the
 * home screen comes up.
 */
public class RequireUsageSettingActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_require_usage_setting);
        findViewById(R.id.btnOpenUsageSetting).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every return, so coming back from the settings page finishes the step.
        if (isUsageAccessGranted()) {
            // Sets StageUtil.STAGE_NORMAL before leaving this step.
            Utility.setStageLauncher(this);
            Utility.gotoLauncher(this);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
    }

    private boolean isUsageAccessGranted() {
        AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
        // Only MODE_ALLOWED counts as granted; a default or denied mode keeps the screen up.
        return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }
}
