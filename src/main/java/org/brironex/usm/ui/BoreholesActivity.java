/*
 * Lists the boreholes of one project, passed in as projectId, and sends a tap to a different
 * screen depending on the app mode. The project id reaches the adapter in afterExtras. onResume
 * reloads the list and sets the title from the project, read again each time. In EDIT mode an
 * options menu offers create and project settings. A long-press context menu offers edit, clone
 * and delete, the last one after a confirm dialog.
 */
package org.brironex.usm.ui;

import android.content.Intent;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.sql.SQLException;

import org.androidannotations.annotations.AfterExtras;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;
import org.brironex.usm.AppMode;
import org.brironex.usm.R;
import org.brironex.usm.models.BoreholeEntity;
import org.brironex.usm.models.ProjectEntity;
import org.brironex.usm.services.BoreholesService;
import org.brironex.usm.services.ProjectsService;
import org.brironex.usm.ui.adapters.BoreholesAdapter;
import org.brironex.usm.ui.dialog.DialogAction;
import org.brironex.usm.ui.dialog.DialogData;
import org.brironex.usm.ui.dialog.DialogIcon;
import org.brironex.usm.ui.dialog.Resultable;

@EActivity(R.layout.activity_boreholes)
public class BoreholesActivity extends RootActivity {

    @ViewById(R.id.listView)
    ListView listView;

    @Bean
    BoreholesAdapter adapter;

    @Bean
    ProjectsService projectsService;

    @Bean
    BoreholesService boreholesService;

    /**
     * Project whose boreholes are listed; it is given to the adapter and used for the title.
     */
    @Extra
    Long projectId;
    private ProjectEntity project = null;

    @Override
    protected void onResume() {
        super.onResume();
        adapter.update();
        // Clearing the cached project makes getProject reload it, so the title shows the current
        // name after returning from other screens such as project settings.
        project = null;
        getSupportActionBar().setTitle(String.format("%s (%s)", app.str(R.string.title_boreholes), getProject().getProjectName()));
    }

    @AfterExtras
    public void afterExtras() {
        // Runs once extras are injected, so the adapter has its project before afterViews attaches
        // it to the list and onResume updates it.
        adapter.setProjectId(projectId);
    }

    @Override
    void afterViews() {
        super.afterViews();
        listView.setAdapter(adapter);
        // EDIT opens the borehole form, VIEW the profile, MEASUREMENT the device screen, and both
        // export modes the measurement list. A tap in any other mode does nothing.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BoreholeEntity borehole = adapter.getItem(position);
                switch (app.getMode()) {

                    case EDIT:
                        openEdit(borehole);
                        break;

                    case VIEW:
                        openView(borehole);
                        break;

                    case MEASUREMENT:
                        openDeviceInteraction(borehole);
                        break;

                    case SYNC_FILE_EXPORT:
                    case SYNC_FTP_EXPORT:
                        openMeasurementList(borehole);
                        break;
                }
            }

        });
        // Registered in every mode, but onCreateContextMenu adds items only in EDIT mode, so
        // elsewhere the menu has no entries.
        registerForContextMenu(listView);
    }

    /**
     * Loads the project on first use and caches it until onResume clears it. On SQLException it
     * logs and returns null.
     */
    public ProjectEntity getProject() {
        if (project == null) {
            try {
                project = projectsService.getById(projectId);

            } catch (SQLException e) {
                Log.e(getClass().getName(), e.getMessage());
            }
        }
        return project;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        // Only EDIT mode adds items. Returning true shows the menu in every mode.
        switch (app.getMode()) {
            case EDIT:
                inflater.inflate(R.menu.boreholes_edit, menu);
                break;
        }
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (AppMode.EDIT.equals(app.getMode())) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.boreholes_edit_context, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The context menu was opened on a list row, so info.position indexes the same adapter
        // that fills the list.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
        final BoreholeEntity borehole = adapter.getItem(info.position);
        switch (menuItem.getItemId()) {
            case R.id.itemEdit:
                openEdit(borehole);
                return true;

            case R.id.itemClone:
                try {
                    // The copy is made first and the editor opens on the copy. If cloning fails, a
                    // warning dialog shows the SQL message and nothing is opened.
                    BoreholeEntity clonedBorehole = boreholesService.clone(borehole);
                    openEdit(clonedBorehole);
                } catch (SQLException e) {
                    app.dialog(this, new DialogData().title(app.str(R.string.title_operation_impossible)).msg(e.getMessage()).icon(DialogIcon.WARNING).positive(DialogAction.OK));
                }
                return true;

            case R.id.itemDelete:
                // Kept because inside the anonymous Resultable below, this would refer to the
                // callback rather than the activity the error dialog needs.
                final BoreholesActivity activity = this;
                app.dialog(this, new DialogData().title(app.str(R.string.title_confirm)).msg(app.str(R.string.msg_delete)).icon(DialogIcon.DELETE).positive(DialogAction.OK).negative(DialogAction.CANCEL).result(new Resultable() {
                    @Override
                    public void onResult(DialogAction action) {
                        // Deletes only on OK. Cancel or any other action leaves the borehole, and
                        // the list is refreshed only after a delete that succeeds.
                        if (DialogAction.OK.equals(action))
                            try {
                                boreholesService.delete(borehole);
                                adapter.update();
                                app.toast(app.str(R.string.msg_delete_success));
                            } catch (SQLException e) {
                                app.dialog(activity, new DialogData().title(app.str(R.string.title_operation_impossible)).msg(e.getMessage()).icon(DialogIcon.WARNING).positive(DialogAction.OK));
                            }
                    }

                }));
                return true;
        }
        // Items not handled above go to the default handling.
        return super.onContextItemSelected(menuItem);
    }

    public void openView(BoreholeEntity borehole) {
        Intent intent = new Intent(this, BoreholeProfileActivity_.class);
        intent.putExtra(BOREHOLE_ID, borehole.getId());
        startActivity(intent);
    }

    public void openDeviceInteraction(BoreholeEntity borehole) {
        Intent intent = new Intent(this, DeviceInteractionActivity_.class);
        intent.putExtra(BOREHOLE_ID, borehole.getId());
        startActivity(intent);
    }

    @OptionsItem
    boolean itemCreate() {
        Intent intent = new Intent(this, BoreholeItemActivity_.class);
        intent.putExtra(PROJECT_ID, adapter.getProjectId());
        startActivity(intent);
        return true;
    }

    /**
     * Opens the settings form of the project these boreholes belong to.
     */
    @OptionsItem
    boolean itemSettings() {
        Intent intent = new Intent(this, ProjectItemActivity_.class);
        intent.putExtra(PROJECT_ID, adapter.getProjectId());
        startActivity(intent);
        return true;
    }

    public void openEdit(BoreholeEntity borehole) {
        Intent intent = new Intent(this, BoreholeItemActivity_.class);
        intent.putExtra(PROJECT_ID, adapter.getProjectId());
        intent.putExtra(BOREHOLE_ID, borehole.getId());
        startActivity(intent);
    }

    public void openMeasurementList(BoreholeEntity borehole) {
        Intent intent = new Intent(this, MeasurementsActivity_.class);
        intent.putExtra(BOREHOLE_ID, borehole.getId());
        startActivity(intent);
    }
}
