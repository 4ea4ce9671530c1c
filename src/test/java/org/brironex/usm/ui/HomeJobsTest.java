/*
 * Drives the home screen, the side menu, the help screen and quitting through the real screens.
 * Each button or menu row sets the app mode and starts a screen, and next takes each started
 * intent in turn. Leaving home asks for confirmation through a dialog screen, and quitting closes
 * every open screen before the process exit.
 */
package org.brironex.usm.ui;

import android.app.Dialog;
import android.webkit.WebView;
import android.widget.TextView;

import org.brironex.usm.AppMode;
import org.brironex.usm.R;
import org.brironex.usm.services.UsersService_;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Home, side menu, help and quit.
 */
public class HomeJobsTest extends AppTestBase {

    @Test
    public void homeButtonsAndSideMenuSetTheMode() throws Exception {
        login("admin");
        // Each next call takes the intent that the previous click started, so the following next
        // sees only the newer one.
        HomeActivity_ home = start(HomeActivity_.class);
        home.findViewById(R.id.imageButtonEdit).performClick();
        assertEquals(AppMode.EDIT, app.getMode());
        next(ProjectsActivity_.class);
        home.findViewById(R.id.imageButtonMeasurement).performClick();
        assertEquals(AppMode.MEASUREMENT, app.getMode());
        next(ProjectsActivity_.class);
        home.findViewById(R.id.imageButtonSync).performClick();
        assertEquals(AppMode.SYNC, app.getMode());
        next(SyncActivity_.class);
        home.findViewById(R.id.imageButtonView).performClick();
        assertEquals(AppMode.VIEW, app.getMode());
        ProjectsActivity_ projects = next(ProjectsActivity_.class);
        // In view mode the projects screen shows the view title as its subtitle.
        assertEquals(app.str(R.string.title_view), projects.getSupportActionBar().getSubtitle());

        // side menu rows: home, edit, measurement, view, sync, help, exit
        assertEquals(7, projects.drawerList.getCount());
        // Position 2 is the measurement row; the positions follow the row order listed above.
        projects.drawerList.performItemClick(null, 2, 2);
        assertEquals(AppMode.MEASUREMENT, app.getMode());
        next(ProjectsActivity_.class);
        projects.drawerList.performItemClick(null, 1, 1);
        assertEquals(AppMode.EDIT, app.getMode());
        next(ProjectsActivity_.class);
        // The sync row only starts the sync screen here; the mode is not checked.
        projects.drawerList.performItemClick(null, 4, 4);
        next(SyncActivity_.class);
        projects.drawerList.performItemClick(null, 5, 5);
        next(HelpActivity_.class);
        projects.drawerList.performItemClick(null, 0, 0);
        // The home row resets the mode to NONE before it returns to the home screen.
        assertEquals(AppMode.NONE, app.getMode());
        next(HomeActivity_.class);

        home.onBackPressed();
        // Declining keeps the user logged in. Accepting logs out and opens the login screen.
        answer(false);
        assertTrue(UsersService_.getInstance_(app).getCurrentUser() != null);
        home.onBackPressed();
        answer(true);
        next(LoginActivity_.class);
        assertNull(UsersService_.getInstance_(app).getCurrentUser());
    }

    @Test
    public void helpShowsThePageAndAbout() throws Exception {
        HelpActivity_ help = start(HelpActivity_.class);
        assertEquals("file:///android_asset/help.html", shadowOf((WebView) help.browser).getLastLoadedUrl());
        // The first byte of the asset is read to show that the help page is present and not empty.
        assertTrue(app.getAssets().open("help.html").read() > 0);
        menu(help, R.id.itemAbout);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        // The about text ends with the version line that the dialog shows.
        assertTrue(((TextView) about.findViewById(android.R.id.message)).getText().toString().endsWith("Версия 1.0"));
    }

    @Test
    public void quitConfirmsAndClosesEveryScreen() throws Exception {
        // a dialog screen brought back after the process ended has no dialog data, and closes
        assertTrue(start(DialogActivity_.class).isFinishing());
        login("admin");
        HomeActivity_ home = start(HomeActivity_.class);
        ProjectsActivity_ projects = start(ProjectsActivity_.class);
        // Position 6 is the exit row.
        projects.drawerList.performItemClick(null, 6, 6);
        DialogActivity_ dialog = next(DialogActivity_.class);
        assertEquals(app.str(R.string.msg_app_quit), text(dialog, R.id.textViewMessage));
        try {
            // System.exit follows, which a test must not reach: the Java running the tests lacks
            // System.runFinalizersOnExit, which Android has, and stops there.
            dialog.findViewById(R.id.buttonPositive).performClick();
            fail("the app went on after quitting");
        } catch (NoSuchMethodError expected) {
            // The three screens are already finishing when the exit call fails, so closing them
            // happens before the exit.
            assertTrue(home.isFinishing());
            assertTrue(projects.isFinishing());
            assertTrue(dialog.isFinishing());
        }
    }
}
