/*
 * Offers project export in two modes and backup or restore of the whole database. The export
 * buttons set the app mode and open the project list, which in those modes returns here on Back.
 * The backup options open FileDialogActivity for a result. onActivityResult then uses the request
 * code to call import or export on SyncService and shows a toast with the success text or the
 * error message.
 */
package org.brironex.usm.ui;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.brironex.usm.AppMode;
import org.brironex.usm.R;
import org.brironex.usm.exceptions.SyncException;
import org.brironex.usm.services.SyncService;

/**
 * Activity for synchronization: export of projects and database backup/restore
 */
@EActivity(R.layout.activity_synchronization)
@OptionsMenu(R.menu.synchronization)
public class SyncActivity extends RootActivity {

    /**
     * Request codes that tell onActivityResult which file dialog returned.
     */
    public static final int REQUEST_BACKUP_IMPORT = 1;
    public static final int REQUEST_BACKUP_EXPORT = 2;

    @Bean
    SyncService syncService;

    @Click(R.id.imageButtonExportFtp)
    void imageButtonExportFtpClick() {
        openMode(AppMode.SYNC_FTP_EXPORT);
    }

    @Click(R.id.imageButtonExportFile)
    void imageButtonExportFileClick() {
        openMode(AppMode.SYNC_FILE_EXPORT);
    }

    /**
     * The mode is set before ProjectsActivity starts because it reads the mode for its menus and
     * its Back target. For any other mode, the mode is only set.
     */
    private void openMode(AppMode mode) {
        app.setMode(mode);
        switch (mode) {
            case SYNC_FTP_EXPORT:
            case SYNC_FILE_EXPORT:
                ProjectsActivity_.intent(this).start();
                break;
        }
    }

    @OptionsItem
    void itemExportAll() {
        // Export uses the default dialog setup; import below limits the choice to files with
        // DB_BACKUP_EXT.
        Intent mIntent = FileDialogActivity.makeIntent(this);
        startActivityForResult(mIntent, REQUEST_BACKUP_EXPORT);
    }

    @OptionsItem
    void itemImportAll() {
        Intent mIntent = FileDialogActivity.makeIntent(this, FileDialogActivity.MODE_FILE, new String[]{SyncService.DB_BACKUP_EXT});
        startActivityForResult(mIntent, REQUEST_BACKUP_IMPORT );
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null Uri skips all work, so no toast is shown.
        Uri uri = FileDialogActivity.onActivityResultHandler(requestCode, resultCode, data);
        if (uri != null) {
            try {
                switch (requestCode) {
                    case REQUEST_BACKUP_IMPORT:
                        // The service receives the file-system path of the chosen Uri, not the Uri
                        // itself.
                        syncService.importDatabase(uri.getPath());
                        Toast.makeText(getApplicationContext(), app.str(R.string.msg_import_success), Toast.LENGTH_LONG).show();
                        break;
                    case REQUEST_BACKUP_EXPORT:
                        syncService.exportDatabase(uri.getPath());
                        Toast.makeText(getApplicationContext(), app.str(R.string.msg_export_success), Toast.LENGTH_LONG).show();
                        break;
                }
            } catch (SyncException e) {
                // A failed import or export shows the SyncException message as a long toast
                // instead of the success text.
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

}
