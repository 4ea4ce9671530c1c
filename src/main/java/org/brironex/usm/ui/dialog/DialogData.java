/*
 * Holds the title, message, data text, icon, progress flag and two button actions that a dialog
 * shows. Each setter returns the same instance, so calls can be chained. DialogFragment reads
 * these fields to set up its views and passes a tapped button's action to the stored Resultable.
 */
package org.brironex.usm.ui.dialog;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.brironex.usm.R;
import org.brironex.usm.UsmApp;

@NoArgsConstructor
public class DialogData {

  @Getter
  String message = "";
  @Getter
  String data = "";
  @Getter
  String title = "";
  @Getter
  Boolean progress = false;
  @Getter
  DialogAction positiveAction = DialogAction.NONE;
  @Getter
  DialogAction negativeAction = DialogAction.NONE;
  @Getter
  @Setter
  DialogAction result = DialogAction.NONE;
  @Getter
  String positiveChoice;
  @Getter
  String negativeChoice;
  @Getter
  DialogIcon icon = DialogIcon.NONE;
  @Getter
  Resultable onResult = null;

  /**
   * Fetched once when the object is built and used only to look up default button labels.
   */
  UsmApp app = UsmApp.getInstance();

  public DialogData data(String data) {
    this.data = data;
    return this;
  }

  public DialogData msg(String message) {
    this.message = message;
    return this;
  }

  public DialogData icon(DialogIcon icon) {
    this.icon = icon;
    return this;
  }

  public DialogData title(String title) {
    this.title = title;
    return this;
  }

  public DialogData result(Resultable resultable) {
    this.onResult = resultable;
    return this;
  }

  public DialogData positive(DialogAction action) {
    return positive(action, getDefaultChoiceForAction(action));
  }

  public DialogData positive(DialogAction action, String choice) {
    positiveAction = action;
    positiveChoice = choice;
    return this;
  }

  public DialogData negative(DialogAction action) {
    return negative(action, getDefaultChoiceForAction(action));
  }

  public DialogData negative(DialogAction action, String choice) {
    negativeAction = action;
    negativeChoice = choice;
    return this;
  }

  public DialogData progress(Boolean progress) {
    this.progress = progress;
    return this;
  }

  /**
   * Only OK and CANCEL have a built-in label, and any other action, such as RETRY, gets an empty
   * string. For those actions, pass the label through the two-argument positive or negative
   * method.
   */
  private String getDefaultChoiceForAction(DialogAction action) {
    String result = "";
    switch (action) {
      case OK:
        result = app.str(R.string.btn_ok);
        break;
      case CANCEL:
        result = app.str(R.string.btn_cancel);
        break;
    }
    return result;
  }
}
