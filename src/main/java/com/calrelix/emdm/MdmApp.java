/*
 * Application subclass that, at process start, keeps a static reference to itself, starts the
 * mobile control suit, connects the platform service and registers a receiver that reopens
 * launcher setup. Other code reaches it through getInstance, which returns null until onCreate has
 * run.
 */
package com.calrelix.emdm;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.calrelix.emdm.pcpchild.RegisterLauncherActivity2;
import com.calrelix.pekallandroidutility.Application.UtilApplication;
import com.calrelix.pekallandroidutility.DeviceManager.DeviceManagerState;
import com.gartavik.mobilecontrolsdk.PlatformService;
import com.gartavik.mobilecontrolsdk.business.BusinessMobileControlSuit;

/**
 * The app's Application (named in the manifest) and its start: onCreate starts the mobile
 * control suit and connects the platform service; each connection then applies the device
 * controls. It also brings launcher setup back when the child leaves it unfinished.
 */
public class MdmApp extends UtilApplication {

    private static MdmApp sInstance;

    private BusinessMobileControlSuit mMobileControlSuit;

    /**
     * Null before onCreate has run; it is set once and never cleared.
     */
    public static MdmApp getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set right after super.onCreate, so code started below can already use getInstance.
        sInstance = this;

        // The suit subscribes first, so it sees the CONNECTED event of the connection below.
        mMobileControlSuit = new BusinessMobileControlSuit();
        mMobileControlSuit.start();
        PlatformService.getInstance().connect(this);

        // Launcher setup sends this when the child leaves it while this app is not the default
        // home; the setup screen comes back with its retry dialog.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Needs FLAG_ACTIVITY_NEW_TASK because the activity is started from a non-activity
                // context rather than from an activity.
                startActivity(new Intent(context, RegisterLauncherActivity2.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("extra:need_retry_set_launcher", true));
            }
        }, new IntentFilter("pcp.action.SET_DEFAULT_LAUNCHER"));
    }

    /**
     * The application as a Context.
     */
    public Context getApplication() {
        return this;
    }

    /**
     * This app's main device admin component.
     */
    public ComponentName getMainDeviceAdmin() {
        // Creates a new ComponentName on each call; ComponentName equality compares package and
        // class, so comparisons still work.
        return new ComponentName(this, MdmDeviceAdminReceiver.class);
    }

    public boolean isMainAdminActive() {
        // Asks DevicePolicyManager on every call, so the answer reflects changes the user made in
        // system settings.
        return ((DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE))
                .isAdminActive(getMainDeviceAdmin());
    }

    /**
     * Gives up device admin; does nothing when it is not active.
     */
    public void deactivateAdmin() {
        DeviceManagerState.removeActiveAdmin();
    }
}
