/*
 * Turns a borehole's measurement runs into androidplot series and sets up the plot around them.
 * getSeries reads the borehole's profile preferences and builds X and Y shift series for each run
 * through getMeasurementSeries, which adds a zero point, corrects against the stable point and
 * zero run, and rotates axes. transformCharts then reshapes them for plan or incremental charts,
 * and updateChartData scales them and records their extent. updateLegend uses the chart type,
 * colors and bounds left by that call, so it should follow getSeries. The borehole, the
 * measurements and the showX/showY flags must be set first; setMeasurements drops the cached
 * colors and bounds.
 */
package org.brironex.usm.services;

import android.graphics.Color;

import com.androidplot.ui.Anchor;
import com.androidplot.ui.DynamicTableModel;
import com.androidplot.ui.HorizontalPositioning;
import com.androidplot.ui.SizeMode;
import com.androidplot.ui.VerticalPositioning;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.StepMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.EBean;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.brironex.usm.R;
import org.brironex.usm.UsmApp;
import org.brironex.usm.exceptions.ChartException;
import org.brironex.usm.models.AnglesDataEntity;
import org.brironex.usm.models.BoreholeEntity;
import org.brironex.usm.models.MeasurementEntity;
import org.brironex.usm.models.TwistingDataEntity;
import org.brironex.usm.ui.androidplot.BoreholePlot;
import org.brironex.usm.ui.androidplot.BoreholeXYSeries;
import org.brironex.usm.ui.prefs.BoreholeProfilePrefs;

/**
 * Holds one borehole and its measurements and turns them into plot series. Colors are cached for
 * the current measurement list, and setMeasurements resets them; getSeries resets the axis bounds.
 */
@EBean
public class ChartCalcService {
    @App
    UsmApp app;
    /**
     * Chart type and related options. Only getSeries reloads them, by borehole id, so every other
     * method sees the values from the last getSeries call.
     */
    BoreholeProfilePrefs profilePrefs = new BoreholeProfilePrefs();
    /**
     * Read by transformCharts to decide whether the X and Y series are kept in cumulative and
     * incremental charts; plan charts ignore both flags.
     */
    Boolean showX;
    Boolean showY;
    BoreholeEntity borehole;
    /**
     * Running extent of the scaled series, filled in updateChartData and read by updateLegend for
     * the axis limits and the plan range step.
     */
    private Bounds xBounds = new Bounds();
    private Bounds yBounds = new Bounds();
    private List<MeasurementEntity> measurements = null;
    /**
     * Line color per measurement id, built lazily by getColors and shared by the series and the
     * measurement legend so both match.
     */
    Map<Long, Integer> colors = null;

    public Boolean getShowX() {
        return showX;
    }

    public void setShowX(Boolean showX) {
        this.showX = showX;
    }

    public Boolean getShowY() {
        return showY;
    }

    public void setShowY(Boolean showY) {
        this.showY = showY;
    }

    public Bounds getXBounds() {
        return xBounds;
    }

    public Bounds getYBounds() {
        return yBounds;
    }

    public List<MeasurementEntity> getMeasurements() {
        return measurements;
    }

    public void setMeasurements(List<MeasurementEntity> measurements) {
        this.measurements = measurements;
        // Dropping the cache makes the next getColors spread its hues over the new list.
        colors = null;
        this.xBounds.clear();
        this.yBounds.clear();
    }

    public BoreholeEntity getBorehole() {
        return borehole;
    }

    public void setBorehole(BoreholeEntity borehole) {
        this.borehole = borehole;
    }

    public Map<Long, Integer> getColors() {
        // Hues are spaced by 360 divided by the count, using integer division: three runs get hues
        // 0, 120 and 240. With more than 360 runs the step is 0 and all runs share hue 0. An empty
        // or unset list leaves the result null.
        if (colors == null && measurements != null && measurements.size() > 0) {
            colors = new HashMap<Long, Integer>();
            int i = 0;
            for (MeasurementEntity m : measurements) {
                float[] hsv = {i, 0.85f, 1.0f};
                i += 360 / measurements.size();
                colors.put(m.getId(), Color.HSVToColor(hsv));
            }
        }
        return colors;
    }

    // return current depth zero shift for given axis
    private Float getZeroShift(Float depth, boolean axisX) {
        // Looks for a zero-run reading at exactly this depth, using Float equality with no
        // interpolation. A depth with no matching reading, or a borehole with no zero run,
        // contributes 0.
        if (borehole.getZeroMeasurement() != null) {
            for (AnglesDataEntity d : borehole.getZeroMeasurement().getData())
                if (depth.equals(d.getDepth()))
                    return axisX ? d.getShiftX() : d.getShiftY();
        }
        return 0f;
    }

    // return current depth stable sensor point shift for given axis
    private Float getStablePointShift(MeasurementEntity measurement, boolean axisX) {
        // The run's reading at the borehole's stable point depth is the reference that every other
        // depth is measured against; it is 0 when the run has no reading there.
        for (AnglesDataEntity d : measurement.getData())
            if (borehole.getStablePoint().equals(d.getDepth()))
                return axisX ? d.getShiftX() : d.getShiftY();
        return 0f;
    }

    // add point to series
    private void addToSeries(BoreholeXYSeries series, double pointX, double pointY) {
        series.addLast(pointX, pointY);
    }

    // check is all measurements complete
    public boolean isMeasurementsComplete() {
        // calcCompleteness runs on each run before isComplete, so the flags match the current
        // data; the loop stops at the first incomplete run.
        for (MeasurementEntity m : measurements) {
            m.calcCompleteness();
            if (!m.isComplete())
                return false;
        }
        return true;
    }

    // Create X and Y series for measurement, using both axes if all 4 datasets are present, otherwise a single axis
    private ArrayList<BoreholeXYSeries> getMeasurementSeries(MeasurementEntity measurement) throws ChartException {
        BoreholeXYSeries xSeries, ySeries;
        xSeries = new BoreholeXYSeries("", BoreholeXYSeries.Type.X, getColors().get(measurement.getId()));
        ySeries = new BoreholeXYSeries("", BoreholeXYSeries.Type.Y, getColors().get(measurement.getId()));
        List<AnglesDataEntity> data = new ArrayList<AnglesDataEntity>();
        data.add(new AnglesDataEntity(0f, 0f, 0f, 0f, 0f, 0f));  // place zero point
        data.addAll(measurement.getData());  // add measurement data
        Collections.sort(data);  // this sort is needed to place zero point on correct position
        // A measurement without readings has nothing to draw.
        if (data.size() < 2)
            throw new ChartException(app.str(R.string.msg_charts_missing_data));
        // Depth of the synthetic point: for a first reading at 2.0 and a step of 0.5, it sits at
        // 1.5.
        data.get(0).setDepth(data.get(1).getDepth() - getBorehole().getStep());

        // User axis rotation and twisting apply only when every run in the list is complete, not
        // just this one, so one incomplete run changes how all runs are drawn.
        boolean isAbleToUseUserAxisAndTwisting = isMeasurementsComplete();
        measurement.calcCompleteness();
        // Drawing both axes needs the reading and zero datasets for X and Y. With fewer, the
        // single-axis branch below draws one axis without rotation.
        if (measurement.isHasX() && measurement.isHasY() && measurement.isHasZeroX() && measurement.isHasZeroY()) {
            for (AnglesDataEntity d : data) {
                // Defaults of 0 and 90 degrees make the projections below equal to the raw X and Y
                // shifts, since cos 90 = 0 and sin 90 = 1.
                float rx = 0, ry = 90;
                if (!borehole.getUseInclinometerAxis() && isAbleToUseUserAxisAndTwisting) {
                    rx = borehole.getAxisRotateX();
                    ry = borehole.getAxisRotateY();
                }
                if (borehole.getUseTwisting() && isAbleToUseUserAxisAndTwisting) {
                    // Twisting at this depth turns both projection angles by the same amount, and
                    // a depth without twisting data uses 0. For example, rx 0 with z 5 becomes rx
                    // -5.
                    TwistingDataEntity t = borehole.getTwisting(d.getDepth());
                    Float z = t != null ? t.getValueZ() : 0f;
                    rx -= z;
                    ry -= z;
                }

                double pointX, pointY;
                // Without a zero run, each shift is taken relative to the same run's stable point:
                // 0.012 at this depth and 0.004 at the stable point give 0.008.
                if (borehole.getZeroMeasurement() == null) {
                    pointX = d.getShiftX() - getStablePointShift(measurement, true);
                    pointY = d.getShiftY() - getStablePointShift(measurement, false);
                } else {
                    // X = DX - ZeroShift - (RunSensorShift - ZeroSensorShift)
                    pointX = (d.getShiftX() - getZeroShift(d.getDepth(), true)) - (getStablePointShift(measurement, true) - getZeroShift(borehole.getStablePoint(), true));
                    pointY = (d.getShiftY() - getZeroShift(d.getDepth(), false)) - (getStablePointShift(measurement, false) - getZeroShift(borehole.getStablePoint(), false));
                }
                // Projects the corrected shift onto an axis at angle rx from X: rx 0 yields pointX
                // and rx 90 yields pointY. Each series pairs its projected shift with the depth.
                double drawablePointX = Math.cos(Math.toRadians(rx)) * pointX + Math.sin(Math.toRadians(rx)) * pointY;
                addToSeries(xSeries, drawablePointX, d.getDepth());
                double drawablePointY = Math.cos(Math.toRadians(ry)) * pointX + Math.sin(Math.toRadians(ry)) * pointY;
                addToSeries(ySeries, drawablePointY, d.getDepth());
            }
        } else if ((measurement.isHasX() && measurement.isHasZeroX()) || (measurement.isHasY() && measurement.isHasZeroY())) {
            // Twisting needs both axes, so a single-axis run cannot be drawn while twisting
            // applies.
            if (borehole.getUseTwisting() && isAbleToUseUserAxisAndTwisting)
                throw new ChartException(app.str(R.string.msg_charts_missing_data));
            // When both single-axis pairs are present, the X pair wins. Only one series is filled,
            // so a plan chart cannot be built from this run.
            if (measurement.isHasX() && measurement.isHasZeroX()) {
                if (borehole.getZeroMeasurement() == null) {
                    for (AnglesDataEntity d : data)
                        addToSeries(xSeries, d.getShiftX() - getStablePointShift(measurement, true), d.getDepth());
                } else
                    for (AnglesDataEntity d : data) {
                        addToSeries(xSeries, (d.getShiftX() - getZeroShift(d.getDepth(), true)) - (getStablePointShift(measurement, true) - getZeroShift(borehole.getStablePoint(), true)), d.getDepth());
                    }
            } else {
                if (borehole.getZeroMeasurement() == null)
                    for (AnglesDataEntity d : data)
                        addToSeries(ySeries, d.getShiftY() - getStablePointShift(measurement, false), d.getDepth());
                else
                    for (AnglesDataEntity d : data)
                        addToSeries(ySeries, (d.getShiftY() - getZeroShift(d.getDepth(), false)) - (getStablePointShift(measurement, false) - getZeroShift(borehole.getStablePoint(), false)), d.getDepth());
            }
        } else
            throw new ChartException(app.str(R.string.msg_charts_missing_data));
        return transformCharts(xSeries, ySeries);
    }

    // Transform charts to incremental or plan form (or completely leave them without transform)
    private ArrayList<BoreholeXYSeries> transformCharts(BoreholeXYSeries xSeries, BoreholeXYSeries ySeries) {
        ArrayList<BoreholeXYSeries> result = new ArrayList<BoreholeXYSeries>();
        // The first else below belongs to the inner size check and the second to this chart-type
        // test. If the two series differ in size or are empty, a toast is shown and an empty list
        // is returned instead of throwing.
        if (BoreholeProfilePrefs.ChartType.PLAN.equals(profilePrefs.getChartType()))
            if (xSeries.size() == ySeries.size() && xSeries.size() > 0) {  // we have X and Y series and it is possible to create plan
                // Each X point's depth is replaced by the matching Y shift, so point i becomes (X
                // shift, Y shift). This relies on both series holding the same depths in the same
                // order.
                for (int i = 0; i < xSeries.size(); i++)
                    xSeries.setY(ySeries.getX(i).doubleValue(), i);
                result.add(xSeries);
            } else
                app.toast(app.str(R.string.msg_charts_missing_data));
            else {
            // Only series that the flags allow and that have points are kept.
            if (showX && xSeries.size() > 0)
                result.add(xSeries);
            if (showY && ySeries.size() > 0)
                result.add(ySeries);

            if (BoreholeProfilePrefs.ChartType.INCREMENTAL.equals(profilePrefs.getChartType())) {
                ArrayList<BoreholeXYSeries> incremental = new ArrayList<BoreholeXYSeries>();
                for (BoreholeXYSeries s : result) {
                    BoreholeXYSeries incrementalSeries = new BoreholeXYSeries(s);
                    // Each point becomes its change from the point before, at the same depth, and
                    // the first point is dropped: shifts 0, 2, 5 turn into 2, 3.
                    for (int i = 1; i < s.size(); i++) {
                        double x = s.getX(i).doubleValue() - s.getX(i - 1).doubleValue();
                        double y = s.getY(i).doubleValue();
                        incrementalSeries.addLast(x, y);
                    }
                    incremental.add(incrementalSeries);
                }
                result.clear();
                result.addAll(incremental);
            }
        }
        return result;
    }

    // scale series values, update bounds and add zero axes
    private ArrayList<BoreholeXYSeries> updateChartData(ArrayList<BoreholeXYSeries> chartData) {
        // multiply shift values (in meters) by 1000, invert depth
        for (BoreholeXYSeries s : chartData) {
            for (int i = 0; i < s.size(); i++) {
                // Plan points carry shifts on both axes, so both are scaled. Otherwise depth is
                // negated so deeper points plot lower.
                if (profilePrefs.getChartType().equals(BoreholeProfilePrefs.ChartType.PLAN))
                    s.setXY(s.getX(i).doubleValue() * 1000, s.getY(i).doubleValue() * 1000, i);
                else
                    s.setXY(s.getX(i).doubleValue() * 1000, s.getY(i).doubleValue() * -1, i);
                // Bounds start at [-1, 1], so they always include zero. Each getSeries call resets
                // them.
                xBounds.add(s.getX(i).doubleValue());
                yBounds.add(s.getY(i).doubleValue());
            }
        }

        // add Zero axes
        if (BoreholeProfilePrefs.ChartType.PLAN.equals(profilePrefs.getChartType())) {
            // Plan charts get two zero lines crossing at the origin, each spanning the bounds just
            // gathered; since the bounds always include zero, the lines reach both sides.
            BoreholeXYSeries axisX = new BoreholeXYSeries("", BoreholeXYSeries.Type.ZERO, Color.DKGRAY);
            axisX.addLast(xBounds.getLower(), 0);
            axisX.addLast(xBounds.getUpper(), 0);
            chartData.add(axisX);

            BoreholeXYSeries axisY = new BoreholeXYSeries("", BoreholeXYSeries.Type.ZERO, Color.DKGRAY);
            axisY.addLast(0, yBounds.getLower());
            axisY.addLast(0, yBounds.getUpper());
            chartData.add(axisY);
        } else {
            // Profile charts get one vertical zero line from the surface down to the negated
            // borehole depth, matching the negated depth values.
            BoreholeXYSeries axisX = new BoreholeXYSeries("", BoreholeXYSeries.Type.ZERO, Color.DKGRAY);
            axisX.addLast(0, 0);
            axisX.addLast(0, -1 * borehole.getDepth());
            chartData.add(axisX);
        }
        return chartData;
    }

    // Return Borehole data as chart series
    public ArrayList<BoreholeXYSeries> getSeries() throws ChartException {
        // Only the borehole and the measurement list are checked here.
        if (measurements == null || borehole == null)
            throw new ChartException(app.str(R.string.msg_charts_data_error));

        ArrayList<BoreholeXYSeries> result = new ArrayList<BoreholeXYSeries>();
        // Preferences are re-read on every call; transformCharts, updateChartData and updateLegend
        // all branch on the chart type, so the bounds start afresh for it.
        profilePrefs.read(getBorehole().getId());
        xBounds.clear();
        yBounds.clear();
        // Any run that cannot be charted throws and aborts the whole call, so partial series are
        // never returned.
        for (MeasurementEntity h : getMeasurements())
            result.addAll(getMeasurementSeries(h));
        // Zero axes are added after all runs so they span every run's extent.
        return updateChartData(result);
    }

    // update LEGEND
    public void updateLegend(BoreholePlot plot) {
        // set new measurements legend
        float w = 0;
        // One legend entry per run, titled with its date and drawn in its series color; w ends as
        // the width of the widest title.
        for (MeasurementEntity m : getMeasurements()) {
            BoreholeXYSeries f = new BoreholeXYSeries(DateFormatUtils.format(m.getDate(), UsmApp.DATEFORMAT_UI), BoreholeXYSeries.Type.X, getColors().get(m.getId()));
            plot.getMeasurementsLegendPlot().addSeries(f, f.getFormatter());
            w = Math.max(w, plot.getLegendTextPaint().measureText(f.getTitle()));
        }
        // The legend width adds the icon and four margins to the widest title, and its height is
        // one row per run.
        w += plot.LEGEND_ICON_WIDTH + plot.LEGEND_MARGIN * 4;
        plot.getMeasurementsLegend().setTableModel(new DynamicTableModel(1, getMeasurements().size()));
        plot.getMeasurementsLegend().setHeight(plot.LEGEND_ROW_HEIGHT * getMeasurements().size(), SizeMode.ABSOLUTE);
        plot.getMeasurementsLegend().setWidth(w, SizeMode.ABSOLUTE);
        plot.getMeasurementsLegend().position(plot.getPlotMarginRight(), HorizontalPositioning.ABSOLUTE_FROM_RIGHT,
                plot.getGraph().getWidgetDimensions().paddedRect.top, VerticalPositioning.ABSOLUTE_FROM_TOP, Anchor.RIGHT_TOP);

        // set General Labels and Legend
        String sXTitle = !borehole.getUseInclinometerAxis() && isMeasurementsComplete() ? String.format(app.str(R.string.str_profile_along), borehole.getAxisNameX()) : app.str(R.string.str_profile_along_x);
        String sYTitle = !borehole.getUseInclinometerAxis() && isMeasurementsComplete() ? String.format(app.str(R.string.str_profile_along), borehole.getAxisNameY()) : app.str(R.string.str_profile_along_y);
        plot.setTitle("");  // reset title
        switch (profilePrefs.getChartType()) {
            // CUMULATIVE sets its own title and then falls through to share the labels, general
            // legend and depth step with INCREMENTAL.
            case CUMULATIVE:
                plot.setTitle(app.str(R.string.str_profile_cumulative));
            case INCREMENTAL:
                if (plot.getTitle().getText() == "") plot.setTitle(app.str(R.string.str_profile_incremental));
                plot.setDomainLabel(app.str(R.string.str_profile_axis_shift));
                plot.setRangeLabel(app.str(R.string.str_profile_axis_depth));
                BoreholeXYSeries seriesX = new BoreholeXYSeries(sXTitle, BoreholeXYSeries.Type.X, Color.WHITE);
                plot.getGeneralLegendPlot().addSeries(seriesX, seriesX.getFormatter());
                BoreholeXYSeries seriesY = new BoreholeXYSeries(sYTitle, BoreholeXYSeries.Type.Y, Color.WHITE);
                plot.getGeneralLegendPlot().addSeries(seriesY, seriesY.getFormatter());
                plot.getGeneralLegend().setTableModel(new DynamicTableModel(1, 2));
                plot.getGeneralLegend().setHeight(plot.LEGEND_ROW_HEIGHT * 2, SizeMode.ABSOLUTE);
                plot.getGeneralLegend().setWidth(Math.max(
                        plot.getLegendTextPaint().measureText(seriesX.getTitle()),
                        plot.getLegendTextPaint().measureText(seriesY.getTitle())
                ) + plot.LEGEND_ICON_WIDTH + plot.LEGEND_MARGIN * 4, SizeMode.ABSOLUTE);
                plot.getGeneralLegend().position(plot.getGraph().getWidgetDimensions().paddedRect.left, HorizontalPositioning.ABSOLUTE_FROM_LEFT,
                        plot.getGraph().getWidgetDimensions().paddedRect.top, VerticalPositioning.ABSOLUTE_FROM_TOP, Anchor.LEFT_TOP);

                // Depth gridlines are spaced by the borehole's measurement step.
                plot.setRangeStep(StepMode.INCREMENT_BY_VAL, getBorehole().getStep());
                break;
            case PLAN:
                plot.setTitle(app.str(R.string.str_profile_plan));
                // Plan charts have no X/Y line legend, so the general legend is removed from the
                // layout.
                plot.getLayoutManager().remove(plot.getGeneralLegend());
                plot.setDomainLabel(String.format("%s, %s", sXTitle, app.str(R.string.str_millimeters)));
                plot.setRangeLabel(String.format("%s, %s", sYTitle, app.str(R.string.str_millimeters)));
                // The range step aims at about 25 gridlines: a y extent from -1 to 49 rounds to
                // 50, giving a step of 2.
                Float yStep = Math.round(getYBounds().getUpper() - getYBounds().getLower()) / 25f;
                plot.setRangeStep(StepMode.INCREMENT_BY_VAL, yStep > 0 ? yStep : 0.5);
                break;
        }

        // setBoundaries
        plot.setDomainBoundaries(getXBounds().getLower() - 1, getXBounds().getUpper() + 1, BoundaryMode.FIXED);
        // Outside plan mode the y upper limit is lowered by 1. With all depths non-negative, the
        // upper bound stays at its seed of 1, so the limit ends at 0, the surface.
        plot.getOuterLimits().set(getXBounds().getLower(), getXBounds().getUpper(), getYBounds().getLower(),
                getYBounds().getUpper() - (BoreholeProfilePrefs.ChartType.PLAN.equals(profilePrefs.getChartType()) ? 0 : 1));
        plot.refresh();
    }

    /**
     * Running minimum and maximum seeded at [-1, 1], so the range always spans zero and is at
     * least 2 wide. Adding 5 and -3 gives [-3, 5], while adding 0.5 leaves [-1, 1].
     */
    public static class Bounds {
        private double lower;
        private double upper;

        public double getLower() {
            return lower;
        }

        public double getUpper() {
            return upper;
        }

        public Bounds() {
            clear();
        }

        public void add(double coord) {
            lower = Math.min(lower, coord);
            upper = Math.max(upper, coord);
        }

        public void clear() {
            lower = -1d;
            upper = 1d;
        }
    }
}
