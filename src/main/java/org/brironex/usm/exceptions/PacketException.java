/*
 * ProtocolException subtype that adds nothing beyond its own distinct type.
 */
package org.brironex.usm.exceptions;

public class PacketException extends ProtocolException {
    public PacketException(String message) {
        super(message);
    }
}
