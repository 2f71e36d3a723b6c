// Stand-in for the Bukkit API: marks a method of a Listener that handles the event of its parameter.
package org.bukkit.event;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface EventHandler {
	/**
	 * Lacks Bukkit's ignoreCancelled option.
	 */
	EventPriority priority() default EventPriority.NORMAL;
}
