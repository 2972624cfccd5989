/*
 * Computes the SHA-1 hex digest of a string.
 */
package net.quaritor.mobicontrol.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class StringUtils {

    private StringUtils() {
    }

    /**
     * @return the SHA-1 of the text's UTF-8 bytes, in lower-case hex
     */
    public static String getSha1(final String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        final byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
        final StringBuilder hex = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // Masking turns the signed byte into 0–255, so each byte prints as two digits, e.g. -1
            // as ff; the 20 digest bytes give 40 characters.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
