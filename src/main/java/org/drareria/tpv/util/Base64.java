package org.drareria.tpv.util;

import java.nio.charset.StandardCharsets;

/**
 * Base64 on top of java.util.Base64.
 */
public class Base64 {

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    /** Encodes into lines of the given length, separated by line feeds. */
    public static String encode(byte[] data, int lineLength) {
        return new String(java.util.Base64.getMimeEncoder(lineLength, new byte[] {'\n'}).encode(data),
                StandardCharsets.US_ASCII);
    }

    /**
     * Decodes the text, passing over line breaks and any other character outside the Base64
     * alphabet. Text that still does not decode gives an empty array.
     */
    public static byte[] decode(String text) {
        try {
            return java.util.Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException ex) {
            return new byte[0];
        }
    }
}
