/*
 * Declaration order sets the ordinals and the iteration order of EnumSet and values().
 */
package net.quaritor.mobicontrol.api;

/**
 * Device management APIs: none, the compatibility mode of an unsigned vendor build, the
 * platform's own by SDK level, and the vendors'.
 */
public enum Mdm {
    NONE,
    COMPATIBILITY,
    ENTERPRISE_22,
    ENTERPRISE_23,
    ENTERPRISE_30,
    ENTERPRISE_40,
    ENTERPRISE_41,
    SAMSUNG_MDM,
    LENOVO_MDM,
    LG_MDM,
    MOTOROLA_MDM
}
