/*
 * Checked exception outside the ProtocolException family, carrying only a message.
 */
package org.brironex.usm.exceptions;

public class CalculationException extends Exception {
    public CalculationException(String message) {
        super(message);
    }
}
