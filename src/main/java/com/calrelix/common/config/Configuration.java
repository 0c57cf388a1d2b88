/*
 * Typed getters and setters over one SharedPreferences file named "configuration", which
 * ConfigSetLauncher and StageUtil also open, so their keys must not clash with these. Every write
 * uses commit and blocks until the value is on disk. Registration state is spread over several
 * keys that the setters fill one at a time and clearInternalRegistered removes together. The
 * device UUID is created lazily and survives that clear.
 */
package com.calrelix.common.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.calrelix.emdm.R;
import com.calrelix.pekallandroidutility.Application.UtilApplication;

import java.util.UUID;

/**
 * Registration and server settings, kept in the SharedPreferences file "configuration".
 */
public class Configuration {

    /**
     * ConfigSetLauncher and StageUtil open the file through this constant, so renaming it moves
     * their values to a different file as well.
     */
    public static final String PREFS_NAME = "configuration";

    public static final String KEY_MDM_SERVER_URL = "mdm_server_url";
    public static final String KEY_DEVICE_UUID = "device_uuid";
    public static final String KEY_LOCK_PASSWORD = "lock_password";
    public static final String KEY_DISCLAIMER_NOT_TIPS = "disclaimer_not_tips";
    public static final String KEY_REGISTERED = "registered";
    public static final String KEY_REGISTER_STEP = "register_step";
    public static final String KEY_REGISTER_DATE = "register_date";
    public static final String KEY_USERNAME = "username";
    public static final String KEY_COMPANY_ID = "company_id";
    public static final String KEY_ACCOUNT = "account";
    public static final String KEY_SERVER_TOKEN = "server_token";
    public static final String KEY_PUSH_ASSIGN_SERVER_URL = "push_assign_server_url";
    public static final String KEY_KNOX_LICENSE_KEY = "knox_license_key";

    /**
     * Looks the file up on every call; Android caches SharedPreferences instances per name, so
     * this stays cheap.
     */
    private static SharedPreferences prefs() {
        return UtilApplication.getUtilApplication().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Base URL of the MDM server; the string resource mdm_server_url until a value is stored.
     */
    public static String getMDMServerUrl() {
        // The resource string is the fallback only while the key is absent; once a value is
        // stored, that value is returned instead.
        return prefs().getString(KEY_MDM_SERVER_URL,
                UtilApplication.getUtilApplication().getString(R.string.mdm_server_url));
    }

    /**
     * This device's id towards the server: a random UUID made on first use and kept from then on.
     */
    public static synchronized String getDeviceUuid() {
        // The method is synchronized on the class, so two first calls cannot each generate a UUID
        // and return different ids; commit makes the value durable before it is returned.
        String uuid = prefs().getString(KEY_DEVICE_UUID, null);
        if (uuid == null) {
            // A fresh install gets a 36-character random string here, and every later call returns
            // that same string from preferences.
            uuid = UUID.randomUUID().toString();
            prefs().edit().putString(KEY_DEVICE_UUID, uuid).commit();
        }
        return uuid;
    }

    /**
     * Emergency-unlock password set by the MDM; null when none is set.
     */
    public static String getLockPassword() {
        return prefs().getString(KEY_LOCK_PASSWORD, null);
    }

    /**
     * True once the user asked not to be shown the disclaimer again.
     */
    public static boolean getDisclaimerNotTips() {
        return prefs().getBoolean(KEY_DISCLAIMER_NOT_TIPS, false);
    }

    public static boolean hasRegistered() {
        // False by default, so both a fresh install and a device after clearInternalRegistered
        // count as unregistered.
        return prefs().getBoolean(KEY_REGISTERED, false);
    }

    public static void setRegistered(boolean pRegistered) {
        prefs().edit().putBoolean(KEY_REGISTERED, pRegistered).commit();
    }

    /**
     * Registration step of PCPRegistDeviceActivity; 1 (manual registration) before any step.
     */
    public static int getRegisterStep() {
        return prefs().getInt(KEY_REGISTER_STEP, 1);
    }

    public static void setRegisterStep(int pStep) {
        prefs().edit().putInt(KEY_REGISTER_STEP, pStep).commit();
    }

    public static void setRegisterDate(long pDate) {
        prefs().edit().putLong(KEY_REGISTER_DATE, pDate).commit();
    }

    public static void setUsername(String pUsername) {
        prefs().edit().putString(KEY_USERNAME, pUsername).commit();
    }

    public static void setCompanyId(String pCompanyId) {
        prefs().edit().putString(KEY_COMPANY_ID, pCompanyId).commit();
    }

    public static void setAccount(String pAccount) {
        prefs().edit().putString(KEY_ACCOUNT, pAccount).commit();
    }

    public static void setServerToken(String pServerToken) {
        prefs().edit().putString(KEY_SERVER_TOKEN, pServerToken).commit();
    }

    public static void setPushAssignServerUrl(String pUrl) {
        prefs().edit().putString(KEY_PUSH_ASSIGN_SERVER_URL, pUrl).commit();
    }

    public static void setKnoxLicenseKey(String pLicenseKey) {
        prefs().edit().putString(KEY_KNOX_LICENSE_KEY, pLicenseKey).commit();
    }

    /**
     * Forgets the registration (emergency unlock): the registered flag, the step and what the
     * server returned on binding. The device UUID and the server URL stay.
     */
    public static void clearInternalRegistered() {
        // One editor and one commit remove all keys together, so no reader in this process sees a
        // half-cleared registration. KEY_LOCK_PASSWORD and KEY_DISCLAIMER_NOT_TIPS also survive,
        // as do the stage and launcher flags that other classes keep in this file.
        prefs().edit()
                .remove(KEY_REGISTERED)
                .remove(KEY_REGISTER_STEP)
                .remove(KEY_REGISTER_DATE)
                .remove(KEY_USERNAME)
                .remove(KEY_COMPANY_ID)
                .remove(KEY_ACCOUNT)
                .remove(KEY_SERVER_TOKEN)
                .remove(KEY_PUSH_ASSIGN_SERVER_URL)
                .remove(KEY_KNOX_LICENSE_KEY)
                .commit();
    }
}
