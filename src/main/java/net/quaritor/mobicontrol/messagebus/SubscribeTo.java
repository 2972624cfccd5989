/*
 * A runtime-retained class annotation that names destinations; MessageBus.registerSubscriber reads
 * it from the listener's class and from every superclass.
 */
package net.quaritor.mobicontrol.messagebus;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The destinations a bound {@link MessageListener} is registered for when the agent starts.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SubscribeTo {

    String[] destinations();
}
