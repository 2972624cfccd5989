/*
 * Static helpers for path strings and single files, using '/' as the separator.
 * determineFileEncoding reads a file's first two bytes to choose between UTF-16 and UTF-8.
 */
package net.quaritor.mobicontrol.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FileUtils {

    private static final char SEPARATOR = '/';

    private FileUtils() {
    }

    public static String addTrailingPathSeparator(final String path) {
        // E.g. "/data/pkg" becomes "/data/pkg/", while "/data/pkg/" is returned unchanged.
        return path.length() > 0 && path.charAt(path.length() - 1) == SEPARATOR ? path : path + SEPARATOR;
    }

    public static boolean isDirectory(final String path) {
        return new File(path).isDirectory();
    }

    public static boolean deleteFileByName(final String fileName) {
        // Returns false rather than throwing when the file is missing or can't be deleted.
        return new File(fileName).delete();
    }

    /**
     * @return the extension after the last dot of the file's name, or "" when it has none
     */
    public static String getFileExtension(final String fileName) {
        // Taking the name first ignores dots in folder names: "a.b/c" gives "", and "x.tar.gz"
        // gives "gz".
        final String name = new File(fileName).getName();
        final int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * @return the file's encoding as its byte order mark tells, UTF-8 when it has none
     */
    public static String determineFileEncoding(final String fileName) throws IOException {
        final byte[] mark = new byte[2];
        final InputStream input = new FileInputStream(fileName);
        try {
            // A file shorter than two bytes fails the length test and is reported as UTF-8.
            if (input.read(mark) == 2 && ((mark[0] == (byte) 0xFF && mark[1] == (byte) 0xFE)
                    || (mark[0] == (byte) 0xFE && mark[1] == (byte) 0xFF))) {
                // Either byte order mark means UTF-16, and Java's UTF-16 decoder reads the mark to
                // pick the byte order.
                return "UTF-16";
            }
            return "UTF-8";
        } finally {
            IOUtils.closeQuietly(input);
        }
    }
}
