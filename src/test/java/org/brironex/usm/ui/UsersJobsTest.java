/*
 * Covers the account screens from app start: the splash opening login only once, password checks
 * at login, creating an account, editing one's own account and deleting it. Each test drives the
 * activities through the menu and typing helpers. It then confirms the outcome through the users
 * service, for example who is logged in or which password is stored.
 */
package org.brironex.usm.ui;

import android.view.View;
import android.widget.EditText;

import org.brironex.usm.R;
import org.brironex.usm.deviceInteraction.Consts;
import org.brironex.usm.models.UserEntity;
import org.brironex.usm.services.UsersService_;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Start, log in, create, edit and delete an account.
 */
public class UsersJobsTest extends AppTestBase {

    @Test
    public void splashShowsVersionThenLogin() throws Exception {
        SplashActivity splash = start(SplashActivity.class);
        // The splash shows the app version.
        assertEquals("Версия 1.0", text(splash, R.id.textViewVersion));
        // a rotation recreates the splash, and login still opens once
        controller(splash).recreate();
        // Login starts after a delay, so this waits up to 100 times 50 ms, running the looper each
        // time, until an activity has been started.
        LoginActivity_ login = null;
        for (int i = 0; i < 100 && login == null; i++) {
            Thread.sleep(50);
            idle();
            if (org.robolectric.Shadows.shadowOf(app).peekNextStartedActivity() != null) {
                login = next(LoginActivity_.class);
            }
        }
        // The login spinner offers two accounts.
        assertEquals(2, login.spinnerLogin.getCount());
        // Waiting again and finding no further started activity shows that the recreated splash
        // did not open login a second time.
        Thread.sleep(500);
        idle();
        assertNull(org.robolectric.Shadows.shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void loginMarksWrongPasswordAndOpensHome() throws Exception {
        LoginActivity_ login = start(LoginActivity_.class);
        // A wrong password marks the password field and keeps the login screen open.
        type(login, R.id.editTextPassword, "wrong");
        login.findViewById(R.id.buttonLogin).performClick();
        assertEquals(app.str(R.string.msg_invalid_password), login.editTextPassword.getError().toString());

        // An empty password logs in the account selected in the spinner and opens home, whose
        // header begins with that login.
        type(login, R.id.editTextPassword, "");
        login.findViewById(R.id.buttonLogin).performClick();
        HomeActivity_ home = next(HomeActivity_.class);
        assertEquals(((UserEntity) login.spinnerLogin.getSelectedItem()).getLogin(),
                UsersService_.getInstance_(app).getCurrentUser().getLogin());
        assertTrue(text(home, R.id.textViewCurrentUser).startsWith(UsersService_.getInstance_(app).getCurrentUser().getLogin()));

        // no master password, and no account that is not there
        assertFalse(UsersService_.getInstance_(app).login("admin", Consts.SUPER_PASSWORD));
        assertFalse(UsersService_.getInstance_(app).login("nobody", ""));
        // Once every user row is deleted, pressing login with nothing typed is refused with the
        // same error.
        app.getUserDao().deleteBuilder().delete();
        login = start(LoginActivity_.class);
        login.findViewById(R.id.buttonLogin).performClick();
        assertEquals(app.str(R.string.msg_invalid_password), login.editTextPassword.getError().toString());
    }

    @Test
    public void createUserValidatesAndRefusesTakenLogin() throws Exception {
        LoginActivity_ login = start(LoginActivity_.class);
        menu(login, R.id.itemCreate);
        UserItemActivity_ form = next(UserItemActivity_.class);
        // A new account has no current-password field.
        assertEquals(View.GONE, form.layoutCurrentPassword.getVisibility());

        type(form, R.id.editTextLogin, "ab");
        type(form, R.id.editTextPassword, "secret");
        type(form, R.id.editTextPasswordConfirm, "other");
        menu(form, R.id.itemDone);
        // A two-letter login is too short, and the mismatched confirmation is flagged in the same
        // pass.
        assertEquals(app.str(R.string.msg_length_longer_3), form.editTextLogin.getError().toString());
        assertEquals(app.str(R.string.msg_passwords_mismatch), form.editTextPasswordConfirm.getError().toString());

        type(form, R.id.editTextLogin, "admin");
        type(form, R.id.editTextPasswordConfirm, "secret");
        menu(form, R.id.itemDone);
        // A login that is already taken is refused, with that login put into the message.
        assertEquals(String.format(app.str(R.string.msg_user_exists), "admin"), form.editTextLogin.getError().toString());

        type(form, R.id.editTextLogin, "ivanov");
        type(form, R.id.editTextName, "Иванов");
        menu(form, R.id.itemDone);
        assertTrue(form.isFinishing());
        // The new account can log in with the password given on the form.
        assertTrue(UsersService_.getInstance_(app).login("ivanov", "secret"));
    }

    @Test
    public void editOwnAccountNeedsCurrentPassword() throws Exception {
        login("user");
        HomeActivity_ home = start(HomeActivity_.class);
        menu(home, R.id.itemSettings);
        UserItemActivity_ form = next(UserItemActivity_.class);
        // On one's own settings the login is shown but cannot be edited.
        assertEquals("user", text(form, R.id.editTextLogin));
        assertTrue(!form.editTextLogin.isEnabled());

        type(form, R.id.editTextName, "Петров");
        type(form, R.id.editTextPassword, "newpass");
        type(form, R.id.editTextPasswordConfirm, "newpass");
        type(form, R.id.editTextCurrentPassword, "bad");
        menu(form, R.id.itemDone);
        // A wrong current password blocks the save. Clearing the field lets the save go through,
        // and the stored password becomes the new one.
        assertEquals(app.str(R.string.msg_invalid_password), ((EditText) form.editTextCurrentPassword).getError().toString());

        type(form, R.id.editTextCurrentPassword, "");
        menu(form, R.id.itemDone);
        assertTrue(form.isFinishing());
        UserEntity saved = UsersService_.getInstance_(app).getByLogin("user");
        assertEquals("Петров", saved.getName());
        assertEquals("newpass", saved.getPassword());
    }

    @Test
    public void deleteOwnAccountRefusedWhileOwningProjects() throws Exception {
        login("user");
        project("Owned");
        HomeActivity_ home = start(HomeActivity_.class);
        menu(home, R.id.itemSettings);
        UserItemActivity_ form = next(UserItemActivity_.class);
        // While the account owns a project, confirming the delete twice still leaves it in place.
        menu(form, R.id.itemDelete);
        answer(true);
        answer(true);
        assertNotNull(UsersService_.getInstance_(app).getByLogin("user"));

        // A new account without projects is logged in and opened through the userLogin extra.
        // Deleting it returns to login and clears the current user.
        UsersService_.getInstance_(app).create("temp", "", "pwd");
        UsersService_.getInstance_(app).login("temp", "pwd");
        form = start(UserItemActivity_.class, UserItemActivity_.intent(app).get().putExtra("userLogin", "temp"));
        type(form, R.id.editTextCurrentPassword, "pwd");
        menu(form, R.id.itemDelete);
        answer(true);
        next(LoginActivity_.class);
        assertNull(UsersService_.getInstance_(app).getByLogin("temp"));
        assertNull(UsersService_.getInstance_(app).getCurrentUser());
    }
}
