/*
 * Builds the request that asks whether the probe is ready to measure, and reads the reply through
 * isReady. Its error handler shows a probe failure on the device. Its exit handler powers the
 * probe off and then sends the power-off indicator. Its message comes from the probe-connection
 * string.
 */
package org.brironex.usm.deviceInteraction.commands;

import org.brironex.usm.R;
import org.brironex.usm.deviceInteraction.Connection;
import org.brironex.usm.deviceInteraction.Device;
import org.brironex.usm.deviceInteraction.Packet;
import org.brironex.usm.deviceInteraction.interfaces.UserExceptionHandler;
import org.brironex.usm.exceptions.ProtocolException;

/**
 * Пакет запроса готовности зонда к измерению
 */
public class GetZondStatus extends Packet implements UserExceptionHandler {
    public static final String CMD = "GetZondStatus";

    public static final String RESPONSE_READY = "ReadyToMeasure";
    public static final String RESPONSE_NOT_READY = "NotReadyToMeasure";

    Connection conn = null;

    public GetZondStatus(Connection conn) {
        this.conn = conn;
        setTransaction(conn.getTransaction());
        setCommand(CMD);
        setDeviceType(Device.Type.INCLINOMETER_ZOND);
    }

    /**
     * Готов ли зонд к измерению?
     * @param response полученный пакет ответа
     * @return true, если зонд готов к измерению
     */
    public static boolean isReady(Packet response) {
        // Ignores case, so "readytomeasure" counts as ready. Any other data, including
        // NotReadyToMeasure, an empty string or null, gives false.
        return RESPONSE_READY.equalsIgnoreCase(response.getData());
    }

    @Override
    public void onException() throws ProtocolException {
        // Data sent is "12,Zond": the MEASUREMENT_FAILED id with the probe marker appended.
        conn.send(new SetIndicator(conn, SetIndicator.Operation.MEASUREMENT_FAILED).appendData(SetIndicator.MEASUREMENT_FAILED_ZOND));
    }

    @Override
    public void onExit() throws ProtocolException {
        // Power-off goes first, then the indicator, each through sendAndWait.
        conn.sendAndWait(new PowerZondOff(conn));
        conn.sendAndWait(new SetIndicator(conn, SetIndicator.Operation.ZOND_POWER_OFF));
    }

    @Override
    public String getMessage() {
        return conn.getApp().str(R.string.msg_measure_zond_connection_failed);
    }
}
