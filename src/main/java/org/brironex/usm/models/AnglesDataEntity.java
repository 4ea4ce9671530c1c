package org.brironex.usm.models;

import com.j256.ormlite.field.DatabaseField;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * equals and hashCode include the IdEntity fields as well as the fields here.
 */
@Data
@EqualsAndHashCode(callSuper = true)
/**
 * В корпусе зонда установлены два инклинометра, отклоненных на 90 градусов относительно друг друга.
 * Измерения проводят путем опускания зонда с заданным шагом и разворотом зонда на 180 градусов.
 *
 * Инклинометр 0 – нуль градусов, инклинометр 90 – 90 градусов
 *
 * Результаты измерения:
 *  х1 – результат измерения угла наклона инклинометром 0 в положении 0 градусов,
 *  у1 – результат измерения угла наклона инклинометром 90 в положении 0 градусов,
 *  х2 – результат измерения угла наклона инклинометром 0 в положении 180 градусов,
 *  у2 – результат измерения угла наклона инклинометром 90 в положении 180 градусов,
 *  ΔХ1, ΔУ1, ΔХ2, ΔУ2 – дельта показания инклинометров в соответствующих положениях.
 */
public class AnglesDataEntity extends IdEntity implements Comparable<AnglesDataEntity> {
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private MeasurementEntity measurement;
    /**
     * This one annotation applies to every field in the declaration. The 180 values stay null
     * until setValues180 is called, and the shifts start at 0.
     */
    @DatabaseField
    private Float
            depth,
            x0 = null,
            y0 = null,
            x180 = null,
            y180 = null,
            variationX0 = null,
            variationY0 = null,
            variationX180 = null,
            variationY180 = null,
            shiftX = 0f,
            shiftY = 0f,
            temperature0,
            temperature180;

    public AnglesDataEntity() {
    }

    public AnglesDataEntity(Float x0, Float y0, Float variationX0, Float variationY0, Float temperature0, Float depth) {
        this.x0 = x0;
        this.y0 = y0;
        this.variationX0 = variationX0;
        this.variationY0 = variationY0;
        this.temperature0 = temperature0;
        this.depth = depth;
    }

    /**
     * Half the difference between the 0 and 180 readings: x0=2.5 and x180=-1.5 give 2.0. Returns
     * null until both readings are present.
     */
    public Float getX() {
        return x0 != null && x180 != null ? (x0 - x180) / 2 : null;
    }

    public Float getY() {
        return y0 != null && y180 != null ? (y0 - y180) / 2 : null;
    }

    /**
     * Built on getX: x0=2.5 and X=2.0 give 0.25. Returns null whenever getX does.
     */
    public Float getDX() {
        return getX() == null ? null : (x0 - getX()) / 2;
    }

    public Float getDY() {
        return getY() == null ? null : (y0 - getY()) / 2;
    }

    /**
     * Sine of an angle given in degrees: 30 gives 0.5.
     */
    public Float getInclineX0() {
        return getX0() == null ? null : (float) Math.sin(Math.toRadians(getX0()));
    }

    public Float getInclineX180() {
        return getX180() == null ? null : (float) Math.sin(Math.toRadians(getX180()));
    }

    public Float getInclineY0() {
        return getY0() == null ? null : (float) Math.sin(Math.toRadians(getY0()));
    }

    public Float getInclineY180() {
        return getY180() == null ? null : (float) Math.sin(Math.toRadians(getY180()));
    }

    /**
     * Method for setting the mirror values
     */
    public void setValues180(Float x180, Float y180, Float variationX180, Float variationY180, Float temperature180) {
        this.x180 = x180;
        this.y180 = y180;
        this.variationX180 = variationX180;
        this.variationY180 = variationY180;
        this.temperature180 = temperature180;
    }

    /**
     * Orders by depth, and a null argument sorts before this. A null depth on either side throws
     * NullPointerException during unboxing.
     */
    @Override
    public int compareTo(AnglesDataEntity another) {
        return another == null ? 1 : Float.compare(this.getDepth(), another.getDepth());
    }

    @Override
    public String toString() {
        return String.valueOf(depth == null ? 0f : depth);

    }
}
