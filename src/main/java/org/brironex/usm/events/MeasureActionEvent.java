/*
 * Event carrying a requested measurement action, plus a borehole id that stays null unless set.
 */
package org.brironex.usm.events;

public class MeasureActionEvent {
    private Type type;

    public Type getType() {
        return type;
    }

    private Long boreholeId = null;

    public MeasureActionEvent(Type type) {
        this.type = type;
    }

    public Long getBoreholeId() {
        return boreholeId;
    }

    /**
     * Returns this, so the id can be chained onto the constructor call.
     */
    public MeasureActionEvent setBoreholeId(Long boreholeId) {
        this.boreholeId = boreholeId;
        return this;
    }

    public static enum Type {
        CONNECT_INCLINOMETER,
        DISCONNECT_ALL,
        ANGLE_MEASUREMENT, TWISTING_MEASUREMENT

    }
}
