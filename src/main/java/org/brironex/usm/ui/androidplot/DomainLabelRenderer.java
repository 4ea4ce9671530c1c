/*
 * Draws bottom-axis labels for BoreholePlot, coloring multiples of ten red and skipping any label
 * whose x lies within one font line spacing of the last one drawn. Drawn labels are moved down by
 * one line spacing less the plot's legend margin.
 */
package org.brironex.usm.ui.androidplot;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.androidplot.xy.XYGraphWidget;

public class DomainLabelRenderer extends XYGraphWidget.LineLabelRenderer {

    Float lastX = 0f;
    BoreholePlot plot;

    public DomainLabelRenderer() {
    }

    public DomainLabelRenderer(BoreholePlot plot) {
        this.plot = plot;
    }

    @Override
    protected void drawLabel(Canvas canvas, String text, Paint paint, float x,
            float y, boolean isOrigin) {
        // Commas become dots so labels formatted with a comma decimal separator still parse;
        // "20,0" becomes 20.0, a multiple of ten, and is redrawn as "20.0". The paint is copied
        // before recoloring so the shared axis paint stays unchanged.
        Float value = Float.valueOf(text.replace(',', '.'));
        if (value % 10 ==0) {
            paint = new Paint(paint);
            paint.setColor(Color.RED);
        }
        if (Math.abs(x - lastX)>paint.getFontSpacing()) {
            super.drawLabel(canvas, value.toString(), paint, x, y + paint.getFontSpacing() - plot.LEGEND_MARGIN, isOrigin);
            lastX = x;
        }
    }
}
