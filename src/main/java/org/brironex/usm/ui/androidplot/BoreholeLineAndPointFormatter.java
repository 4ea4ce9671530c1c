/*
 * Line formatter that draws series in light gray, plus a separate anti-aliased 2 dp stroke paint
 * in the same color exposed through getStrokePaint; drawPoints defaults to false and is only held
 * for callers.
 */
package org.brironex.usm.ui.androidplot;

import android.graphics.Color;
import android.graphics.Paint;

import com.androidplot.util.PixelUtils;
import com.androidplot.xy.LineAndPointFormatter;

public class BoreholeLineAndPointFormatter extends LineAndPointFormatter {

    private boolean drawPoints = false;
    private Paint paint = new Paint();

    public BoreholeLineAndPointFormatter() {
        // Line and vertex colors are light gray; the null fill color leaves the area under the
        // line unfilled.
        super(Color.LTGRAY, Color.LTGRAY, null, null);
        paint.setColor(Color.LTGRAY);
        paint.setStrokeWidth(PixelUtils.dpToPix(2));
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
    }

    public boolean isDrawPoints() {
        return drawPoints;
    }

    public void setDrawPoints(final boolean drawPoints) {
        this.drawPoints = drawPoints;
    }

    public Paint getStrokePaint() {
        return paint;
    }
}
