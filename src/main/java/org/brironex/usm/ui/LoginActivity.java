/*
 * Login screen. The spinner lists users through UsersAdapter, which is refreshed on every resume.
 * The login button passes the chosen login and the typed password to usersService. It opens the
 * home screen on success, marks the password field on failure, and shows a warning dialog on a
 * database error. Back does nothing, and the exit item quits the app.
 */
package org.brironex.usm.ui;

import android.util.Log;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Spinner;

import java.sql.SQLException;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.OptionsMenuItem;
import org.androidannotations.annotations.ViewById;
import org.brironex.usm.R;
import org.brironex.usm.models.UserEntity;
import org.brironex.usm.ui.adapters.UsersAdapter;
import org.brironex.usm.ui.dialog.DialogAction;
import org.brironex.usm.ui.dialog.DialogData;
import org.brironex.usm.ui.dialog.DialogIcon;

@EActivity(R.layout.activity_login)
@OptionsMenu(R.menu.login)
public class LoginActivity extends RootActivity {

    @ViewById(R.id.editTextPassword)
    EditText editTextPassword;

    @ViewById(R.id.spinnerLogin)
    Spinner spinnerLogin;

    @Bean
    UsersAdapter usersAdapter;

    @OptionsMenuItem
    MenuItem itemCreate;

    @Override
    protected void onResume() {
        super.onResume();
        // Runs every time the screen comes back, so a user added through the create item appears
        // in the spinner without a restart.
        usersAdapter.update();
    }

    @Override
    void afterViews() {
        super.afterViews();
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        // The spinner is bound once here; later refreshes go through the adapter's update in
        // onResume.
        spinnerLogin.setAdapter(usersAdapter);
        getSupportActionBar().setSubtitle("");
    }

    @OptionsItem
    boolean itemCreate() {
        // Opens the user item screen with no extras; onResume refreshes the list when it returns.
        UserItemActivity_.intent(this).start();
        return true;
    }


    @OptionsItem
    void itemExit(){
        // The way out of this screen, since onBackPressed is empty.
        appQuit();
    }

    @Click(R.id.buttonLogin)
    void buttonLogin(){
        try {
            // The spinner holds UserEntity items; with an empty list no login is selected and
            // the login fails.
            UserEntity user = (UserEntity)spinnerLogin.getSelectedItem();
            boolean login = usersService.login(
                    user != null ? user.getLogin() : null,
                    editTextPassword.getText().toString());
            if(login) {
                HomeActivity_.intent(this).start();
            } else{
                // A rejected login keeps the user here and shows the message on the password
                // field.
                editTextPassword.setError(getResources().getString(R.string.msg_invalid_password));
            }

        } catch (SQLException e) {
            // A database error is shown in a dialog with the exception's message and also logged.
            app.dialog(this, new DialogData()
                    .title(app.str(R.string.title_operation_impossible))
                    .msg(e.getMessage())
                    .icon(DialogIcon.WARNING)
                    .positive(DialogAction.OK)
            );
            Log.e(getClass().getName(), e.getMessage());
        }
    }

    /**
     * The empty body keeps back from returning to an earlier screen, such as home after logout.
     */
    @Override
    public void onBackPressed() {
    }
}
