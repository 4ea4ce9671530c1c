/*
 * Runs measurements end to end against the emulated probe: the borehole list opens the device
 * screen, and drive answers its dialogs until the screen closes or a chosen message is declined.
 * One test puts a hand-made first reply on the probe connection to force the out-of-range and
 * vibration prompts. The measurements and twisting values read back through the services are then
 * checked against the emulated borehole. The log test needs no probe and uses only the menu, the
 * event bus and the file picker.
 */
package org.brironex.usm.ui;

import android.content.Intent;
import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.brironex.usm.AppMode;
import org.brironex.usm.R;
import org.brironex.usm.deviceInteraction.Connection;
import org.brironex.usm.deviceInteraction.Packet;
import org.brironex.usm.deviceInteraction.commands.GetIncAngle;
import org.brironex.usm.deviceInteraction.services.DeviceInteractionService_;
import org.brironex.usm.exceptions.ProtocolException;
import org.brironex.usm.events.MeasureLogEvent;
import org.brironex.usm.models.AnglesDataEntity;
import org.brironex.usm.models.BoreholeEntity;
import org.brironex.usm.models.MeasurementEntity;
import org.brironex.usm.models.TwistingDataEntity;
import org.brironex.usm.services.BoreholesService_;
import org.brironex.usm.services.MeasurementsService_;
import org.brironex.usm.ui.dialog.DialogAction;
import org.brironex.usm.ui.dialog.DialogData;
import org.brironex.usm.ui.prefs.DeviceInteractionPrefs;
import org.brironex.usm.utils.ProtocolEmulationUtils;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Angle and twisting measurements through the emulated probe, and the measurement log.
 */
public class MeasurementJobsTest extends AppTestBase {

    /**
     * Answers every dialog of the device screen with its positive button until the screen closes,
     * or with the negative one on the dialog whose message is given; returns the messages answered.
     */
    static List<String> drive(DeviceInteractionActivity_ device, String negativeOn) throws Exception {
        List<String> messages = new ArrayList<>();
        DialogData answered = null;
        // At most 3000 rounds of 10 ms, about 30 seconds, before giving up.
        for (int i = 0; i < 3000 && !device.isFinishing(); i++) {
            // The real sleep gives work outside the main looper time to go on, and idle then runs
            // what that work posted to the screen.
            Thread.sleep(10);
            idle();
            DialogData shown = device.dialogFragment.getDialogData();
            // Comparing references makes sure each dialog is answered once. Data whose positive
            // action is NONE is not answered.
            if (shown != answered && !DialogAction.NONE.equals(shown.getPositiveAction())) {
                answered = shown;
                messages.add(shown.getMessage());
                if (shown.getMessage().equals(negativeOn)) {
                    device.findViewById(R.id.buttonNegative).performClick();
                    return messages;
                }
                device.findViewById(R.id.buttonPositive).performClick();
            }
        }
        return messages;
    }

    static void awaitMessage(DeviceInteractionActivity_ device, String message) throws Exception {
        // The same 30-second limit applies; if the text never appears, the assert after the loop
        // shows which text was found.
        for (int i = 0; i < 3000 && !message.equals(text(device, R.id.textViewMessage)); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(message, text(device, R.id.textViewMessage));
    }

    DeviceInteractionActivity_ deviceScreen(BoreholeEntity borehole) {
        // In measurement mode, clicking a borehole row opens the device screen; the given borehole
        // must be the first row of its project.
        app.setMode(AppMode.MEASUREMENT);
        BoreholesActivity_ boreholes = start(BoreholesActivity_.class,
                new Intent(app, BoreholesActivity_.class).putExtra("projectId", borehole.getProject().getId()));
        boreholes.listView.performItemClick(null, 0, 0);
        return next(DeviceInteractionActivity_.class);
    }

    @Test
    public void angleMeasurementIsTakenInTwoPassesAndSaved() throws Exception {
        pairedProbe();
        login("admin");
        BoreholeEntity borehole = borehole(project("P"), "B", 2f, 1f);
        DeviceInteractionActivity_ device = deviceScreen(borehole);
        assertEquals(app.str(R.string.title_incline_measure), text(device, R.id.textViewTitle));
        // the first reading is out of range along X and shaken: the user goes on, then measures again
        DeviceInteractionService_.getInstance_(app).conn = new Connection(app) {
            boolean shaken = true;

            @Override
            public void sendAndWait(Packet packet) throws ProtocolException {
                if (shaken && packet instanceof GetIncAngle) {
                    shaken = false;
                    send(packet);
                    // In the format string, %% writes a literal % and %02d writes the transaction
                    // number as two digits.
                    setResponse(Packet.fromString(String.format("%%/R/002/%02d/GetIncAngle/OutOfRange,0.1,0.6,0.6,12/%%", getTransaction())));
                } else {
                    super.sendAndWait(packet);
                }
            }
        };

        List<String> messages = drive(device, null);
        assertTrue(device.isFinishing());
        assertTrue(messages.contains(String.format(app.str(R.string.msg_measure_outofrange_error), app.str(R.string.str_X))));
        assertTrue(messages.contains(app.str(R.string.msg_measure_vibration_error)));
        // The rotate prompt names the borehole's upper depth, 2.
        assertTrue(messages.contains(String.format(app.str(R.string.msg_measure_rotate_and_set_zond), 2f)));
        assertTrue(messages.contains(app.str(R.string.msg_measure_done)));
        // After saving, the app switches to view mode and opens the borehole list.
        assertEquals(AppMode.VIEW, app.getMode());
        next(BoreholesActivity_.class);

        MeasurementEntity measurement = MeasurementsService_.getInstance_(app).getLastByBoreholeId(borehole.getId());
        assertEquals(ProtocolEmulationUtils.SERIAL, measurement.getInclinometerSerial());
        assertEquals("admin", measurement.getUser().getLogin());
        assertTrue(messages.contains(app.str(R.string.msg_measure_wait_for_stabilize)));
        assertTrue(measurement.getStabilizationUsed());
        List<AnglesDataEntity> data = new ArrayList<>(measurement.getData());
        assertEquals(2, data.size());
        for (AnglesDataEntity point : data) {
            // the emulated borehole leans 0.3 + 0.02 * depth degrees along X, its sensor offset is 0.1
            assertEquals(0.3f + 0.02f * point.getDepth(), point.getX(), 1e-3f);
            // The expected value is half the offset, 0.1 / 2 = 0.05.
            assertEquals(0.1f / 2, point.getDX(), 1e-3f);
        }
        // Both shifts are negative, and the lower point's shift is the larger in size.
        assertTrue(data.get(0).getShiftX() < 0 && data.get(1).getShiftX() < data.get(0).getShiftX());
    }

    @Test
    public void abortAsksFirstAndSavesNothing() throws Exception {
        pairedProbe();
        login("admin");
        BoreholeEntity borehole = borehole(project("P"), "B", 2f, 1f);
        DeviceInteractionActivity_ device = deviceScreen(borehole);
        // Every dialog up to the init prompt gets the positive button; the init prompt gets the
        // negative one, which begins the abort.
        drive(device, String.format(app.str(R.string.msg_measure_init_and_set_zond_by_axis), 2f));
        idle();
        // Declining asks for confirmation first; confirming shows the aborted message, and
        // acknowledging it returns to the start prompt with the screen still open.
        assertEquals(app.str(R.string.msg_measure_abort_confirm), text(device, R.id.textViewMessage));
        device.findViewById(R.id.buttonPositive).performClick();
        awaitMessage(device, app.str(R.string.msg_measure_measurement_aborted));
        device.findViewById(R.id.buttonPositive).performClick();
        awaitMessage(device, app.str(R.string.msg_measure_press_to_start));
        assertFalse(device.isFinishing());
        assertNull(MeasurementsService_.getInstance_(app).getLastByBoreholeId(borehole.getId()));
    }

    @Test
    public void twistingMeasurementIsSavedAndTurnsTheButtonGreen() throws Exception {
        pairedProbe();
        login("admin");
        BoreholeEntity borehole = borehole(project("P"), "B", 2f, 1f);
        // The borehole form is opened in edit mode, where its twisting button starts the twisting
        // measurement.
        app.setMode(AppMode.EDIT);
        BoreholeItemActivity_ form = start(BoreholeItemActivity_.class, new Intent(app, BoreholeItemActivity_.class)
                .putExtra("projectId", borehole.getProject().getId()).putExtra("boreholeId", borehole.getId()));
        // The button is red while the borehole has no twisting data.
        assertEquals(app.getResources().getColor(R.color.btn_red), form.buttonTwistingMeasure.getButtonColor());
        form.buttonTwistingMeasure.performClick();
        DeviceInteractionActivity_ device = next(DeviceInteractionActivity_.class);
        assertEquals(app.str(R.string.title_twisting_measure), text(device, R.id.textViewTitle));

        List<String> messages = drive(device, null);
        assertTrue(device.isFinishing());
        assertTrue(messages.contains(String.format(app.str(R.string.msg_measure_twisting_zero_delta), 0f)));
        // A twisting measurement leaves the mode as it was, unlike the angle measurement, which
        // switches to view mode.
        assertEquals(AppMode.EDIT, app.getMode());
        List<TwistingDataEntity> twisting = new ArrayList<>(BoreholesService_.getInstance_(app).getById(borehole.getId()).getTwisting());
        assertEquals(2, twisting.size());
        for (TwistingDataEntity point : twisting) {
            // out at 0.5 * depth and back the same, corrected by the zero point's way back
            assertEquals(0.5f * point.getDepth(), point.getValueZ0(), 1e-3f);
            // For example, at depth 1 Z0 is 0.5; with Z180 also 0.5, Z is (0.5 + 0.5 - 0.5) / 2 =
            // 0.25.
            assertEquals((point.getValueZ0() + point.getValueZ180() - 0.5f) / 2f, point.getValueZ(), 1e-3f);
        }
        // A newly opened form reads the stored twisting data, so the button turns green.
        form = start(BoreholeItemActivity_.class, new Intent(app, BoreholeItemActivity_.class)
                .putExtra("projectId", borehole.getProject().getId()).putExtra("boreholeId", borehole.getId()));
        assertEquals(app.getResources().getColor(R.color.btn_green), form.buttonTwistingMeasure.getButtonColor());
    }

    @Test
    public void logIsShownRememberedClearedAndSaved() throws Exception {
        login("admin");
        BoreholeEntity borehole = borehole(project("P"), "B", 2f, 1f);
        DeviceInteractionActivity_ device = deviceScreen(borehole);
        // The log is shown at first. The menu item hides it and stores false in the device
        // preferences.
        assertEquals(View.VISIBLE, device.scrollerLog.getVisibility());
        menu(device, R.id.itemShowLog);
        assertEquals(View.GONE, device.scrollerLog.getVisibility());
        assertFalse(new DeviceInteractionPrefs().isShowLog());

        // A log event posted on the bus is appended to the log view.
        app.getBus().post(new MeasureLogEvent("Запрос: test"));
        assertTrue(text(device, R.id.textViewLog).endsWith("Запрос: test"));
        File dir = folder.newFolder();
        menu(device, R.id.itemSaveLog);
        // The log is saved as exactly one file in the picked folder, and that file ends with the
        // posted line.
        pick(device, dir);
        File[] saved = dir.listFiles();
        assertEquals(1, saved.length);
        assertTrue(new String(Files.readAllBytes(saved[0].toPath()), StandardCharsets.UTF_8).endsWith("Запрос: test"));

        menu(device, R.id.itemClearLog);
        // Clearing leaves the log view empty.
        assertEquals("", text(device, R.id.textViewLog));
    }
}
