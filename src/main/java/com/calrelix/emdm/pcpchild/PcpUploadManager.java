/*
 * A gate in front of Transaction: init and release flip a flag, and addTask turns a Bean into an
 * upload form request only while the flag is set. Every method locks the singleton, so the flag is
 * always read consistently.
 */
package com.calrelix.emdm.pcpchild;

import android.content.Context;
import android.util.Log;

import com.calrelix.emdm.pcp.bean.Bean;
import com.calrelix.http.control.FormTransInfo;
import com.calrelix.http.control.Transaction;
import com.calrelix.http.result.bean.ResultBean;

/**
 * Uploads for the MDM server. Between init and release each Bean is queued on Transaction, which
 * posts it, in order and off the main thread, to /child/v2/upload (deviceUuid, type, content).
 * Tasks added outside that time are dropped. A failed post is not retried.
 */
public class PcpUploadManager {
    private static final String TAG = "PcpUploadManager";

    private static PcpUploadManager sInstance;

    /**
     * false until init, and set back to false by release.
     */
    private boolean mInitialised;

    /**
     * The server URL and device id come from Configuration, so the context is not kept.
     */
    public static synchronized PcpUploadManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PcpUploadManager();
        }
        return sInstance;
    }

    public synchronized void init() {
        mInitialised = true;
    }

    public synchronized void addTask(Bean bean) {
        if (!mInitialised || bean == null) {
            // Null beans are dropped as well; the log shows the Bean's toString.
            Log.w(TAG, "upload dropped: " + bean);
            return;
        }
        // No handler is given, so nothing here waits for or reads the answer; keyIndex is 0.
        Transaction.enqueueTransInfo(new FormTransInfo(null, 0, "/child/v2/upload", ResultBean.class,
                "type", bean.getType(), "content", bean.toJson()));
    }

    public synchronized void release() {
        mInitialised = false;
    }
}
