/*
 * Keeps content item metadata in the private SharedPreferences file "content_library". Each item
 * has three keys built from "fileId.fileVersion" plus ".source", ".path" or ".size". The path
 * key's presence is what marks a version as stored.
 */
package net.quaritor.mobicontrol.contentmanagement;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.inject.Inject;

import java.io.File;
import java.io.IOException;

import net.quaritor.comm.ContentInfoItem;

/**
 * The content library's items, kept on the device under "fileId.version.field" keys.
 */
public class ContentLibraryStorage {

    private static final String LIBRARY_FILE = "content_library";
    private static final String SOURCE = ".source";
    private static final String PATH = ".path";
    private static final String SIZE = ".size";

    private final SharedPreferences preferences;

    @Inject
    public ContentLibraryStorage(final Context context) {
        preferences = context.getSharedPreferences(LIBRARY_FILE, Context.MODE_PRIVATE);
    }

    public void addItem(final ContentInfoItem item) {
        // For file 12, version 3, the keys are "12.3.source", "12.3.path" and "12.3.size".
        final String key = item.getFileId() + "." + item.getFileVersion();
        preferences.edit()
                .putString(key + SOURCE, item.getSourceFile())
                .putString(key + PATH, item.getSystemPath())
                .putLong(key + SIZE, item.getFileSize())
                .commit();
    }

    /** @return the item's latest version, or null when the library has none */
    public ContentInfoItem getItem(final long id) {
        int latest = -1;
        // Every key in the file must start with a numeric id and version, because each one is
        // parsed here. For example, "12.3.path" splits into "12", "3" and "path".
        for (String key : preferences.getAll().keySet()) {
            final String[] parts = key.split("\\.");
            if (Long.parseLong(parts[0]) == id) {
                // Keeps the highest version seen for the id. With keys for 12.3 and 12.5, the
                // latest is 5.
                latest = Math.max(latest, Integer.parseInt(parts[1]));
            }
        }
        // The id is narrowed to int for the lookup by id and version.
        return latest < 0 ? null : getItem((int) id, latest);
    }

    /** @return the item, or null when the library has not that version */
    public ContentInfoItem getItem(final int fileId, final int fileVersion) {
        final String key = fileId + "." + fileVersion;
        final String path = preferences.getString(key + PATH, null);
        return path == null ? null
                : new ContentInfoItem(fileId, fileVersion, preferences.getString(key + SOURCE, null), path, preferences.getLong(key + SIZE, 0));
    }

    /** Makes the item's file, empty, where the library keeps it. */
    public void createNewFile(final ContentInfoItem item) throws IOException {
        final File file = item.getFile();
        // mkdirs creates the missing parent folders. createNewFile leaves an existing file
        // unchanged.
        file.getParentFile().mkdirs();
        file.createNewFile();
    }
}
