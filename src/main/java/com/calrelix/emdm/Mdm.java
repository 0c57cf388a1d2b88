/*
 * Builds requests to the MDM server as FormTransInfo objects and hands them to Transaction's
 * queue. Each request carries a keyIndex, a path, the class its answer is parsed into and its form
 * fields as name-value pairs. Both the Mdm instance and the upload helper are lazy singletons
 * created under the class lock.
 */
package com.calrelix.emdm;

import android.os.Handler;

import com.calrelix.http.bean.UrlNotifyBean;
import com.calrelix.http.control.FormTransInfo;
import com.calrelix.http.control.Transaction;
import com.calrelix.http.result.bean.ResultBean;
import com.calrelix.http.result.bean.WebsiteMaxAuditTimeResultBean;

/**
 * The app's requests to the MDM server beyond registration. Each is a TransInfo run by
 * Transaction; its TransResult goes to the given handler (none when the handler is null).
 */
public class Mdm {

    /** keyIndex of the website apply list answer */
    public static final int KEY_APPLY_WEBSITE_LIST = 35;
    /** keyIndex of the website max audit time answer */
    public static final int KEY_WEBSITE_MAX_AUDIT_TIME = 36;
    private static final int KEY_CLASS_TIME_STATUS = 37;
    private static final int KEY_UPLOAD = 38;

    private static Mdm sInstance;
    private static UploadInfoThread sUploadInfoThread;

    /**
     * Lazy singleton; synchronized on the class, so concurrent first calls still share one
     * instance.
     */
    public static synchronized Mdm getInstance() {
        if (sInstance == null) {
            sInstance = new Mdm();
        }
        return sInstance;
    }

    /**
     * Uses the same lazy pattern and the same Mdm class lock, so it and getInstance never run at
     * the same time.
     */
    public static synchronized UploadInfoThread getUploadInfoThread() {
        if (sUploadInfoThread == null) {
            sUploadInfoThread = new UploadInfoThread();
        }
        return sUploadInfoThread;
    }

    /** Same request as Transaction.getBindingInfo. */
    public void getBindingInfo(Handler pHandler) {
        Transaction.getBindingInfo(pHandler);
    }

    /**
     * Asks for the websites the child applied for whose audit state is one of pStates
     * (0 applying, 1 approved, 2 refused); the answer is a UrlNotifyBean.
     */
    public void queryApplyWebsiteList(Handler pHandler, int[] pStates) {
        // Joins the states with commas: {0, 1} becomes "0,1" and {2} becomes "2". A null array
        // throws NullPointerException at the loop.
        StringBuilder states = new StringBuilder();
        for (int state : pStates) {
            // The comma goes before every state except the first, so there is no trailing
            // separator.
            if (states.length() > 0) {
                states.append(',');
            }
            states.append(state);
        }
        // The trailing arguments are form fields in name, value order.
        Transaction.enqueueTransInfo(new FormTransInfo(pHandler, KEY_APPLY_WEBSITE_LIST,
                "/child/v2/website/apply_list", UrlNotifyBean.class, "states", states.toString()));
    }

    /** Asks when the parent last audited a website; the answer is a WebsiteMaxAuditTimeResultBean. */
    public void getWebsiteMaxAuditTime(Handler pHandler) {
        Transaction.enqueueTransInfo(new FormTransInfo(pHandler, KEY_WEBSITE_MAX_AUDIT_TIME,
                "/child/v2/website/max_audit_time", WebsiteMaxAuditTimeResultBean.class));
    }

    /** Reports the class-time state: 1 in class, 0 out of class. */
    public void uploadClassTimeStatus(Handler pHandler, int pStatus) {
        // The int is sent as its decimal text, so 1 goes as "1"; its range is not checked.
        Transaction.enqueueTransInfo(new FormTransInfo(pHandler, KEY_CLASS_TIME_STATUS,
                "/child/v2/class_time/status", ResultBean.class, "status", String.valueOf(pStatus)));
    }

    /**
     * Uploads queued JSON logs to the server, one after another on the transaction thread,
     * without waiting for the answer.
     */
    public static class UploadInfoThread {

        public void addNewJsonTask(String pJson) {
            // With a null handler the result is dropped. The JSON string goes unchanged in the
            // "content" field, next to the field "type" with the value "log".
            Transaction.enqueueTransInfo(new FormTransInfo(null, KEY_UPLOAD, "/child/v2/upload",
                    ResultBean.class, "type", "log", "content", pJson));
        }
    }
}
