// Stands in for android.os.storage.IMountService, the mount service interface that SDK 35 no longer has.
package android.os.storage;

import android.app.ActivityThread;
import android.os.Environment;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * The mount service, answered from the device's StorageManager.
 */
public interface IMountService {

    boolean isExternalStorageEmulated() throws RemoteException;

    /** @return the device's storage volumes, as {@link StorageVolume}s */
    Parcelable[] getVolumeList() throws RemoteException;

    /**
     * Turns the "mount" service binder into the service.
     */
    abstract class Stub {

        public static IMountService asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }
            final StorageManager storageManager = ActivityThread.currentApplication().getSystemService(StorageManager.class);
            // The binder serves only the null check here; the platform's asInterface would forward
            // calls through it, while this answers from StorageManager and Environment.
            return new IMountService() {
                @Override
                public boolean isExternalStorageEmulated() {
                    return Environment.isExternalStorageEmulated();
                }

                @Override
                public Parcelable[] getVolumeList() {
                    return storageManager.getStorageVolumes().toArray(new StorageVolume[0]);
                }
            };
        }
    }
}
