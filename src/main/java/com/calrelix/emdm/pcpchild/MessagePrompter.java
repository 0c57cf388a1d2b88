/*
 * Singleton whose handler exists only between init and release; promptMessage posts a toast
 * runnable through it. All three methods lock the instance, so a release cannot interleave with a
 * post.
 */
package com.calrelix.emdm.pcpchild;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.calrelix.pekallandroidutility.Application.UtilApplication;

/**
 * Shows messages to the child as long toasts on the main thread, from any thread. Active between
 * init and release (PcpService's start and stop); messages outside that time are dropped.
 */
public class MessagePrompter {
    private static MessagePrompter sInstance;

    private Handler mHandler;

    public static synchronized MessagePrompter getInstance() {
        if (sInstance == null) {
            sInstance = new MessagePrompter();
        }
        return sInstance;
    }

    public synchronized void init() {
        if (mHandler == null) {
            // Repeated init calls keep the existing handler.
            mHandler = new Handler(Looper.getMainLooper());
        }
    }

    public synchronized void release() {
        if (mHandler != null) {
            // Also drops toasts already posted but not yet shown.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }

    public synchronized void promptMessage(final String message) {
        if (mHandler == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Uses the application context, since the caller may have no activity.
                Toast.makeText(UtilApplication.getUtilApplication(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
