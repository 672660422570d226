/*
 * Opens the app's SQLite database through OrmLite, creating six entity tables on first install and
 * applying schema changes on upgrade. Callers get typed DAOs from the getter methods, each made on
 * first request and kept in a field for later calls. Closing the helper clears some of those
 * cached DAOs before the underlying connection is released.
 */
package com.drabevex.binscan.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.drabevex.binscan.R;
import com.drabevex.binscan.entity.Bin;
import com.drabevex.binscan.entity.BinRequest;
import com.drabevex.binscan.entity.Property;
import com.drabevex.binscan.entity.PropertyComment;
import com.drabevex.binscan.entity.SystemPrefs;
import com.drabevex.binscan.entity.Tenant;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "adilamtechbinscan.db";
	/**
	 * Raising this makes Android call onUpgrade with the stored version as oldVersion.
	 */
	private static final int DATABASE_VERSION = 3;

	private Dao<Property, Long> mPropertyDao = null;
	private Dao<Bin, Long> mBinDao = null;
	private Dao<BinRequest, Long> mBinRequestDao = null;
	private Dao<PropertyComment, Long> mCommentDao;
	private Dao<Tenant, Long> mTenantDao;
	private Dao<SystemPrefs, Long> mSystemPrefsDao;

	public DatabaseHelper(Context context) {
		// The raw resource gives OrmLite the table configuration, so it does not have to read
		// entity annotations by reflection at startup.
		super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		// Runs only when no database file exists yet. Any table failure is rethrown unchecked, so
		// the helper never opens with only some of the tables.
		try {
			TableUtils.createTable(connectionSource, Property.class);
			TableUtils.createTable(connectionSource, BinRequest.class);
			TableUtils.createTable(connectionSource, Bin.class);
			TableUtils.createTable(connectionSource, PropertyComment.class);
			TableUtils.createTable(connectionSource, Tenant.class);
			TableUtils.createTable(connectionSource, SystemPrefs.class);
		} catch (SQLException e) {
			throw new RuntimeException(e);

		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {

		// A database created before version 2 gets the bin.property_id index. IF NOT EXISTS keeps
		// the statement harmless if the index is already there. For example, an upgrade from 1 to
		// 3 runs this block, while an upgrade from 2 to 3 changes nothing.
		if (oldVersion < 2) {
			try {
				String sql = "CREATE INDEX IF NOT EXISTS 'bin_property_id_idx' \n" +
						"ON 'bin' ('property_id');";
				sqLiteDatabase.execSQL(sql);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

	}


	/**
	 * Each DAO getter builds its DAO once with getDao and then returns the cached field on later
	 * calls.
	 */
	public Dao<Property, Long> getPropertyDao() throws SQLException {
		if (mPropertyDao == null) {
			mPropertyDao = getDao(Property.class);
		}
		return mPropertyDao;
	}

	public Dao<Bin, Long> getBinDao() throws SQLException {
		if (mBinDao == null) {
			mBinDao = getDao(Bin.class);
		}
		return mBinDao;
	}

	public Dao<BinRequest, Long> getBinRequestDao() throws SQLException {
		if (mBinRequestDao == null) {
			mBinRequestDao = getDao(BinRequest.class);
		}
		return mBinRequestDao;
	}

	public Dao<PropertyComment, Long> getCommentDao() throws SQLException {
		if (mCommentDao == null) {
			mCommentDao = getDao(PropertyComment.class);
		}
		return mCommentDao;
	}

	public Dao<Tenant, Long> getTenantDao() throws SQLException {
		if (mTenantDao == null) {
			mTenantDao = getDao(Tenant.class);
		}
		return mTenantDao;
	}

	public Dao<SystemPrefs, Long> getSystemPrefsDao() throws SQLException {
		if (mSystemPrefsDao == null) {
			mSystemPrefsDao = getDao(SystemPrefs.class);
		}
		return mSystemPrefsDao;
	}

	@Override
	public void close() {
		mPropertyDao = null;
		mBinDao = null;
		super.close();
	}

}
