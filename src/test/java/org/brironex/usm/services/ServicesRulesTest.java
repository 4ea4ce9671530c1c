/*
 * Exercises the services' rules against the real database that AppTestBase provides: a refused
 * user deletion, unique borehole names per project, what a borehole deletion removes, and the rows
 * of the export file. Each test first logs in as admin, because the helpers create projects and
 * boreholes through the services.
 */
package org.brironex.usm.services;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.brironex.usm.R;
import org.brironex.usm.models.AnglesDataEntity;
import org.brironex.usm.models.BoreholeEntity;
import org.brironex.usm.models.MeasurementEntity;
import org.brironex.usm.models.ProjectEntity;
import org.brironex.usm.models.TwistingDataEntity;
import org.brironex.usm.ui.AppTestBase;
import org.brironex.usm.ui.prefs.BoreholeProfilePrefs;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/**
 * What the services refuse, what a deletion takes with it, and the export file's rows.
 */
public class ServicesRulesTest extends AppTestBase {

    @Test
    public void userOwningBoreholesIsNotDeleted() throws Exception {
        login("admin");
        ProjectEntity project = project("P");
        UsersService users = UsersService_.getInstance_(app);
        // Logging in as "user" before the borehole is created makes "user" the account that the
        // expected message ties to the borehole.
        users.login("user", "");
        borehole(project, "B", 2f, 1f);
        try {
            // The delete must end in an SQLException whose message is the related-boreholes text,
            // and the user must still be found afterwards.
            users.delete(users.getByLogin("user"));
            fail("deleted the owner of a borehole");
        } catch (SQLException e) {
            assertEquals(app.str(R.string.msg_user_delete_failed_related_boreholes), e.getMessage());
        }
        assertNotNull(users.getByLogin("user"));
    }

    @Test
    public void boreholeNamesAreUniqueWithinAProject() throws Exception {
        login("admin");
        ProjectEntity first = project("P1");
        borehole(first, "B", 2f, 1f);
        try {
            // The depth differs from the first borehole, so only the repeated name within the
            // project can cause the refusal.
            borehole(first, "B", 4f, 1f);
            fail("two boreholes B in one project");
        } catch (SQLException e) {
            assertEquals(String.format(app.str(R.string.msg_borehole_already_exist), "B"), e.getMessage());
        }
        // The same name in another project is accepted, and a list size of 2 shows that the
        // refused borehole was never stored.
        borehole(project("P2"), "B", 4f, 1f);
        assertEquals(2, BoreholesService_.getInstance_(app).list().size());
    }

    @Test
    public void boreholeIsDeletedWithTwistingMeasurementsAndProfile() throws Exception {
        login("admin");
        BoreholeEntity borehole = borehole(project("P"), "B", 2f, 1f);
        BoreholesService boreholes = BoreholesService_.getInstance_(app);
        boreholes.saveTwisting(borehole.getId(), Arrays.asList(new TwistingDataEntity(1f, 2f), new TwistingDataEntity(2f, 1f)));
        MeasurementEntity measurement = measurement(borehole, new Date());
        // A chart type other than the one expected after deletion is written under the borehole
        // id, so the later read can tell whether the stored entry was removed.
        BoreholeProfilePrefs prefs = new BoreholeProfilePrefs();
        prefs.setChartType(BoreholeProfilePrefs.ChartType.PLAN);
        prefs.write(borehole.getId());

        boreholes.delete(boreholes.getById(borehole.getId()));
        assertNull(boreholes.getById(borehole.getId()));
        // Only this borehole has twisting rows or measurement rows, so a zero count proves that
        // the deletion removed all of them.
        assertEquals(0, app.getTwistingDataDao().countOf());
        assertNull(MeasurementsService_.getInstance_(app).getById(measurement.getId()));
        assertEquals(0, app.getMeasurementDataDao().countOf());
        prefs.read(borehole.getId());
        // The read yields CUMULATIVE, not the PLAN that was written, so nothing is stored any more
        // under the deleted borehole's id.
        assertEquals(BoreholeProfilePrefs.ChartType.CUMULATIVE, prefs.getChartType());
    }

    @Test
    public void exportRowsCarryScaledShiftsTwistingAndNulls() throws Exception {
        login("admin");
        BoreholeEntity borehole = borehole(project("P"), "B", 2f, 1f);
        TwistingDataEntity twisting = new TwistingDataEntity(1.5f, 2f);
        twisting.setValueZ180(0.5f);
        twisting.setValueZ(1f);
        borehole.setTwisting(Arrays.asList(twisting));
        // The measurement is built only in memory and never saved; the export reads it and the
        // borehole's twisting list as given.
        MeasurementEntity measurement = new MeasurementEntity(borehole);
        measurement.setDate(new Date());
        // The null third value shows up in the row as the quoted "NULL".
        AnglesDataEntity top = new AnglesDataEntity(30f, 0f, null, 0f, 10f, 2f);
        top.setValues180(-30f, 0f, 0f, 0f, 11f);
        top.setShiftX(0.0025f);
        AnglesDataEntity below = new AnglesDataEntity(0f, 0f, 0f, 0f, 10f, 1f);
        below.setValues180(0f, 0f, 0f, 0f, 11f);
        measurement.setData(Arrays.asList(top, below));

        List<String> lines = new ArrayList<>();
        // The export returns line breaks as separate "\r\n" parts; dropping them makes each list
        // index a line number of the file.
        for (String part : FileExportService_.getInstance_(app).getFileData(measurement)) {
            if (!part.equals("\r\n")) {
                lines.add(part);
            }
        }
        // The measurement was given no user, and the operator line carries an empty quoted value.
        assertEquals("\"" + app.str(R.string.exp_file_operator) + "\"\t\"\"", lines.get(4));
        assertEquals("", lines.get(16));
        // The shift 0.0025 appears as 2.5, scaled by 1000. The last three fields are the twisting
        // entry's 1.5 and its set values 0.5 and 1.0.
        assertEquals("2.0\t30.0\t-30.0\t0.0\t0.0\t\"NULL\"\t0.0\t0.0\t0.0\t10.0\t11.0\t2.5\t0.0\t500.0\t-500.0\t0.0\t0.0\t1.5\t0.5\t1.0",
                lines.get(19));
        // The lower point has no null angle values, so its first "NULL" starts the twisting
        // fields, which all three read NULL for this row.
        assertEquals("\"NULL\"\t\"NULL\"\t\"NULL\"", lines.get(20).substring(lines.get(20).indexOf("\"NULL\"")));
    }
}
