package net.quaritor.mobicontrol.appcontrol;

/**
 * What application control does with its list of packages; stored as the ordinal.
 */
public enum ProgramControlMode {
    /** The listed packages are blocked from launch and installation (GenericProgramControlProcessor). */
    Generic,
    /** The listed packages are blocked (BlackListProcessor); settings stays installable. */
    Blacklist,
    /** Every launcher application but the listed ones is blocked (WhiteListProcessor). */
    Whitelist
}
