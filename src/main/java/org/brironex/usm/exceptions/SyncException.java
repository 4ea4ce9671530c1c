/*
 * Checked exception, not a ProtocolException, that just stores a message.
 */
package org.brironex.usm.exceptions;

public class SyncException extends Exception {
    public SyncException(String message) {
        super(message);
    }
}
