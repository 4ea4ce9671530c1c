/*
 * Defines the request that reads the probe's rotation angle and the parser that maps the
 * single-value reply onto fields. It is built from a Connection to send, and rebuilt from the
 * received Packet by parseResponse. Its handlers send the same failed-measurement indicator and
 * power-off sequence as the inclination command. It does not implement Timeoutable.
 */
package org.brironex.usm.deviceInteraction.commands;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.brironex.usm.R;
import org.brironex.usm.deviceInteraction.Connection;
import org.brironex.usm.deviceInteraction.Device;
import org.brironex.usm.deviceInteraction.Packet;
import org.brironex.usm.deviceInteraction.interfaces.UserExceptionHandler;
import org.brironex.usm.exceptions.PacketException;
import org.brironex.usm.exceptions.ProtocolException;

/**
 * Пакет для измерения угла поворота
 */
public class GetRotateAngle extends Packet implements UserExceptionHandler {
    public static final String CMD = "GetRotateAngle";
    public static final String RESPONSE_SENSOR_ERROR = "ErrorSensor"; // если вышел из строя датчик
    public static final String RESPONSE_OUT_OF_RANGE = "OutOfRange";  // если угол вне диапазона

    @Getter @Setter
    private boolean sensorError = false;

    @Getter @Setter
    private boolean outOfRange = false;

    @Getter @Setter
    private Float angle = null;

    Connection conn = null;

    public GetRotateAngle(Connection conn) {
        this.conn = conn;
        init(conn.getTransaction());
    }

    /**
     * Keeps only the transaction and data; conn stays null, so the handler methods are for
     * instances built from a Connection.
     */
    public GetRotateAngle(Packet packet) {
        init(packet.getTransaction());
        setData(packet.getData());
    }

    private void init(int transaction) {
        setTransaction(transaction);
        setCommand(CMD);
        setDeviceType(Device.Type.INCLINOMETER_ZOND);
    }

    /***
     * Разбор ответа команды GetRotateAngle
     *
     * float - угол поворота
     *
     * ErrorSensor - если вышел из строя датчик
     * OutOfRange - если угол вне диапазона
     * @param response полученный пакет ответа
     */
    public static GetRotateAngle parseResponse(Packet response) throws ProtocolException {
        GetRotateAngle result = new GetRotateAngle(response);

        if (StringUtils.isBlank(result.getData()))
            throw new PacketException(String.format("Incorrect inclinometer response: %s", result.getData()));

        // Unlike GetIncAngle, both marker checks here are exact and case-sensitive: "outofrange"
        // falls through to the float parse and is rejected there.
        if (result.getData().equals(RESPONSE_SENSOR_ERROR))
            result.setSensorError(true);
        else if (result.getData().equals(RESPONSE_OUT_OF_RANGE))
            result.setOutOfRange(true);
        else {
            try {
                // Reads from response, whose data is the same string just copied into result.
                // Example: "12.5" sets angle to 12.5 and leaves both flags false.
                result.setAngle(Float.valueOf(response.getData()));
            } catch (NumberFormatException e) {
                throw new PacketException(String.format("Incorrect inclinometer response: %s", result.getData()));
            }
        }

        return result;
    }

    @Override
    public void onException() throws ProtocolException {
        // Sends data "12,Zond", the MEASUREMENT_FAILED id followed by the probe marker.
        conn.send(new SetIndicator(conn, SetIndicator.Operation.MEASUREMENT_FAILED).appendData(SetIndicator.MEASUREMENT_FAILED_ZOND));
    }

    @Override
    public void onExit() throws ProtocolException {
        // The probe is powered off first, and only then is the ZOND_POWER_OFF indicator (data "6")
        // sent.
        conn.sendAndWait(new PowerZondOff(conn));
        conn.sendAndWait(new SetIndicator(conn, SetIndicator.Operation.ZOND_POWER_OFF));
    }

    @Override
    public String getMessage() {
        return conn.getApp().str(R.string.msg_measure_zond_connection_failed);
    }
}
