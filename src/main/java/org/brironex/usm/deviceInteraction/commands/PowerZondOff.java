/*
 * Builds the request that switches the probe off, addressed to the connected device's type or to
 * ANY when no device is set.
 */
package org.brironex.usm.deviceInteraction.commands;

import org.brironex.usm.deviceInteraction.Connection;
import org.brironex.usm.deviceInteraction.Device;
import org.brironex.usm.deviceInteraction.Packet;

/**
 * Пакет выключения зонда
 */
public class PowerZondOff extends Packet {
    public static final String CMD = "PowerZondOff";

    public PowerZondOff(Connection connection) {
        setTransaction(connection.getTransaction());
        setCommand(CMD);
        setDeviceType(connection.getDevice() != null ? connection.getDevice().getType() : Device.Type.ANY);
    }
}
