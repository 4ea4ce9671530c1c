/*
 * Sets up a 3 m borehole with a 1 m step and both axes shown. Measurements are built with given
 * shifts, and the chart type is stored in the borehole's preferences before the series are read.
 * Each series holds points of shift in millimetres against negative depth, or X against Y for the
 * plan. assertPoints compares these to 1e-3. The tests cover the three chart types, zero and
 * stable-point subtraction, user axes and twisting, and single-axis and empty data.
 */
package org.brironex.usm.services;

import com.androidplot.util.PixelUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.brironex.usm.exceptions.ChartException;
import org.brironex.usm.models.AnglesDataEntity;
import org.brironex.usm.models.BoreholeEntity;
import org.brironex.usm.models.MeasurementEntity;
import org.brironex.usm.models.TwistingDataEntity;
import org.brironex.usm.ui.AppTestBase;
import org.brironex.usm.ui.androidplot.BoreholePlot;
import org.brironex.usm.ui.androidplot.BoreholeXYSeries;
import org.brironex.usm.ui.prefs.BoreholeProfilePrefs;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * The profile's series: shifts in millimetres down the depth, as cumulative, incremental or plan
 * charts, against a zero measurement and a stable point, along user axes and with twisting.
 */
public class ChartCalcServiceTest extends AppTestBase {

    ChartCalcService chart;
    BoreholeEntity borehole;

    @Before
    public void boreholeOfThreeMetres() {
        // done by the profile's plot, whose series these are
        PixelUtils.init(app);
        // The service takes the borehole and the axes to show before any series are built.
        chart = ChartCalcService_.getInstance_(app);
        borehole = new BoreholeEntity();
        borehole.setId(7L);
        borehole.setDepth(3f);
        borehole.setStep(1f);
        chart.setBorehole(borehole);
        chart.setShowX(true);
        chart.setShowY(true);
    }

    /**
     * A measurement whose shifts at 1, 2, ... m are the given X and Y pairs, in metres.
     */
    MeasurementEntity measurement(long id, float... shifts) {
        MeasurementEntity measurement = new MeasurementEntity(borehole);
        measurement.setId(id);
        List<AnglesDataEntity> data = new ArrayList<>();
        for (int i = 0; i < shifts.length; i += 2) {
            // Pair n sits at n m. The 1 and -1 readings give both axes full passes, so only the
            // set shifts shape the chart.
            AnglesDataEntity point = new AnglesDataEntity(1f, 1f, 0f, 0f, 0f, i / 2 + 1f);
            point.setValues180(-1f, -1f, 0f, 0f, 0f);
            point.setShiftX(shifts[i]);
            point.setShiftY(shifts[i + 1]);
            data.add(point);
        }
        measurement.setData(data);
        return measurement;
    }

    List<BoreholeXYSeries> series(BoreholeProfilePrefs.ChartType type, MeasurementEntity... measurements) throws Exception {
        BoreholeProfilePrefs prefs = new BoreholeProfilePrefs();
        prefs.setChartType(type);
        // The chart type is stored under the borehole's id, so it must be written before getSeries
        // reads it.
        prefs.write(borehole.getId());
        chart.setMeasurements(Arrays.asList(measurements));
        return chart.getSeries();
    }

    static void assertPoints(BoreholeXYSeries series, double... xy) {
        // Each series must have exactly one point per given x, y pair.
        assertEquals(xy.length / 2, series.size());
        for (int i = 0; i < xy.length; i += 2) {
            assertEquals(xy[i], series.getX(i / 2).doubleValue(), 1e-3);
            assertEquals(xy[i + 1], series.getY(i / 2).doubleValue(), 1e-3);
        }
    }

    @Test
    public void cumulativeIncrementalAndPlanCharts() throws Exception {
        MeasurementEntity measurement = measurement(1, 0.001f, 0.002f, 0.003f, 0.001f);
        List<BoreholeXYSeries> cumulative = series(BoreholeProfilePrefs.ChartType.CUMULATIVE, measurement);
        // X, Y, and the zero axis down to the depth; a zero point one step above the first reading
        assertEquals(3, cumulative.size());
        // The shifts are drawn as stored, not summed. X 0.001 and 0.003 m give 1 and 3 mm at -1
        // and -2, after a zero point at depth 0.
        assertPoints(cumulative.get(0), 0, 0, 1, -1, 3, -2);
        assertPoints(cumulative.get(1), 0, 0, 2, -1, 1, -2);
        assertPoints(cumulative.get(2), 0, 0, 0, -3);

        List<BoreholeXYSeries> incremental = series(BoreholeProfilePrefs.ChartType.INCREMENTAL, measurement);
        // Incremental charts drop the zero point and show the change from the point above. For X
        // that is 1 - 0 = 1 and 3 - 1 = 2; for Y, 2 - 0 = 2 and 1 - 2 = -1.
        assertPoints(incremental.get(0), 1, -1, 2, -2);
        assertPoints(incremental.get(1), 2, -1, -1, -2);

        List<BoreholeXYSeries> plan = series(BoreholeProfilePrefs.ChartType.PLAN, measurement);
        // the path seen from above, and the two zero axes across the bounds
        assertEquals(3, plan.size());
        // The plan pairs each point's X and Y in millimetres: (0,0), (1,2), (3,1). Its horizontal
        // zero axis spans x from -1 to 3.
        assertPoints(plan.get(0), 0, 0, 1, 2, 3, 1);
        assertPoints(plan.get(1), -1, 0, 3, 0);
        // the plan's range reaches up to its highest Y point
        BoreholePlot plot = new BoreholePlot(app, null);
        measurement.setDate(new Date());
        chart.updateLegend(plot);
        // The legend update sets the plot's outer limits. Their top, 2, is the plan's highest Y.
        assertEquals(2, plot.getOuterLimits().getMaxY().doubleValue(), 1e-3);
    }

    @Test
    public void zeroMeasurementAndStablePointAreSubtracted() throws Exception {
        borehole.setStablePoint(2f);
        List<BoreholeXYSeries> stable = series(BoreholeProfilePrefs.ChartType.CUMULATIVE,
                measurement(1, 0.001f, 0.002f, 0.003f, 0.001f));
        // The stable point's X at 2 m, 3 mm, is subtracted from every X: 0 - 3 = -3, 1 - 3 = -2, 3
        // - 3 = 0.
        assertPoints(stable.get(0), -3, 0, -2, -1, 0, -2);

        borehole.setZeroMeasurement(measurement(2, 0.0005f, 0f, 0.001f, 0f));
        List<BoreholeXYSeries> zero = series(BoreholeProfilePrefs.ChartType.CUMULATIVE,
                measurement(1, 0.001f, 0.002f, 0.003f, 0.001f));
        // (shift - zero shift) - (stable point's shift - zero shift at the stable point)
        assertPoints(zero.get(0), -2, 0, -1.5, -1, 0, -2);
    }

    @Test
    public void userAxesAndTwistingRotateTheProjection() throws Exception {
        borehole.setAxisRotateX(30);
        List<BoreholeXYSeries> rotated = series(BoreholeProfilePrefs.ChartType.CUMULATIVE,
                measurement(1, 0.001f, 0.002f));
        double cos = Math.cos(Math.toRadians(30)), sin = Math.sin(Math.toRadians(30));
        // A 30° user axis projects X as cos·X + sin·Y: 0.866·1 + 0.5·2 ≈ 1.866 mm.
        assertPoints(rotated.get(0), 0, 0, cos * 1 + sin * 2, -1);

        TwistingDataEntity twisting = new TwistingDataEntity(0f, 1f);
        twisting.setValueZ(30f);
        borehole.setTwisting(Collections.singletonList(twisting));
        List<BoreholeXYSeries> twisted = series(BoreholeProfilePrefs.ChartType.CUMULATIVE,
                measurement(1, 0.001f, 0.002f));
        // A twisting of 30° at 1 m offsets the 30° user axis, leaving X at its unrotated 1 mm.
        assertPoints(twisted.get(0), 0, 0, 1, -1);

        borehole.setUseInclinometerAxis(true);
        borehole.setUseTwisting(false);
        List<BoreholeXYSeries> inclinometer = series(BoreholeProfilePrefs.ChartType.CUMULATIVE,
                measurement(1, 0.001f, 0.002f));
        // With the inclinometer's own axes and no twisting, X and Y are drawn unrotated: 1 and 2
        // mm.
        assertPoints(inclinometer.get(0), 0, 0, 1, -1);
        assertPoints(inclinometer.get(1), 0, 0, 2, -1);
    }

    @Test
    public void singleAxisIsDrawnAloneButNotTwisted() throws Exception {
        MeasurementEntity zero = measurement(2, 0f, 0f);
        // The zero measurement lacks Y at 180°, so only X can be drawn. That gives two series, X
        // and the zero axis.
        zero.getData().iterator().next().setValues180(-1f, null, 0f, 0f, 0f);
        borehole.setZeroMeasurement(zero);
        borehole.setUseTwisting(false);
        List<BoreholeXYSeries> alone = series(BoreholeProfilePrefs.ChartType.CUMULATIVE, measurement(1, 0.001f, 0.002f));
        assertEquals(2, alone.size());
        assertEquals(BoreholeXYSeries.Type.X, alone.get(0).getType());

        // With twisting on, the same single-axis data must raise ChartException.
        borehole.setUseTwisting(true);
        try {
            series(BoreholeProfilePrefs.ChartType.CUMULATIVE, measurement(1, 0.001f, 0.002f));
            fail("twisted a single axis");
        } catch (ChartException expected) {
        }
        try {
            // No shifts means a measurement with no readings, which must also raise
            // ChartException.
            series(BoreholeProfilePrefs.ChartType.CUMULATIVE, measurement(3));
            fail("drew a measurement without readings");
        } catch (ChartException expected) {
        }
    }
}
