/*
 * Concrete Application subclass that wires UsmApp's annotated members. onCreate stores INSTANCE_,
 * then init_ fetches the device service and a DatabaseHelper and asks it for one DAO per entity.
 * Only afterward does it call UsmApp.onCreate, so those fields are already set when UsmApp.init
 * runs. init is overridden to hand UsmApp.init to BackgroundExecutor instead of running it on the
 * calling thread.
 */
package org.brironex.usm;

import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;

import lombok.Data;

import org.androidannotations.api.BackgroundExecutor;
import org.brironex.usm.dao.DatabaseHelper;
import org.brironex.usm.deviceInteraction.services.DeviceInteractionService_;
import org.brironex.usm.models.AnglesDataEntity;
import org.brironex.usm.models.BoreholeEntity;
import org.brironex.usm.models.DeviceEntity;
import org.brironex.usm.models.MeasurementEntity;
import org.brironex.usm.models.ProjectEntity;
import org.brironex.usm.models.TwistingDataEntity;
import org.brironex.usm.models.UserEntity;

@Data
public final class UsmApp_
    extends UsmApp {
    /**
     * Set in onCreate or replaced by setForTesting; this field is separate from UsmApp.instance.
     */
    private static UsmApp INSTANCE_;

    /**
     * OpenHelperManager supplies the helper whose getDao creates every DAO below.
     */
    private DatabaseHelper databaseHelper_;

    public static UsmApp getInstance() {
        return INSTANCE_;
    }

    /**
     * Changes only what this class's getInstance returns, not UsmApp.getInstance.
     */
    public static void setForTesting(UsmApp application) {
        INSTANCE_ = application;
    }

    @Override
    public void onCreate() {
        INSTANCE_ = this;
        init_();
        // Runs last, so UsmApp.onCreate and its init call see the injected fields.
        super.onCreate();
    }

    private void init_() {
        bluetoothService = DeviceInteractionService_.getInstance_(this);
        databaseHelper_ = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        // Each DAO has its own try block, so one failing entity logs an error and stays null while
        // the rest are still created.
        try {
            boreholeDao = databaseHelper_.getDao(BoreholeEntity.class);
        } catch (SQLException e) {
            Log.e("UsmApp_", "Could not create DAO boreholeDao", e);
        }
        try {
            projectDao = databaseHelper_.getDao(ProjectEntity.class);
        } catch (SQLException e) {
            Log.e("UsmApp_", "Could not create DAO projectDao", e);
        }
        try {
            userDao = databaseHelper_.getDao(UserEntity.class);
        } catch (SQLException e) {
            Log.e("UsmApp_", "Could not create DAO userDao", e);
        }
        try {
            deviceDao = databaseHelper_.getDao(DeviceEntity.class);
        } catch (SQLException e) {
            Log.e("UsmApp_", "Could not create DAO deviceDao", e);
        }
        try {
            measurementDao = databaseHelper_.getDao(MeasurementEntity.class);
        } catch (SQLException e) {
            Log.e("UsmApp_", "Could not create DAO measurementDao", e);
        }
        try {
            measurementDataDao = databaseHelper_.getDao(AnglesDataEntity.class);
        } catch (SQLException e) {
            Log.e("UsmApp_", "Could not create DAO measurementDataDao", e);
        }
        try {
            twistingDataDao = databaseHelper_.getDao(TwistingDataEntity.class);
        } catch (SQLException e) {
            Log.e("UsmApp_", "Could not create DAO twistingDataDao", e);
        }
    }

    @Override
    void init() {
        // Queued with a zero delay, so it starts as soon as the executor picks it up.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    UsmApp_.super.init();
                } catch (Throwable e) {
                    // Any Throwable goes to the default uncaught handler for the worker thread, so
                    // it is treated like an uncaught crash there instead of vanishing inside the
                    // executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}
