/*
 * Takes the words after the command name and reports a CommandResult.
 */
package net.quaritor.mobicontrol.script;

/**
 * A command that scripts call by its name.
 */
public interface ScriptCommand {

    CommandResult execute(String[] arguments);
}
