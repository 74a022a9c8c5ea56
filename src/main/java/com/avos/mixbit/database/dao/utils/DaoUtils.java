/*
 * Brings an older schema up to date by adding columns with ALTER TABLE. The checks in `onUpgrade`
 * are cumulative and are not exclusive branches: version 1 gets ORIGIN, THUMBNAIL_INDEX and
 * IDENTITIES; version 3 gets only IDENTITIES; version 4 or above gets nothing.
 */
package com.avos.mixbit.database.dao.utils;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DaoUtils {
	
	/**
	 * Returns true when at least one column was added, so a caller can tell that no step applied;
	 * `newVersion` is used only in the log text.
	 */
	public static boolean onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		boolean ret = false;
		if (oldVersion <= 1) {
			Log.i("greenDAO", 
					"Upgrading schema from version " + oldVersion 
					+ " to " + newVersion 
					+ " by add colume ORIGIN to table CLIP.");
			DaoUtils.addOriginColumnToClipTable(db);
			ret = true;
		}
		if (oldVersion <= 2) {
			Log.i("greenDAO", 
					"Upgrading schema from version " + oldVersion 
					+ " to " + newVersion 
					+ " by add colume THUMBNAIL_INDEX to table PROJECT.");
			DaoUtils.addThumbnailIndexColumnToProjectTable(db);
			ret = true;
		}
		if (oldVersion <= 3) {
			Log.i("greenDAO", 
					"Upgrading schema from version " + oldVersion 
					+ " to " + newVersion 
					+ " by add colume IDENTITIES to table PROJECT.");
			DaoUtils.addIdentitiesToProjectTable(db);
			ret = true;
		}
		return ret;
	}
	
	public static void addOriginColumnToClipTable(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE 'CLIP' " +
				        		"ADD 'ORIGIN' TEXT;");
	}
	
	public static void addThumbnailIndexColumnToProjectTable(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE 'PROJECT' " +
                        "ADD 'THUMBNAIL_INDEX' INTEGER;");
	}

    public static void addIdentitiesToProjectTable(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE 'PROJECT' " +
                "ADD 'IDENTITIES' TEXT;");
    }
}
