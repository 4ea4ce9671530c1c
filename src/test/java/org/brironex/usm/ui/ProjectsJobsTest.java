/*
 * Walks the project and borehole screens as a logged-in admin. It covers creating, editing and
 * deleting a project together with its data, and the menu that view mode leaves. It also covers
 * the borehole list's rows, the form's checks, cloning and deleting. Data made through the helpers
 * is read back through list adapters and services, so each step is checked both on screen and in
 * the database.
 */
package org.brironex.usm.ui;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import java.util.Date;

import org.brironex.usm.AppMode;
import org.brironex.usm.R;
import org.brironex.usm.models.BoreholeEntity;
import org.brironex.usm.models.MeasurementEntity;
import org.brironex.usm.models.ProjectEntity;
import org.brironex.usm.services.BoreholesService_;
import org.brironex.usm.services.MeasurementsService_;
import org.brironex.usm.services.ProjectsService_;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Projects and their boreholes.
 */
public class ProjectsJobsTest extends AppTestBase {

    @Test
    public void projectsAreCreatedEditedAndDeletedWithTheirData() throws Exception {
        login("admin");
        // Edit mode is what puts the create item in the toolbar;
        // projectsOutsideEditModeOfferNoEditing checks that it is missing in view mode.
        app.setMode(AppMode.EDIT);
        ProjectsActivity_ projects = start(ProjectsActivity_.class);
        assertNotNull(projects.toolbar.getMenu().findItem(R.id.itemCreate));
        menu(projects, R.id.itemCreate);
        ProjectItemActivity_ form = next(ProjectItemActivity_.class);
        // Done on an empty form flags both required fields and leaves the form open.
        menu(form, R.id.itemDone);
        assertEquals(app.str(R.string.msg_not_empty), form.editTextProjectName.getError().toString());
        assertEquals(app.str(R.string.msg_not_empty), form.editTextObjectTitle.getError().toString());
        type(form, R.id.editTextProjectName, "Мост");
        type(form, R.id.editTextObjectTitle, "Опора 1");
        menu(form, R.id.itemDone);
        assertTrue(form.isFinishing());

        // A new list activity reloads from the database, so row 0 shows the saved project with
        // zero boreholes.
        projects = start(ProjectsActivity_.class);
        View row = projects.listView.getAdapter().getView(0, null, projects.listView);
        assertEquals("Мост", ((TextView) row.findViewById(R.id.textViewTitleValue)).getText().toString());
        assertEquals("Опора 1", ((TextView) row.findViewById(R.id.textViewObjectValue)).getText().toString());
        assertEquals("0", ((TextView) row.findViewById(R.id.textViewBoreholesCountValue)).getText().toString());

        // The context menu on row 0 reopens the form, filled from the stored project.
        contextMenu(projects, R.id.itemEdit, 0);
        form = next(ProjectItemActivity_.class);
        assertEquals("Мост", text(form, R.id.editTextProjectName));
        type(form, R.id.editTextObjectTitle, "Опора 2");
        menu(form, R.id.itemDone);
        // Read back from the service: the edit changed the object name, and the logged-in admin is
        // still the owner.
        ProjectEntity project = ProjectsService_.getInstance_(app).list().get(0);
        assertEquals("Опора 2", project.getObjectName());
        assertEquals("admin", project.getUser().getLogin());

        // One borehole with one measurement gives the delete below rows in several tables to
        // remove.
        BoreholeEntity borehole = borehole(project, "B1", 4f, 1f);
        MeasurementEntity measurement = measurement(borehole, new Date());
        projects.listView.performItemClick(null, 0, 0);
        BoreholesActivity_ boreholes = next(BoreholesActivity_.class);
        assertEquals(1, boreholes.listView.getCount());
        // Deleting the project from the list removes its borehole, its measurement and every
        // measurement-data row with it.
        contextMenu(projects, R.id.itemDelete, 0);
        answer(true);
        assertEquals(0, projects.listView.getCount());
        assertNull(BoreholesService_.getInstance_(app).getById(borehole.getId()));
        assertNull(MeasurementsService_.getInstance_(app).getById(measurement.getId()));
        assertEquals(0, app.getMeasurementDataDao().countOf());
    }

    @Test
    public void projectsOutsideEditModeOfferNoEditing() throws Exception {
        login("admin");
        project("P");
        app.setMode(AppMode.VIEW);
        // In view mode the list still shows the project, but the toolbar offers no create item.
        ProjectsActivity_ projects = start(ProjectsActivity_.class);
        assertNull(projects.toolbar.getMenu().findItem(R.id.itemCreate));
        assertEquals(1, projects.listView.getCount());
    }

    @Test
    public void boreholesAreListedCreatedClonedAndDeleted() throws Exception {
        login("admin");
        ProjectEntity project = project("P");
        BoreholeEntity fresh = borehole(project, "A", 4f, 1f);
        measurement(fresh, new Date());
        BoreholeEntity old = borehole(project, "B", 6f, 0.5f);
        // old's only measurement is 25 hours old while fresh's is new. The rows below show A in
        // green and B in red.
        measurement(old, new Date(System.currentTimeMillis() - 25L * 3600 * 1000));
        app.setMode(AppMode.EDIT);
        BoreholesActivity_ boreholes = start(BoreholesActivity_.class,
                new android.content.Intent(app, BoreholesActivity_.class).putExtra("projectId", project.getId()));
        assertEquals(2, boreholes.listView.getCount());
        View row = boreholes.adapter.getView(0, null, boreholes.listView);
        // Depth is shown with one decimal, so the 4f given to the helper appears as 4.0.
        assertEquals("4.0", ((TextView) row.findViewById(R.id.textViewDepthValue)).getText().toString());
        assertEquals("1", ((TextView) row.findViewById(R.id.textViewMeasurementsCountValue)).getText().toString());
        assertEquals(app.getResources().getColor(R.color.list_green), ((ColorDrawable) row.getBackground()).getColor());
        row = boreholes.adapter.getView(1, null, boreholes.listView);
        assertEquals(app.getResources().getColor(R.color.list_red), ((ColorDrawable) row.getBackground()).getColor());

        menu(boreholes, R.id.itemCreate);
        BoreholeItemActivity_ form = next(BoreholeItemActivity_.class);
        type(form, R.id.editTextBoreholeNameValue, "");
        // A depth of 600 is refused with the depth message as soon as it is typed, before done is
        // pressed.
        type(form, R.id.editTextDepthValue, "600");
        assertEquals(app.str(R.string.msg_borehole_depth), form.editTextDepthValue.getError().toString());
        form.spinnerStepValue.setSelection(1);
        // idle runs the step spinner's pending selection before the depth changes. With step index
        // 1 and depth 3, the upper limit spinner then offers 3.0.
        idle();
        type(form, R.id.editTextDepthValue, "3");
        assertEquals("3.0", form.spinnerUpperLimitValue.getSelectedItem().toString());
        // With lower limit index 3, done refuses the limits with a toast. Index 1, stored as lower
        // limit 1, passes that check and then trips on the empty name.
        form.spinnerLowerLimitValue.setSelection(3);
        menu(form, R.id.itemDone);
        assertEquals(app.str(R.string.msg_borehole_upper_greater_lower), ShadowToast.getTextOfLatestToast());
        form.spinnerLowerLimitValue.setSelection(1);
        menu(form, R.id.itemDone);
        assertEquals(app.str(R.string.msg_not_empty), form.editTextBoreholeNameValue.getError().toString());
        type(form, R.id.editTextBoreholeNameValue, "C");
        type(form, R.id.editTextBoreholeRotateXValue, "30");
        // leaving the app briefly keeps what was typed
        controller(form).pause().resume();
        assertEquals("C", text(form, R.id.editTextBoreholeNameValue));
        // the measurements save the new borehole first; back on the form, done saves the same row
        menu(form, R.id.itemMeasurements);
        next(MeasurementsActivity_.class);
        // Back from the measurements screen, the form is paused and resumed and then saved with
        // done.
        controller(form).pause().resume();
        menu(form, R.id.itemDone);
        assertTrue(form.isFinishing());
        // The new borehole is found by name within the project and holds the values typed and
        // chosen above.
        BoreholeEntity created = BoreholesService_.getInstance_(app).getByNameAndProject("C", project.getId());
        assertEquals(3f, created.getDepth(), 0f);
        assertEquals(1f, created.getStep(), 0f);
        assertEquals(1f, created.getLowerLimit(), 0f);
        assertEquals(3f, created.getUpperLimit(), 0f);
        assertEquals(30, (int) created.getAxisRotateX());

        // Cloning row 0 (A) opens a form named after it with the copy suffix, and with the depth
        // field locked.
        contextMenu(boreholes, R.id.itemClone, 0);
        form = next(BoreholeItemActivity_.class);
        assertEquals("A " + app.str(R.string.str_copy), text(form, R.id.editTextBoreholeNameValue));
        assertTrue(!form.editTextDepthValue.isEnabled());

        // The adapter is refreshed before the delete so its rows include the borehole added
        // through the form.
        boreholes.adapter.update();
        contextMenu(boreholes, R.id.itemDelete, 0);
        answer(true);
        assertNull(BoreholesService_.getInstance_(app).getById(fresh.getId()));
        assertEquals(3, boreholes.listView.getCount());

        // The settings item leads from the boreholes list to the project's own form.
        menu(boreholes, R.id.itemSettings);
        ProjectItemActivity_ settings = next(ProjectItemActivity_.class);
        assertEquals("P", text(settings, R.id.editTextProjectName));
    }
}
