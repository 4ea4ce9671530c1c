/*
 * Builds the request that puts the inclinometer probe into rotation-angle measurement mode, always
 * addressed to INCLINOMETER_ZOND and with no data.
 */
package org.brironex.usm.deviceInteraction.commands;

import org.brironex.usm.deviceInteraction.Connection;
import org.brironex.usm.deviceInteraction.Device;
import org.brironex.usm.deviceInteraction.Packet;

/**
 * Пакет установки режима измерения угла поворота
 */
public class SetRotateMeasMode extends Packet {
    public static final String CMD = "SetRotateMeasMode";

    public SetRotateMeasMode(Connection connection) {
        setTransaction(connection.getTransaction());
        setCommand(CMD);
        setDeviceType(Device.Type.INCLINOMETER_ZOND);
    }
}
