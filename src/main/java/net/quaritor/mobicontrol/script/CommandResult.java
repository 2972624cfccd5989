/*
 * The four outcomes a script command reports back to its runner.
 */
package net.quaritor.mobicontrol.script;

/**
 * The outcome of a script command; ABORTED and TERMINATED stop the script.
 */
public enum CommandResult {
    OK,
    FAILED,
    ABORTED,
    TERMINATED
}
