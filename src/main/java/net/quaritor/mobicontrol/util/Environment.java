/*
 * Singleton that turns the application's private files directory and its external files directory
 * into folder paths, creating each folder when it is asked for. It also turns server paths into
 * absolute device paths.
 */
package net.quaritor.mobicontrol.util;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;

/**
 * The agent's folders on the device, each given with a trailing separator, and the mapping of
 * the deployment server's paths to device paths.
 */
@Singleton
public class Environment {

    private final Context context;

    @Inject
    public Environment(final Context context) {
        this.context = context;
    }

    /** Where the packages that the deployment server sends are kept. */
    public String getAppDataPkgFolder() {
        return folder(new File(context.getFilesDir(), "pkg"));
    }

    /** Where files are kept that other applications may read. */
    public String getAppDataSharedFolder() {
        return folder(new File(context.getFilesDir(), "shared"));
    }

    public String getAppDataTmpFolder() {
        return folder(new File(context.getFilesDir(), "tmp"));
    }

    /** The device's storage, where packages unpack. */
    public String getStorageFolder() {
        return folder(context.getExternalFilesDir(null));
    }

    /**
     * @param serverPath a path as the deployment server writes it, with '\' or '/' separators
     * @return the same path on the device
     */
    public String getRealPath(final String serverPath) {
        final String path = serverPath.replace('\\', '/');
        // E.g. "pkg\a.txt" becomes "/pkg/a.txt"; a path that already starts with '/' only has its
        // separators changed.
        return path.startsWith("/") ? path : "/" + path;
    }

    private static String folder(final File folder) {
        // mkdirs does nothing for a folder that already exists, so each getter can be called
        // repeatedly.
        folder.mkdirs();
        // The trailing '/' lets callers append a file name directly.
        return FileUtils.addTrailingPathSeparator(folder.getAbsolutePath());
    }
}
