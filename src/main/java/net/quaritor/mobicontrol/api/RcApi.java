/*
 * Declaration order fixes the ordinals, and NONE means no remote control.
 */
package net.quaritor.mobicontrol.api;

/**
 * Remote-control APIs: none, or reading the screen from the frame buffer (platform-signed agents).
 */
public enum RcApi {
    NONE,
    FRAMEBUFFER
}
