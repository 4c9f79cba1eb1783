// Stand-in for the Paper API's org.bukkit.event.EventHandler, for the stand-in server in stubs/.
package org.bukkit.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a listener method taking one event. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface EventHandler {

    EventPriority priority() default EventPriority.NORMAL;

    /** When true, a cancelled event doesn't reach the method. */
    boolean ignoreCancelled() default false;
}
