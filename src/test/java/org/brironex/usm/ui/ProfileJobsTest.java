/*
 * Drives the borehole profile screens against a borehole holding two measurements an hour apart.
 * Each test builds that data as admin and reaches the profile through the boreholes list in view
 * mode. From there it works the options screen or the measurement chooser; the last test instead
 * opens the borehole form in edit mode and uses its measurement list. Saved options are checked in
 * three places: the borehole row reloaded through the service, the per-borehole preferences, and
 * the profile that reopens afterwards.
 */
package org.brironex.usm.ui;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;

import java.util.Arrays;
import java.util.Date;

import org.brironex.usm.AppMode;
import org.brironex.usm.R;
import org.brironex.usm.models.BoreholeEntity;
import org.brironex.usm.models.MeasurementEntity;
import org.brironex.usm.services.BoreholesService_;
import org.brironex.usm.services.MeasurementsService_;
import org.brironex.usm.ui.prefs.BoreholeProfilePrefs;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The borehole profile, its options, its measurements, and a borehole's measurements in edit
 * mode.
 */
public class ProfileJobsTest extends AppTestBase {

    /**
     * Set by boreholeWithTwoMeasurements for the test that calls it; first is dated one hour
     * before last, so last is the newer one.
     */
    BoreholeEntity borehole;
    MeasurementEntity first;
    MeasurementEntity last;

    void boreholeWithTwoMeasurements() throws Exception {
        login("admin");
        borehole = borehole(project("P"), "B", 3f, 1f);
        // 3600 * 1000 milliseconds is one hour, which makes last the newest measurement and the
        // profile's default choice.
        first = measurement(borehole, new Date(System.currentTimeMillis() - 3600 * 1000));
        last = measurement(borehole, new Date());
    }

    BoreholeProfileActivity_ profile() {
        // A click on the first row in view mode opens the profile; row 0 is the project's only
        // borehole.
        app.setMode(AppMode.VIEW);
        BoreholesActivity_ boreholes = start(BoreholesActivity_.class,
                new Intent(app, BoreholesActivity_.class).putExtra("projectId", borehole.getProject().getId()));
        boreholes.listView.performItemClick(null, 0, 0);
        return next(BoreholeProfileActivity_.class);
    }

    @Test
    public void profileDrawsTheLastMeasurementWithLegends() throws Exception {
        boreholeWithTwoMeasurements();
        BoreholeProfileActivity_ profile = profile();
        // With no choice made, the profile holds only the newest measurement, last, not first.
        assertEquals(Arrays.asList(last.getId()), Arrays.asList(profile.getMeasurements().get(0).getId()));
        // X and Y of the measurement, and the zero axis
        assertEquals(3, profile.plot.getRegistry().size());
        assertEquals(app.str(R.string.str_profile_cumulative), profile.plot.getTitle().getText());
        // There is one legend entry per drawn measurement: one here, and two after the chooser in
        // chosenMeasurementsAreShown.
        assertEquals(1, profile.plot.getMeasurementsLegendPlot().getRegistry().size());
        assertEquals(2, profile.plot.getGeneralLegendPlot().getRegistry().size());
    }

    @Test
    public void optionsAreSavedPerBorehole() throws Exception {
        boreholeWithTwoMeasurements();
        BoreholeProfileActivity_ profile = profile();
        // The options screen opens from the profile's menu with the cumulative chart selected.
        menu(profile, R.id.itemViewOptions);
        BoreholeProfileOptionsActivity_ options = next(BoreholeProfileOptionsActivity_.class);
        assertTrue(options.radioButtonCumulative.isChecked());
        options.radioButtonPlan.setChecked(true);
        options.checkBoxShowYAxis.setChecked(false);
        options.checkBoxUseTwisting.setChecked(false);
        // Each spinner moves to its second entry. The assertions below show the effect: stable
        // point 1, first as the zero measurement, and the inclinometer axis in use.
        options.spinnerRelateAxis.setSelection(1);
        options.spinnerStablePointValue.setSelection(1);
        options.spinnerZeroValue.setSelection(1);
        menu(options, R.id.itemDone);
        assertEquals(app.str(R.string.msg_changes_saved), ShadowToast.getTextOfLatestToast());

        // Reloaded through the service, so the checks read the stored row and not the borehole
        // object the test holds.
        BoreholeEntity saved = BoreholesService_.getInstance_(app).getById(borehole.getId());
        assertEquals(1f, saved.getStablePoint(), 0f);
        assertEquals(first.getId(), saved.getZeroMeasurement().getId());
        assertFalse(saved.getUseTwisting());
        assertTrue(saved.getUseInclinometerAxis());
        // Chart type and axis flags are read from preferences keyed by borehole id, apart from the
        // fields stored on the borehole row; Y is hidden while X stays shown.
        BoreholeProfilePrefs prefs = new BoreholeProfilePrefs();
        prefs.read(borehole.getId());
        assertEquals(BoreholeProfilePrefs.ChartType.PLAN, prefs.getChartType());
        assertTrue(prefs.isShowX());
        assertFalse(prefs.isShowY());
        // Done reopens the profile, and its title now names the plan chart.
        profile = next(BoreholeProfileActivity_.class);
        assertEquals(app.str(R.string.str_profile_plan), profile.plot.getTitle().getText());
    }

    @Test
    public void chosenMeasurementsAreShown() throws Exception {
        boreholeWithTwoMeasurements();
        BoreholeProfileActivity_ profile = profile();
        menu(profile, R.id.itemSelectData);
        MeasurementsActivity_ choice = next(MeasurementsActivity_.class);
        assertEquals(2, choice.listView.getCount());
        // Ticks every row not yet ticked; clicking a box that is already ticked would untick it.
        for (int i = 0; i < 2; i++) {
            CheckBox check = choice.adapter.getView(i, null, choice.listView).findViewById(R.id.check);
            if (!check.isChecked()) {
                check.performClick();
            }
        }
        menu(choice, R.id.itemDone);
        assertEquals(Activity.RESULT_OK, shadowOf(choice).getResultCode());
        // Robolectric does not deliver the chooser's result on its own, so the profile's pending
        // request intent is replayed with the chooser's result intent.
        shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, shadowOf(choice).getResultIntent());
        // The profile, opened anew through the list, now draws both chosen measurements.
        profile = profile();
        assertEquals(2, profile.getMeasurements().size());
        assertEquals(2, profile.plot.getMeasurementsLegendPlot().getRegistry().size());
    }

    @Test
    public void boreholeMeasurementsAreSelectedAndDeleted() throws Exception {
        boreholeWithTwoMeasurements();
        // Edit mode with both the project and borehole ids in the intent opens the existing
        // borehole's form.
        app.setMode(AppMode.EDIT);
        BoreholeItemActivity_ form = start(BoreholeItemActivity_.class, new Intent(app, BoreholeItemActivity_.class)
                .putExtra("projectId", borehole.getProject().getId()).putExtra("boreholeId", borehole.getId()));
        menu(form, R.id.itemMeasurements);
        MeasurementsActivity_ measurements = next(MeasurementsActivity_.class);
        menu(measurements, R.id.itemSelectAll);
        // measurementIds holds the selected ids: select all fills it with both, and select none
        // empties it.
        assertEquals(2, measurements.measurementIds.size());
        menu(measurements, R.id.itemSelectNone);
        assertTrue(measurements.measurementIds.isEmpty());
        menu(measurements, R.id.itemSelectAll);
        menu(measurements, R.id.itemDelete);
        // answer(true) confirms the delete dialog; afterwards neither the list nor the database
        // has any measurements.
        answer(true);
        assertEquals(0, measurements.listView.getCount());
        assertEquals(0, MeasurementsService_.getInstance_(app).getByBoreholeId(borehole.getId()).size());
        // A second delete, with nothing left, is still confirmed and still reports success.
        menu(measurements, R.id.itemDelete);
        answer(true);
        assertEquals(app.str(R.string.msg_delete_success), ShadowToast.getTextOfLatestToast());
    }
}
