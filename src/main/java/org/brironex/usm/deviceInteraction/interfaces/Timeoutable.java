/*
 * Contract for objects that report a timeout as a long value.
 */
package org.brironex.usm.deviceInteraction.interfaces;

public interface Timeoutable {

    public long getTimeout();

}
