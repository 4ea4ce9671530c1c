/*
 * Builds the request that puts the inclinometer probe into stabilised measurement mode, always
 * addressed to INCLINOMETER_ZOND. It implements the error handler but sends nothing in either
 * onException or onExit, so a failure here leaves the probe's power and the indicator untouched.
 * Only getMessage acts, returning the probe-connection text, and it needs the conn set by the
 * constructor.
 */
package org.brironex.usm.deviceInteraction.commands;

import org.brironex.usm.R;
import org.brironex.usm.deviceInteraction.Connection;
import org.brironex.usm.deviceInteraction.Device;
import org.brironex.usm.deviceInteraction.Packet;
import org.brironex.usm.deviceInteraction.interfaces.UserExceptionHandler;
import org.brironex.usm.exceptions.ProtocolException;

/**
 * Пакет устанавливает режим работы инклинометра
 */
public class SetIncMeasModeStab extends Packet implements UserExceptionHandler {
    public static final String CMD = "SetIncMeasModeStab";

    Connection conn = null;

    public SetIncMeasModeStab(Connection conn) {
        this.conn = conn;
        setTransaction(conn.getTransaction());
        setCommand(CMD);
        setDeviceType(Device.Type.INCLINOMETER_ZOND);
    }

    @Override
    public void onException() throws ProtocolException {
    }

    @Override
    public void onExit() throws ProtocolException {
    }

    @Override
    public String getMessage() {
        return conn.getApp().str(R.string.msg_measure_zond_connection_failed);
    }
}
