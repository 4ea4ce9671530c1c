/*
 * Exercises the sync screen. The two export tests use chooseMeasurement to walk from an export
 * button through the project, borehole and measurement lists. One then checks the file written to
 * a temporary folder, and the other checks the upload on an in-memory FTP server. The backup test
 * writes the database to a file, changes the data, and restores it. Exported text is checked line
 * by line, while uploads and restores are compared byte for byte.
 */
package org.brironex.usm.ui;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.brironex.usm.AppMode;
import org.brironex.usm.R;
import org.brironex.usm.models.BoreholeEntity;
import org.brironex.usm.models.MeasurementEntity;
import org.brironex.usm.models.ProjectEntity;
import org.brironex.usm.services.ProjectsService_;
import org.brironex.usm.services.SyncService_;
import org.junit.Test;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.FileSystem;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Export to files and to FTP, database backup and restore.
 */
public class SyncJobsTest extends AppTestBase {

    /**
     * From the sync screen through a project and a borehole to its measurements, the first one
     * selected.
     */
    MeasurementsActivity_ chooseMeasurement(int exportButton) {
        // Each screen is taken with next right after the click that opens it. The walk clicks row
        // 0 of the project and borehole lists, then ticks the first measurement.
        SyncActivity_ sync = start(SyncActivity_.class);
        sync.findViewById(exportButton).performClick();
        ProjectsActivity_ projects = next(ProjectsActivity_.class);
        projects.listView.performItemClick(null, 0, 0);
        BoreholesActivity_ boreholes = next(BoreholesActivity_.class);
        boreholes.listView.performItemClick(null, 0, 0);
        MeasurementsActivity_ measurements = next(MeasurementsActivity_.class);
        measurements.adapter.getView(0, null, measurements.listView).findViewById(R.id.check).performClick();
        return measurements;
    }

    @Test
    public void measurementsAreExportedToFilesInTheChosenFolder() throws Exception {
        login("admin");
        BoreholeEntity borehole = borehole(project("Мост 1"), "B 2", 3f, 1f);
        MeasurementEntity measurement = measurement(borehole, new Date());
        MeasurementsActivity_ measurements = chooseMeasurement(R.id.imageButtonExportFile);
        // The export button switched the app into file-export mode before the lists opened.
        assertEquals(AppMode.SYNC_FILE_EXPORT, app.getMode());
        menu(measurements, R.id.itemDone);
        File dir = folder.newFolder("export folder");
        // pick answers the folder chooser with dir; the export then runs and shows its success
        // toast.
        pick(measurements, dir);
        assertEquals(app.str(R.string.msg_export_success), ShadowToast.getTextOfLatestToast());
        next(SyncActivity_.class);

        // Spaces in the project and borehole names become underscores. The measurement time, to
        // the minute, and its id follow.
        File file = new File(dir, String.format("Мост_1_B_2_%s_%d.txt",
                DateFormatUtils.format(measurement.getDate(), "yyyy-MM-dd_HH-mm"), measurement.getId()));
        // Lines end in CRLF, and the file is read as UTF-8 so the Cyrillic name compares as typed.
        String[] lines = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split("\r\n");
        assertEquals("\"" + app.str(R.string.exp_file_project_name) + "\"\t\"Мост 1\"", lines[0]);
        // 16 header lines, a blank line, the title, column names and the two depths
        assertEquals(21, lines.length);
        // The last line is the deeper row and starts with depth 3.0, followed by tab-separated
        // values.
        assertTrue(lines[20].startsWith("3.0\t1.0\t-0.8\t0.5\t-0.3\t"));
    }

    @Test
    public void measurementsAreSentToTheProjectsFtpServer() throws Exception {
        FakeFtpServer server = new FakeFtpServer();
        // Port 0 lets the server take any free port, which is read back below for the project's
        // FTP address.
        server.setServerControlPort(0);
        // The account's home is /upload, which is added to the fake file system as a directory.
        server.addUserAccount(new UserAccount("surveyor", "secret", "/upload"));
        FileSystem files = new UnixFakeFileSystem();
        files.add(new DirectoryEntry("/upload"));
        server.setFileSystem(files);
        server.start();
        try {
            login("admin");
            ProjectEntity project = project("Bridge");
            project.setFtpServer("localhost:" + server.getServerControlPort());
            project.setFtpLogin("surveyor");
            project.setFtpPassword("secret");
            // The FTP settings are saved so that the export reads them from the stored project.
            ProjectsService_.getInstance_(app).save(project);
            MeasurementEntity measurement = measurement(borehole(project, "B2", 3f, 1f), new Date());
            MeasurementsActivity_ measurements = chooseMeasurement(R.id.imageButtonExportFtp);
            assertEquals(AppMode.SYNC_FTP_EXPORT, app.getMode());
            menu(measurements, R.id.itemDone);
            // The upload does not finish within the click. This waits up to 2000 times 10 ms,
            // about 20 seconds, running the main looper each time until a toast appears.
            for (int i = 0; i < 2000 && ShadowToast.getTextOfLatestToast() == null; i++) {
                Thread.sleep(10);
                idle();
            }
            assertEquals(app.str(R.string.msg_export_success), ShadowToast.getTextOfLatestToast());
            next(SyncActivity_.class);

            String name = String.format("/upload/Bridge_B2_%s_%d.txt",
                    DateFormatUtils.format(measurement.getDate(), "yyyy-MM-dd_HH-mm"), measurement.getId());
            File exported = folder.newFile();
            // A local export of the same measurement gives the reference bytes. substring(8) drops
            // the eight characters of /upload/ so that the same file name is looked up in the
            // temporary folder.
            SyncService_.getInstance_(app).exportMeasurements(Arrays.asList(measurement.getId()), exported.getParent());
            byte[] sent = ((FileEntry) files.getEntry(name)).createInputStream().readAllBytes();
            assertArrayEquals(Files.readAllBytes(new File(exported.getParent(), name.substring(8)).toPath()), sent);
        } finally {
            // The server is stopped in finally so that its port is freed even when an assertion
            // fails.
            server.stop();
        }
    }

    @Test
    public void databaseIsBackedUpAndRestored() throws Exception {
        login("admin");
        project("Before");
        SyncActivity_ sync = start(SyncActivity_.class);
        File dir = folder.newFolder();
        // Export all writes exactly one backup file, named with the date and time to the minute
        // and the usmdb extension.
        menu(sync, R.id.itemExportAll);
        pick(sync, dir);
        assertEquals(app.str(R.string.msg_export_success), ShadowToast.getTextOfLatestToast());
        File[] backups = dir.listFiles();
        assertEquals(1, backups.length);
        assertTrue(backups[0].getName().matches("usm_backup_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d\\.usmdb"));

        // A second project makes the live database differ from the backup, so the final byte
        // comparison shows that the restore replaced the file.
        project("After");
        File database = app.getDatabasePath("usm.db");
        assertTrue(!Arrays.equals(Files.readAllBytes(backups[0].toPath()), Files.readAllBytes(database.toPath())));
        menu(sync, R.id.itemImportAll);
        pick(sync, backups[0]);
        assertEquals(app.str(R.string.msg_import_success), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(Files.readAllBytes(backups[0].toPath()), Files.readAllBytes(database.toPath()));
    }
}
