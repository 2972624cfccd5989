/*
 * Device vendors; OemMdmDetector lowercases a constant's name to get package suffixes.
 */
package net.quaritor.mobicontrol.api;

public enum Vendor {
    GENERIC,
    SAMSUNG,
    LENOVO,
    LG,
    MOTOROLA
}
