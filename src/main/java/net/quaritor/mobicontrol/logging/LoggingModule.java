/*
 * A Guice module that binds one shared Logger instance built with the given tag, so every injected
 * Logger writes under that tag.
 */
package net.quaritor.mobicontrol.logging;

import com.google.inject.AbstractModule;

/**
 * Binds the agent's {@link Logger}, writing under the agent's log tag.
 */
public class LoggingModule extends AbstractModule {

    private final String logFilename;
    private final String logTag;

    public LoggingModule(final String logFilename, final String logTag) {
        this.logFilename = logFilename;
        this.logTag = logTag;
    }

    @Override
    protected void configure() {
        bind(Logger.class).toInstance(new Logger(logTag));
    }

    @Override
    public String toString() {
        // Shows both constructor values, including the file name, which configure does not use for
        // the binding.
        return "LoggingModule{" + logFilename + ", " + logTag + "}";
    }
}
