package net.quaritor.mobicontrol.packager.pcg;

/**
 * <p>A list of possible states on a package.</p>
 */
public enum PackageState {

    PendingInstall ("I"),
    PendingUninstall ("U"),
    Installed ("*"),
    InstalledReportPending ("RI"),
    UninstalledReportPending ("RU");

    private final String command;

    private PackageState(final String command) {
        this.command = command;
    }

    /**
     * Returns the command that represent the states.
     * @return the command string of this state
     */
    public String getCommand() {
        return command;
    }

    /**
     * Creates the instance from the command string.
     * @param command the command string to look up
     * @return
     * Returns null if the command string can't be recognized.
     */
    public static PackageState fromCommandString(final String command) {
        // Matching is exact and case-sensitive, so "i" or " I" give null. A null command also
        // gives null, since String.equals(null) is false.
        for (final PackageState state: values()) {
            if (state.command.equals(command)) {
                return state;
            }
        }
        return null;
    }
}
