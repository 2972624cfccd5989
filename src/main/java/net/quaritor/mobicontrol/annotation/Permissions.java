/*
 * Holds Permission entries, and likewise has default non-runtime retention.
 */
package net.quaritor.mobicontrol.annotation;

/**
 * The Android permissions that a class needs.
 */
public @interface Permissions {

    Permission[] value();
}
