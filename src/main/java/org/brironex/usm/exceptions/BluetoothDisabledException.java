/*
 * ProtocolException subtype that only passes its message on to the parent.
 */
package org.brironex.usm.exceptions;

public class BluetoothDisabledException extends ProtocolException {
    public BluetoothDisabledException(String message) {
        super(message);
    }
}
