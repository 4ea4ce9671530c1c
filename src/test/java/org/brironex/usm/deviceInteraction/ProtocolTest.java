/*
 * Plain JUnit with no Android runner: packets are built by hand and fed to the commands' static
 * parsers. response() wraps bare data in a packet. rejected() passes only when a parser throws
 * PacketException, the format error, and reports any other ProtocolException as a failure. The
 * tests cover the request string layout, response parsing with its rejections, the angle and
 * status answers, and the indicator's depth data.
 */
package org.brironex.usm.deviceInteraction;

import org.brironex.usm.deviceInteraction.commands.GetIncAngle;
import org.brironex.usm.deviceInteraction.commands.GetRotateAngle;
import org.brironex.usm.deviceInteraction.commands.GetZondStatus;
import org.brironex.usm.deviceInteraction.commands.SetIndicator;
import org.brironex.usm.exceptions.PacketException;
import org.brironex.usm.exceptions.ProtocolException;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The probe's packets: request format, response parsing and the commands' answers.
 */
public class ProtocolTest {

    /**
     * Only the data is set; device type, transaction and command keep their defaults.
     */
    private static Packet response(String data) {
        Packet packet = new Packet();
        packet.setData(data);
        return packet;
    }

    /**
     * rotate picks GetRotateAngle over GetIncAngle. Reaching the fail call means the data was
     * accepted.
     */
    private static void rejected(String data, boolean rotate) {
        try {
            if (rotate) {
                GetRotateAngle.parseResponse(response(data));
            } else {
                GetIncAngle.parseResponse(response(data));
            }
            fail("accepted " + data);
        } catch (PacketException expected) {
        } catch (ProtocolException e) {
            fail(e.toString());
        }
    }

    @Test
    public void requestsAreFormattedAndResponsesParsed() throws Exception {
        Packet request = new Packet();
        request.setDeviceType(Device.Type.INCLINOMETER_ZOND);
        request.setTransaction(7);
        // The expected string shows the command trimmed, the type as three digits (002), the
        // transaction as two (7 → "07"), and empty data as "//".
        request.setCommand(" GetType ");
        assertEquals("%/Q/002/07/GetType//%", request.toString());

        // Surrounding spaces are tolerated. R marks a response, and 001 maps back to INCLINOMETER.
        Packet response = Packet.fromString(" %/R/001/42/GetSerial/A-17/% ");
        assertEquals(Device.Type.INCLINOMETER, response.getDeviceType());
        assertEquals(42, response.getTransaction());
        assertEquals("GetSerial", response.getCommand());
        assertEquals("A-17", response.getData());

        // Rejected in turn: a request marker Q where a response is required, an extra "/"
        // splitting the data into too many fields, and a start character other than %.
        for (String bad : new String[]{"%/Q/001/42/GetSerial/A/%", "%/R/001/42/GetSerial/A/17/%", "#/R/001/42/GetSerial/A/%"}) {
            try {
                Packet.fromString(bad);
                fail("accepted " + bad);
            } catch (PacketException expected) {
            }
        }
        try {
            // A well-formed packet whose transaction is not a number must raise ProtocolException
            // but not PacketException.
            Packet.fromString("%/R/001/xx/GetSerial/A/%");
            fail("accepted a transaction that is no number");
        } catch (PacketException e) {
            fail("a parse failure is a protocol error, not a format error");
        } catch (ProtocolException expected) {
        }
    }

    @Test
    public void inclinometerAnglesAreParsed() throws Exception {
        // The fields are X, Y, two variations and the temperature. A variation of 0.6 counts as
        // excess, while 0.5 on both does not.
        GetIncAngle angle = GetIncAngle.parseResponse(response("1.5,-2.0,0.1,0.6,23.5"));
        assertEquals(1.5f, angle.getAngleX(), 0f);
        assertEquals(-2.0f, angle.getAngleY(), 0f);
        assertEquals(23.5f, angle.getTemperature(), 0f);
        assertTrue(angle.isAngleVariationsExcess());
        assertFalse(GetIncAngle.parseResponse(response("1,1,0.5,0.5,0")).isAngleVariationsExcess());

        // "outofrange" is matched trimmed and in any case here. The other axis still parses, and
        // the out-of-range angle is null.
        GetIncAngle outOfRange = GetIncAngle.parseResponse(response(" outofrange ,2,0,0,0"));
        assertTrue(outOfRange.isOutOfRangeX());
        assertFalse(outOfRange.isOutOfRangeY());
        assertNull(outOfRange.getAngleX());

        // The single field "ErrorSensor" is accepted even though other answers need five fields.
        GetIncAngle sensor = GetIncAngle.parseResponse(response("ErrorSensor"));
        assertTrue(sensor.isSensorError());
        assertFalse(sensor.isAngleVariationsExcess());

        // the answer keeps its transaction, which matches it to its request
        assertEquals(42, GetIncAngle.parseResponse(Packet.fromString("%/R/002/42/GetIncAngle/1,1,0,0,0/%")).getTransaction());

        // Rejected: empty data, four fields, a trailing comma that adds an empty sixth field, and
        // a non-numeric angle.
        rejected("", false);
        rejected("1,2,3,4", false);
        rejected("1,2,3,4,5,", false);
        rejected("1,x,3,4,5", false);
    }

    @Test
    public void rotationAnglesAreParsed() throws Exception {
        // The rotation value is trimmed before parsing.
        assertEquals(12.5f, GetRotateAngle.parseResponse(response(" 12.5 ")).getAngle(), 0f);
        assertTrue(GetRotateAngle.parseResponse(response("ErrorSensor")).isSensorError());
        GetRotateAngle outOfRange = GetRotateAngle.parseResponse(response("OutOfRange"));
        assertTrue(outOfRange.isOutOfRange());
        assertNull(outOfRange.getAngle());
        assertEquals(42, GetRotateAngle.parseResponse(Packet.fromString("%/R/002/42/GetRotateAngle/1/%")).getTransaction());
        // Unlike the inclination answer, lowercase "outofrange" is rejected for rotation, so the
        // case matters here.
        rejected("outofrange", true);
        rejected(" ", true);
        // "NotReadyToMeasure" contains "readytomeasure" when case is ignored, yet it is not ready.
        // The check is therefore not a substring match.
        assertTrue(GetZondStatus.isReady(response("readytomeasure")));
        assertFalse(GetZondStatus.isReady(response("NotReadyToMeasure")));
    }

    @Test
    public void indicatorCarriesTheDepthOperation() {
        // A multiple of 5 m, including 0, gives the five-metre operation. A whole metre gives the
        // metre one, and 3.5 gives the half-metre one; the boolean picks ascending or descending.
        assertEquals(SetIndicator.Operation.DESC_FIVE_METER_DEPTH, SetIndicator.getDepthMultiplier(10f, false));
        assertEquals(SetIndicator.Operation.ASC_FIVE_METER_DEPTH, SetIndicator.getDepthMultiplier(0f, true));
        assertEquals(SetIndicator.Operation.DESC_METER_DEPTH, SetIndicator.getDepthMultiplier(3f, false));
        assertEquals(SetIndicator.Operation.ASC_HALF_METER_DEPTH, SetIndicator.getDepthMultiplier(3.5f, true));

        // A connection built without an app; the request below shows type 000 and transaction 00.
        Connection connection = new Connection();
        SetIndicator indicator = new SetIndicator(connection, SetIndicator.Operation.DESC_HALF_METER_DEPTH).appendDepthData(2.5f);
        // The operation's id comes first, then the depth padded to three integer digits with one
        // decimal: 2.5 → "002.5".
        assertEquals("13,002.5", indicator.getData());
        assertEquals("%/Q/000/00/SetIndicator/13,002.5/%", indicator.toString());
        assertEquals("12,Zond", new SetIndicator(connection, SetIndicator.Operation.MEASUREMENT_FAILED)
                .appendData(SetIndicator.MEASUREMENT_FAILED_ZOND).getData());
    }
}
