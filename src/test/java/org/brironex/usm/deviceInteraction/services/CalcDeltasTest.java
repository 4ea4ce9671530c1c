/*
 * Gives the service a borehole of step 0.5 m through its private field. calcDeltas then runs on a
 * worker thread while the test thread pumps the main looper. The registered User answers each
 * dialog the calculation raises and records its message. Shifts are checked against shift(), and
 * the dialogs and thrown messages against string resources.
 */
package org.brironex.usm.deviceInteraction.services;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.halfbit.tinybus.Subscribe;

import org.brironex.usm.R;
import org.brironex.usm.UsmApp;
import org.brironex.usm.events.MeasureDialogEvent;
import org.brironex.usm.events.MeasureDialogResultEvent;
import org.brironex.usm.exceptions.CalculationException;
import org.brironex.usm.models.AnglesDataEntity;
import org.brironex.usm.models.BoreholeEntity;
import org.brironex.usm.models.MeasurementEntity;
import org.brironex.usm.ui.AppTestBase;
import org.brironex.usm.ui.dialog.DialogAction;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Shifts from the two passes' angles, and the checks that ask the user before saving.
 */
public class CalcDeltasTest extends AppTestBase {

    /**
     * Answers the measurement's dialogs as the user would: with the given action, or positive.
     */
    public static class User {
        /**
         * Dialog messages in the order they were asked.
         */
        public final List<String> asked = new ArrayList<>();
        DialogAction action = null;

        @Subscribe
        public void onDialog(MeasureDialogEvent event) {
            asked.add(event.getDialogData().getMessage());
            // The result is posted at once, so the calculation never waits on a real user. A null
            // action means the dialog's positive action.
            UsmApp.getInstance().getBus().post(new MeasureDialogResultEvent(event.getDialogData(),
                    action != null ? action : event.getDialogData().getPositiveAction()));
        }
    }

    DeviceInteractionService service;
    User user = new User();

    @Before
    public void boreholeOfStepHalf() throws Exception {
        service = DeviceInteractionService_.getInstance_(app);
        BoreholeEntity borehole = new BoreholeEntity();
        borehole.setStep(0.5f);
        // The borehole is set by reflection on the field named "borehole", so renaming that field
        // breaks this setup.
        Field field = DeviceInteractionService.class.getDeclaredField("borehole");
        field.setAccessible(true);
        field.set(service, borehole);
        app.getBus().register(user);
    }

    static AnglesDataEntity point(float depth, Float x0, Float x180, Float y0, Float y180) {
        AnglesDataEntity point = new AnglesDataEntity(x0, y0, 0f, 0f, 0f, depth);
        point.setValues180(x180, y180, 0f, 0f, 0f);
        return point;
    }

    /**
     * Runs the calculation on its own thread, as the measurement does, while the UI thread shows
     * its dialogs; returns what it threw.
     */
    Throwable calc(List<AnglesDataEntity> data) throws Exception {
        final MeasurementEntity measurement = new MeasurementEntity();
        measurement.setData(data);
        // A one-element array lets the anonymous Runnable hand back what it threw, since captured
        // locals must be effectively final.
        final Throwable[] thrown = {null};
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    service.calcDeltas(measurement);
                } catch (Throwable e) {
                    thrown[0] = e;
                }
            }
        });
        thread.start();
        // Idling every 5 ms lets events the calculation posts to the main thread reach User while
        // the worker waits.
        while (thread.isAlive()) {
            Thread.sleep(5);
            idle();
        }
        return thrown[0];
    }

    /**
     * The expected shift of one point is -step·sin(angle). With step 0.5 and an angle of 1°, that
     * is about -0.00873. Each angle is half the 0° minus 180° reading: (3 - (-1)) / 2 = 2.
     */
    static float shift(float angle) {
        return (float) (-0.5 * Math.sin(Math.toRadians(angle)));
    }

    @Test
    public void shiftsAccumulateDownTheSortedDepths() throws Exception {
        // The deeper point is listed first. The expected sums show the calculation accumulates
        // from the shallowest depth, 1 m, downward.
        AnglesDataEntity deep = point(2f, 3f, -1f, 1f, 1f);
        AnglesDataEntity shallow = point(1f, 1f, -1f, 2f, 0f);
        assertEquals(null, calc(Arrays.asList(deep, shallow)));
        assertEquals(shift(1f), shallow.getShiftX(), 1e-6f);
        assertEquals(shift(1f) + shift(2f), deep.getShiftX(), 1e-6f);
        assertEquals(shift(1f), shallow.getShiftY(), 1e-6f);
        assertEquals(shift(1f) + shift(0f), deep.getShiftY(), 1e-6f);
        assertEquals(Arrays.asList(app.str(R.string.msg_measure_done)), user.asked);
    }

    @Test
    public void incompleteAxisIsLeftOutOrStopsTheCalculation() throws Exception {
        // The 1 m point lacks its X at 180°. With the positive answer the X axis is left out, so X
        // shifts stay 0, while Y still accumulates from both points.
        AnglesDataEntity missingX = point(1f, 1f, null, 2f, 0f);
        AnglesDataEntity full = point(2f, 3f, -1f, 1f, 1f);
        assertEquals(null, calc(Arrays.asList(missingX, full)));
        assertEquals(String.format(app.str(R.string.msg_measure_axis_calculation_impossible), "X"), user.asked.get(0));
        assertEquals(0f, full.getShiftX(), 0f);
        assertEquals(shift(1f) + shift(0f), full.getShiftY(), 1e-6f);

        // Answering EXIT to the same dialog aborts the calculation, and it throws with the aborted
        // message.
        user.action = DialogAction.EXIT;
        Throwable aborted = calc(Arrays.asList(missingX, full));
        assertEquals(app.str(R.string.msg_measure_measurement_aborted), aborted.getMessage());

        // With X missing at 1 m and Y missing at 2 m, no axis is complete and a
        // CalculationException is thrown.
        Throwable impossible = calc(Arrays.asList(missingX, point(2f, 3f, -1f, null, 1f)));
        assertTrue(impossible instanceof CalculationException);
        assertEquals(app.str(R.string.msg_measure_calculation_impossible), impossible.getMessage());
    }

    @Test
    public void readingFarFromTheMeanIsShownBeforeSaving() throws Exception {
        // DX is 0 at 1 m and 1.5 m, 2 at 2 m: 1.33 from the mean of 0.67
        List<AnglesDataEntity> data = Arrays.asList(point(1f, 1f, -1f, 0f, 0f), point(1.5f, 1f, -1f, 0f, 0f),
                point(2f, 10f, -2f, 0f, 0f));
        user.action = DialogAction.EXIT;
        Throwable aborted = calc(data);
        // The message receives the list of flagged depths, here only 2 m, as "[2.0]".
        assertEquals(String.format(app.str(R.string.msg_measure_measurements_is_bad), "[2.0]"), user.asked.get(0));
        assertEquals(app.str(R.string.msg_measure_measurement_aborted), aborted.getMessage());
    }
}
