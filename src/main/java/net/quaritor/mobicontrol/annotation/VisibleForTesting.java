package net.quaritor.mobicontrol.annotation;

/**
 * Marks a member whose visibility is wider than its use, so that tests reach it.
 */
public @interface VisibleForTesting {
}
