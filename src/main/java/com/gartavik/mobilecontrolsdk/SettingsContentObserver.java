/*
 * One observer instance is registered for two settings URIs, so a change to either reaches the
 * same onChange on pHandler's thread. Because unregister drops the observer itself rather than a
 * URI, one call removes both registrations.
 */
package com.gartavik.mobilecontrolsdk;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;

/**
 * Watches the two setup-wizard settings, Global device_provisioned and Secure
 * user_setup_complete. Subclasses decide what a change means in onChange(boolean, Uri).
 */
public class SettingsContentObserver extends ContentObserver {

    public SettingsContentObserver(Handler pHandler) {
        super(pHandler);
    }

    public void register(ContentResolver pContentResolver) {
        // notifyForDescendants false: only this exact URI triggers onChange.
        pContentResolver.registerContentObserver(
                Settings.Global.getUriFor(Settings.Global.DEVICE_PROVISIONED), false, this);
        pContentResolver.registerContentObserver(
                Settings.Secure.getUriFor("user_setup_complete"), false, this);
    }

    public void unregister(ContentResolver pContentResolver) {
        pContentResolver.unregisterContentObserver(this);
    }
}
