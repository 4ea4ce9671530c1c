/*
 * Shows and edits the profile options of one borehole. Some are stored on the borehole entity:
 * stable point, zero measurement, twisting and axis relation. Others, which axes are shown and the
 * chart type, go through BoreholeProfilePrefs keyed by the borehole id. afterViews fills the three
 * spinner adapters and then calls readData, which selects entries by their position in those
 * adapters. The Done item runs writeData, saves the borehole, then opens the profile screen and
 * closes this one. The borehole is loaded once and cached, so reading and writing act on the same
 * instance.
 */
package org.brironex.usm.ui;

import android.content.Intent;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;

import java.sql.SQLException;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;
import org.brironex.usm.R;
import org.brironex.usm.models.BoreholeEntity;
import org.brironex.usm.services.BoreholesService;
import org.brironex.usm.services.MeasurementsService;
import org.brironex.usm.ui.adapters.PairAdapter;
import org.brironex.usm.ui.prefs.BoreholeProfilePrefs;

@EActivity(R.layout.activity_borehole_profile_options)
@OptionsMenu(R.menu.menu_done)
public class BoreholeProfileOptionsActivity extends RootActivity {

    @ViewById(R.id.checkBoxShowXAxis)
    CheckBox checkBoxShowXAxis;

    @ViewById(R.id.checkBoxShowYAxis)
    CheckBox checkBoxShowYAxis;

    @ViewById(R.id.radioButtonCumulative)
    RadioButton radioButtonCumulative;

    @ViewById(R.id.radioButtonInc)
    RadioButton radioButtonInc;

    @ViewById(R.id.radioButtonPlan)
    RadioButton radioButtonPlan;

    @ViewById(R.id.checkBoxUseTwisting)
    CheckBox checkBoxUseTwisting;

    @Bean
    PairAdapter axisRelationAdapter;

    @Bean
    PairAdapter depthsAdapter;

    @Bean
    PairAdapter zeroAdapter;

    @Bean
    MeasurementsService measurementsService;

    @ViewById(R.id.spinnerRelateAxis)
    Spinner spinnerRelateAxis;

    @ViewById(R.id.spinnerZeroValue)
    Spinner spinnerZeroValue;

    @ViewById(R.id.spinnerStablePointValue)
    Spinner spinnerStablePointValue;

    @Bean
    BoreholesService boreholesService;

    /**
     * Borehole id passed in by the caller; while it is null, getBorehole returns null.
     */
    @Extra
    Long boreholeId = null;
    private BoreholeEntity borehole = null;
    /**
     * Shared by readData and writeData: the first loads it for the borehole id, the second stores
     * it under the same id.
     */
    BoreholeProfilePrefs profilePrefs = new BoreholeProfilePrefs();

    @Override
    protected Intent getPrevActivity() {
        // Returns the declared parent screen with the borehole id attached, so the parent reopens
        // for the same borehole.
        Intent intent = NavUtils.getParentActivityIntent(this);
        intent.putExtra(BOREHOLE_ID, boreholeId);
        return intent;
    }

    /**
     * Loads the borehole on the first call that has an id and caches it. On SQLException it logs
     * and returns null; the field stays null, so a later call tries again.
     */
    public BoreholeEntity getBorehole() {
        if (borehole == null && boreholeId != null) {
            try {
                borehole = boreholesService.getById(boreholeId);
            } catch (SQLException e) {
                Log.e(getClass().getName(), e.getMessage());
            }
        }
        return this.borehole;
    }

    @Override
    public void afterViews() {
        super.afterViews();
        try {
            // Stable-point choices run from 0 to the borehole depth by its step; readData later
            // looks up the current stable point by its String.valueOf text.
            depthsAdapter.setData(0, getBorehole().getDepth(), getBorehole().getStep());
            spinnerStablePointValue.setAdapter(depthsAdapter);
            // Zero-value choices are this borehole's measurements; readData and writeData use the
            // key -1 to mean no zero measurement.
            zeroAdapter.setData(measurementsService.getMeasurementsAdapterData(this.boreholeId));
            spinnerZeroValue.setAdapter(zeroAdapter);
            axisRelationAdapter.setData(R.array.axis_relation_list);
            spinnerRelateAxis.setAdapter(axisRelationAdapter);
            // Must come after all three setAdapter calls, because readData picks spinner positions
            // from these adapters.
            readData(getBorehole());

        } catch (SQLException e) {
            Log.e(getClass().getName(), e.getMessage());
            app.toast(e.getMessage());
        }

    }

    /**
     * Writes the form into the borehole, saves it, and only then leaves for the profile screen. On
     * SQLException the screen stays open and the message is toasted.
     */
    @OptionsItem
    void itemDone() {
        try {
            BoreholeEntity boreholeEntity = getBorehole();
            writeData(boreholeEntity);
            boreholesService.save(boreholeEntity);
            app.toast(app.str(R.string.msg_changes_saved));
            Intent intent = new Intent(this, BoreholeProfileActivity_.class);
            intent.putExtra(BOREHOLE_ID, boreholeEntity.getId());
            startActivity(intent);
            this.finish();
        } catch (SQLException e) {
            Log.e(getClass().getName(), e.getMessage());
            app.toast(e.getMessage());
        }
    }

    private void readData(BoreholeEntity borehole) {
        // A borehole without a zero measurement is shown as the -1 entry; writeData turns -1 back
        // into null.
        Long zeroMeasurementId = borehole.getZeroMeasurement() != null ? borehole.getZeroMeasurement().getId() : -1l;
        spinnerZeroValue.setSelection(zeroAdapter.getPositionByKey(zeroMeasurementId), true);
        spinnerStablePointValue.setSelection(depthsAdapter.getPositionByKey(String.valueOf(borehole.getStablePoint())));
        checkBoxUseTwisting.setChecked(borehole.getUseTwisting());
        // Position 1 of the relate-axis spinner means the inclinometer axis is used, 0 means it is
        // not; writeData reads it back the same way.
        spinnerRelateAxis.setSelection(borehole.getUseInclinometerAxis() ? 1 : 0);

        profilePrefs.read(borehole.getId());
        checkBoxShowXAxis.setChecked(profilePrefs.isShowX());
        checkBoxShowYAxis.setChecked(profilePrefs.isShowY());
        // A chart type other than these three leaves every radio button as it is.
        switch (profilePrefs.getChartType()) {
            case CUMULATIVE:
                radioButtonCumulative.setChecked(true);
                break;

            case INCREMENTAL:
                radioButtonInc.setChecked(true);
                break;

            case PLAN:
                radioButtonPlan.setChecked(true);
                break;
        }
    }

    private void writeData(BoreholeEntity borehole) throws SQLException {
        borehole.setStablePoint(Float.valueOf(spinnerStablePointValue.getSelectedItem().toString()));
        // The selected item's key is cast to Long. The measurement lookup can throw SQLException,
        // which reaches itemDone and stops the save.
        Long zeroMeasurementId = (Long) ((PairAdapter.Item) spinnerZeroValue.getSelectedItem()).getKey();
        borehole.setZeroMeasurement(zeroMeasurementId == -1 ? null : measurementsService.getById(zeroMeasurementId));
        borehole.setUseTwisting(checkBoxUseTwisting.isChecked());
        borehole.setUseInclinometerAxis(spinnerRelateAxis.getSelectedItemPosition() == 1);

        profilePrefs.setShowX(checkBoxShowXAxis.isChecked());
        profilePrefs.setShowY(checkBoxShowYAxis.isChecked());
        // These checks run in order, so if more than one button were checked, CUMULATIVE, set
        // last, would win; with none checked, the chart type read earlier stays.
        if (radioButtonInc.isChecked()) profilePrefs.setChartType(BoreholeProfilePrefs.ChartType.INCREMENTAL);
        if (radioButtonPlan.isChecked()) profilePrefs.setChartType(BoreholeProfilePrefs.ChartType.PLAN);
        if (radioButtonCumulative.isChecked()) profilePrefs.setChartType(BoreholeProfilePrefs.ChartType.CUMULATIVE);
        profilePrefs.write(borehole.getId());
    }
}
