/*
 * Creates and opens the app's SQLite file through ORMLite. onCreate builds the locations table
 * once for a fresh file, and getLocationsDao hands out a single, lazily made DAO for LocationsDao
 * rows.
 */
package com.ixdero.client.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The app's database. It holds the phone locations.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "ixdero.db";
	/**
	 * Raising this makes the platform call onUpgrade with the old and new numbers for existing
	 * files.
	 */
	private static final int DATABASE_VERSION = 1;

	private RuntimeExceptionDao<LocationsDao, String> locationsDao;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, LocationsDao.class);
		} catch (SQLException e) {
			// onCreate cannot throw the checked SQLException, so it is wrapped.
			throw new RuntimeException("Unable to create the locations table", e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		// Version 1 is the only version so far: there is nothing to upgrade from.
	}

	public RuntimeExceptionDao<LocationsDao, String> getLocationsDao() {
		if (locationsDao == null) {
			// The RuntimeExceptionDao rethrows SQLException unchecked.
			locationsDao = getRuntimeExceptionDao(LocationsDao.class);
		}
		return locationsDao;
	}
}
