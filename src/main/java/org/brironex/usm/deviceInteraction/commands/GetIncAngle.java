/*
 * Defines the request that reads the probe's two inclination angles, their variations and
 * temperature, and the parser that turns the reply into typed fields. A measurement flow builds it
 * from a Connection to send it, and builds a second instance from the received Packet through
 * parseResponse to read the values. On failure the error handler sends a failed-measurement
 * indicator. The exit handler powers the probe off and then signals that.
 */
package org.brironex.usm.deviceInteraction.commands;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.brironex.usm.R;
import org.brironex.usm.deviceInteraction.Connection;
import org.brironex.usm.deviceInteraction.Consts;
import org.brironex.usm.deviceInteraction.Device;
import org.brironex.usm.deviceInteraction.Packet;
import org.brironex.usm.deviceInteraction.interfaces.Timeoutable;
import org.brironex.usm.deviceInteraction.interfaces.UserExceptionHandler;
import org.brironex.usm.exceptions.PacketException;
import org.brironex.usm.exceptions.ProtocolException;

/**
 * Пакет для измерения угла
 */
public class GetIncAngle extends Packet implements Timeoutable, UserExceptionHandler {
    public static final String CMD = "GetIncAngle";
    public static final String RESPONSE_SENSOR_ERROR = "ErrorSensor"; // если вышли из строя датчики
    public static final String RESPONSE_OUT_OF_RANGE = "OutOfRange";  // если угол вне диапазона

    @Getter @Setter
    private boolean sensorError = false;

    @Getter @Setter
    private boolean outOfRangeX = false;

    @Getter @Setter
    private boolean outOfRangeY = false;

    @Getter @Setter
    private Float angleX = null;

    @Getter @Setter
    private Float angleY = null;

    @Getter @Setter
    private Float variationX = null;

    @Getter @Setter
    private Float variationY = null;

    @Getter @Setter
    private Float temperature = null;

    /**
     * Set only by the Connection constructor; onException, onExit and getMessage dereference it,
     * so they need an instance built that way rather than one returned by parseResponse.
     */
    Connection conn = null;

    public GetIncAngle(Connection conn) {
        this.conn = conn;
        init(conn.getTransaction());
    }

    /**
     * Copies only the transaction and data; the command and device type are reset by init, so a
     * parsed result always reports GetIncAngle on the inclinometer probe whatever the reply
     * carried.
     */
    public GetIncAngle(Packet packet) {
        init(packet.getTransaction());
        setData(packet.getData());
    }

    private void init(int transaction) {
        setTransaction(transaction);
        setCommand(CMD);
        setDeviceType(Device.Type.INCLINOMETER_ZOND);
    }

    /***
     * Разбор ответа команды GetIncAngle
     * Формат ответа
     *
     * [Данные с раздельными запятыми в порядке:]
     *
     * угол X, угол Y, вариация X, вариация Y, температура
     *
     *   угол X и угол Y - число или OutOfRange, если угол вне диапазона
     *
     * ErrorSensor - если вышли из строя датчики
     * @param response полученный пакет ответа
     */
    public static GetIncAngle parseResponse(Packet response) throws ProtocolException {
        GetIncAngle result = new GetIncAngle(response);

        if (StringUtils.isBlank(result.getData()))
            throw new PacketException(String.format("Incorrect inclinometer response: %s", "data is empty"));

        // The sensor-error check is exact and case-sensitive; when it matches, every angle,
        // variation and temperature field stays null.
        if (result.getData().equals(RESPONSE_SENSOR_ERROR)) {
            result.setSensorError(true);
        } else {
            // Empty tokens are preserved, so "1,,2,3,4" still has five items and fails later on
            // the empty value rather than on the count.
            String[] data = StringUtils.splitPreserveAllTokens(result.getData().trim(), ",");

            if (data.length != 5) // всего 5 показателей
                throw new PacketException(String.format("Incorrect inclinometer response: %s", result.getData()));

            for (int i = 0; i < data.length; i++) {
                String value = data[i];

                try {
                    switch (i) {
                        case 0:
                            // Example: "1.5,OutOfRange,0.2,0.1,21.3" gives angleX 1.5, outOfRangeY
                            // true with angleY left null, variations 0.2 and 0.1, and temperature
                            // 21.3. The OutOfRange match ignores case and surrounding spaces.
                            if (RESPONSE_OUT_OF_RANGE.equalsIgnoreCase(StringUtils.trim(value)))
                                result.setOutOfRangeX(true);
                            else
                                result.setAngleX(Float.valueOf(value));
                            break;
                        case 1:
                            if (RESPONSE_OUT_OF_RANGE.equalsIgnoreCase(StringUtils.trim(value)))
                                result.setOutOfRangeY(true);
                            else
                                result.setAngleY(Float.valueOf(value));
                            break;
                        case 2:
                            result.setVariationX(Float.valueOf(value));
                            break;
                        case 3:
                            result.setVariationY(Float.valueOf(value));
                            break;
                        case 4:
                            result.setTemperature(Float.valueOf(value));
                            break;
                    }
                } catch (NumberFormatException e) {
                    throw new PacketException(String.format("Incorrect inclinometer response: %s", String.format("invalid value %s", value)));
                }
            }
        }

        return result;
    }

    /**
     * Проверяет, превышает ли вариация угла допустимый предел
     * @return true - вариация превышена, иначе false
     */
    public boolean isAngleVariationsExcess() {
        // The limit is exceeded only when a variation is strictly greater. A null variation, as
        // after a sensor error or before parsing, counts as not exceeding.
        double variationLimit = Consts.INC_ANGLE_VARIATION;

        return (this.variationX != null && this.variationX > variationLimit) ||
                (this.variationY != null && this.variationY > variationLimit);
    }

    @Override
    public long getTimeout() {
        return Consts.TIMEOUT_ANGLE_MEASUREMENT;
    }

    @Override
    public void onException() throws ProtocolException {
        // The data becomes "12,Zond", the MEASUREMENT_FAILED id joined to the probe marker. It
        // goes through send, where onExit uses sendAndWait.
        conn.send(new SetIndicator(conn, SetIndicator.Operation.MEASUREMENT_FAILED).appendData(SetIndicator.MEASUREMENT_FAILED_ZOND));
    }

    @Override
    public void onExit() throws ProtocolException {
        // Power-off is sent before the ZOND_POWER_OFF indicator. Each new packet takes its own
        // transaction from conn when it is constructed.
        conn.sendAndWait(new PowerZondOff(conn));
        conn.sendAndWait(new SetIndicator(conn, SetIndicator.Operation.ZOND_POWER_OFF));
    }

    @Override
    public String getMessage() {
        return conn.getApp().str(R.string.msg_measure_zond_connection_failed);
    }
}
