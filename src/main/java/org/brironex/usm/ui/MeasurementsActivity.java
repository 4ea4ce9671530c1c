/*
 * Lists a borehole's measurements and acts on the selected ids according to the application's
 * AppMode. VIEW returns the ids to the caller, file export asks for a folder and writes the file
 * there, and FTP export sends in the background. EDIT adds its own menu items, and delete removes
 * the selection. boreholeId and measurementIds arrive as extras, afterExtras passes both to the
 * adapter, and the menu actions then work on measurementIds. Back goes to a different screen in
 * each mode.
 */
package org.brironex.usm.ui;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.ListView;

import java.sql.SQLException;
import java.util.ArrayList;

import org.androidannotations.annotations.AfterExtras;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.brironex.usm.R;
import org.brironex.usm.exceptions.SyncException;
import org.brironex.usm.models.BoreholeEntity;
import org.brironex.usm.models.ProjectEntity;
import org.brironex.usm.services.BoreholesService;
import org.brironex.usm.services.MeasurementsService;
import org.brironex.usm.services.SyncService;
import org.brironex.usm.ui.adapters.MeasurementsAdapter;
import org.brironex.usm.ui.dialog.DialogAction;
import org.brironex.usm.ui.dialog.DialogData;
import org.brironex.usm.ui.dialog.DialogIcon;
import org.brironex.usm.ui.dialog.Resultable;

@EActivity(R.layout.activity_boreholes)
@OptionsMenu(R.menu.measurements)
public class MeasurementsActivity extends RootActivity {

    @Bean
    MeasurementsService measurementsService;

    @Bean
    BoreholesService boreholesService;

    @Bean
    MeasurementsAdapter adapter;

    @Bean
    SyncService synchronizeService;

    @ViewById(R.id.listView)
    ListView listView;

    /**
     * Must be supplied: afterViews, the EDIT, VIEW and export back targets, and FTP export all
     * dereference getBorehole().
     */
    @Extra
    Long boreholeId = null;

    /**
     * Cache filled on the first successful getBorehole call.
     */
    private BoreholeEntity borehole = null;

    /**
     * Becomes an empty list when no extra is given; done checks it for emptiness and delete clears
     * it.
     */
    @Extra
    ArrayList<Long> measurementIds = new ArrayList<Long>();

    /**
     * Request code that onActivityResult uses to recognise the folder picker's reply.
     */
    public static final int REQUEST_FILE_EXPORT = 1001;


    /**
     * Loads the borehole once. A SQLException is logged and leaves the cache null, so the next
     * call tries again.
     */
    public BoreholeEntity getBorehole(){
        if(borehole==null && boreholeId != null) {
            try {
                borehole = boreholesService.getById(boreholeId);
            } catch (SQLException e) {
                Log.e(getClass().getName(), e.getMessage());
            }
        }
        return borehole;
    }

    @AfterExtras
    public void afterExtras(){
        // @AfterExtras runs once the extras are injected and before afterViews, so the adapter has
        // both values before the list is bound.
        adapter.setBoreholeId(boreholeId);
        adapter.setMeasurementIds(measurementIds);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume so changes made on other screens show up.
        adapter.update();
    }

    @Override
    void afterViews() {
        super.afterViews();
        // For a borehole named B-1 the title reads "<measurement data title> (B-1)".
        getSupportActionBar().setTitle(String.format("%s (%s)",
                app.str(R.string.title_measurement_data), getBorehole().getName()));
        listView.setAdapter(adapter);
        registerForContextMenu(listView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();

        // Only EDIT adds the measurements_edit items; every mode then gets the done item from
        // menu_done.
        switch (app.getMode()) {
            case EDIT:
                inflater.inflate(R.menu.measurements_edit, menu);
                break;
            case VIEW:
            case SYNC_FILE_EXPORT:
            case SYNC_FTP_EXPORT:
            default:
                break;
        }
        inflater.inflate(R.menu.menu_done, menu);
        return true;
    }

    @OptionsItem
    void itemDone() {
        // VIEW returns the ids to the caller. File export opens the picker and FTP export sends,
        // both only when the list is not empty; otherwise done does nothing.
        switch (app.getMode()) {
            case VIEW:
                Intent returnIntent = new Intent();
                returnIntent.putExtra(MEASUREMENT_IDS, measurementIds);
                // The caller receives RESULT_OK with the selected ids under MEASUREMENT_IDS.
                setResult(RESULT_OK,returnIntent);
                finish();
                break;
            case SYNC_FILE_EXPORT:
                if(!measurementIds.isEmpty()) {
                    // The picker opens in MODE_DIR, which hides files, and the picked path is
                    // handed to exportMeasurements.
                    startActivityForResult(FileDialogActivity.makeIntent(this), REQUEST_FILE_EXPORT);
                }
                break;
            case SYNC_FTP_EXPORT:
                if(!measurementIds.isEmpty()) {
                    // Passes the borehole's project, whose FTP server, login and password are
                    // edited in ProjectItemActivity.
                    exportFtp(getBorehole().getProject());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sends the selected measurements to the project's FTP server, off the UI thread, where
     * Android allows no network.
     */
    @Background
    void exportFtp(ProjectEntity project) {
        try {
            synchronizeService.exportMeasurementsFtp(measurementIds, project);
            // Success and failure both go through the @UiThread method, so the toast and the new
            // screen are handled on the main thread.
            showExportResult(null);
        } catch (SyncException e) {
            showExportResult(e);
        }
    }

    /**
     * Shows an export's outcome: on success the sync screen opens, then a toast is shown; on
     * SyncException only the message is shown.
     */
    @UiThread
    void showExportResult(SyncException error) {
        if (error == null) {
            // The sync screen starts on success, and this activity is not finished.
            SyncActivity_.intent(this).start();
            app.toast(app.str(R.string.msg_export_success));
        } else {
            app.toast(error.getMessage());
        }
    }

    @OptionsItem
    void itemSelectAll() {
        adapter.selectAll(true);
    }

    @OptionsItem
    void itemSelectNone() {
        adapter.selectAll(false);
    }

    @OptionsItem
    void itemDelete() {
        // Captured because inside the anonymous Resultable, this refers to the callback, not the
        // activity.
        final MeasurementsActivity activity = this;
        app.dialog(this, new DialogData()
                .title(app.str(R.string.title_confirm))
                .msg(app.str(R.string.msg_delete))
                .icon(DialogIcon.DELETE)
                .positive(DialogAction.OK)
                .negative(DialogAction.CANCEL)
                .result(new Resultable() {
                    @Override
                    public void onResult(DialogAction action) {
                        if (DialogAction.OK.equals(action)) {
                            try {
                                // Deletes every id in measurementIds, empties it, then reloads the list.
                                measurementsService.deleteByIds(measurementIds);
                                measurementIds.clear();
                                adapter.update();
                                app.toast(app.str(R.string.msg_delete_success));
                            } catch (SQLException e) {
                                app.dialog(activity, new DialogData()
                                        .title(app.str(R.string.title_operation_impossible))
                                        .msg(e.getMessage())
                                        .icon(DialogIcon.WARNING)
                                        .positive(DialogAction.OK));
                            }
                        }
                    }
                })
        );
    }

    @Override
    protected Intent getPrevActivity() {
        Intent result = super.getPrevActivity();
        switch (app.getMode()) {
            case EDIT:
                result = new Intent(this, BoreholeItemActivity_.class);
                result.putExtra(BOREHOLE_ID, getBorehole().getId());
                break;
            case SYNC_FILE_EXPORT:
            case SYNC_FTP_EXPORT:
                result = new Intent(this, BoreholesActivity_.class);
                result.putExtra(PROJECT_ID, getBorehole().getProject().getId());
                break;
            case VIEW:
                result = new Intent(this, BoreholeProfileActivity_.class);
                result.putExtra(BOREHOLE_ID, getBorehole().getId());
                break;
            default:
                break;
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the export request is handled; any other request code is ignored.
        switch (requestCode) {
            case REQUEST_FILE_EXPORT:
                // Null when the picker was cancelled, so nothing is exported.
                Uri uri = FileDialogActivity.onActivityResultHandler(requestCode,resultCode, data);
                if(uri!=null){
                    try {
                        // Unlike exportFtp, this export runs on the thread that delivers the
                        // activity result.
                        synchronizeService.exportMeasurements(measurementIds, uri.getPath());
                        showExportResult(null);
                    } catch (SyncException e) {
                        showExportResult(e);
                    }

                }
                break;
        }

    }
}
