/*
 * Builds the request that puts the inclinometer probe into simple angle-measurement mode, always
 * addressed to INCLINOMETER_ZOND and with no data.
 */
package org.brironex.usm.deviceInteraction.commands;

import org.brironex.usm.deviceInteraction.Connection;
import org.brironex.usm.deviceInteraction.Device;
import org.brironex.usm.deviceInteraction.Packet;

/**
 * Пакет установки простого режима измерения угла
 */
public class SetIncMeasModeSimple extends Packet {
    public static final String CMD = "SetIncMeasModeSimple";

    public SetIncMeasModeSimple(Connection connection) {
        setTransaction(connection.getTransaction());
        setCommand(CMD);
        setDeviceType(Device.Type.INCLINOMETER_ZOND);
    }
}
