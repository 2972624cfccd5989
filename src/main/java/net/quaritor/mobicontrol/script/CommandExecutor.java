package net.quaritor.mobicontrol.script;

import java.util.List;

/**
 * Runs script commands in order.
 */
public interface CommandExecutor {

    /** @return the result of the last command run */
    CommandResult execute(List<ScriptCommandDescriptor> descriptors);
}
