/*
 * Builds the request that asks the attached device for its type. It is always addressed to ANY,
 * since the type is not yet known when it is sent.
 */
package org.brironex.usm.deviceInteraction.commands;

import org.brironex.usm.deviceInteraction.Connection;
import org.brironex.usm.deviceInteraction.Device;
import org.brironex.usm.deviceInteraction.Packet;

/**
 * Пакет запроса типа подключенного устройства
 */
public class GetType extends Packet {
    public static final String CMD = "GetType";

    public GetType(Connection connection) {
        setTransaction(connection.getTransaction());
        setCommand(CMD);
        setDeviceType(Device.Type.ANY);
    }
}
