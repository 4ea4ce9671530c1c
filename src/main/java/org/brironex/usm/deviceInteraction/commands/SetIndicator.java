/*
 * Builds device indicator packets whose data starts with an Operation id, optionally followed by
 * comma-separated extras such as a failure reason or a depth. getDepthMultiplier picks the depth
 * operation from the depth value. Its result is meant to feed the constructor before
 * appendDepthData adds the number.
 */
package org.brironex.usm.deviceInteraction.commands;

import java.util.Locale;

import org.brironex.usm.deviceInteraction.Connection;
import org.brironex.usm.deviceInteraction.Device;
import org.brironex.usm.deviceInteraction.Packet;

/**
 * Пакет оповещения устройства
 */
public class SetIndicator extends Packet {
    public static final String CMD = "SetIndicator";

    public static final String MEASUREMENT_FAILED_SENSOR = "Sensor"; // ошибка датчика
    public static final String MEASUREMENT_FAILED_ZOND = "Zond"; // ошибка зонда
    public static final String MEASUREMENT_FAILED_FACE = "Face"; // забой
    public static final String MEASUREMENT_FAILED_RANGE = "Range"; // выход за диапазон
    public static final String MEASUREMENT_FAILED_VIBRO = "Vibro"; // если не прошло проверку вибрации

    /**
     * Each id is sent as the first data field in decimal, for example ZOND_POWER_OFF as "6".
     */
    public enum Operation {
        POWER_ON(1),
        POWER_OFF(2),
        DISCONNECTED(3),
        CONNECTED(4),

        ZOND_POWER_ON(5),
        ZOND_POWER_OFF(6),

        ANGLE_MEASUREMENT_STARTED(7),
        ANGLE_MEASUREMENT_STOPPED(8),

        TWISTING_MEASUREMENT_STARTED(9),
        TWISTING_MEASUREMENT_STOPPED(10),

        SINGLE_MEASUREMRNT_START(11),
        MEASUREMENT_FAILED(12),

        DESC_HALF_METER_DEPTH(13),
        DESC_METER_DEPTH(14),
        DESC_FIVE_METER_DEPTH(15),

        ASC_HALF_METER_DEPTH(16),
        ASC_METER_DEPTH(17),
        ASC_FIVE_METER_DEPTH(18),

        EXTERNAL_POWER_ENABLED(19),
        EXTERNAL_POWER_DISABLED(20),

        ZOND_READY(21)
        ;

        public final int id;

        Operation(int id) {
            this.id = id;
        }
    }

    public SetIndicator(Connection connection, Operation operation) {
        setTransaction(connection.getTransaction());
        setCommand(CMD);
        setData(String.valueOf(operation.id));
        setDeviceType(connection.getDevice() != null ? connection.getDevice().getType() : Device.Type.ANY);
    }

    public SetIndicator appendData(String stringData) {
        // Appends with a comma, so MEASUREMENT_FAILED followed by appendData("Range") yields
        // "12,Range"; repeated calls keep adding fields.
        setData(String.format("%s,%s", getData(), stringData));
        return this;
    }

    public SetIndicator appendDepthData(Float depth) {
        // Locale.US forces a decimal point, which keeps the value from clashing with the comma
        // separator. The format pads to five characters with zeros, so 2.5 becomes "002.5" and
        // 150.5 stays "150.5".
        setData(String.format(Locale.US, "%s,%05.1f", getData(), depth));
        return this;
    }

    public static Operation getDepthMultiplier(Float depth, boolean isAsc) {
        // Depth must be non-null for the remainder checks, and multiples of five are tested first.
        // Thus 10.0 descending gives DESC_FIVE_METER_DEPTH (15), 3.0 gives a meter step, and 3.5
        // or any other non-whole value gives a half-meter step.
        return (depth % 5 == 0) ? (isAsc ? Operation.ASC_FIVE_METER_DEPTH : Operation.DESC_FIVE_METER_DEPTH)
                : (depth % 1 == 0) ? (isAsc ? Operation.ASC_METER_DEPTH : Operation.DESC_METER_DEPTH)
                : (isAsc ? Operation.ASC_HALF_METER_DEPTH : Operation.DESC_HALF_METER_DEPTH);
    }
}
