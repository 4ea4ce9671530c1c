/*
 * Main menu after login. Each of the four buttons goes through openMode, which stores an AppMode
 * in the application and then opens the projects list or the sync screen. The settings item opens
 * the current user's item screen. Back does not leave the screen but asks whether to log out.
 */
package org.brironex.usm.ui;

import android.content.Intent;
import android.widget.ImageButton;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;
import org.brironex.usm.AppMode;
import org.brironex.usm.R;
import org.brironex.usm.ui.dialog.DialogAction;
import org.brironex.usm.ui.dialog.DialogData;
import org.brironex.usm.ui.dialog.DialogIcon;
import org.brironex.usm.ui.dialog.Resultable;

@EActivity(R.layout.activity_home)
@OptionsMenu(R.menu.home)
public class HomeActivity extends RootActivity {

    @ViewById(R.id.imageButtonEdit)
    ImageButton imageButtonEdit;

    @ViewById(R.id.imageButtonMeasurement)
    ImageButton imageButtonMeasurement;

    @ViewById(R.id.imageButtonView)
    ImageButton imageButtonView;

    @OptionsItem
    boolean itemSettings(){
        // Passes the current user's login as the USER_LOGIN extra so the user screen opens that
        // user; returning true marks the item as handled.
        Intent i = new Intent(this, UserItemActivity_.class);
        i.putExtra(USER_LOGIN, usersService.getCurrentUser().getLogin());
        startActivity(i);
        return true;
    }

    @Override
    void afterViews() {
        super.afterViews();
        getSupportActionBar().setSubtitle("");
    }

    @Click(R.id.imageButtonEdit)
    void imageButtonEditClick(){
       openMode(AppMode.EDIT);
    }

    @Click(R.id.imageButtonMeasurement)
    void imageButtonMeasurementClick(){
        openMode(AppMode.MEASUREMENT);
    }

    @Click(R.id.imageButtonView)
    void imageButtonViewClick(){
        openMode(AppMode.VIEW);
    }

    @Click(R.id.imageButtonSync)
    void imageButtonSyncClick(){
        openMode(AppMode.SYNC);
    }

    /**
     * The mode is stored before the next screen starts because later screens read it from the
     * application, as MeasurementsActivity does. EDIT, VIEW and MEASUREMENT all open the projects
     * list, and SYNC opens the sync screen. Any other mode is only stored.
     */
    private void openMode (AppMode appMode){
        app.setMode(appMode);
        switch (appMode) {
            case EDIT:
            case VIEW:
            case MEASUREMENT:
                ProjectsActivity_.intent(this).start();
                break;
            case SYNC:
                SyncActivity_.intent(this).start();
                break;
            default:
                break;

        }
    }

    @Override
    public void onBackPressed() {
        // Back shows a yes/no shutdown dialog instead of closing the home screen.
        app.dialog(this, new DialogData()
                .title(app.str(R.string.title_shutdown))
                .msg(app.str(R.string.msg_logout))
                .icon(DialogIcon.QUESTION)
                .negative(DialogAction.CANCEL, app.str(R.string.btn_no))
                .positive(DialogAction.OK, app.str(R.string.btn_yes))
                .result(new Resultable() {
                    @Override
                    public void onResult(DialogAction action) {
                        // Only OK starts the login screen and then logs the user out; CANCEL or
                        // any other action keeps the session.
                        if(DialogAction.OK.equals(action)){
                            LoginActivity_.intent(HomeActivity.this).start();
                            usersService.logout();
                        }
                    }
                })
        );
    }
}
