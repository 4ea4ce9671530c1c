/*
 * Base for the drawer screens. afterViews sets up the toolbar, gives it a subtitle based on the
 * app mode, and fills the side menu. Side-menu choices and Back both go through leave(), which
 * shows a confirmation dialog first only when confirmDialog is true. Each navigation choice sets
 * the application mode before starting its target, so the next screen reads the new mode for its
 * subtitle and menus. Subclasses override getPrevActivity to choose where Back goes and onLeave to
 * run work once leaving is confirmed.
 */
package org.brironex.usm.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.brironex.usm.AppMode;
import org.brironex.usm.R;
import org.brironex.usm.services.UsersService;
import org.brironex.usm.ui.adapters.SideMenuAdapter;
import org.brironex.usm.ui.dialog.DialogAction;
import org.brironex.usm.ui.dialog.DialogData;
import org.brironex.usm.ui.dialog.DialogIcon;
import org.brironex.usm.ui.dialog.Resultable;
import org.brironex.usm.ui.menu.MenuItem;

/**
 * Activity for root menu container
 */
@EActivity
public abstract class RootActivity extends ClosableActivity {

    /**
     * Keys for Intent extras used by the subclasses; for example, ProjectsActivity passes a
     * project id under PROJECT_ID.
     */
    public static final String USER_LOGIN = "userLogin";
    public static final String PROJECT_ID = "projectId";
    public static final String BOREHOLE_ID = "boreholeId";
    public static final String IS_TWISTING = "isTwisting";
    public static final String MEASUREMENT_IDS = "measurementIds";

    /**
     * Stays null when the layout has no drawer list, which is why onConfigurationChanged and
     * onOptionsItemSelected check it first.
     */
    private ActionBarDrawerToggle drawerToggle = null;
    /**
     * Keeps the screen title while the drawer is open so it can be put back when the drawer
     * closes.
     */
    private String actionBarTitle;

    @Bean
    SideMenuAdapter sideMenuAdapter;

    @Bean
    UsersService usersService;

    @ViewById(R.id.drawer_layout)
    DrawerLayout drawerLayout;

    @ViewById(R.id.drawer_list)
    ListView drawerList;

    @ViewById(R.id.textViewCurrentUser)
    TextView textViewCurrentUser;

    @ViewById(R.id.toolbar_actionbar)
    Toolbar toolbar;

    /**
     * When true, leave() asks for confirmation before navigating; the default false navigates at
     * once. Pass true or false only, since leave() unboxes the value.
     */
    private Boolean confirmDialog = false;
    /**
     * Built on first use by getHomeDialog and reused after that.
     */
    private DialogData homeDialog = null;

    public Boolean getConfirmDialog() {
        return confirmDialog;
    }

    public void setConfirmDialog(Boolean confirmDialog) {
        this.confirmDialog = confirmDialog;
    }

    /**
     * Runs after the injected views are bound. ProjectsActivity overrides it and calls super
     * first, so the toolbar and drawer are ready before the subclass sets up its list.
     */
    @AfterViews
    void afterViews() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // Modes not listed below, such as NONE and SYNC, keep this empty subtitle.
        String subtitle = "";
        switch (app.getMode()) {
            case EDIT:
                subtitle = app.str(R.string.title_editing);
                break;
            case VIEW:
                subtitle = app.str(R.string.title_view);
                break;
            case MEASUREMENT:
                subtitle = app.str(R.string.title_measurement);
                break;
            case SYNC_FILE_EXPORT:
                subtitle = app.str(R.string.title_export_file);
                break;
            case SYNC_FTP_EXPORT:
                subtitle = app.str(R.string.title_export_ftp);
                break;
        }
        getSupportActionBar().setSubtitle(subtitle);
        setupDrawer();
    }

    /**
     * Initializing side menu
     */
    private void setupDrawer() {
        // A layout without R.id.drawer_list gets no drawer, no toggle and no user label.
        if (drawerList != null) {
            drawerList.setAdapter(sideMenuAdapter);
            final Activity activity = this;
            drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    MenuItem item = sideMenuAdapter.getItem(position);
                    switch (item) {
                        case HOME:
                            // Choosing HOME while already on the home screen only closes the
                            // drawer instead of starting another home screen.
                            if (activity instanceof HomeActivity_) {
                                drawerLayout.closeDrawers();
                            } else {
                                leave(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Home and Help reset the mode to NONE before starting.
                                        app.setMode(AppMode.NONE);
                                        HomeActivity_.intent(activity).start();
                                    }
                                });
                            }
                            break;
                        // EDIT, MEASUREMENT and VIEW all open the same ProjectsActivity_; only the
                        // mode set beforehand differs, and ProjectsActivity reads that mode to
                        // decide its menus.
                        case EDIT:
                            leave(new Runnable() {
                                @Override
                                public void run() {
                                    app.setMode(AppMode.EDIT);
                                    ProjectsActivity_.intent(activity).start();
                                }
                            });
                            break;
                        case MEASUREMENT:
                            leave(new Runnable() {
                                @Override
                                public void run() {
                                    app.setMode(AppMode.MEASUREMENT);
                                    ProjectsActivity_.intent(activity).start();
                                }
                            });
                            break;
                        case VIEW:
                            leave(new Runnable() {
                                @Override
                                public void run() {
                                    app.setMode(AppMode.VIEW);
                                    ProjectsActivity_.intent(activity).start();
                                }
                            });
                            break;
                        case SYNC:
                            leave(new Runnable() {
                                @Override
                                public void run() {
                                    app.setMode(AppMode.SYNC);
                                    SyncActivity_.intent(activity).start();
                                }
                            });
                            break;
                        case HELP:
                            leave(new Runnable() {
                                @Override
                                public void run() {
                                    app.setMode(AppMode.NONE);
                                    HelpActivity_.intent(activity).start();
                                }
                            });
                            break;
                        case EXIT:
                            // EXIT skips leave(); appQuit shows its own yes/no dialog instead.
                            appQuit();
                            break;
                    }

                }
            });

            // The same string serves as the description for both opening and closing the drawer.
            drawerToggle = new ActionBarDrawerToggle(
                    this,
                    drawerLayout,
                    R.string.title_side_menu,
                    R.string.title_side_menu
            ) {

                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    actionBarTitle = getSupportActionBar().getTitle().toString();
                    getSupportActionBar().setTitle(app.str(R.string.title_side_menu));
                    // Makes onCreateOptionsMenu run again for the new drawer state.
                    invalidateOptionsMenu();
                }

                @Override
                public void onDrawerClosed(View view) {
                    super.onDrawerClosed(view);
                    getSupportActionBar().setTitle(actionBarTitle);
                    invalidateOptionsMenu();
                }
            };
            // For a current user with login L and name N, the label reads "L (N)"; with no current
            // user it is empty.
            textViewCurrentUser.setText(usersService.getCurrentUser() != null ? String.format("%s (%s)", usersService.getCurrentUser().getLogin(), usersService.getCurrentUser().getName()) : "");

            drawerLayout.setDrawerListener(drawerToggle);
            drawerToggle.setDrawerIndicatorEnabled(true);

            // Matches the toolbar indicator to whether the drawer is currently open or closed.
            drawerToggle.syncState();
        }
    }

    /**
     * Application quit handler
     */
    public void appQuit() {
        // Yes maps to OK and No to CANCEL; only OK ends the app.
        app.dialog(this, new DialogData()
                .title(app.str(R.string.title_shutdown))
                .msg(app.str(R.string.msg_app_quit))
                .icon(DialogIcon.QUESTION)
                .negative(DialogAction.CANCEL, app.str(R.string.btn_no))
                .positive(DialogAction.OK, app.str(R.string.btn_yes))
                .result(new Resultable() {
                    @Override
                    public void onResult(DialogAction action) {
                        if (DialogAction.OK.equals(action)) {
                            // finishAll() runs before the process is ended with exit code 0.
                            finishAll();
                            System.runFinalizersOnExit(true);
                            System.exit(0);
                        }
                    }
                }));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // The toggle handles the home button to open or close the drawer; anything else goes to
        // super.
        return (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) || super.onOptionsItemSelected(item);
    }

    /**
     * Returning null makes onBackPressed use the parent activity intent instead.
     */
    protected Intent getPrevActivity() {
        return null;
    }

    public DialogData getHomeDialog() {
        // Built once with title, message, icon and yes/no buttons; leave() attaches its own result
        // callback each time it uses it.
        if (homeDialog == null) {
            homeDialog = new DialogData()
                    .title(app.str(R.string.title_confirm))
                    .msg(app.str(R.string.msg_home_return))
                    .icon(DialogIcon.QUESTION)
            ;
            homeDialog
                    .negative(DialogAction.CANCEL, app.str(R.string.btn_no))
                    .positive(DialogAction.OK, app.str(R.string.btn_yes));
        }
        return homeDialog;
    }

    @Override
    public void onBackPressed() {
        // Back goes through leave(), so the same confirmation applies as for side-menu navigation.
        leave(new Runnable() {
            @Override
            public void run() {
                Intent prevActivity = getPrevActivity();
                if (prevActivity == null) prevActivity = getParentActivityIntent();
                startActivity(prevActivity);
                // This screen is finished after the previous one starts, so it does not stay on
                // the back stack.
                finish();
            }
        });
    }

    /**
     * Hook that is called only after the user presses OK in the confirmation dialog; when
     * confirmDialog is false it is not called.
     */
    protected void onLeave() {}

    /**
     * A null runnable is allowed and just skips the navigation step.
     */
    private void leave(final Runnable runnable) {
        if (confirmDialog) {
            app.dialog(this, getHomeDialog().result(new Resultable() {
                @Override
                public void onResult(DialogAction action) {
                    if (DialogAction.OK.equals(action)) {
                        onLeave();
                        if (runnable != null) runnable.run();
                    }
                }
            }));
        } else {
            if (runnable != null) runnable.run();
        }
    }

}
