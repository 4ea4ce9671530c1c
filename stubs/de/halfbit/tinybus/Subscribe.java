/*
 * Stand-in for the TinyBus event bus library, which no registry serves: only the members the app
 * calls, written from its callers.
 */
package de.halfbit.tinybus;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a one-parameter method that receives events of exactly that parameter's class. Mode 0
 * delivers on the main thread, mode 1 on the background thread of the named queue.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscribe {

    int mode() default 0;

    String queue() default "";
}
