/*
 * Defines a command packet named StartCalculationOffsetGiro for the inclinometer probe, which also
 * acts as its own failure handler. Its exit action sends a probe power-off command and then sets
 * the indicator to the probe-power-off state. Each of those sends waits for its result.
 */
package org.brironex.usm.deviceInteraction.commands;

import org.brironex.usm.R;
import org.brironex.usm.deviceInteraction.Connection;
import org.brironex.usm.deviceInteraction.Device;
import org.brironex.usm.deviceInteraction.Packet;
import org.brironex.usm.deviceInteraction.interfaces.UserExceptionHandler;
import org.brironex.usm.exceptions.ProtocolException;

public class StartCalculationOffsetGiro extends Packet implements UserExceptionHandler {
    public static final String CMD = "StartCalculationOffsetGiro";
    Connection conn = null;
    public StartCalculationOffsetGiro(Connection conn) {
        this.conn = conn;
        // Takes the connection's current transaction so this packet joins it. A null conn fails
        // here with a NullPointerException.
        setTransaction(conn.getTransaction());
        setCommand(CMD);
        setDeviceType(Device.Type.INCLINOMETER_ZOND);
    }

    @Override
    public void onException() throws ProtocolException {

    }

    @Override
    public void onExit() throws ProtocolException {
        // Power-off is awaited before the indicator is set. If it throws ProtocolException, the
        // indicator update never runs.
        conn.sendAndWait(new PowerZondOff(conn));
        conn.sendAndWait(new SetIndicator(conn, SetIndicator.Operation.ZOND_POWER_OFF));
    }

    @Override
    public String getMessage() {
        return conn.getApp().str(R.string.msg_measure_zond_connection_failed);
    }

}
