/*
 * Lazy singleton guarded by the class lock: the first getInstances opens pcp_child.db for writing
 * through DevOpenHelper and keeps one DaoSession, which later calls share.
 */
package com.calrelix.emdm.database;

import android.content.Context;

/**
 * Opens the app's greenDAO database once per process and hands out its session.
 */
public class DataBaseOpenHelper {

    private static final String DB_NAME = "pcp_child.db";

    private static DataBaseOpenHelper sInstance;

    private final Context mContext;
    private final DaoSession mSession;

    private DataBaseOpenHelper(Context context) {
        mContext = context.getApplicationContext();
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(mContext, DB_NAME, null);
        // getWritableDatabase creates or upgrades the file here, on the calling thread, so the
        // first call may block.
        mSession = new DaoMaster(helper.getWritableDatabase()).newSession();
    }

    public static synchronized DataBaseOpenHelper getInstances(Context context) {
        // Opened again only when the application object changes (a new process or test run).
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new DataBaseOpenHelper(context);
        }
        return sInstance;
    }

    public DaoSession getSession() {
        // Returns the same session object for the whole life of the instance.
        return mSession;
    }
}
