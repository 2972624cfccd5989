/*
 * Stream helpers that copy in fixed-size chunks, copy one file onto another, read a whole stream
 * into a string and close without throwing.
 */
package net.quaritor.mobicontrol.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class IOUtils {

    private static final int BUFFER_SIZE = 8192;
    private static final char BYTE_ORDER_MARK = '\uFEFF';

    private IOUtils() {
    }

    public static void closeQuietly(final Closeable closeable) {
        // Null-safe, and a failed close is ignored, so it can run in finally blocks without hiding
        // an earlier exception.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    /**
     * Neither stream is closed here; the caller owns both.
     */
    public static void copyStream(final InputStream input, final OutputStream output) throws IOException {
        final byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
        output.flush();
    }

    public static void copyFile(final File source, final File destination) throws IOException {
        final InputStream input = new FileInputStream(source);
        try {
            // Opened inside the outer try, so the input is closed even when the destination can't
            // be opened.
            final OutputStream output = new FileOutputStream(destination);
            try {
                copyStream(input, output);
            } finally {
                closeQuietly(output);
            }
        } finally {
            closeQuietly(input);
        }
    }

    /**
     * @return the stream's text in the given encoding, without a leading byte order mark
     */
    public static String readToString(final InputStream input, final String encoding) throws IOException {
        // The whole stream is held in memory before it is decoded.
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        copyStream(input, bytes);
        final String text = bytes.toString(encoding);
        // The isEmpty check guards charAt(0). Only one leading U+FEFF is removed, as appears when
        // text that starts with a byte order mark is decoded.
        return !text.isEmpty() && text.charAt(0) == BYTE_ORDER_MARK ? text.substring(1) : text;
    }
}
