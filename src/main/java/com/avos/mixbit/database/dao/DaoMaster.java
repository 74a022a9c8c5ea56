/*
 * Creates the schema and hands out DaoSessions. DevOpenHelper opens the database file, creates
 * both tables on first use and passes version changes to DaoUtils. A DaoMaster built on the opened
 * database registers both DAOs and gives each new session the shared configuration map.
 */
package com.avos.mixbit.database.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.avos.mixbit.database.dao.utils.DaoUtils;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/** 
 * Master of DAO (schema version 4): knows all DAOs.
*/
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to SQLiteOpenHelper, so a file stored at a lower version triggers onUpgrade when
     * opened: a file at version 3 calls DaoUtils.onUpgrade(db, 3, 4).
     */
    public static final int SCHEMA_VERSION = 4;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        ProjectDao.createTable(db, ifNotExists);
        ClipDao.createTable(db, ifNotExists);
    }

    /** Keeps the data on upgrade: DaoUtils adds the columns newer schemas gained. */
    public static class DevOpenHelper extends SQLiteOpenHelper {

        public DevOpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            createAllTables(db, false);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            DaoUtils.onUpgrade(db, oldVersion, newVersion);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(ProjectDao.class);
        registerDaoClass(ClipDao.class);
    }
    
    public DaoSession newSession() {
        // With Session scope, loading the same row twice within one session returns the same
        // object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
