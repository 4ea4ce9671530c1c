/*
 * Reads, writes and deletes measurements and their angle data rows through the DAOs held by the
 * application object. Saving fills in the current user and date when missing, inserts the
 * measurement, then sorts its data and writes each row linked to it. Deleting removes data rows
 * before the measurement rows. Each checked database write must touch exactly one row, otherwise
 * SQLException is raised with the common database error text. Read methods return measurements
 * newest first, except the adapter list, which is oldest first.
 */
package org.brironex.usm.services;

import android.content.Context;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.brironex.usm.R;
import org.brironex.usm.UsmApp;
import org.brironex.usm.models.AnglesDataEntity;
import org.brironex.usm.models.BoreholeEntity;
import org.brironex.usm.models.MeasurementEntity;
import org.brironex.usm.ui.adapters.PairAdapter;

@EBean(scope = EBean.Scope.Singleton)
public class MeasurementsService {

    /**
     * The measurement is inserted before its data rows are written, since each row is linked to it
     * through setMeasurement; a throw partway leaves the rows already written in place.
     */
    public void saveMeasurement(MeasurementEntity entity) throws SQLException {
        //user
        if (entity.getUser() == null) {
            entity.setUser(usersService.getCurrentUser());
        }

        //date
        if (entity.getDate() == null) {
            entity.setDate(new Date());
        }

        //create measurement
        if (app.getMeasurementDao().create(entity) != 1) {
            throw new SQLException(app.str(R.string.msg_error_db));
        }

        //отсортируем данные и создадим коллекицию
        List<AnglesDataEntity> sortedData = new ArrayList(entity.getData());
        Collections.sort(sortedData);

        ForeignCollection<AnglesDataEntity> data = app.getMeasurementDao().
                getEmptyForeignCollection("data");

        data.addAll(sortedData);
        entity.setData(data);

        //create measurement refs
        if (app.getMeasurementDao().createOrUpdate(entity).getNumLinesChanged() != 1) {
            throw new SQLException(app.str(R.string.msg_error_db));
        }

        for (AnglesDataEntity item : entity.getData()) {
            item.setMeasurement(entity);
            if (app.getMeasurementDataDao().createOrUpdate(item).getNumLinesChanged() != 1) {
                throw new SQLException(app.str(R.string.msg_error_db));
            }
        }
    }

    /**
     * Gives the latest measurement by date for the borehole; queryForFirst returns null when the
     * borehole has none.
     */
    public MeasurementEntity getLastByBoreholeId(Long boreholeId) throws SQLException {
        QueryBuilder<MeasurementEntity, Long> q = app.getMeasurementDao().queryBuilder();
        q.where().eq("borehole_id", boreholeId);
        q.orderBy("date", false);
        return q.queryForFirst();
    }

    public List<MeasurementEntity> getByIds(Collection<Long> ids) throws SQLException {
        QueryBuilder<MeasurementEntity, Long> q = app.getMeasurementDao().queryBuilder();
        q.where().in("id", ids);
        q.orderBy("date", false);
        return q.query();
    }

    public List<MeasurementEntity> list() throws SQLException {
        return app.getMeasurementDao().queryBuilder().orderBy("date",false).query();
    }

    public MeasurementEntity getById(Long id) throws SQLException {
        return app.getMeasurementDao().queryForId(id);
    }

    /**
     * The borehole id must exist, since its measurements are read from the loaded borehole without
     * a null check.
     */
    public Collection<MeasurementEntity> getByBoreholeId(Long boreholeId) throws SQLException {
        BoreholeEntity borehole = app.getBoreholeDao().queryForId(boreholeId);
        return borehole.getMeasurements();
    }

    public int deleteMeasurementData(Long measurementId) throws SQLException {
        DeleteBuilder<AnglesDataEntity, Long> db = app.getMeasurementDataDao().deleteBuilder();
        db.where().eq("measurement_id", measurementId);
        return app.getMeasurementDataDao().delete(db.prepare());
    }

    /**
     * Data rows are removed first so no row is left pointing at a deleted measurement; their count
     * is not checked, so a measurement with no data still deletes.
     */
    public void delete(MeasurementEntity entity) throws SQLException {
        deleteMeasurementData(entity.getId());

        if (app.getMeasurementDao().delete(entity) != 1) {
            throw new SQLException(app.str(R.string.msg_error_db));
        }
    }

    /**
     * Each id must exist, as getById's result goes straight into delete; ids are handled one at a
     * time, so a failure stops the loop with earlier measurements already removed.
     */
    public void deleteByIds(List<Long> ids) throws SQLException {
        for (Long id : ids) {
            MeasurementEntity measurement = getById(id);
            delete(measurement);
        }
    }

    /**
     * Deletes measurements and their data without user checking
     *
     * @param ids array of ids
     * @return deleted items count
     * @throws SQLException if failed
     */
    public int deleteByIdsWithoutUserChecking(List<Long> ids) throws SQLException {
        DeleteBuilder db = app.getMeasurementDataDao().deleteBuilder();
        db.where().in("measurement_id", ids);
        app.getMeasurementDataDao().delete(db.prepare());

        db = app.getMeasurementDao().deleteBuilder();
        db.where().in("id", ids);

        // The returned count covers only measurement rows; the data rows deleted above are not
        // included.
        return app.getMeasurementDao().delete(db.prepare());
    }

    public List<PairAdapter.Item> getMeasurementsAdapterData(Long boreholeId) throws SQLException {
        //готовим список
        QueryBuilder<MeasurementEntity, Long> q = app.getMeasurementDao().queryBuilder();
        q.where().eq("borehole_id", boreholeId);
        q.orderBy("date", true);
        List<MeasurementEntity> measurements = q.query();

        List<PairAdapter.Item> result = new ArrayList<>();
        // The first item has id -1 and the absolute label, so measurement entries start at
        // position 1; each entry shows the date in UI format, a space and the description.
        result.add(new PairAdapter.Item(-1L, app.str(R.string.str_absolute)));

        for (MeasurementEntity measurement : measurements) {
            result.add(new PairAdapter.Item(measurement.getId(),
                    String.format("%s %s",
                            DateFormatUtils.format(measurement.getDate(), UsmApp.DATEFORMAT_UI),
                            measurement.getDescription())));
        }
        return result;
    }

    @App
    UsmApp app;

    @RootContext
    Context context;

    @Bean
    UsersService usersService;


}
