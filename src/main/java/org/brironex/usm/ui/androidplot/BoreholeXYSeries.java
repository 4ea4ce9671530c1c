/*
 * Series for borehole charts that carries a type and a color and turns them into a line formatter
 * on request. X series are solid lines in their color. Y series use the same 2 dp width but a
 * dashed pattern of 10 dp on and 5 dp off. ZERO series are drawn as a thicker 3 dp light gray line
 * whatever their color.
 */
package org.brironex.usm.ui.androidplot;

import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;

import com.androidplot.util.PixelUtils;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;

public class BoreholeXYSeries extends SimpleXYSeries {

    public enum Type {
        X, Y, ZERO
    }

    public BoreholeXYSeries(final String title) {
        super(title);
    }

    public BoreholeXYSeries(final String title, Type type, int color) {
        super(title);
        this.type = type;
        this.color = color;
    }

    /**
     * Only title, type and color carry over, plus a formatter freshly built from another; its data
     * points are not copied.
     */
    public BoreholeXYSeries(final BoreholeXYSeries another) {
        super(another.getTitle());
        this.type = another.getType();
        this.color = another.getColor();
        this.formatter = another.getFormatter();
    }

    Type type = Type.X;
    int color = Color.DKGRAY;
    LineAndPointFormatter formatter;

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Each call builds a new formatter and paint from the current type and color, so later setType
     * or setColor calls affect only formatters requested afterwards.
     */
    public BoreholeLineAndPointFormatter getFormatter() {
        BoreholeLineAndPointFormatter result = new BoreholeLineAndPointFormatter();
        Paint paint = new Paint();
        paint.setColor(getType() == Type.ZERO ? Color.LTGRAY : color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(PixelUtils.dpToPix(getType() == Type.ZERO ? 3 : 2));
        if (getType() == Type.Y) {
            paint.setPathEffect(new DashPathEffect(new float[]{PixelUtils
                    .dpToPix(10), PixelUtils.dpToPix(5)}, 0));
        }
        paint.setAntiAlias(true);
        result.setLinePaint(paint);
        return result;
    }
}
