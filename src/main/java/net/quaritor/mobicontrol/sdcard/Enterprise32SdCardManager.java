/*
 * Extends the parent SD card manager's initialization by replacing its mount point list with one
 * built from the mount service's volume list. The parent runs first without building mount points.
 * When it succeeds and a rebuild is requested, the list is cleared and refilled: one SdCardMount
 * per reported volume, then sorted, or a single mount for the external storage directory when no
 * volumes are reported. Failures while listing are rethrown as SdCardException.
 */
package net.quaritor.mobicontrol.sdcard;

import android.app.ActivityManager;
import android.os.Environment;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.storage.IMountService;
import android.os.storage.StorageVolume;

import com.google.inject.Inject;

import java.io.File;
import java.util.Collections;

import net.quaritor.mobicontrol.logging.Logger;

/**
 * Variant of <code>Enterprise31SdCardManager</code> that builds its mount points from the mount service volume list.
 */
public class Enterprise32SdCardManager extends Enterprise31SdCardManager {

    @Inject
    public Enterprise32SdCardManager(final ActivityManager am, final Logger logger) {
        super(am, logger);
    }

    /**
     * When called inside init, a failed cast is caught by the generic handler and rethrown as
     * SdCardException.
     */
    protected IMountService getMountService32() {
        return (IMountService) getMountService();
    }

    @Override
    protected boolean init(final boolean buildMountPoints) throws SdCardException {
        // The parent is always initialised with false. Mount points are rebuilt here only when the
        // parent succeeds and buildMountPoints is true.
        boolean initialized = super.init(false);
        try {
            if (initialized && buildMountPoints) {
                // Read before the list is cleared. In the fallback branch, emulated external
                // storage makes the single mount non-removable.
                boolean emulateFlash = getMountService32().isExternalStorageEmulated();
                // Drops any entries already in the list, so it ends up holding only the mounts
                // built below.
                getMountPoints().clear();
                final Parcelable[] mounts = getMountService32().getVolumeList();
                if (mounts.length == 0) {
                    getMountPoints().add(
                            new SdCardMount(this, Environment.getExternalStorageDirectory(), !emulateFlash, getLogger()));
                } else {
                    for (int i = 0; i < mounts.length; i++) {
                        final StorageVolume mountPoint = (StorageVolume) mounts[i];
                        getMountPoints().add(new SdCardMount(this, new File(mountPoint.getPath()), mountPoint.isRemovable(), getLogger()));
                    }
                    // Sorting uses SdCardMount's natural order. The fallback branch holds a single
                    // element and skips the sort.
                    Collections.sort(getMountPoints());
                }
            }
            // Returns the parent's result even when no rebuild happened; when it is false, the
            // mount list is left untouched.
            return initialized;
        } catch (RemoteException e) {
            throw new SdCardException("Error listing mounts: RemoteException", e);
        } catch (NoSuchMethodError error) {
            throw new SdCardException("Error listing mounts: NoSuchMethodError", error);
        } catch (Exception error) {
            throw new SdCardException("Error listing mounts: Throwable", error);
        }
    }

}
