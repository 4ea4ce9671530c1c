/*
 * Each test pairs a probe, turns the emulator off and shortens the service timeout, which is
 * restored afterwards. Answers are injected from a helper thread through onDataReceived, carrying
 * a chosen transaction id. This exercises matching, rejection and timeouts. Retries are counted
 * from log lines collected by a bus subscriber.
 */
package org.brironex.usm.deviceInteraction;

import java.util.ArrayList;
import java.util.List;

import de.halfbit.tinybus.Subscribe;

import org.brironex.usm.deviceInteraction.commands.GetSerial;
import org.brironex.usm.events.MeasureLogEvent;
import org.brironex.usm.exceptions.ProtocolException;
import org.brironex.usm.exceptions.TimeoutException;
import org.brironex.usm.ui.AppTestBase;
import org.brironex.usm.utils.ProtocolEmulationUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The Bluetooth link: connecting, waiting for answers, retries, timeouts and transaction ids.
 */
public class ConnectionTest extends AppTestBase {

    Connection connection;
    Device probe;

    /**
     * Subscriber for MeasureLogEvent on the app's bus. It keeps every message in arrival order so
     * a test can count them.
     */
    public static class Log {
        public final List<String> lines = new ArrayList<>();

        @Subscribe
        public void onLog(MeasureLogEvent event) {
            lines.add(event.getMessage());
        }
    }

    @After
    public void restoreTimeout() {
        // The timeout is a static field shared by all tests. It is put back here so later tests
        // run with 4000 ms.
        Consts.TIMEOUT_SERVICE_COMMAND = 4000;
    }

    @Before
    public void connect() {
        pairedProbe();
        // The switch is static. Clearing it stops an earlier test's true from making the emulator
        // answer for the probe.
        ProtocolEmulationUtils.enabled = false;
        // 300 ms keeps the timeout tests short, while the 30 ms answer still arrives well within
        // it.
        Consts.TIMEOUT_SERVICE_COMMAND = 300;
        connection = new Connection(app);
        probe = new Device();
        probe.setAddress("00:11:22:33:44:55");
        probe.setType(Device.Type.INCLINOMETER);
    }

    /**
     * Answers the last request after a moment, as the probe does, with the given transaction.
     */
    void answerLater(final int transaction) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    return;
                }
                // The format yields, for example, "%/R/001/05/GetSerial/S-9/%" for 5. %% is a
                // literal percent sign and %02d pads the id to two digits.
                connection.onDataReceived(null, String.format("%%/R/001/%02d/GetSerial/S-9/%%", transaction));
            }
        }).start();
    }

    @Test
    public void connectsToPairedDevicesOnly() {
        Device stranger = new Device();
        stranger.setAddress("66:77:88:99:AA:BB");
        assertFalse(connection.connectToDevice(stranger));
        assertTrue(connection.connectToDevice(probe));
        assertTrue(connection.isDeviceConnected());
        // the probe answers the indicator that announces the disconnection
        ProtocolEmulationUtils.enabled = true;
        connection.disconnect();
        assertFalse(connection.isDeviceConnected());
        // one that does not answer is disconnected all the same
        ProtocolEmulationUtils.enabled = false;
        assertTrue(connection.connectToDevice(probe));
        connection.disconnect();
        assertFalse(connection.isDeviceConnected());
    }

    @Test
    public void answerOfTheRequestIsTaken() throws Exception {
        connection.connectToDevice(probe);
        // The request goes out with the next id, 99. That is why the answer is sent with 99.
        connection.setTransaction(98);
        answerLater(99);
        connection.sendAndWait(new GetSerial(connection));
        assertEquals("S-9", connection.getResponse().getData());
        // the transaction id wraps after 99
        answerLater(0);
        connection.sendAndWait(new GetSerial(connection));
        assertEquals(0, connection.getPacket().getTransaction());
        assertEquals(Connection.State.DATA_RECIEVED, connection.getState());
    }

    @Test
    public void lateAnswerOfAnotherRequestIsRejected() throws Exception {
        connection.connectToDevice(probe);
        // The fail message shows the first request of a fresh connection uses transaction 1. The
        // answer with 5 does not match, so the wait runs to the 300 ms timeout and leaves
        // DATA_ERROR.
        answerLater(5);
        try {
            connection.sendAndWait(new GetSerial(connection));
            fail("took the answer of transaction 5 for transaction 1");
        } catch (TimeoutException expected) {
            assertEquals(Connection.State.DATA_ERROR, connection.getState());
        }
    }

    @Test
    public void silenceTimesOutAndRetriesAsOften() throws Exception {
        Log log = new Log();
        app.getBus().register(log);
        try {
            // TimeoutException is caught first so that a timeout is told apart from the
            // ProtocolException expected without a connection.
            connection.sendAndWait(new GetSerial(connection));
            fail("sent without a connection");
        } catch (TimeoutException e) {
            fail("no connection is no timeout");
        } catch (ProtocolException expected) {
        }
        connection.connectToDevice(probe);
        try {
            connection.sendAndWait(new GetSerial(connection));
            fail("no answer came");
        } catch (TimeoutException expected) {
        }
        // Runs pending log events from the earlier attempt, so the clear below removes them before
        // counting.
        idle();
        log.lines.clear();
        // With a retry count the test requires this call to return without throwing, even though
        // no answer comes.
        connection.sendAndWait(new GetSerial(connection), 3);
        idle();
        int attempts = 0;
        for (String line : log.lines) {
            // Each attempt logs one line starting with this word, so three attempts give a count
            // of 3.
            attempts += line.startsWith("Попытка") ? 1 : 0;
        }
        assertEquals(3, attempts);
    }
}
