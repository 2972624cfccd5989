/*
 * Looks up the platform's mount service through ServiceManager under the name "mount" and keeps
 * its interface for subclasses, reached through getMountService. init must run before
 * getMountService returns anything but null; loadMountPoints runs it and then returns the shared
 * mountPoints list, the same list getMountPoints hands out.
 */
package net.quaritor.mobicontrol.sdcard;

import android.app.ActivityManager;
import android.os.ServiceManager;
import android.os.storage.IMountService;

import java.util.ArrayList;
import java.util.List;

import net.quaritor.mobicontrol.logging.Logger;

/**
 * SD card manager that reaches the device's mount service; subclasses list the mount points.
 */
public class Enterprise31SdCardManager {

    private static final String MOUNT_SERVICE = "mount";

    private final Logger logger;
    private final List<SdCardMount> mountPoints = new ArrayList<>();
    private IMountService mountService;

    /** The activity manager is not needed to reach the mount service. */
    public Enterprise31SdCardManager(final ActivityManager am, final Logger logger) {
        this.logger = logger;
    }

    /** Looks up the mount service; buildMountPoints asks for the mount points, which only subclasses build. */
    protected boolean init(final boolean buildMountPoints) throws SdCardException {
        // A null lookup makes init throw SdCardException rather than return false, so callers see
        // only true or an exception.
        mountService = IMountService.Stub.asInterface(ServiceManager.getService(MOUNT_SERVICE));
        logger.debug("[Enterprise31SdCardManager][init] mount service %s", mountService);
        if (mountService == null) {
            throw new SdCardException("No mount service", null);
        }
        return true;
    }

    /**
     * Typed as Object, so a subclass casts it to use it.
     */
    protected Object getMountService() {
        return mountService;
    }

    public List<SdCardMount> getMountPoints() {
        return mountPoints;
    }

    /** @return the device's mount points, built anew from the mount service */
    public List<SdCardMount> loadMountPoints() throws SdCardException {
        init(true);
        return mountPoints;
    }

    protected Logger getLogger() {
        return logger;
    }
}
