/*
 * A unit of work with a fixed name used in logs; the type parameter lets run declare one checked
 * exception, which execute rethrows.
 */
package net.quaritor.mobicontrol.admin;

/**
 * A named piece of administrative work for {@link AdminContext}; it may throw E.
 */
public abstract class BaseAdminRunnable<E extends Exception> {

    private final String name;

    protected BaseAdminRunnable(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract void run() throws E;
}
