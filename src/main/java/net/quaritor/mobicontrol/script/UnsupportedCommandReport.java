/*
 * Reports an unknown script command twice: a warning in the agent's log with the raw name, and a
 * warning event in the event journal whose localized text comes from the str_unsupported_command
 * resource with the name filled in.
 */
package net.quaritor.mobicontrol.script;

import android.content.Context;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.event.EventJournal;
import net.quaritor.mobicontrol.logging.Logger;

/**
 * Logs and journals a script command that the agent does not know.
 */
public class UnsupportedCommandReport {

    private final Context context;
    private final EventJournal journal;
    private final Logger logger;

    @Inject
    public UnsupportedCommandReport(final Context context, final EventJournal journal, final Logger logger) {
        this.context = context;
        this.journal = journal;
        this.logger = logger;
    }

    public void reportUnsupportedCommand(final String name) {
        logger.warn("[UnsupportedCommandReport][reportUnsupportedCommand] %s", name);
        journal.warningEvent(context.getString(R.string.str_unsupported_command, name));
    }
}
