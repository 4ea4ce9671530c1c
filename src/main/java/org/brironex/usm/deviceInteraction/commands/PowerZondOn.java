/*
 * Builds the request that switches the probe on, addressed to the connected device's type or to
 * ANY. It also supplies the handler used when that step fails. On exit it powers the probe off and
 * sends the ZOND_POWER_OFF indicator. Unlike the measurement commands, it sends no failure
 * indicator, and its message names the device connection rather than the probe.
 */
package org.brironex.usm.deviceInteraction.commands;

import org.brironex.usm.R;
import org.brironex.usm.deviceInteraction.Connection;
import org.brironex.usm.deviceInteraction.Device;
import org.brironex.usm.deviceInteraction.Packet;
import org.brironex.usm.deviceInteraction.interfaces.UserExceptionHandler;
import org.brironex.usm.exceptions.ProtocolException;

/**
 * Пакет включения зонда
 */
public class PowerZondOn extends Packet implements UserExceptionHandler {
    public static final String CMD = "PowerZondOn";

    Connection conn = null;

    public PowerZondOn(Connection conn) {
        this.conn = conn;
        setTransaction(conn.getTransaction());
        setCommand(CMD);
        setDeviceType(conn.getDevice() != null ? conn.getDevice().getType() : Device.Type.ANY);
    }

    /**
     * Sends nothing here, so no MEASUREMENT_FAILED indicator accompanies a failed power-on.
     */
    @Override
    public void onException() throws ProtocolException {
      // nothing
    }

    @Override
    public void onExit() throws ProtocolException {
        // Powers the probe off and then signals ZOND_POWER_OFF (data "6"), in that order.
        conn.sendAndWait(new PowerZondOff(conn));
        conn.sendAndWait(new SetIndicator(conn, SetIndicator.Operation.ZOND_POWER_OFF));
    }

    @Override
    public String getMessage() {
        return conn.getApp().str(R.string.msg_measure_device_connection_failed);
    }
}
