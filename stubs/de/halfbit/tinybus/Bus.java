/*
 * Stand-in for the TinyBus event bus library, which no registry serves: only the members the app
 * calls, written from its callers.
 */
package de.halfbit.tinybus;

public interface Bus {

    void register(Object obj);

    void unregister(Object obj);

    void post(Object event);
}
