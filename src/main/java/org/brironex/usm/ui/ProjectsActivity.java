/*
 * Lists projects and lets the user open one, or, when the app mode is EDIT, create, edit and
 * delete them. Tapping an item starts the boreholes screen with that project's id in the
 * PROJECT_ID extra. The create option and the edit and delete context actions are added only in
 * EDIT mode. The adapter is reloaded on every resume and after a successful delete, so changes
 * made in the item editor show up on return. In the two export modes, Back leads to the sync
 * screen instead of the default target.
 */
package org.brironex.usm.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.sql.SQLException;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;
import org.brironex.usm.AppMode;
import org.brironex.usm.R;
import org.brironex.usm.models.IdEntity;
import org.brironex.usm.models.ProjectEntity;
import org.brironex.usm.services.ProjectsService;
import org.brironex.usm.ui.adapters.ProjectsAdapter;
import org.brironex.usm.ui.dialog.DialogAction;
import org.brironex.usm.ui.dialog.DialogData;
import org.brironex.usm.ui.dialog.DialogIcon;
import org.brironex.usm.ui.dialog.Resultable;

/**
 * Activity for view list of projects
 */
@EActivity(R.layout.activity_projects)
public class ProjectsActivity extends RootActivity {

    @ViewById(R.id.listView)
    ListView listView;
    @Bean
    ProjectsAdapter adapter;
    @Bean
    ProjectsService projectsService;

    @Override
    protected void onResume() {
        super.onResume();
        // Reload on every resume so that a project created or changed in ProjectItemActivity_ is
        // listed when the user comes back here.
        adapter.update();
    }

    @Override
    void afterViews() {
        super.afterViews();
        // The list position from the click is used as an index into this same adapter to fetch the
        // entity.
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openProject(adapter.getItem(position));
            }
        });
        // Every row gets a context menu; onCreateContextMenu decides whether any items are put in
        // it.
        registerForContextMenu(listView);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        // Only EDIT mode adds the create option; other modes keep just what super added. Returning
        // true still lets the menu be shown.
        switch (app.getMode()) {
            case EDIT:
                inflater.inflate(R.menu.projects_edit, menu);
                break;
        }
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Outside EDIT mode no context items are inflated, so edit and delete are unavailable.
        if (AppMode.EDIT.equals(app.getMode())) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.project_edit_context, menu);
        }
    }

    /**
     * AndroidAnnotations binds this to the menu item whose id matches the method name. Unlike the
     * edit path, no PROJECT_ID extra is passed to the editor.
     */
    @OptionsItem
    boolean itemCreate() {
        ProjectItemActivity_.intent(this).start();
        return true;
    }

    private void openProject(IdEntity project) {
        Intent intent = new Intent(this, BoreholesActivity_.class);
        // The boreholes screen gets the selected project's id under the PROJECT_ID key.
        intent.putExtra(PROJECT_ID, project.getId());
        startActivity(intent);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // ListView supplies AdapterContextMenuInfo for the context menu registered in afterViews;
        // its position is the long-pressed row.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
        final ProjectEntity project = adapter.getItem(info.position);
        boolean returnMe;
        switch (menuItem.getItemId()) {
            case R.id.itemDelete:
                returnMe = true;
                // Inside the anonymous Resultable, this would be the callback, so the activity is
                // captured for the error dialog.
                final Activity activity = this;
                app.dialog(this,
                        new DialogData()
                                .title(app.str(R.string.title_confirm))
                                .msg(app.str(R.string.msg_delete))
                                .icon(DialogIcon.DELETE)
                                .positive(DialogAction.OK)
                                .negative(DialogAction.CANCEL)
                                .result(new Resultable() {
                                    @Override
                                    public void onResult(DialogAction action) {
                                        // Only OK deletes; CANCEL or any other action leaves the
                                        // project untouched.
                                        if (DialogAction.OK.equals(action)) {
                                            // If delete throws, the list is not reloaded and no
                                            // success toast appears; the exception message is
                                            // shown in a warning dialog that has only an OK
                                            // button.
                                            try {
                                                projectsService.delete(project);
                                                adapter.update();
                                                app.toast(app.str(R.string.msg_delete_success));
                                            } catch (SQLException e) {
                                                app.dialog(activity, new DialogData()
                                                        .title(app.str(R.string.title_operation_impossible))
                                                        .msg(e.getMessage())
                                                        .icon(DialogIcon.WARNING)
                                                        .positive(DialogAction.OK)
                                                );
                                            }
                                        }
                                    }
                                })
                );
                break;
            // The editor receives the id here, unlike the create path, so it can open this
            // existing project.
            case R.id.itemEdit:
                returnMe = true;
                Intent intent = new Intent(this, ProjectItemActivity_.class);
                intent.putExtra(PROJECT_ID, project.getId());
                startActivity(intent);
                break;
            default:
                // Any other item id is left to the superclass.
                returnMe = super.onContextItemSelected(menuItem);
                break;
        }
        return returnMe;
    }

    @Override
    protected Intent getPrevActivity() {
        Intent result = super.getPrevActivity();
        // The export modes were entered from SyncActivity, so Back returns there. Other modes keep
        // super's result, which RootActivity leaves as null, so onBackPressed falls back to the
        // parent activity intent.
        switch (app.getMode()) {
            case SYNC_FTP_EXPORT:
            case SYNC_FILE_EXPORT:
                result = new Intent(this, SyncActivity_.class);
                break;
        }
        return result;
    }
}
