/*
 * Hosts a dialog described by the application's shared DialogData. onCreate keeps the callback the
 * caller put in that data. afterViews fills the action bar and hands the data to the fragment with
 * this activity as its result receiver. onResult then passes the chosen action on to the kept
 * callback and closes the screen. Back presses are ignored, so only a dialog action closes it.
 */
package org.brironex.usm.ui;

import android.os.Bundle;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.FragmentById;
import org.brironex.usm.R;
import org.brironex.usm.ui.dialog.DialogAction;
import org.brironex.usm.ui.dialog.DialogData;
import org.brironex.usm.ui.dialog.DialogFragment;
import org.brironex.usm.ui.dialog.Resultable;

@EActivity(R.layout.activity_dialog)
public class DialogActivity extends RootActivity implements Resultable {

    @FragmentById(R.id.fragmentDialog)
    DialogFragment dialogFragment;

    /**
     * Read in onCreate, before afterViews passes this activity to the data's result(), so it holds
     * the callback the caller set.
     */
    Resultable intentOnResult = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DialogData dialogData = app.getDialogData();
        if (dialogData != null) {
            intentOnResult = dialogData.getOnResult();
        }
    }

    @Override
    void afterViews() {
        super.afterViews();
        // A screen brought back without the application's dialog data has nothing to show.
        if (app.getDialogData() == null) {
            finish();
            return;
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setTitle(app.getDialogData().getTitle());
        getSupportActionBar().setSubtitle("");
        dialogFragment.setDialogData(app.getDialogData().result(this));
    }


    @Override
    public void onResult(DialogAction action) {
        // When no data or no callback was set, the action is dropped and the screen still closes.
        if (intentOnResult != null) {
            intentOnResult.onResult(action);
        }
        finish();
    }

    /**
     * The empty body swallows back, so the user must pick one of the dialog's actions.
     */
    @Override
    public void onBackPressed() {
    }


}
