/*
 * Event values telling whether a measurement succeeded or failed.
 */
package org.brironex.usm.events;

public enum MeasureDoneEvent {
    MEASUREMENT_SUCCESS, MEASUREMENT_FAILED
}
