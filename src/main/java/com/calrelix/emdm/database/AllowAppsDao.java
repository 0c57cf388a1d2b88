/*
 * Maps AllowApps objects to rows of ALLOW_APPS for greenDAO. createTable and dropTable build the
 * SQL, bindValues fills an insert statement by position, and readKey and the two readEntity
 * methods turn cursor rows back into objects. The column order 0 _id, 1 APP_NAME, 2 PACKAGE_NAME
 * must agree across Properties, the CREATE statement, the bind indexes (one higher) and the cursor
 * offsets.
 */
package com.calrelix.emdm.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.calrelix.emdm.database.entity.AllowApps;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * DAO for table ALLOW_APPS, in the form greenDAO's generator writes.
 */
public class AllowAppsDao extends AbstractDao<AllowApps, Long> {

    public static final String TABLENAME = "ALLOW_APPS";

    /**
     * Properties of entity AllowApps. Can be used for QueryBuilder and for referencing column
     * names.
     */
    public static class Properties {
        /**
         * The ordinal is the column's position; true marks the primary key, whose SQL name is _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property AppName = new Property(1, String.class, "appName", false, "APP_NAME");
        public final static Property PackageName = new Property(2, String.class, "packageName", false, "PACKAGE_NAME");
    }

    public AllowAppsDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, the statement begins CREATE TABLE IF NOT EXISTS "ALLOW_APPS".
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"ALLOW_APPS\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "\"APP_NAME\" TEXT," +
                "\"PACKAGE_NAME\" TEXT);");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ALLOW_APPS\"";
        db.execSQL(sql);
    }

    /**
     * Always a modifiable list: greenDAO gives an immutable empty one for an empty table, and the
     * keyguard adds its browser entry to the result.
     */
    @Override
    public List<AllowApps> loadAll() {
        return new ArrayList<>(super.loadAll());
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, AllowApps entity) {
        // Clears earlier bindings, because the statement is reused and a null field would
        // otherwise keep the previous entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // Bind indexes are one-based, so _id is bound at 1 while its cursor offset is 0; a
            // null id is left unbound, so SQLite assigns the next rowid.
            stmt.bindLong(1, id);
        }
        String appName = entity.getAppName();
        if (appName != null) {
            stmt.bindString(2, appName);
        }
        String packageName = entity.getPackageName();
        if (packageName != null) {
            stmt.bindString(3, packageName);
        }
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor, so joined queries can place
        // them later in the row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    protected AllowApps readEntity(Cursor cursor, int offset) {
        return new AllowApps(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1),
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
    }

    @Override
    protected void readEntity(Cursor cursor, AllowApps entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setAppName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPackageName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
    }

    @Override
    protected Long updateKeyAfterInsert(AllowApps entity, long rowId) {
        // Stores the rowid SQLite chose back into the entity, so a new AllowApps has its id after
        // insert.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(AllowApps entity) {
        return entity == null ? null : entity.getId();
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
