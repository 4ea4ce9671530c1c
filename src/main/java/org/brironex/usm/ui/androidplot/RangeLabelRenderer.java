/*
 * Draws left-axis labels for BoreholePlot, coloring multiples of ten red and skipping any label
 * whose y lies within one font line spacing of the last one drawn.
 */
package org.brironex.usm.ui.androidplot;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.androidplot.xy.XYGraphWidget;

public class RangeLabelRenderer extends XYGraphWidget.LineLabelRenderer {

    Float lastY = 0f;
    BoreholePlot plot;

    public RangeLabelRenderer(BoreholePlot plot) {
        this.plot = plot;
    }

    @Override
    protected void drawLabel(Canvas canvas, String text, Paint paint, float x,
            float y, boolean isOrigin) {
        Float value = Float.valueOf(text.replace(',', '.'));
        if (value % 10 ==0) {
            paint = new Paint(paint);
            paint.setColor(Color.RED);
        }
        if (Math.abs(y - lastY)>paint.getFontSpacing()) {
            String s = value.toString();
            // Shifting x left by the text width plus LEGEND_MARGIN puts the label's right end just
            // left of the grid line; a 30 px wide label at x 100 with a 2 px margin starts at x
            // 68.
            super.drawLabel(canvas, s, paint, x - paint.measureText(s) - plot.LEGEND_MARGIN, y, isOrigin);
            lastY = y;
        }
    }
}
