/*
 * Backs up and restores the app database as a plain file copy, and exports chosen measurements as
 * UTF-8 text files, either to a folder or to a project's FTP server. The database path comes from
 * a DatabaseHelper fetched lazily through getHelper. Every export that writes files then runs a
 * media scan, both as a broadcast for the single file and as a recursive rescan of its folder, so
 * the media store picks the files up. The FTP export reuses exportMeasurements to write the files
 * into a cleared cache folder before uploading them. Failures reach callers as SyncException.
 */
package org.brironex.usm.services;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.brironex.usm.UsmApp;
import org.brironex.usm.dao.DatabaseHelper;
import org.brironex.usm.exceptions.SyncException;
import org.brironex.usm.models.MeasurementEntity;
import org.brironex.usm.models.ProjectEntity;

@EBean(scope = EBean.Scope.Singleton)
public class SyncService {
    /**
     * Extension given to backup files by exportDatabase and expected of files chosen for import.
     */
    public static final String DB_BACKUP_EXT = "usmdb";
    /**
     * Stays null until the first getHelper call, which fills it in.
     */
    DatabaseHelper helper = null;
    @App
    UsmApp app;
    @Bean
    MeasurementsService measurementsService;
    @Bean
    FileExportService fileExportService;
    @RootContext
    Context context;

    /**
     * Obtains the helper once from OpenHelperManager with the application context and caches it,
     * so later calls return the same instance.
     */
    public DatabaseHelper getHelper() {
        if (this.helper == null) {
            this.helper = OpenHelperManager.getHelper(app.getApplicationContext(),
                    DatabaseHelper.class);
        }
        return helper;
    }

    /**
     * Replaces the current database file with the one at path, byte for byte; a missing file and
     * any copy error both end as a SyncException.
     */
    public void importDatabase(String path) throws SyncException {
        File currentDB = new File(getHelper().getDatabasePath());
        File newDB = null;
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            newDB = new File(path);
            // Existence is checked before currentDB is opened, because FileOutputStream empties
            // its target on open; a missing file therefore leaves the database untouched.
            if (newDB.exists()) {
                fis = new FileInputStream(newDB);
                fos = new FileOutputStream(currentDB);
                copyFile(fis, fos);
            } else
                throw new IOException("Файл не найден.");
        } catch (IOException e) {

            Log.e(getClass().getName(), e.getMessage());
            throw new SyncException(
                    String.format("Невозможно выполнить импорт: %s", e.getMessage()));
        } finally {
            // Close errors are only logged, so they never replace the SyncException thrown above.
            try {
                if (fos != null)
                    fos.close();
                if (fis != null)
                    fis.close();
            } catch (IOException e) {
                Log.e(getClass().getName(), e.getMessage());
            }
        }
    }

    /**
     * Copies the source from position 0 for its full size with FileChannel.transferTo; the nested
     * finally closes the target channel even if closing the source throws.
     */
    private void copyFile(FileInputStream fromFile, FileOutputStream toFile)
            throws IOException {
        FileChannel fromChannel = null;
        FileChannel toChannel = null;
        try {
            fromChannel = fromFile.getChannel();
            toChannel = toFile.getChannel();
            fromChannel.transferTo(0, fromChannel.size(), toChannel);
        } finally {
            try {
                if (fromChannel != null) {
                    fromChannel.close();
                }
            } finally {
                if (toChannel != null) {
                    toChannel.close();
                }
            }
        }
    }

    /**
     * Copies the database into dest as usm_backup_<time>.usmdb, with the time formatted by
     * UsmApp.DATEFORMAT_FILE, through a 1 KB buffer.
     */
    public void exportDatabase(String dest) throws SyncException {
        File currentDB = new File(getHelper().getDatabasePath());
        FileInputStream input = null;
        OutputStream output = null;
        String outputFileName = String.format("%s/usm_backup_%s.%s", dest,
                DateFormatUtils.format(new Date(), UsmApp.DATEFORMAT_FILE), DB_BACKUP_EXT);
        try {
            input = new FileInputStream(currentDB);
            output = new FileOutputStream(outputFileName);
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of file, which ends the loop.
            while ((length = input.read(buffer)) > 0) {
                output.write(buffer, 0, length);
            }
            output.close();
        } catch (IOException e) {
            Log.e(getClass().getName(), e.getMessage());
            throw new SyncException(
                    String.format("Невозможно выполнить экспорт: %s", e.getMessage()));
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
                // Runs in finally, so the scan broadcast and folder rescan happen whether or not
                // the copy succeeded.
                context.sendBroadcast(
                        new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(outputFileName))));
                rescanFolder(dest);
            } catch (IOException e) {
                Log.e(getClass().getName(), e.getMessage());
            }
        }
    }

    /**
     * Looks up the measurements by ids and writes one file per measurement into dest, filled with
     * the lines from FileExportService.getFileData; an empty lookup writes nothing, and lookup
     * SQLExceptions become SyncException.
     */
    public void exportMeasurements(List<Long> ids, String dest) throws SyncException {
        try {
            List<MeasurementEntity> measurements = measurementsService.getByIds(ids);
            if (CollectionUtils.isNotEmpty(measurements)) {
                for (MeasurementEntity measurement : measurements) {
                    // Name is project_borehole_date_id.txt with every space turned into an
                    // underscore, e.g. project "North Site", borehole "B 1", id 42 gives
                    // North_Site_B_1_<date>_42.txt.
                    File file = new File(dest,
                            String.format("%s_%s_%s_%d.txt",
                                    measurement.getBorehole().getProject().getProjectName(),
                                    measurement.getBorehole().getName(),
                                    DateFormatUtils
                                            .format(measurement.getDate(), UsmApp.DATEFORMAT_FILE),
                                    measurement.getId()).replace(' ', '_'));
                    BufferedWriter writer = null;
                    try {
                        List<String> data = fileExportService.getFileData(measurement);
                        writer = new BufferedWriter(
                                new OutputStreamWriter(new FileOutputStream(file), "utf-8"));
                        // Strings are written as given with no separator added, so any line breaks
                        // must already be inside them.
                        for (String str : data) {
                            writer.write(str);
                        }
                        writer.flush();
                    } catch (IOException e) {
                        // The first failing file stops the loop; files written before it remain in
                        // dest.
                        throw new SyncException(e.getMessage());
                    } finally {
                        try {
                            if (writer != null)
                                writer.close();
                            // Each file is scanned right after it is closed, and its parent folder
                            // is rescanned.
                            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                    Uri.fromFile(file)));
                            rescanFolder(file.getParent());
                        } catch (Exception e) {
                            throw new SyncException(e.getMessage());
                        }
                    }
                }
            }
        } catch (SQLException e) {
            throw new SyncException(e.getMessage());
        }
    }

    /**
     * Writes the files of exportMeasurements into the app's cache and sends them to the project's
     * FTP server, given as host or host:port (port 21 by default), in passive mode and binary.
     */
    public void exportMeasurementsFtp(List<Long> ids, ProjectEntity project) throws SyncException {
        // Deletes files from earlier runs in cache/ftp so the upload below sends only this run's
        // exports.
        File dir = new File(context.getCacheDir(), "ftp");
        dir.mkdirs();
        for (File old : dir.listFiles()) {
            old.delete();
        }
        // A SyncException here propagates before any connection is opened.
        exportMeasurements(ids, dir.getPath());
        // Accepts host or host:port, e.g. "host:2121" connects to port 2121 and "host" to port 21;
        // a non-numeric port throws NumberFormatException, caught below.
        String[] server = project.getFtpServer().split(":");
        FTPClient ftp = new FTPClient();
        ftp.setControlEncoding("UTF-8");
        try {
            ftp.connect(server[0], server.length > 1 ? Integer.parseInt(server[1]) : FTP.DEFAULT_PORT);
            // login returns false on rejected credentials; the server's reply text becomes the
            // error message.
            if (!ftp.login(project.getFtpLogin(), project.getFtpPassword())) {
                throw new IOException(ftp.getReplyString());
            }
            // Passive mode and binary type are set after login and before any transfer, so the
            // UTF-8 bytes go up unchanged.
            ftp.enterLocalPassiveMode();
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            // Each file is stored under its own name in the server's current directory; the first
            // failed store aborts the remaining uploads.
            for (File file : dir.listFiles()) {
                try (FileInputStream input = new FileInputStream(file)) {
                    if (!ftp.storeFile(file.getName(), input)) {
                        throw new IOException(ftp.getReplyString());
                    }
                }
            }
            ftp.logout();
        } catch (IOException | NumberFormatException e) {
            // trim strips the line break that ends FTP reply strings.
            throw new SyncException(String.format("Невозможно выполнить экспорт: %s", StringUtils.trim(e.getMessage())));
        } finally {
            try {
                // disconnect is attempted only if a connection was made; its errors are just
                // logged.
                if (ftp.isConnected())
                    ftp.disconnect();
            } catch (IOException e) {
                Log.e(getClass().getName(), e.getMessage());
            }
        }
    }

    /**
     * Submits every regular file directly in path to MediaScannerConnection, then recurses into
     * each subdirectory, covering the whole tree; with no callback it returns without waiting for
     * the scan.
     */
    private void rescanFolder(String path) {
        File[] files = new File(path).listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isFile();
            }
        });
        String[] paths = new String[files.length];
        for (int i = 0; i < files.length; ++i) {
            paths[i] = files[i].getAbsolutePath();
        }
        MediaScannerConnection.scanFile(app.getApplicationContext(), paths, null, null);
        files = new File(path).listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        });
        for (int i = 0; i < files.length; ++i) {
            rescanFolder(files[i].getAbsolutePath());
        }
    }

}
