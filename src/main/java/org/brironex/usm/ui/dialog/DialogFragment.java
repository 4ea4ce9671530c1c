/*
 * Shows a DialogData in a fixed layout and reports which button was tapped. setDialogData stores
 * the data and at once writes it into the views, so the views must already be bound. clear does
 * the same with an empty DialogData, which hides the data text, title, progress bar and both
 * buttons. A tap looks up the action attached to that button and passes it to the data's
 * Resultable, if one is set.
 */
package org.brironex.usm.ui.dialog;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import info.hoang8f.widget.FButton;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.apache.commons.lang3.StringUtils;
import org.brironex.usm.R;

@EFragment(R.layout.fragment_dialog)
public class DialogFragment extends Fragment {
  // ---------------------------------------------------------------------------------------------
  //
  // UI
  //
  // ---------------------------------------------------------------------------------------------

  @ViewById(R.id.buttonPositive)
  FButton buttonPositive;

  @ViewById(R.id.buttonNegative)
  FButton buttonNegative;

  @ViewById(R.id.layoutDialogTitle)
  LinearLayout layoutDialogTitle;

  @ViewById(R.id.textViewTitle)
  TextView textViewTitle;

  @ViewById(R.id.textViewMessage)
  TextView textViewMessage;

  @ViewById(R.id.textViewData)
  TextView textViewData;

  @ViewById(R.id.imageView)
  ImageView imageView;

  @ViewById(R.id.spacerLeft)
  View spacerLeft;

  @ViewById(R.id.spacerRight)
  View spacerRight;

  @ViewById(R.id.layoutButtons)
  LinearLayout layoutButtons;

  @ViewById(R.id.progressBar)
  ProgressBar progressBar;

  @ViewById(R.id.viewButtonsDivider)
  View viewButtonsDivider;

  @ViewById(R.id.viewDataDivider)
  View viewDataDivider;

  // ---------------------------------------------------------------------------------------------
  //
  // Fields
  //
  // ---------------------------------------------------------------------------------------------

  DialogData dialogData = null;

  // ---------------------------------------------------------------------------------------------
  //
  // Public methods
  //
  // ---------------------------------------------------------------------------------------------

  public DialogData getDialogData() {
    // Lazily creates an empty DialogData so callers can fill it before setDialogData. This does
    // not redraw any view.
    if (dialogData == null) {
      dialogData = new DialogData();
    }
    return dialogData;
  }

  public void clear() {
    setDialogData(new DialogData());
  }

  public void setDialogData(DialogData dialogData) {
    // The data is stored before initDialog so that getDialogData, which initDialog also calls,
    // returns this same object. Later chained edits to it are not shown until setDialogData is
    // called again.
    this.dialogData = dialogData;
    initDialog(dialogData);
  }

  // ---------------------------------------------------------------------------------------------
  //
  // Private methods
  //
  // ---------------------------------------------------------------------------------------------

  private void initDialog(DialogData dialogData) {
    textViewTitle.setText(dialogData.getTitle());
    textViewMessage.setText(dialogData.getMessage());

    // isNotBlank treats null, empty and whitespace-only data as absent, which hides both the text
    // and its divider.
    if (StringUtils.isNotBlank(dialogData.getData())) {
      textViewData.setVisibility(View.VISIBLE);
      textViewData.setText(dialogData.getData());
      viewDataDivider.setVisibility(View.VISIBLE);
    } else {
      textViewData.setVisibility(View.GONE);
      viewDataDivider.setVisibility(View.GONE);
    }

    // getDialogData returns the same object as the parameter here, because setDialogData stored it
    // before calling this method.
    progressBar.setVisibility(getDialogData().getProgress()
        ? View.VISIBLE
        : View.GONE);
    layoutDialogTitle.setVisibility(StringUtils.isNotBlank(getDialogData()
        .getTitle()) ? View.VISIBLE : View.GONE);

    // NONE is the only icon the switch does not list, so it keeps this transparent background.
    int resource = android.R.color.transparent;
    switch (dialogData.getIcon()) {
      case INFO:
        resource = R.drawable.info_vector;
        break;
      case ERROR:
        resource = R.drawable.cross_vector;
        break;
      case WARNING:
        resource = R.drawable.warning_vector;
        break;
      case DELETE:
        resource = R.drawable.recycle_vector;
        break;
      case SUCCESS:
        resource = R.drawable.done_vector;
        break;
      case QUESTION:
        resource = R.drawable.question_vector;
        break;
      case WEATHER_SUNNY:
        resource = R.drawable.weather_sunny_vector;
        break;
      case WEATHER_CLOUDY:
        resource = R.drawable.weather_cloudly_vector;
        break;
      case WEATHER_STORM:
        resource = R.drawable.weather_storm_vector;
        break;
    }
    imageView.setBackgroundResource(resource);
    // isOneButton is also true when both actions are NONE, but isNoButtons then hides the button
    // row. Example: positive OK with negative NONE shows both spacers and the row, and hides the
    // negative button.
    boolean isOneButton = DialogAction.NONE.equals(dialogData.getPositiveAction())
        || DialogAction.NONE.equals(dialogData.getNegativeAction());
    boolean isNoButtons = DialogAction.NONE.equals(dialogData.getPositiveAction())
        && DialogAction.NONE.equals(dialogData.getNegativeAction());


    spacerRight.setVisibility(isOneButton
        ? View.VISIBLE : View.GONE);
    spacerLeft.setVisibility(isOneButton
        ? View.VISIBLE : View.GONE);

    // INVISIBLE, unlike GONE, keeps the divider and button row taking up their space when there
    // are no buttons.
    viewButtonsDivider.setVisibility(isNoButtons
        ? View.INVISIBLE : View.VISIBLE);
    layoutButtons.setVisibility(isNoButtons
        ? View.INVISIBLE : View.VISIBLE);

    if (!DialogAction.NONE.equals(dialogData.getPositiveAction())) {
      buttonPositive.setVisibility(View.VISIBLE);
      buttonPositive.setText(dialogData.getPositiveChoice());
    } else {
      buttonPositive.setVisibility(View.GONE);
    }

    if (!DialogAction.NONE.equals(dialogData.getNegativeAction())) {
      buttonNegative.setVisibility(View.VISIBLE);
      buttonNegative.setText(dialogData.getNegativeChoice());
    } else {
      buttonNegative.setVisibility(View.GONE);
    }
  }

  private void onResult(DialogAction result) {
    // With no Resultable set, a tap does nothing, and this method does not close the dialog.
    if (getDialogData().getOnResult() != null) {
      getDialogData().getOnResult().onResult(result);
    }
  }

  // ---------------------------------------------------------------------------------------------
  //
  // Callbacks
  //
  // ---------------------------------------------------------------------------------------------


  @Click
  void buttonPositive() {
    // Reads the field directly rather than through getDialogData, so setDialogData or
    // getDialogData must have run before a tap.
    onResult(dialogData.getPositiveAction());
  }

  @Click
  void buttonNegative() {
    onResult(dialogData.getNegativeAction());
  }
}
