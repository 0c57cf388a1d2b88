/*
 * Wraps a receiver registered at run time: register stores the callback and subscribes, onReceive
 * maps the reason extra to one of two kinds, and unregister unsubscribes. register must come
 * before any broadcast, since onReceive uses the callback directly.
 */
package com.calrelix.emdm.pcpchild;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Listens for ACTION_CLOSE_SYSTEM_DIALOGS and tells the callback why the dialogs were closed,
 * taken from the broadcast's "reason" extra.
 */
public class CloseSystemDialogReceiver extends BroadcastReceiver {
    private static final String EXTRA_REASON = "reason";
    /**
     * Only this exact reason counts as recent apps; any other value, or none, gives TYPE_OTHER.
     */
    private static final String REASON_RECENT_APPS = "recentapps";

    private OnCloseSystemDialogCallback mCallback;

    public interface OnCloseSystemDialogCallback {
        enum CloseType {
            TYPE_RECENT_APP,
            TYPE_OTHER
        }

        void onCloseSystemDialog(CloseType closeType);
    }

    public void register(Context context, OnCloseSystemDialogCallback callback) {
        // Set before registering, so a broadcast that arrives at once already finds the callback.
        mCallback = callback;
        context.registerReceiver(this, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    public void unregister(Context context) {
        // Needs the same context used in register; unregistering a receiver that is not registered
        // makes Android throw IllegalArgumentException.
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // equals is called on the constant, so a missing reason just fails the match instead of
        // throwing.
        mCallback.onCloseSystemDialog(REASON_RECENT_APPS.equals(intent.getStringExtra(EXTRA_REASON))
                ? OnCloseSystemDialogCallback.CloseType.TYPE_RECENT_APP
                : OnCloseSystemDialogCallback.CloseType.TYPE_OTHER);
    }
}
