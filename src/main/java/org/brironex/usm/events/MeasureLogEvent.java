/*
 * Event carrying one log message text about the measurement.
 */
package org.brironex.usm.events;

import lombok.Data;

@Data
public class MeasureLogEvent {
    private String message;

    public MeasureLogEvent(String message) {
        this.message = message;
    }
}
