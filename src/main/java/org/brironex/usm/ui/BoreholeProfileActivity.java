/*
 * Draws a profile chart for one borehole from its measurements. Each onResume drops the cached
 * borehole and measurements, reads the per-borehole profile prefs and rebuilds the chart through
 * ChartCalcService from the measurements chosen in the prefs, or from the latest one when none are
 * chosen. Choosing data opens the measurement list for a result whose ids are written to the
 * prefs, and the following onResume redraws with them. The options screen is opened without a
 * result, and the prefs are read again when the user returns.
 */
package org.brironex.usm.ui;

import android.content.Intent;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.widget.Toast;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;
import org.apache.commons.collections4.CollectionUtils;
import org.brironex.usm.R;
import org.brironex.usm.exceptions.ChartException;
import org.brironex.usm.models.BoreholeEntity;
import org.brironex.usm.models.MeasurementEntity;
import org.brironex.usm.services.BoreholesService;
import org.brironex.usm.services.ChartCalcService;
import org.brironex.usm.services.MeasurementsService;
import org.brironex.usm.ui.androidplot.BoreholePlot;
import org.brironex.usm.ui.androidplot.BoreholeXYSeries;
import org.brironex.usm.ui.prefs.BoreholeProfilePrefs;

@EActivity(R.layout.activity_borehole_profile)
@OptionsMenu(R.menu.borehole_profile)
public class BoreholeProfileActivity extends RootActivity {

    @Bean
    MeasurementsService measurementsService;

    @Bean
    ChartCalcService chartCalcService;

    @Bean
    BoreholesService boreholesService;

    @ViewById(R.id.chart)
    BoreholePlot plot;

    /**
     * Request code for the measurement list; onActivityResult matches it to store the returned
     * ids.
     */
    private final int GET_MEASUREMENT_IDS = 15;
    // provide access via getter for lazy initialize and update
    private BoreholeEntity borehole = null;

    // param id of the displayed borehole
    @Extra
    Long boreholeId = null;

    // measurements for view profile
    ArrayList<MeasurementEntity> measurements = null;

    /**
     * Holds the chosen measurement ids and the show X / show Y flags, read for the current
     * borehole on each resume.
     */
    BoreholeProfilePrefs profilePrefs = new BoreholeProfilePrefs();


    /**
     * Loads once per resume; returns null when no id was passed or the database read fails, in
     * which case the error is only logged.
     */
    public BoreholeEntity getBorehole() {

        if (borehole == null && boreholeId != null) {
            try {
                // get data from db by param id
                borehole = boreholesService.getById(boreholeId);
            } catch (SQLException e) {
                Log.e(this.getClass().getName(), e.getMessage());
            }
        }

        return borehole;
    }

    /**
     * Select measurement entities for profile by options displayed, measurements selection from db
     */
    public List<MeasurementEntity> getMeasurements() {
        // Cached until onResume clears it; if the read throws, the error is logged and the empty
        // list is kept, so the chart is left untouched.
        if (measurements == null) {
            measurements = new ArrayList<MeasurementEntity>();
            try {
                if (CollectionUtils.isEmpty(profilePrefs.getMeasurementIds())) {
                    // default result as last measurement entity
                    MeasurementEntity measurement = measurementsService
                            .getLastByBoreholeId(getBorehole().getId());
                    if (measurement != null) {
                        measurements.add(measurement);
                    }
                } else {
                    // select from ids
                    measurements.addAll(measurementsService.getByIds(profilePrefs.getMeasurementIds()));
                }

            } catch (SQLException e) {
                Log.e(this.getClass().getName(), e.getMessage());
            }
        }

        return measurements;
    }


    @Override
    protected void onResume() {
        super.onResume();

        // re-read after return from another activity
        borehole = null;
        measurements = null;

        profilePrefs.read(getBorehole().getId());

        initChart(getBorehole(), getMeasurements());
    }

    private void initChart(BoreholeEntity borehole, List<MeasurementEntity> measurements) {

        // With no measurements plot.clear() is not called, so the plot keeps whatever it already
        // shows.
        if (CollectionUtils.isNotEmpty(measurements)) {

            try {
                plot.clear();

                // The service is configured before getSeries, and which series it returns depends
                // on the show X and show Y flags.
                chartCalcService.setBorehole(getBorehole());
                chartCalcService.setMeasurements(measurements);
                chartCalcService.setShowX(profilePrefs.isShowX());
                chartCalcService.setShowY(profilePrefs.isShowY());

                List<BoreholeXYSeries> series = chartCalcService.getSeries();
                for (BoreholeXYSeries s : series) {
                    plot.addSeries(s, s.getFormatter());
                }

                chartCalcService.updateLegend(plot);

                // Measurements were present but no series came out of them, so the user is told
                // that data for the chart is missing.
                if (series.isEmpty()) {
                    Toast.makeText(getApplicationContext(), app.str(R.string.msg_charts_missing_data), Toast.LENGTH_LONG).show();
                }

            } catch (ChartException e) {
                Log.e(this.getClass().getName(), e.getMessage());
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }

        }

    }

    /**
     * The parent intent carries the project id so the parent screen opens on this borehole's
     * project.
     */
    protected Intent getPrevActivity() {
        Intent intent = NavUtils.getParentActivityIntent(this);
        intent.putExtra(PROJECT_ID, getBorehole().getProject().getId());

        return intent;
    }


    @OptionsItem
    void itemSelectData() {
        Intent intent = new Intent(this, MeasurementsActivity_.class);
        // selected measurements
        ArrayList<Long> ids = new ArrayList<Long>();
        for (MeasurementEntity measurement : getMeasurements()) {
            ids.add(measurement.getId());
        }
        intent.putExtra(MEASUREMENT_IDS, ids);
        // borehole
        intent.putExtra(BOREHOLE_ID, boreholeId);
        startActivityForResult(intent, GET_MEASUREMENT_IDS);
    }

    @OptionsItem
    void itemViewOptions() {
        Intent intent = new Intent(this, BoreholeProfileOptionsActivity_.class);
        intent.putExtra(BOREHOLE_ID, boreholeId);
        startActivity(intent);
    }

    /**
     * Only a RESULT_OK answer to GET_MEASUREMENT_IDS stores the ids; Android calls this before
     * onResume, which then re-reads the prefs and redraws.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch(requestCode) {
            case GET_MEASUREMENT_IDS:
                if (resultCode == RESULT_OK) {
                    profilePrefs.setMeasurementIds((ArrayList<Long>) data.getSerializableExtra(MEASUREMENT_IDS));
                    profilePrefs.write(getBorehole().getId());
                }
                break;
        }
    }


    /**
     * The title shows the borehole name followed by its project name in brackets.
     */
    void afterViews() {
        super.afterViews();

        // title
        getSupportActionBar().setTitle(String.format("%s (%s)",
                getBorehole().getName(), getBorehole().getProject().getProjectName()
        ));
    }

}
