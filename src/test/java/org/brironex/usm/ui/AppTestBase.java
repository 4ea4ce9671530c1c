/*
 * Gives every test the running UsmApp and a set of helpers that act as a user would. Screens are
 * started through start, which keeps each controller and drains the main looper. next takes the
 * intent the app started last and starts it the same way, and answer, menu, contextMenu and pick
 * build on this. login, project, borehole and measurement create data through the app's own
 * services. After each test, the emulation flag, the service singletons and the ORMLite helper are
 * reset, so the next test starts from a new database and new services.
 */
package org.brironex.usm.ui;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.widget.AdapterView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.brironex.usm.R;
import org.brironex.usm.UsmApp;
import org.brironex.usm.deviceInteraction.Consts;
import org.brironex.usm.models.AnglesDataEntity;
import org.brironex.usm.models.BoreholeEntity;
import org.brironex.usm.models.MeasurementEntity;
import org.brironex.usm.models.ProjectEntity;
import org.brironex.usm.services.BoreholesService_;
import org.brironex.usm.services.MeasurementsService_;
import org.brironex.usm.services.ProjectsService_;
import org.brironex.usm.services.UsersService_;
import org.brironex.usm.utils.ProtocolEmulationUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric as it is started: the real application, screens, services and
 * database. The app keeps its services and database helper in static singletons, which outlive
 * one test's application: they are dropped after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * JUnit creates a fresh directory for each test and deletes it afterwards; the log test saves
     * a file into it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected UsmApp app;

    @Before
    public void setUpApp() {
        app = (UsmApp) RuntimeEnvironment.getApplication();
        // This static is not restored after a test; every test sets it to zero again here before
        // it runs.
        Consts.TIMEOUT_SLEEP_3000 = 0;
    }

    @After
    public void dropSingletons() throws Exception {
        // pairedProbe turns this flag on, and it would otherwise stay on for later tests in the
        // same JVM.
        ProtocolEmulationUtils.enabled = false;
        for (String name : new String[]{"services.UsersService_", "services.ProjectsService_", "services.BoreholesService_",
                "services.MeasurementsService_", "services.DeviceInfoService_", "services.SyncService_",
                "deviceInteraction.services.DeviceInteractionService_"}) {
            // Nulling instance_ makes the next getInstance_ build a new service bound to the new
            // application. A service that is missing from this list would keep the previous test's
            // application and data.
            setStatic(Class.forName("org.brironex.usm." + name), "instance_", null);
        }
        // The current helper must be closed before the fields are cleared: once they are null,
        // getHelper would create a new helper and leave the old database open.
        OpenHelperManager.getHelper(app).close();
        setStatic(OpenHelperManager.class, "helper", null);
        // With helper null and instanceCount 0, the next getHelper call opens a new helper as if
        // the app had just started.
        setStatic(OpenHelperManager.class, "instanceCount", 0);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        // Needed because these statics are not public. A renamed field makes getDeclaredField
        // throw, and the failure shows up in the after step.
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static void idle() {
        // Runs the tasks posted to the main looper, such as started screens, click handlers and
        // bus deliveries, so that asserts see their effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Holds only the screens created through start; controller returns null for any other
     * activity.
     */
    private final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, resume and visible before it is stored
        // and the looper is drained.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.put(controller.get(), controller);
        idle();
        return controller.get();
    }

    /**
     * The screen as the system drives one that was shown: paused and resumed, or recreated.
     */
    protected ActivityController<?> controller(Activity activity) {
        return controllers.get(activity);
    }

    protected <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(app, type));
    }

    /**
     * The screen the app started last, created as the system would.
     */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T next(Class<T> expected) {
        idle();
        // getNextStartedActivity removes the intent it returns, so each call sees the next screen
        // the app started. Starting the screen with that same intent keeps its extras.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("no screen was started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return start(expected, intent);
    }

    /**
     * Answers the dialog screen the app opened last.
     */
    protected void answer(boolean positive) {
        // Dialogs in this app are screens of their own, so answering one means starting the
        // DialogActivity_ that was launched and clicking one of its buttons.
        DialogActivity_ dialog = next(DialogActivity_.class);
        dialog.findViewById(positive ? R.id.buttonPositive : R.id.buttonNegative).performClick();
        idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * Presses an item of the options menu the screen shows, as a user can; an item it lacks fails.
     */
    protected static boolean menu(Activity activity, int id) {
        // Reads the toolbar's menu, not a separately built one, so only items that the screen
        // actually inflated can be pressed.
        Menu shown = ((Toolbar) activity.findViewById(R.id.toolbar_actionbar)).getMenu();
        assertNotNull("the shown menu lacks this item", shown.findItem(id));
        boolean handled = shown.performIdentifierAction(id, 0);
        idle();
        return handled;
    }

    protected static boolean contextMenu(Activity activity, int id, final int position) {
        // Context-menu handlers get only a position: the menu info carries a null view and an id
        // of 0.
        boolean handled = activity.onContextItemSelected(new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        });
        idle();
        return handled;
    }

    /**
     * Hands a folder or file back to the screen as the file picker does: a content Uri of its
     * provider.
     */
    protected void pick(Activity activity, File file) {
        // The request must target FileDialogActivity. FileProvider throws if the file lies outside
        // the paths configured for this authority.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FileDialogActivity.class.getName(), request.intent.getComponent().getClassName());
        Intent result = new Intent().setData(FileProvider.getUriForFile(app, "org.brironex.usm.provider", file));
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        idle();
    }

    protected void login(String login) throws Exception {
        // Every test account is logged in with an empty password.
        UsersService_.getInstance_(app).login(login, "");
    }

    protected ProjectEntity project(String name) throws Exception {
        ProjectEntity project = new ProjectEntity();
        project.setProjectName(name);
        project.setObjectName("Object");
        ProjectsService_.getInstance_(app).create(project);
        return project;
    }

    protected BoreholeEntity borehole(ProjectEntity project, String name, float depth, float step) throws Exception {
        BoreholeEntity borehole = new BoreholeEntity();
        borehole.setProject(project);
        borehole.setName(name);
        borehole.setDepth(depth);
        // The upper limit equals the depth, so the measurement helper starts at the bottom value
        // given.
        borehole.setUpperLimit(depth);
        borehole.setStep(step);
        BoreholesService_.getInstance_(app).create(borehole);
        return borehole;
    }

    /**
     * A measurement at the borehole's two upper depths, as the probe would leave it.
     */
    protected MeasurementEntity measurement(BoreholeEntity borehole, Date date) throws Exception {
        MeasurementEntity measurement = new MeasurementEntity(borehole);
        measurement.setDate(date);
        List<AnglesDataEntity> data = new ArrayList<>();
        // Goes down by one step per point and adds 0.002 to the shift each time, stopping after
        // two points. For depth 2 and step 1, the points lie at 2 and 1 with shiftX 0 and 0.002
        // and shiftY 0 and 0.001.
        for (float depth = borehole.getUpperLimit(), shift = 0f; data.size() < 2; depth -= borehole.getStep(), shift += 0.002f) {
            AnglesDataEntity point = new AnglesDataEntity(1f, 0.5f, 0.01f, 0.01f, 10f, depth);
            point.setValues180(-0.8f, -0.3f, 0.01f, 0.01f, 10f);
            point.setShiftX(shift);
            point.setShiftY(shift / 2);
            data.add(point);
        }
        measurement.setData(data);
        MeasurementsService_.getInstance_(app).saveMeasurement(measurement);
        return measurement;
    }

    /**
     * A paired inclinometer for the Bluetooth link; its answers come from the probe emulation.
     */
    protected static void pairedProbe() {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("Inclinometer");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The enabled adapter has this one bonded device. dropSingletons turns the emulation flag
        // off again.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        ProtocolEmulationUtils.enabled = true;
    }
}
