/*
 * Checked exception, unrelated to protocol errors, holding only a message.
 */
package org.brironex.usm.exceptions;

public class ChartException extends Exception {
    public ChartException(String message) {
        super(message);
    }
}
