package org.brironex.usm.utils;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.brironex.usm.deviceInteraction.Device;
import org.brironex.usm.deviceInteraction.Packet;
import org.brironex.usm.deviceInteraction.commands.GetIncAngle;
import org.brironex.usm.deviceInteraction.commands.GetRotateAngle;
import org.brironex.usm.deviceInteraction.commands.GetSerial;
import org.brironex.usm.deviceInteraction.commands.GetType;
import org.brironex.usm.deviceInteraction.commands.GetZondStatus;
import org.brironex.usm.deviceInteraction.commands.PowerZondOn;
import org.brironex.usm.deviceInteraction.commands.SetIndicator;

/**
 * Answers the probe's commands without a probe, for trying the measurements out. Off by default:
 * then every answer comes from the device over Bluetooth.
 */
public class ProtocolEmulationUtils {

    public static final String SERIAL = "EMU-0001";

    /**
     * The switch of the emulation.
     */
    public static boolean enabled = false;

    // depth announced by the last SetIndicator, and the depths read since the probe was powered on
    private static float depth = 0f;
    private static final Set<Float> readDepths = new HashSet<>();

    /**
     * The answer of an emulated probe to the packet, or null while emulation is off.
     */
    public static Packet getEmulatedPacket(Packet packet) {
        if (!enabled) {
            return null;
        }
        Packet response = new Packet();
        response.setDeviceType(packet.getDeviceType());
        response.setTransaction(packet.getTransaction());
        response.setCommand(packet.getCommand());
        response.setData(answer(packet.getCommand(), packet.getData()));
        return response;
    }

    private static synchronized String answer(String command, String data) {
        if (GetType.CMD.equals(command)) {
            return String.valueOf(Device.Type.INCLINOMETER.id);
        }
        if (GetSerial.CMD.equals(command)) {
            return SERIAL;
        }
        if (GetZondStatus.CMD.equals(command)) {
            return GetZondStatus.RESPONSE_READY;
        }
        if (PowerZondOn.CMD.equals(command)) {
            readDepths.clear();
        }
        if (SetIndicator.CMD.equals(command)) {
            String[] fields = data.split(",");
            int operation = Integer.parseInt(fields[0]);
            if (fields.length == 2 && operation >= SetIndicator.Operation.DESC_HALF_METER_DEPTH.id
                    && operation <= SetIndicator.Operation.ASC_FIVE_METER_DEPTH.id) {
                depth = Float.parseFloat(fields[1]);
            }
        }
        if (GetIncAngle.CMD.equals(command)) {
            // A gently bent borehole seen by sensors with a small zero offset; a depth read again
            // is the pass with the probe turned by 180 degrees, which mirrors the incline.
            float sign = readDepths.add(depth) ? 1f : -1f;
            float offset = 0.1f;
            return String.format(Locale.US, "%.4f,%.4f,%.2f,%.2f,%.1f",
                    sign * (0.3f + 0.02f * depth) + offset, sign * (-0.01f * depth) + offset,
                    0.05f, 0.05f, 12f);
        }
        if (GetRotateAngle.CMD.equals(command)) {
            return String.format(Locale.US, "%.4f", 0.5f * depth);
        }
        return "";
    }
}
