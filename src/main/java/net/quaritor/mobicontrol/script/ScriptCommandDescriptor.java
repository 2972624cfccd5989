/*
 * Pairs a command name with its argument array; the array is stored and returned as is, not
 * copied, so changes to it show through.
 */
package net.quaritor.mobicontrol.script;

/**
 * One script line: the command's name and its arguments.
 */
public class ScriptCommandDescriptor {

    private final String name;
    private final String[] arguments;

    public ScriptCommandDescriptor(final String name, final String[] arguments) {
        this.name = name;
        this.arguments = arguments;
    }

    public String getName() {
        return name;
    }

    public String[] getArguments() {
        return arguments;
    }
}
