/*
 * Routes each policy payload JSON to the AppSetting whose getType equals the payload's
 * PayloadType, parses the JSON into that setting's payload class and applies it. The ids stored by
 * setInitPolicyRuleId persist in shared preferences, and the policy id is read back on every
 * apply. New setting objects are built for every call, so no setting state carries over between
 * payloads.
 */
package com.calrelix.emdm.devicemanagement.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.calrelix.emdm.devicemanagement.appsettings.AppControlSetting;
import com.calrelix.emdm.devicemanagement.appsettings.ClassScheduleSetting;
import com.calrelix.pekallandroidutility.Application.UtilApplication;
import com.calrelix.plist.beans.PayloadAppWhiteListPolicy;
import com.calrelix.plist.beans.PayloadBase;
import com.calrelix.plist.beans.PayloadClassSchedulePolicy;
import com.google.gson.Gson;

/**
 * Applies the policy payloads the MDM server sends, each through the setting for its PayloadType.
 * Keeps the policy and rule ids given at registration (prefs "profile").
 */
public class ProfileManager {

    private static final String TAG = "ProfileManager";
    private static final String PREFS_NAME = "profile";
    private static final String KEY_POLICY_ID = "policy_id";
    private static final String KEY_RULE_ID = "rule_id";

    /**
     * Created lazily by getInstance under the class lock; each instance holds nothing but its
     * Gson.
     */
    private static ProfileManager sInstance;

    private final Gson mGson = new Gson();

    private ProfileManager() {
    }

    public static synchronized ProfileManager getInstance() {
        if (sInstance == null) {
            sInstance = new ProfileManager();
        }
        return sInstance;
    }

    public void setInitPolicyRuleId(String policyId, String ruleId) {
        // apply() writes to disk in the background, but a later getString in the same process sees
        // the new values at once.
        getPrefs().edit().putString(KEY_POLICY_ID, policyId).putString(KEY_RULE_ID, ruleId).apply();
    }

    /**
     * Creates the setting for the payload's type and applies it under the stored policy id.
     * Returns false for a type no setting handles.
     */
    public boolean applyPayload(String payloadJson) {
        // This first parse reads only the base fields to learn the type. A payload with no type
        // gives null, which matches no setting and ends in the false return; malformed JSON makes
        // Gson throw to the caller.
        String type = mGson.fromJson(payloadJson, PayloadBase.class).getPayloadType();
        // Each setting is built with null, so its constructor's setPayload(null) must cope; the
        // real payload is set below.
        AppSetting[] settings = {new AppControlSetting(null), new ClassScheduleSetting(null)};
        // Parallel to settings: index i here is the payload class for settings[i], so the two
        // arrays must be changed together.
        Class<?>[] payloadClasses = {PayloadAppWhiteListPolicy.class, PayloadClassSchedulePolicy.class};
        for (int i = 0; i < settings.length; i++) {
            if (settings[i].getType().equals(type)) {
                // A second parse, this time into the concrete class, so the subclass's fields are
                // filled. The cast holds as long as every listed class extends PayloadBase.
                settings[i].setPayload((PayloadBase) mGson.fromJson(payloadJson, payloadClasses[i]));
                // Only the first matching setting is applied; if setInitPolicyRuleId never ran,
                // the policy id passed is null.
                return settings[i].apply(getPrefs().getString(KEY_POLICY_ID, null));
            }
        }
        Log.w(TAG, "no setting for payload type " + type);
        return false;
    }

    /**
     * Looked up on every call rather than cached; MODE_PRIVATE keeps the file to this app.
     */
    private static SharedPreferences getPrefs() {
        return UtilApplication.getUtilApplication().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
