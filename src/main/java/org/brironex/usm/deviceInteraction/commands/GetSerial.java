/*
 * Builds the serial-number request; it carries the connected device's type when one is known and
 * ANY otherwise, with no data field.
 */
package org.brironex.usm.deviceInteraction.commands;

import org.brironex.usm.deviceInteraction.Connection;
import org.brironex.usm.deviceInteraction.Device;
import org.brironex.usm.deviceInteraction.Packet;

/**
 * Пакет запроса серийного номера устройства
 */
public class GetSerial extends Packet {
    public static final String CMD = "GetSerial";

    public GetSerial(Connection connection) {
        setTransaction(connection.getTransaction());
        setCommand(CMD);
        // Before any device is set on the connection, the request goes out addressed to ANY.
        setDeviceType(connection.getDevice() != null ? connection.getDevice().getType() : Device.Type.ANY);
    }
}
