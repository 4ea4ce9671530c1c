/*
 * Base checked exception for the protocol family; subclasses pass messages here.
 */
package org.brironex.usm.exceptions;

public class ProtocolException extends Exception {
    public ProtocolException(String message) {
        super(message);
    }
}
