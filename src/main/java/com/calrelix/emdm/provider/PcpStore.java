/*
 * Content provider backed by a single SQLite table of contacts. Every operation goes to that table
 * whatever URI is passed. Each write is followed by a change notification on the contacts URI,
 * which is also the notification URI set on every query cursor, so observers and open cursors
 * learn of inserts, updates and deletes. The helper opens the database lazily and creates the
 * table on first use.
 */
package com.calrelix.emdm.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The allowed contacts (name, phone_1, is_emergency 0/1). Every change notifies
 * CONTENT_URI_ALL_CONTACTS.
 */
public class PcpStore extends ContentProvider {

    private static final String AUTHORITY = "com.jinyuc.pcp.child.pcpstore";
    public static final Uri CONTENT_URI_ALL_CONTACTS = Uri.parse("content://" + AUTHORITY + "/contacts");

    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_PHONE_1 = "phone_1";
    public static final String COLUMN_IS_EMERGENCY = "is_emergency";

    private static final String DB_NAME = "pcpstore.db";
    private static final String TABLE_CONTACTS = "contacts";

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        // Schema version 1; the table is created the first time a readable or writable database is
        // requested, not when the provider starts.
        mHelper = new SQLiteOpenHelper(getContext(), DB_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // _id autoincrements, and is_emergency falls back to 0 when an insert leaves it
                // out.
                db.execSQL("CREATE TABLE " + TABLE_CONTACTS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + COLUMN_NAME + " TEXT, " + COLUMN_PHONE_1 + " TEXT, " + COLUMN_IS_EMERGENCY + " INTEGER DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = mHelper.getReadableDatabase().query(TABLE_CONTACTS, projection,
                selection, selectionArgs, null, null, sortOrder);
        // Ties the cursor to the same URI that notifyChange uses, so a loader or observer holding
        // it is told of later writes.
        cursor.setNotificationUri(getContext().getContentResolver(), CONTENT_URI_ALL_CONTACTS);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // The same directory type is returned for every URI.
        return "vnd.android.cursor.dir/vnd." + AUTHORITY + ".contact";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mHelper.getWritableDatabase().insert(TABLE_CONTACTS, null, values);
        notifyChange();
        // SQLiteDatabase.insert returns -1 on failure, so in that case the URI ends in -1; the
        // notification is sent either way.
        return ContentUris.withAppendedId(CONTENT_URI_ALL_CONTACTS, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().delete(TABLE_CONTACTS, selection, selectionArgs);
        notifyChange();
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().update(TABLE_CONTACTS, values, selection, selectionArgs);
        notifyChange();
        return count;
    }

    private void notifyChange() {
        Context context = getContext();
        context.getContentResolver().notifyChange(CONTENT_URI_ALL_CONTACTS, null);
    }
}
