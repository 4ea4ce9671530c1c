/*
 * Event wrapping dialog data; Lombok @Data generates its accessors, equals, hashCode, toString.
 */
package org.brironex.usm.events;

import lombok.Data;

import org.brironex.usm.ui.dialog.DialogData;

@Data
public class MeasureDialogEvent {
    private DialogData dialogData;

    public MeasureDialogEvent() {
    }
    public MeasureDialogEvent(DialogData dialogData) {
        this.dialogData = dialogData;
    }
}
