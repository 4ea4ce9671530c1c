/*
 * XYPlot subclass that, when inflated from a layout, installs custom axis label renderers,
 * paddings, font sizes and pan/zoom. It also lazily builds two extra legend widgets, each bound to
 * its own separate XYPlot. Both legends share one background paint and one text paint, each
 * created on first request. The label renderers receive this plot so they can read LEGEND_MARGIN
 * when offsetting labels. clear wipes the series and detaches the built-in legend and both extra
 * legends from the layout manager, so legends must be added again after clearing.
 */
package org.brironex.usm.ui.androidplot;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.androidplot.ui.DynamicTableModel;
import com.androidplot.ui.Size;
import com.androidplot.ui.SizeMode;
import com.androidplot.util.PixelUtils;
import com.androidplot.xy.PanZoom;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYGraphWidget.Edge;
import com.androidplot.xy.XYLegendWidget;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.ZoomEstimator;

import org.brironex.usm.UsmApp;

public class BoreholePlot extends XYPlot {

    PanZoom panZoom;

    /**
     * Sizes are converted from dp to pixels when the plot is constructed; at 2x density, for
     * example, LEGEND_ICON_HEIGHT is 28 px and LEGEND_ICON_WIDTH 56 px.
     */
    public final float LEGEND_MARGIN = PixelUtils.dpToPix(1);
    public final float LEGEND_ROW_HEIGHT = PixelUtils.dpToPix(18);
    public final float LEGEND_ICON_HEIGHT = PixelUtils.dpToPix(14);
    public final float LEGEND_ICON_WIDTH = LEGEND_ICON_HEIGHT * 2;
    public final float AXES_TITLE_FONT_SIZE = PixelUtils.dpToPix(12);
    public final float AXES_VALUES_FONT_SIZE = PixelUtils.dpToPix(9);
    public final float TITLE_FONT_SIZE = PixelUtils.dpToPix(13);
    public final float LEGEND_FONT_SIZE = PixelUtils.dpToPix(11);

    XYPlot measurementsLegendPlot = null;
    XYPlot generalLegendPlot = null;
    XYLegendWidget measurementsLegend = null;
    XYLegendWidget generalLegend = null;
    Paint legendBackgroundPaint = null;
    Paint legendTextPaint = null;

    public PanZoom getPanZoom() {
        return panZoom;
    }

    /**
     * Built on first call and then reused, so changing the returned paint changes every legend
     * using it; an alpha of 80 out of 255 makes the dark gray fill mostly transparent.
     */
    public Paint getLegendBackgroundPaint() {
        if (legendBackgroundPaint == null) {
            legendBackgroundPaint = new Paint();
            legendBackgroundPaint.setColor(Color.DKGRAY);
            legendBackgroundPaint.setStyle(Paint.Style.FILL);
            legendBackgroundPaint.setAlpha(80);
        }

        return legendBackgroundPaint;
    }


    public Paint getLegendTextPaint() {
        if (legendTextPaint == null) {
            legendTextPaint = new Paint();
            legendTextPaint.setAntiAlias(true);
            legendTextPaint.setColor(Color.WHITE);
            legendTextPaint.setTextSize(LEGEND_FONT_SIZE);
        }
        return legendTextPaint;
    }

    /**
     * Created once from the application context obtained through UsmApp, with an empty title, and
     * reused on every later call.
     */
    public XYPlot getMeasurementsLegendPlot() {
        if (measurementsLegendPlot == null) {
            measurementsLegendPlot = new XYPlot(UsmApp.getInstance()
                    .getApplicationContext(), "");
        }
        return measurementsLegendPlot;
    }

    public XYPlot getGeneralLegendPlot() {
        if (generalLegendPlot == null) {
            generalLegendPlot = new XYPlot(UsmApp.getInstance()
                    .getApplicationContext(), "");
        }
        return generalLegendPlot;
    }

    /**
     * Runs from the constructor after XYPlot has built its graph and title widgets, which this
     * method restyles.
     */
    protected void init() {
        XYGraphWidget graph = getGraph();
        graph.setLineLabelEdges(Edge.BOTTOM, Edge.LEFT);
        graph.setLineLabelRenderer(Edge.BOTTOM, new DomainLabelRenderer(this));
        graph.setLineLabelRenderer(Edge.LEFT, new RangeLabelRenderer(this));
        graph.setMarginLeft(0);
        graph.setMarginRight(0);
        // The 28 dp left padding leaves room for range labels, which RangeLabelRenderer draws to
        // the left of their grid line.
        graph.setPaddingLeft(PixelUtils.dpToPix(28));
        graph.setPaddingTop(PixelUtils.dpToPix(4));
        graph.setPaddingRight(PixelUtils.dpToPix(1));
        graph.setPaddingBottom(PixelUtils.dpToPix(16));

        // Left alignment, combined with RangeLabelRenderer shifting x left by the text width,
        // makes each range label end just before its grid line.
        graph.getLineLabelStyle(Edge.LEFT).getPaint().setTextAlign(Paint.Align.LEFT);
        graph.getLineLabelStyle(Edge.LEFT).getPaint().setTextSize(AXES_VALUES_FONT_SIZE);
        graph.getLineLabelStyle(Edge.BOTTOM).getPaint().setTextSize(AXES_VALUES_FONT_SIZE);

        getDomainTitle().getLabelPaint().setTextSize(AXES_TITLE_FONT_SIZE);
        getRangeTitle().getLabelPaint().setTextSize(AXES_TITLE_FONT_SIZE);
        getTitle().getLabelPaint().setTextSize(TITLE_FONT_SIZE);
        getTitle().setMarginTop(PixelUtils.dpToPix(2));

        // The PanZoom handle is kept so callers can reach it through getPanZoom.
        panZoom = PanZoom.attach(this);
        getRegistry().setEstimator(new ZoomEstimator());
    }

    /**
     * The widget is registered with this plot's layout manager but lists the series of the given
     * plot. It gets a zero absolute size, a 0 by 0 dynamic table, icons of LEGEND_ICON_HEIGHT by
     * LEGEND_ICON_WIDTH, LEGEND_MARGIN padding on every side and the shared legend paints.
     */
    private XYLegendWidget createLegend(XYPlot plot) {
        XYLegendWidget legend = new XYLegendWidget(getLayoutManager(),
                plot, new Size(
                0, SizeMode.ABSOLUTE, 0, SizeMode.ABSOLUTE),
                new DynamicTableModel(0, 0), new Size(LEGEND_ICON_HEIGHT,
                SizeMode.ABSOLUTE, LEGEND_ICON_WIDTH, SizeMode.ABSOLUTE));
        legend.setPadding(LEGEND_MARGIN, LEGEND_MARGIN, LEGEND_MARGIN, LEGEND_MARGIN);
        legend.setDrawIconBackgroundEnabled(false);
        legend.setTextPaint(getLegendTextPaint());
        legend.setBackgroundPaint(getLegendBackgroundPaint());
        return legend;
    }

    /**
     * Asking for a legend creates it, so clear below also builds both legends and their plots on a
     * chart that never used them.
     */
    public XYLegendWidget getMeasurementsLegend() {
        if (measurementsLegend == null) {
            measurementsLegend = createLegend(getMeasurementsLegendPlot());
        }
        return measurementsLegend;
    }

    public XYLegendWidget getGeneralLegend() {
        if (generalLegend == null) {
            generalLegend = createLegend(getGeneralLegendPlot());
        }
        return generalLegend;
    }

    public BoreholePlot(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * refreshLayout recomputes widget positions before redraw, which matters after widgets have
     * been added or removed.
     */
    public void refresh() {
        getLayoutManager().refreshLayout();
        redraw();
    }

    /**
     * Series are cleared first, then the default legend and both extra legends are detached, the
     * legend plots emptied, and a final refresh redraws the chart without them.
     */
    @Override
    public void clear() {
        super.clear();
        // remove all legends from layout
        getLayoutManager().remove(getLegend());
        getLayoutManager().remove(getGeneralLegend());
        getLayoutManager().remove(getMeasurementsLegend());
        getMeasurementsLegendPlot().clear();
        getGeneralLegendPlot().clear();
        refresh();
    }
}
