/*
 * A singleton that serialises administrative work: execute holds the instance lock while it logs
 * the runnable's name and runs it, passing the runnable's checked exception type straight through.
 */
package net.quaritor.mobicontrol.admin;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import net.quaritor.mobicontrol.logging.Logger;

/**
 * Runs the agent's administrative work one piece at a time.
 */
@Singleton
public class AdminContext {

    private final Logger logger;

    @Inject
    public AdminContext(final Logger logger) {
        this.logger = logger;
    }

    public synchronized <E extends Exception> void execute(final BaseAdminRunnable<E> runnable) throws E {
        logger.debug("[AdminContext][execute] %s", runnable.getName());
        runnable.run();
    }
}
