/*
 * Checked ProtocolException subtype whose only behaviour is forwarding its message.
 */
package org.brironex.usm.exceptions;

public class BluetoothUnavailableException extends ProtocolException {
    public BluetoothUnavailableException(String message) {
        super(message);
    }
}
