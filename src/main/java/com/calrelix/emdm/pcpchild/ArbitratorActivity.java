/*
 * A routing activity that shows nothing itself. It reads the stored stage, starts the screen for
 * that stage, and finishes. An unregistered device is routed as STAGE_NONE. A device whose admin
 * needs re-activation goes to the re-activate action whatever its stage. The normal stage also
 * uploads class status, starts PcpService, forces some system settings, and picks a launcher. On
 * ROMs other than MIUI and Flyme, it starts that launcher itself.
 */
package com.calrelix.emdm.pcpchild;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.calrelix.common.business.EventRegisterAndUnRegister;
import com.calrelix.common.config.Configuration;
import com.calrelix.common.config.StageUtil;
import com.calrelix.emdm.Mdm;
import com.calrelix.emdm.launcher.Launcher;
import com.calrelix.emdm.pcpchild.activity.ActivityForceRegisterLauncher;
import com.calrelix.emdm.pcpchild.activity.RequireUsageSettingActivity;
import com.calrelix.pekallandroidutility.DeviceManager.DeviceManagerState;
import com.calrelix.pekallandroidutility.utility.CommonAccessibilty;
import com.calrelix.pekallandroidutility.utility.RomTypeUtil;
import com.gartavik.mobilecontrolsdk.PlatformService;
import com.gartavik.mobilecontrolsdk.business.BusinessAccessibilityManager;
import com.gartavik.mobilecontrolsdk.business.BusinessMobileControlSuit;

import de.greenrobot.event.EventBus;

/**
 * Responsible for choosing the correct page to show according to the
 * current stage
 */
public class ArbitratorActivity extends Activity {

    //tag for logging
    private static final String TAG = ArbitratorActivity.class.getSimpleName();
    /**
     * DBG is a compile-time true, so every log call below runs.
     */
    private static final boolean DBG = true;

    // intent actions
    private static final String ACTION_LAUNCH_SPLASH = "pcp.action.launch.splash";
    private static final String ACTION_LAUNCH_REACIVE_ADMIN = "pcp.action.reactive_admin";

    //
    // Lifecycle overloading methods
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int lCurrStage = StageUtil.getCurrStage(this);

        if (DBG) {
            log("Current stage: " + lCurrStage);
        }

        // The stored stage is ignored until registration completes.
        if (!Configuration.hasRegistered()) {
            lCurrStage = StageUtil.STAGE_NONE; //显示Splash-Activity
        }

        // Registration state is pushed to the SDK on every launch, whatever route follows.
        BusinessMobileControlSuit.setIsRegistered(Configuration.hasRegistered());

        Intent lLaunchIntent = null;

        //需要重新激活设备管理器
        if (DeviceManagerState.needReactiveAdminManager(this)) {
            lLaunchIntent = new Intent(ACTION_LAUNCH_REACIVE_ADMIN);

        } else {
            //no need to re-active
            switch (lCurrStage) {
                case 2:
                    /*显示证书激活和班级绑定选项窗口*/
                    lLaunchIntent = new Intent(this, RegisterLauncherActivity2.class);
                    break;

                case 3:
                    lLaunchIntent = new Intent(this, RequireUsageSettingActivity.class);

                    break;

                // In class: status 1 is uploaded, the service is started, and the keyguard
                // activity is opened with the reset-task flag.
                case StageUtil.STAGE_IN_CLASS:
                    /*显示现有的密码输入窗口*/
                    Mdm.getInstance().uploadClassTimeStatus(null, 1);

                    Intent lIntent = new Intent(this, PcpService.class).setAction(
                            "com.calrelix.pcpchild.START_SERVICE");
                    startService(lIntent);

                    lLaunchIntent = new Intent(this, PcpKeyguardActivity.class);
                    lLaunchIntent
                            .addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    break;

                // In the normal stage, status 0 is uploaded and the accessibility service is set
                // before PcpService starts.
                case StageUtil.STAGE_NORMAL:
                    BusinessAccessibilityManager.setAccessibilityServcie();
                    //一级课表关闭
                    Mdm.getInstance().uploadClassTimeStatus(null, 0);
                    /*显示Launcher*/
                    Intent lInentStartService = new Intent(this, PcpService.class).setAction(
                            "com.calrelix.pcpchild.START_SERVICE");
                    startService(lInentStartService);
                    CommonAccessibilty.sendEnterLauncher2();

                    // Forces high-accuracy location and automatic time and time zone through the
                    // platform service.
                    PlatformService.getInstance().putIntSecure("location_mode", Settings.Secure.LOCATION_MODE_HIGH_ACCURACY, 0);
                    PlatformService.getInstance().putIntSecure("auto_time", 1, 1);
                    PlatformService.getInstance().putIntSecure("auto_time_zone", 1, 1);

                    EventBus.getDefault().post(new EventRegisterAndUnRegister(EventRegisterAndUnRegister.RegType.REG));
                    // On other ROMs this branch starts the launcher and finishes itself.
                    // lLaunchIntent stays null, so the shared launch at the end is skipped. On
                    // MIUI and Flyme, the built-in Launcher goes through the shared path.
                    if (!RomTypeUtil.isMiui()&&!RomTypeUtil.isFlyme()) {
                        Intent intent;
                        SharedPreferences sp = getApplicationContext().getSharedPreferences("strengthenManagement", MODE_PRIVATE);
                        // When isAllow is set, the built-in Launcher is used. Otherwise the
                        // chooser's intent is used, falling back to Launcher when it returns null.
                        boolean isAllow = sp.getBoolean("isAllow", false);
                        if (isAllow) {
                            intent = new Intent(this, Launcher.class);
                        } else {
                            intent = LauncherChooser.getInstance(this).getLauncherIntent();
                            if (intent == null) {
                                intent = new Intent(this, Launcher.class);
                            }
                        }
                        // If the chosen launcher cannot start, the chooser's choice is invalidated
                        // and the built-in Launcher is started. finally finishes the activity in
                        // both cases, even after the return.
                        try {
                            startActivity(intent);
                        } catch (Exception e) {
                            LauncherChooser.getInstance(this).invalidate();
                            Intent intentLauncher = new Intent(this, Launcher.class);
                            startActivity(intentLauncher);
                            return;
                        }finally {
                            finish();
                        }
                        break;
                    }else {
                        lLaunchIntent = new Intent(this, Launcher.class);
                    }
                    break;

                case 30:
                    //显示设备管理器激活界面
                    lLaunchIntent = new Intent(this, ActivityForceRegisterLauncher.class);
                    break;

                default:
                    lLaunchIntent = new Intent(ACTION_LAUNCH_SPLASH);
                    break;
            }
        }


        // Null only when a branch has already launched and finished.
        if (lLaunchIntent != null) {
            startActivity(lLaunchIntent);
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (DBG) {
            log("onResume()");
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        if (DBG) {
            log("onPause().");
        }

    }

    /**
     * super is not called, so Back only logs and leaves this activity open.
     */
    @Override
    public void onBackPressed() {
        if (DBG) {
            log("onBackPressed().");
        }
    }

    @Override
    protected void onDestroy() {
        if (DBG) {
            log("onDestroy().");
        }

        super.onDestroy();
    }

    //
    // Private methods
    //

    private static void log(String s) {
        if (DBG) {
            Log.d(TAG, s);
        }
    }

}
