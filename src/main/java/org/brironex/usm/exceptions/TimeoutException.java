/*
 * ProtocolException subtype, so catching ProtocolException also catches this one.
 */
package org.brironex.usm.exceptions;

public class TimeoutException extends ProtocolException {
    public TimeoutException(String message) {
        super(message);
    }
}
