/*
 * Static helpers of the child side, in three groups. The outer class switches stages and the app's
 * own components, returns fixed monitor switches, keeps two flags in the "pcp_child" preferences
 * and recognises the settings screens the app itself opens. Apps writes the stage-20 whitelist
 * into preferences that WhiteAppListManager reads, and it moves the phone between the class and
 * normal stages. Contacts rewrites the allowed contacts in PcpStore, and clearData undoes what
 * both groups deployed.
 */
package com.calrelix.emdm.pcpchild;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.AlarmClock;
import android.provider.Settings;

import com.calrelix.common.config.StageUtil;
import com.calrelix.emdm.browser.BrowserActivity;
import com.calrelix.emdm.database.DataBaseOpenHelper;
import com.calrelix.emdm.pcp.bean.ContactBean;
import com.calrelix.emdm.pcpchild.classtime.TimeController;
import com.calrelix.emdm.pcpchild.setting.SettingActivity2;
import com.calrelix.emdm.provider.PcpStore;
import com.calrelix.pekallandroidutility.Application.UtilApplication;
import com.calrelix.plist.beans.AppInfo;
import com.calrelix.plist.beans.PayloadAppWhiteListPolicy;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Helpers of the child side: stage and component switches, flags (prefs "pcp_child") and the
 * deployment of the app and contact policies.
 */
public class Utility {

    /**
     * Preferences file of the two flags below, read and written through getPrefs on the
     * application object.
     */
    private static final String PREFS_NAME = "pcp_child";
    private static final String KEY_IS_DELETE_CHILD = "is_delete_child";
    private static final String KEY_NEED_LOCK_DEVICE = "need_lock_device";

    /** Feature switches: which monitors PcpService runs. */
    private static final boolean APP_MONITOR_ENABLED = true;
    /**
     * Constants, so isAppEnabled and isIncomingCallEnabled always return true.
     */
    private static final boolean INCOMING_CALL_MONITOR_ENABLED = true;

    /** Screens the app's own settings pages open; these are never blocked. */
    private static final String[] CUSTOM_SETTING_ACTIONS = {
            Settings.ACTION_WIFI_SETTINGS,
            Settings.ACTION_BLUETOOTH_SETTINGS,
            Settings.ACTION_DATA_ROAMING_SETTINGS,
            Settings.ACTION_SOUND_SETTINGS,
            Settings.ACTION_DISPLAY_SETTINGS,
            Settings.ACTION_INPUT_METHOD_SETTINGS,
            Settings.ACTION_DEVICE_INFO_SETTINGS,
            AlarmClock.ACTION_SET_ALARM,
            DevicePolicyManager.ACTION_SET_NEW_PASSWORD,
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS
    };
    private static final String ALI_LANGUAGE_SETTINGS = "com.android.settings.Settings$AliLanguageSettingsActivity";
    /**
     * Built on the first isExistCustomSettingActivityName call and kept for the life of the
     * process; null means it is not built yet.
     */
    private static Set<String> sCustomSettingActivities;

    /**
     * Brings up the home screen.
     */
    public static void gotoLauncher(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // Needed because starting an activity from a non-activity context, such as a service,
        // requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The launcher is set up: the phone enters the normal stage (20).
     */
    public static void setStageLauncher(Context context) {
        StageUtil.setStage(context, StageUtil.STAGE_NORMAL);
    }

    public static void setIsDeleteChild(boolean isDeleteChild) {
        // apply writes to disk in the background, but a read made straight after in the same
        // process already sees the new value.
        getPrefs().edit().putBoolean(KEY_IS_DELETE_CHILD, isDeleteChild).apply();
    }

    public static void setNeedLockDevice(boolean needLockDevice) {
        getPrefs().edit().putBoolean(KEY_NEED_LOCK_DEVICE, needLockDevice).apply();
    }

    public static boolean isAppEnabled() {
        return APP_MONITOR_ENABLED;
    }

    public static boolean isIncomingCallEnabled() {
        return INCOMING_CALL_MONITOR_ENABLED;
    }

    public static void setBrowserEnable(Context context, boolean enable) {
        setComponentEnabled(context, BrowserActivity.class.getName(), enable, false);
    }

    public static void setSettingEnable(Context context, boolean enable) {
        setComponentEnabled(context, SettingActivity2.class.getName(), enable, false);
    }

    /**
     * Enables or disables one of the app's own components; killApp false keeps the app running.
     */
    public static void setComponentEnabled(Context context, String className, boolean enable, boolean killApp) {
        // Without DONT_KILL_APP the system stops the app after the change, so killApp true ends
        // the running process. The component is named in this app's package, so className must be
        // one of the app's own classes.
        context.getPackageManager().setComponentEnabledSetting(
                new ComponentName(context.getPackageName(), className),
                enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                killApp ? 0 : PackageManager.DONT_KILL_APP);
    }

    /**
     * Forgets the deployed policies: allowed apps, whitelist, contacts and class times.
     */
    public static void clearData(Context context) {
        // Order of steps: the stage-10 table, then the whitelist preferences (committed
        // synchronously), then every contact row, and last the class-schedule ranges and lock.
        DataBaseOpenHelper.getInstances(context).getSession().getAllowAppsDao().deleteAll();
        context.getSharedPreferences(Apps.PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit();
        context.getContentResolver().delete(PcpStore.CONTENT_URI_ALL_CONTACTS, null, null);
        TimeController.reset();
    }

    /**
     * True for the activities the app's settings page opens (resolved once).
     */
    public static synchronized boolean isExistCustomSettingActivityName(String className) {
        // Synchronized, so concurrent first calls build the set only once; activities installed
        // after that are not picked up until the process restarts.
        if (sCustomSettingActivities == null) {
            Set<String> names = new HashSet<>();
            // Always counted, whether or not any action below resolves to it.
            names.add(ALI_LANGUAGE_SETTINGS);
            PackageManager pm = UtilApplication.getUtilApplication().getPackageManager();
            for (String action : CUSTOM_SETTING_ACTIONS) {
                Intent intent = new Intent(action);
                // The app details page answers only intents that name a package.
                if (Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(action)) {
                    intent.setData(Uri.fromParts("package", UtilApplication.getUtilApplication().getPackageName(), null));
                }
                // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, which are
                // the ones startActivity can pick; an action may resolve to several, and all of
                // them are kept.
                for (ResolveInfo info : pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
                    names.add(info.activityInfo.name);
                }
            }
            sCustomSettingActivities = names;
        }
        return sCustomSettingActivities.contains(className);
    }

    private static SharedPreferences getPrefs() {
        return UtilApplication.getUtilApplication().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Whitelist storage and stage moves, used when app policies arrive.
     */
    public static class Apps {

        /** Read by WhiteAppListManager for stage 20. */
        static final String PREFS_NAME = "white_app_policy";
        static final String KEY_ENABLED = "enabled";
        static final String KEY_PACKAGES = "packages";

        /**
         * Stores the whitelist policy: its enabled flag and package names.
         */
        public static void deployWhiteAppsPolicy(Context context, PayloadAppWhiteListPolicy policy) {
            // A null whitelist stores an empty set, and duplicate package names collapse into one.
            Set<String> packages = new HashSet<>();
            if (policy.getWhiteList() != null) {
                for (AppInfo app : policy.getWhiteList()) {
                    packages.add(app.getAppPackage());
                }
            }
            // commit writes synchronously, so a reader straight after sees the new policy. With
            // enabled true and an empty set, only this app's own components pass in stage 20.
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putBoolean(KEY_ENABLED, policy.getEnabled())
                    .putStringSet(KEY_PACKAGES, packages)
                    .commit();
        }

        /**
         * Moves a phone in class (10) or in normal use (20) to the given stage; true when the
         * stage changed.
         */
        public static boolean needToSwitch(Context context, int stage) {
            int current = StageUtil.getCurrStage(context);
            // Example: current stage 10 and requested stage 20 sets 20 and returns true; 20 and 20
            // returns false; a current stage of 30 never changes, whatever stage is asked.
            if ((current == StageUtil.STAGE_IN_CLASS || current == StageUtil.STAGE_NORMAL) && current != stage) {
                StageUtil.setStage(context, stage);
                return true;
            }
            return false;
        }

        /**
         * Switches the app's home screen (ArbitratorActivity) on or off.
         */
        public static void setPcpLauncherEnabled(Context context, boolean enable) {
            setComponentEnabled(context, ArbitratorActivity.class.getName(), enable, false);
        }
    }

    /**
     * Deployment of the allowed contacts.
     */
    public static class Contacts {

        /**
         * Replaces the allowed contacts in PcpStore.
         */
        public static void deployWhiteContactsPolicy(Context context, List<ContactBean> contacts) {
            ContentResolver resolver = context.getContentResolver();
            // Every row is deleted first, so the store matches the list exactly; a null list
            // leaves no contacts at all.
            resolver.delete(PcpStore.CONTENT_URI_ALL_CONTACTS, null, null);
            if (contacts != null) {
                for (ContactBean contact : contacts) {
                    ContentValues values = new ContentValues();
                    values.put(PcpStore.COLUMN_NAME, contact.name);
                    values.put(PcpStore.COLUMN_PHONE_1, contact.phone);
                    // Each contact is its own insert: the name and phone go in unchanged, and the
                    // emergency flag is stored as 1 or 0.
                    values.put(PcpStore.COLUMN_IS_EMERGENCY, contact.isEmergency ? 1 : 0);
                    resolver.insert(PcpStore.CONTENT_URI_ALL_CONTACTS, values);
                }
            }
        }
    }
}
