/*
 * Runs device-control setup once the platform service connects, and keeps the default launcher in
 * place afterwards. start registers the instance on the EventBus and starts two monitors; stop
 * undoes both, so the two calls must be paired. On a CONNECTED event it applies the install
 * permission, accessibility, device admin, uninstall blacklist, default launcher and safe-mode
 * settings in turn. The monitors reapply the launcher when preferred activities change, or when
 * device setup is marked complete. Registration state is kept in shared preferences and decides
 * whether app installs are allowed.
 */
package com.gartavik.mobilecontrolsdk.business;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;

import com.calrelix.pekallandroidutility.Application.UtilApplication;
import com.calrelix.pekallandroidutility.SharedPreferences.SharedPreferencesUtil;
import com.calrelix.pekallandroidutility.accessibility.BusinessAccessibility;
import com.calrelix.pekallandroidutility.utility.ButtonImitate;
import com.calrelix.pekallandroidutility.utility.CommonIntent;
import com.calrelix.pekallandroidutility.utility.RomTypeUtil;
import com.gartavik.mobilecontrolsdk.EventPlatformServiceConnection;
import com.gartavik.mobilecontrolsdk.PlatformService;
import com.gartavik.mobilecontrolsdk.SettingsContentObserver;
import com.gartavik.mobilecontrolsdk.tools.Utils;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

public class BusinessMobileControlSuit {

    public static final boolean IS_DEVICE_PROVISIONED_SET_LAUNCHER = false;
    public static final boolean IS_ALLOW_UNINSTALL = false;

    public static final String ACTION_PREFERRED_ACTIVITY_CHANGED = "android.intent.action.ACTION_PREFERRED_ACTIVITY_CHANGED";
    private static boolean isRegistered;
    /*
     * 设置 桌面
     */
    private static BroadcastReceiver mPreferredActivityChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The launcher is reset only when this app's launcher is no longer a valid default, so
            // a broadcast that leaves it in place changes nothing.
            if(!CommonIntent.isMyLauncherDefaultValid()){
                BusinessLauncher.setDefaultLauncher();
            }
        }
    };

    /**
     * new Handler() binds to the looper of the thread that first loads this class, so that thread
     * must have one. onChange runs on that looper.
     */
    private static SettingsContentObserver mSettingsContentObserver = new SettingsContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Both settings default to 0. The launcher is set and a home press is imitated only
            // when device_provisioned and user_setup_complete both read 1.
            int mDeviceProvisioned = PlatformService.getInstance().
                    getIntSecure("device_provisioned", 0, 1);

            int mUserSetupComplete = PlatformService.getInstance().
                    getIntSecure("user_setup_complete", 0, 0);
            if (mDeviceProvisioned == 1 && mUserSetupComplete == 1) {
                BusinessLauncher.setDefaultLauncher();
                ButtonImitate.imitateHomeButton();
            }
        }
    };

    /**
     * The flag is read from shared preferences under the key isRegistered and is false when
     * absent; the static field of the same name is not read here.
     */
    public static boolean isRegistered(){
        return SharedPreferencesUtil.getBoolean("isRegistered", false);
    }

    /**
     * Saving the flag also reapplies the install restriction, so it follows the new state at once.
     */
    public static void setIsRegistered(boolean isRegistered){
        SharedPreferencesUtil.setBoolean("isRegistered", isRegistered);
        setInstallApps();
    }

    public void start() {

        // Registering lets onEventPlatformServiceConnection receive connection events; stop must
        // unregister this same instance.
        EventBus.getDefault().register(this);

        // 启动监听
        startMonitor();
    }

    public void stop() {

        EventBus.getDefault().unregister(this);
        // 停止监听
        stopMonitor();
    }

    @Subscribe
    public void onEventPlatformServiceConnection(EventPlatformServiceConnection pEventPlatformServiceConnection) {

        if (pEventPlatformServiceConnection.getState().equals(EventPlatformServiceConnection.State.CONNECTED)) {

            //设置安装权限
            setInstallApps();


            // For one specific package on Oppo devices, com.coloros.bootreg is disabled and both
            // setup flags are written as 1. This is the same pair the settings observer checks.
            if("com.jinyuc.ebag".equals(UtilApplication.getUtilApplication().getPackageName())
                && RomTypeUtil.isOppoDevice()) {

                PlatformService.getInstance().setApplicationEnabledSetting("com.coloros.bootreg",false);
                PlatformService.getInstance().putIntSecure("device_provisioned", 1, 1);
                PlatformService.getInstance().putIntSecure("user_setup_complete", 1, 0);
            }

            setAccessibility();

            // 设置设备管理器
            BusinessDevicePolicyManager.setDevicePolicyManager();

            // 设置辅助功能无障碍服务
            BusinessAccessibilityManager.setAccessibilityServcie();

            // 设置系统的卸载黑名单应用列表
            BusinessPreventUninstall.setUninstallBlackList();

            //设置默认桌面
            BusinessLauncher.setDefaultLauncher();

            // Passing false disallows safe boot on whichever route applies.
            BusinessPreventSafeMode.setSafeModeEnable(false);

        } else if (pEventPlatformServiceConnection.getState().equals(EventPlatformServiceConnection.State.DISCONNECTED)) {
            // do nothing
        }
    }

    private void setAccessibility(){
        // With the signature permission, BusinessAccessibility is switched off before
        // BusinessAccessibilityManager enables the platform accessibility service a few steps
        // later.
        if(Utils.hasPSSignaturePermission()){
            BusinessAccessibility.getInstance().setEnabled(false);
        }
    }

    /*
	 * 启动监听
	 */
    private void startMonitor() {
        IntentFilter mPreferredActivityChangedFilter = new IntentFilter(ACTION_PREFERRED_ACTIVITY_CHANGED);
        UtilApplication.getUtilApplication().registerReceiver(mPreferredActivityChangedReceiver, mPreferredActivityChangedFilter);

        mSettingsContentObserver.register(UtilApplication.getUtilApplication().getContentResolver());
    }

    /*
     * 停止监听
     */
    private void stopMonitor() {
        // The receiver and observer are static and shared, so each stop must follow a start;
        // unregistering a receiver that was never registered throws IllegalArgumentException.
        UtilApplication.getUtilApplication().unregisterReceiver(mPreferredActivityChangedReceiver);

        mSettingsContentObserver.unregister(UtilApplication.getUtilApplication().getContentResolver());
    }

    private static void setInstallApps() {
        // For package com.jinyuc.pcp.child, installs are allowed when registered and disallowed
        // otherwise; any other package leaves the restriction untouched.
        if (isRegistered() && "com.jinyuc.pcp.child".equals(UtilApplication.getUtilApplication().getPackageName())) {
            BusinessUserRestriction.setInstallApps(true);
        } else if (!isRegistered() && "com.jinyuc.pcp.child".equals(UtilApplication.getUtilApplication().getPackageName())) {
            BusinessUserRestriction.setInstallApps(false);
        }
    }

}
