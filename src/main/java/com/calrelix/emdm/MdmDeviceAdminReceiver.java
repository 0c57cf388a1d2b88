/*
 * Forwards the system's device admin callbacks, with their Intent, to SystemEventObserver; the
 * Context is not passed on, so subscribers must get their own.
 */
package com.calrelix.emdm;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The app's device admin (res/xml/device_admin.xml). Its admin broadcasts go to the
 * SystemEventObserver handlers of the matching EVENT_DEVICE_ADMIN_* type.
 */
public class MdmDeviceAdminReceiver extends DeviceAdminReceiver {

    @Override
    public void onEnabled(Context context, Intent intent) {
        // Runs on the main thread, like every broadcast callback, so subscribers notified
        // synchronously here should not block.
        SystemEventObserver.notifySubscriber(SystemEventObserver.EVENT_DEVICE_ADMIN_ENABLED, intent);
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        SystemEventObserver.notifySubscriber(SystemEventObserver.EVENT_DEVICE_ADMIN_DISABLED, intent);
    }

    @Override
    public void onPasswordChanged(Context context, Intent intent) {
        SystemEventObserver.notifySubscriber(SystemEventObserver.EVENT_DEVICE_ADMIN_PASSWORD_CHANGED, intent);
    }
}
