/*
 * Holds the storage keys, by section and key, that the connection and the enrollment read from the
 * agent's settings; only the device name lives in the Device section, the rest in Main.
 */
package net.quaritor.comm;

import net.quaritor.mobicontrol.settings.StorageKey;

/**
 * The settings that the connection and the enrollment share.
 */
public final class Constants {

    /**
     * Read by CommDevInfoMsg.update, which sends an empty string when it is unset.
     */
    public static final StorageKey FULL_ENROLMENT_ID = StorageKey.forSectionAndKey("Main", "EnrollmentId");
    /** The first deployment server, "host:port"; the others follow as DeploySvr2, DeploySvr3... */
    public static final StorageKey FULL_DEPLOYSVR1 = StorageKey.forSectionAndKey("Main", "DeploySvr1");
    public static final StorageKey FULL_DEVICE_CLASS = StorageKey.forSectionAndKey("Main", "DeviceClass");
    public static final StorageKey FULL_SITE_NAME = StorageKey.forSectionAndKey("Main", "SiteName");
    public static final StorageKey FULL_DEVICE_NAME = StorageKey.forSectionAndKey("Device", "DeviceName");

    private Constants() {
    }
}
