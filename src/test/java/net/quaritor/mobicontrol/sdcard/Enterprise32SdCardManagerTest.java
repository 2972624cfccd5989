/*
 * Checks how Enterprise32SdCardManager builds its mount list from the storage volumes registered
 * on Robolectric's StorageManager shadow. When no volume is registered, it falls back to the
 * external storage directory. When the "mount" service is unavailable, it throws SdCardException.
 * The manager comes from the application injector, and loadMountPoints fills the list that
 * getMountPoints later returns.
 */
package net.quaritor.mobicontrol.sdcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.util.List;

import net.quaritor.mobicontrol.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class Enterprise32SdCardManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final Enterprise32SdCardManager manager = BaseApplication.getInjector().getInstance(Enterprise32SdCardManager.class);

    @Test
    public void mountsAreTheStorageVolumesBuiltInFirst() throws SdCardException {
        // Volumes are added with the removable one first, yet the result must list the built-in
        // volume first and the removable one second, each keeping its own flag.
        addVolume(new File("/storage/1A2B-3C4D"), true);
        addVolume(new File("/storage/emulated/0"), false);

        final List<SdCardMount> mounts = manager.loadMountPoints();
        assertEquals(2, mounts.size());
        assertEquals(new File("/storage/emulated/0"), mounts.get(0).getPath());
        assertFalse(mounts.get(0).isRemovable());
        assertEquals(new File("/storage/1A2B-3C4D"), mounts.get(1).getPath());
        assertTrue(mounts.get(1).isRemovable());
    }

    @Test
    public void withoutVolumesNonEmulatedExternalStorageIsTheRemovableMount() throws SdCardException {
        // No volume is added here. With external storage reported as not emulated, its directory
        // becomes the only mount and is flagged removable.
        ShadowEnvironment.setIsExternalStorageEmulated(false);

        manager.loadMountPoints();

        assertEquals(1, manager.getMountPoints().size());
        assertEquals(Environment.getExternalStorageDirectory(), manager.getMountPoints().get(0).getPath());
        assertTrue(manager.getMountPoints().get(0).isRemovable());
    }

    @Test(expected = SdCardException.class)
    public void missingMountServiceIsAnSdCardException() throws SdCardException {
        // Marking the service named "mount" unavailable is expected to make loadMountPoints throw
        // instead of returning an empty list.
        ShadowServiceManager.setServiceAvailability("mount", false);

        manager.loadMountPoints();
    }

    /**
     * Builds a mounted volume for user 0 with the fixed id "v" and description "volume". Only the
     * path and the removable flag vary between calls.
     */
    private void addVolume(final File path, final boolean removable) {
        final StorageVolume volume = new StorageVolume.Builder("v", path, "volume", UserHandle.of(0), Environment.MEDIA_MOUNTED)
                .setRemovable(removable).build();
        shadowOf(context.getSystemService(StorageManager.class)).addStorageVolume(volume);
    }
}
