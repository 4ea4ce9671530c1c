/*
 * Reads and writes borehole records through the app's ORMLite DAOs: lookups by id, user, project
 * or name within a project, creation with a duplicate-name check, update, copy, cascading delete,
 * and replacement of a borehole's twisting rows. Create and clone stamp the current user from
 * UsersService and the current time. Delete removes the borehole's profile preferences, twisting
 * rows and measurements before the borehole row itself. Any DAO call that changes a row count
 * other than one is reported as an SQLException carrying a localized message.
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
import org.brironex.usm.R;
import org.brironex.usm.UsmApp;
import org.brironex.usm.models.BoreholeEntity;
import org.brironex.usm.models.MeasurementEntity;
import org.brironex.usm.models.ProjectEntity;
import org.brironex.usm.models.TwistingDataEntity;
import org.brironex.usm.ui.prefs.BoreholeProfilePrefs;

@EBean(scope = EBean.Scope.Singleton)
public class BoreholesService
{
	@App
	UsmApp app;

	@RootContext
	Context context;

	@Bean
	UsersService usersService;

	@Bean
	MeasurementsService measurementsService;

	/*get list of boreholes*/

	//--- Queries methods

	/**
	 * Get all boreholes
	 *
	 * @return List<BoreholeEntity>
	 * @throws SQLException
	 */
	public List<BoreholeEntity> list() throws SQLException
	{
		// NOCASE collation makes the sort case-insensitive, so "alpha" comes before "Bravo"; a
		// binary order would put "Bravo" first.
		return app.getBoreholeDao().queryBuilder().orderByRaw("name COLLATE NOCASE").query();
	}

	public BoreholeEntity getById(Long id) throws SQLException
	{
		return app.getBoreholeDao().queryForId(id);
	}

	public List<BoreholeEntity> getByUserId(String login) throws SQLException
	{
		// The login string is matched directly against the user_id column.
		return app.getBoreholeDao().queryForEq("user_id", login);
	}

	public Collection<BoreholeEntity> getByProjectId(final Long projectId) throws SQLException
	{
		// The project must exist: queryForId yields null for an unknown id, and the next line
		// would then throw a NullPointerException.
		ProjectEntity project = app.getProjectDao().queryForId(projectId);
		return project.getBoreholes();
	}

	public BoreholeEntity getByNameAndProject(String name, Long projectId) throws SQLException
	{
		QueryBuilder<BoreholeEntity, Long> q = app.getBoreholeDao().queryBuilder();
		q.where().eq("name", name).and().eq("project_id", projectId);
		// Yields null when no row matches; create relies on this to detect a free name.
		return q.queryForFirst();
	}

	//---Queries methods

	//--- CRUD methods

	public void create(final BoreholeEntity borehole) throws SQLException
	{
		// Names must be unique only within one project, so the same name in another project
		// passes. The borehole's project must be set.
		BoreholeEntity dbBorehole = getByNameAndProject(borehole.getName(), borehole.getProject().getId());
		if (dbBorehole != null)
		{
			throw new SQLException(String.format(app.str(R.string.msg_borehole_already_exist), borehole.getName()));
		}
		borehole.setUser(usersService.getCurrentUser());
		borehole.setCreateDate(new Date());
		// create returns the number of inserted rows; anything but one is treated as a failure.
		if (app.getBoreholeDao().create(borehole) != 1)
		{
			throw new SQLException(app.str(R.string.msg_error_db));
		}
	}

	public void save(BoreholeEntity entity) throws SQLException
	{
		// update matches the row by id, so an entity with no stored row changes zero rows and is
		// reported as an error.
		if (app.getBoreholeDao().update(entity) != 1)
		{
			throw new SQLException(context.getResources().getString(R.string.msg_error_db));
		}

	}

	public BoreholeEntity clone(BoreholeEntity borehole) throws SQLException
	{
		BoreholeEntity newBorehole = new BoreholeEntity();
		newBorehole.setAxisNameX(borehole.getAxisNameX());
		newBorehole.setAxisNameY(borehole.getAxisNameY());
		// Only the fields set here are copied, so the copy starts with no measurements or twisting
		// data. For example, "B-1" becomes "B-1" followed by a space and the localized copy
		// suffix.
		newBorehole.setName(String.format("%s %s", borehole.getName(), app.str(R.string.str_copy)));
		newBorehole.setLowerLimit(borehole.getLowerLimit());
		newBorehole.setUpperLimit(borehole.getUpperLimit());
		newBorehole.setUseInclinometerAxis(borehole.getUseInclinometerAxis());
		newBorehole.setAxisRotateX(borehole.getAxisRotateX());
		newBorehole.setAxisRotateY(borehole.getAxisRotateY());
		newBorehole.setDepth(borehole.getDepth());
		newBorehole.setUseTwisting(borehole.getUseTwisting());
		newBorehole.setStep(borehole.getStep());
		newBorehole.setProject(borehole.getProject());
		newBorehole.setDescription(borehole.getDescription());
		newBorehole.setUser(usersService.getCurrentUser());
		newBorehole.setCreateDate(new Date());
		if (app.getBoreholeDao().create(newBorehole) != 1)
		{
			throw new SQLException(app.str(R.string.msg_error_db));
		}
		return newBorehole;
	}

	public void delete(BoreholeEntity entity) throws SQLException
	{
		BoreholeProfilePrefs boreholeProfilePrefs = new BoreholeProfilePrefs();
		boreholeProfilePrefs.clear(entity.getId());

		deleteTwisting(entity.getId());

		// Child rows are removed before the borehole row, each measurement through
		// MeasurementsService.delete rather than in bulk.
		for (MeasurementEntity measurement : entity.getMeasurements())
		{
			measurementsService.delete(measurement);
		}
		if (app.getBoreholeDao().delete(entity) != 1)
		{
			throw new SQLException(app.str(R.string.msg_error_db));
		}
	}

	public int deleteTwisting(Long boreholeId) throws SQLException
	{
		DeleteBuilder<TwistingDataEntity,Long> db = app.getTwistingDataDao().deleteBuilder();
		db.where().eq("borehole_id", boreholeId);
		// Returns the number of deleted rows, which is zero when the borehole had none.
		return app.getTwistingDataDao().delete(db.prepare());
	}

	public void saveTwisting(Long boreholeId, Collection<TwistingDataEntity> data) throws SQLException
	{
		// The old rows are deleted first, so afterwards the borehole holds exactly the given data
		// rather than a merge.
		deleteTwisting(boreholeId);
		final BoreholeEntity borehole = getById(boreholeId);
		List<TwistingDataEntity> sortedData = new ArrayList<>(data);
		// Uses TwistingDataEntity's natural ordering, so rows are written in that order.
		Collections.sort(sortedData);
		ForeignCollection<TwistingDataEntity> twisting = app.getBoreholeDao().getEmptyForeignCollection("twisting");
		twisting.addAll(sortedData);
		borehole.setTwisting(twisting);
		for (TwistingDataEntity twistingData : borehole.getTwisting())
		{
			// The back-reference must be set before saving so each row's borehole_id column
			// receives this borehole's id.
			twistingData.setBorehole(borehole);
			if (app.getTwistingDataDao().createOrUpdate(twistingData).getNumLinesChanged() != 1)
			{
				throw new SQLException(app.str(R.string.msg_error_db));
			}
		}
	}

	//--- CRUD methods

}
