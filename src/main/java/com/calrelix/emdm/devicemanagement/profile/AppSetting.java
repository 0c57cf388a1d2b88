/*
 * Base for one policy kind: a subclass parses its payload in setPayload, names its payload type in
 * getType and puts the policy in force in apply. The constructor calls setPayload before subclass
 * field initialisers run, so overrides must not rely on their own initialised fields.
 * ProfileManager passes null here and sets the real payload afterwards, so overrides must also
 * accept null.
 */
package com.calrelix.emdm.devicemanagement.profile;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.calrelix.common.buildvariant.UtilBuildVariant;
import com.calrelix.pekallandroidutility.Application.UtilApplication;
import com.calrelix.plist.beans.PayloadBase;
import com.google.gson.Gson;

/**
 * One kind of policy setting. The constructor hands the payload to setPayload; apply puts it in
 * force.
 */
public abstract class AppSetting {

    public AppSetting(PayloadBase payload) {
        setPayload(payload);
    }

    /**
     * Returns whether the policy took effect. ProfileManager passes its stored policy id, which is
     * null if no id was ever registered.
     */
    public abstract boolean apply(String pProfileId);

    public abstract void setPayload(PayloadBase payload);

    public abstract String getType();

    public abstract void reset();

    /**
     * Logs the payload being applied; debug builds also show the setting's name in a toast (on
     * the main thread, since payloads arrive off it).
     */
    protected void logAndShowToast(final String tag, PayloadBase payload) {
        // Gson serialises the payload's fields by reflection; a null payload is logged as "null".
        Log.d(tag, "apply: " + new Gson().toJson(payload));
        if (UtilBuildVariant.DEBUG) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(UtilApplication.getUtilApplication(), tag, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
