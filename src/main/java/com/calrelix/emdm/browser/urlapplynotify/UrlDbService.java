/*
 * Wraps one SQLiteOpenHelper that creates the url_apply table at version 1. Adds insert rows and
 * the clear removes all of them; no read method is defined here. Duplicate websites are not
 * merged, because the table has no unique constraint and each add makes a new row with an
 * autoincrement _id.
 */
package com.calrelix.emdm.browser.urlapplynotify;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Websites the child applied for, with their audit state, in the SQLite table url_apply of
 * url_apply.db.
 */
public class UrlDbService {

    private static final String DB_NAME = "url_apply.db";
    private static final String TABLE = "url_apply";

    private UrlDbHelper mHelper;

    public UrlDbService(Context pContext) {
        // Keeps the application context, so the helper does not hold on to an activity.
        mHelper = new UrlDbHelper(pContext.getApplicationContext());
    }

    /** Stores one website; isApproved is 0 applying, 1 approved, 2 refused. */
    public void addUrlOfApply(String pWebsiteAddress, String pWebsiteName, int pIsApproved) {
        ContentValues values = new ContentValues();
        values.put("website_address", pWebsiteAddress);
        values.put("website_name", pWebsiteName);
        values.put("is_approved", pIsApproved);
        // Each call gets the writable database, which is created through onCreate on first use.
        mHelper.getWritableDatabase().insert(TABLE, null, values);
    }

    /** Deletes every stored website. */
    public void removeWebSiteData() {
        // A null where clause and null arguments delete every row; because of AUTOINCREMENT, new
        // _id values keep rising after the delete.
        mHelper.getWritableDatabase().delete(TABLE, null, null);
    }

    private static class UrlDbHelper extends SQLiteOpenHelper {

        UrlDbHelper(Context pContext) {
            super(pContext, DB_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " website_address TEXT, website_name TEXT, is_approved INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
