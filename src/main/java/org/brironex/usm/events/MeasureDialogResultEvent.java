/*
 * Dialog event that also carries the action chosen as the dialog's result.
 */
package org.brironex.usm.events;

import lombok.Data;

import org.brironex.usm.ui.dialog.DialogAction;
import org.brironex.usm.ui.dialog.DialogData;

@Data
public class MeasureDialogResultEvent extends MeasureDialogEvent {
    private DialogAction result;
    public MeasureDialogResultEvent() {
    }

    /**
     * The dialog data goes to the parent; only the chosen action is kept here.
     */
    public MeasureDialogResultEvent(DialogData dialogData, DialogAction result) {
        super(dialogData);
        this.result = result;
    }
}
