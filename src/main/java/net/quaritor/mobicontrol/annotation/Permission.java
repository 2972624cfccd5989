/*
 * With default retention, this annotation is invisible to reflection at runtime.
 */
package net.quaritor.mobicontrol.annotation;

/**
 * An Android permission that a class needs, and the system class it needs it for.
 */
public @interface Permission {

    String id();

    Class<?> target();
}
