/*
 * Opens the SQLite database usm.db at schema version 3 through OrmLite, creating seven entity
 * tables and two system users on first open, and hands out lazily cached DAOs for six of those
 * entities. Upgrades rebuild the schema from scratch: each version step up to 13 drops every table
 * and reruns onCreate, so stored rows do not survive an upgrade. SQL failures during create, drop
 * or upgrade are logged and rethrown as RuntimeException, which stops the open.
 */
package org.brironex.usm.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import org.brironex.usm.models.AnglesDataEntity;
import org.brironex.usm.models.BoreholeEntity;
import org.brironex.usm.models.DeviceEntity;
import org.brironex.usm.models.MeasurementEntity;
import org.brironex.usm.models.ProjectEntity;
import org.brironex.usm.models.TwistingDataEntity;
import org.brironex.usm.models.UserEntity;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper{

	public static final String DATABASE_NAME = "usm.db";
	/**
	 * Raising this value makes the next open call onUpgrade with the old and new numbers, and
	 * onUpgrade handles version steps only up to 13.
	 */
	private static final int DATABASE_VERSION = 3;
	/**
	 * Absolute file path, resolved by the constructor through Context.getDatabasePath for usm.db.
	 */
	private String databasePath = "";

	/**
	 * Each DAO cache is filled by its getter on first use and reused afterwards; close() resets
	 * userDao.
	 */
	private Dao<UserEntity, Integer> userDao = null;
	private Dao<ProjectEntity, Integer> projectDao = null;
	private Dao<BoreholeEntity, Integer> boreholeDao = null;
	private Dao<MeasurementEntity, Integer> measurementDao = null;
	private Dao<AnglesDataEntity, Integer> measurementDataDao = null;
	private Dao<DeviceEntity, Integer> deviceDao = null;

	public String getDatabasePath(){
		return this.databasePath;
	}

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        databasePath = context.getDatabasePath(DATABASE_NAME).getPath();
    }

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        Log.i(DatabaseHelper.class.getName(), "onCreate");
        // Tables are created before the user rows are inserted because the inserts need the user
        // table, and any table failure throws before the inserts are reached.
        try {

			TableUtils.createTable(connectionSource, UserEntity.class);
			TableUtils.createTable(connectionSource, ProjectEntity.class);
			TableUtils.createTable(connectionSource, BoreholeEntity.class);
			TableUtils.createTable(connectionSource, MeasurementEntity.class);
			TableUtils.createTable(connectionSource, AnglesDataEntity.class);
			TableUtils.createTable(connectionSource, TwistingDataEntity.class);
			TableUtils.createTable(connectionSource, DeviceEntity.class);

        } catch (SQLException e) {
            Log.e(getClass().getName(), "Can't create database", e);
            throw new RuntimeException(e);
        }

        // system users
        try {
            // Seeds the two system users; since onUpgrade reruns onCreate after dropping the
            // tables, these rows are recreated on every upgrade as well.
            getUserDao().create(new UserEntity("admin", "Администратор", ""));
            getUserDao().create(new UserEntity("user", "Пользователь", ""));
        } catch (SQLException ex){
            Log.e(getClass().getName(), ex.getMessage());
            throw new RuntimeException(ex);
        }

    }

    public void dropDatabase(ConnectionSource connectionSource) {
        // Drops the same seven tables that onCreate creates, with the ignore-errors flag set so a
        // table that does not exist raises no error; other SQL failures surface as
        // RuntimeException.
        try {
            TableUtils.dropTable(connectionSource, UserEntity.class, true);
            TableUtils.dropTable(connectionSource, ProjectEntity.class, true);
            TableUtils.dropTable(connectionSource, BoreholeEntity.class, true);
            TableUtils.dropTable(connectionSource, MeasurementEntity.class, true);
			TableUtils.dropTable(connectionSource, AnglesDataEntity.class, true);
			TableUtils.dropTable(connectionSource, TwistingDataEntity.class, true);
            TableUtils.dropTable(connectionSource, DeviceEntity.class, true);
		} catch (SQLException ex) {
			Log.e(getClass().getName(), "Can't create database", ex);
			throw new RuntimeException(ex);
		}
	}

    @Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    	// Walks the versions one at a time from oldVersion+1 to newVersion. Example: going from 1
    	// to 3 runs the rebuild for step 2 and again for step 3, ending with empty tables plus the
    	// system users. A step above 13 reaches default and fails the open with RuntimeException.
    	// The loop does nothing when oldVersion is not below newVersion.
    	if (oldVersion < newVersion)
    		for (int version = oldVersion+1; version <= newVersion; version++){
		    	try {
			        switch (version) {
			        	case 1:
			        	case 2:
			             case 3:
			             case 4:
			             case 5:
			             case 6:
			             case 7:
			             case 8:
			             case 9:
			             case 10:
			             case 11:
			             case 12:
			             case 13:
			            	 dropDatabase(connectionSource);
                             onCreate(db, connectionSource);
			             break;

			        default:

			            throw new SQLException(String.format("Error upgrading database from %d version to %d: not implemented!", oldVersion, newVersion));
			        }
                } catch (SQLException ex) {
                    Log.e(getClass().getName(), "Can't create database", ex);
                    throw new RuntimeException(ex);
                }
    		}
	}

	/**
	 * Builds the DAO through OrmLite's getDao on the first call and returns the cached instance
	 * afterwards; the getters below follow the same pattern.
	 */
	public Dao<UserEntity, Integer> getUserDao() throws SQLException{
    	if(userDao == null)
			userDao = getDao(UserEntity.class);

    	return userDao;
	}

    public Dao<ProjectEntity, Integer> getProjectDao() throws SQLException{
    	if(projectDao == null)
			projectDao = getDao(ProjectEntity.class);

    	return projectDao;
	}

	public Dao<BoreholeEntity, Integer> getBoreholeDao() throws SQLException{
    	if(boreholeDao == null)
			boreholeDao = getDao(BoreholeEntity.class);

    	return boreholeDao;
	}

	public Dao<MeasurementEntity, Integer> getMeasurementDao() throws SQLException{
    	if(measurementDao == null)
			measurementDao = getDao(MeasurementEntity.class);

    	return measurementDao;
	}

	public Dao<AnglesDataEntity, Integer> getMeasurementDataDao() throws SQLException{
		if(measurementDataDao == null)
			measurementDataDao = getDao(AnglesDataEntity.class);

		return measurementDataDao;
	}

	public Dao<DeviceEntity, Integer> getDeviceDao() throws SQLException{
		if(deviceDao == null)
			deviceDao = getDao(DeviceEntity.class);

		return deviceDao;
	}

	@Override
	public void close() {
		super.close();
        userDao = null;
	}

}
