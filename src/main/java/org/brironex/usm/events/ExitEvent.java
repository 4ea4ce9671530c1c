/*
 * Empty event type that carries no data at all.
 */
package org.brironex.usm.events;

public class ExitEvent {
}
