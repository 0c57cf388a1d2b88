/*
 * Builds the session's DAO from the master's registered config, cloning that config so each
 * session has its own identity scope, and registers the DAO for the entity class.
 */
package com.calrelix.emdm.database;

import android.database.sqlite.SQLiteDatabase;

import com.calrelix.emdm.database.entity.AllowApps;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * Holds the DAOs of one session, in the form greenDAO's generator writes.
 */
public class DaoSession extends AbstractDaoSession {

    private final AllowAppsDao allowAppsDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type,
            Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);

        // The clone keeps sessions from sharing one cache; get returns null, and the call throws
        // NullPointerException, if AllowAppsDao was not registered in the map.
        DaoConfig allowAppsDaoConfig = daoConfigMap.get(AllowAppsDao.class).clone();
        allowAppsDaoConfig.initIdentityScope(type);

        allowAppsDao = new AllowAppsDao(allowAppsDaoConfig, this);

        registerDao(AllowApps.class, allowAppsDao);
    }

    public AllowAppsDao getAllowAppsDao() {
        return allowAppsDao;
    }
}
