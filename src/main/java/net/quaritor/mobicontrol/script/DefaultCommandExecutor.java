/*
 * Runs a list of script command descriptors in order, looking each name up in an injected
 * name-to-command map. Names missing from the map are reported and skipped. Each command that runs
 * is logged at debug level, with its arguments hidden when the command's class carries
 * ExcludeFromLogging. The loop stops early on ABORTED or TERMINATED.
 */
package net.quaritor.mobicontrol.script;

import com.google.inject.Inject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.quaritor.mobicontrol.logging.Logger;

public class DefaultCommandExecutor implements CommandExecutor {
    private final Map<String, ScriptCommand> commands;
    private final Logger logger;
    private final UnsupportedCommandReport unsupportedCommandReport;

    @Inject
    public DefaultCommandExecutor(@Commands final Map<String, ScriptCommand> commands,
                                  final Logger logger, final UnsupportedCommandReport unsupportedCommandReport) {
        this.commands = commands;
        this.logger = logger;
        this.unsupportedCommandReport = unsupportedCommandReport;
    }

    @Override
    public CommandResult execute(final List<ScriptCommandDescriptor> descriptors) {
        // FAILED comes back unchanged when the list is empty or every name is unsupported.
        // Otherwise the result is that of the last command run: [unknown, known] gives the known
        // command's result, while [unknown] gives FAILED.
        CommandResult result = CommandResult.FAILED;

        for (final ScriptCommandDescriptor desc : descriptors) {
            // An unsupported name leaves result as it was, so a later supported command's outcome
            // still decides the return value.
            if (!commands.containsKey(desc.getName())) {
                unsupportedCommandReport.reportUnsupportedCommand(desc.getName());
                continue;
            }
            result = executeScriptCommand(desc);
            if (isExcludedFromLogs(desc.getName())) {
                logger.debug("Script command %s [hidden parameters] = %s", desc.getName(), result);
            } else {
                logger.debug("Script command %s %s = %s",
                        desc.getName(), Arrays.toString(desc.getArguments()), result);
            }
            // Commands after an ABORTED or TERMINATED one are neither run nor reported, and that
            // result is returned.
            if (result == CommandResult.ABORTED || result == CommandResult.TERMINATED) {
                break;
            }
        }
        return result;
    }

    /**
     * This is only reached after the name was found in the map, so the lookup is non-null. The
     * annotation is read from the command's runtime class.
     */
    private boolean isExcludedFromLogs(final String desc) {
        final ScriptCommand command = commands.get(desc);
        return command.getClass().isAnnotationPresent(ExcludeFromLogging.class);
    }

    private CommandResult executeScriptCommand(final ScriptCommandDescriptor desc) {
        final ScriptCommand cmd = commands.get(desc.getName());
        return cmd.execute(desc.getArguments());
    }

}
