/*
 * Encodes bytes, or a string's bytes in the platform default charset, as Base64, turning each
 * three input bytes into four characters.
 */
package com.garrobex.scanners.utils;

/**
 * Base64 encoder (RFC 4648 alphabet, '=' padding, no line breaks).
 */
public class Base64Coder {
    private static final char[] MAP =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    public static String encodeString(String s) {
        return new String(encode(s.getBytes()));
    }

    public static char[] encode(byte[] in) {
        // There are four characters for each started group of three bytes, so 4 bytes give (4 + 2)
        // / 3 * 4 = 8.
        char[] out = new char[(in.length + 2) / 3 * 4];
        int o = 0;
        for (int i = 0; i < in.length; i += 3) {
            int b0 = in[i] & 0xFF;
            int b1 = i + 1 < in.length ? in[i + 1] & 0xFF : 0;
            int b2 = i + 2 < in.length ? in[i + 2] & 0xFF : 0;
            out[o++] = MAP[b0 >>> 2];
            out[o++] = MAP[((b0 & 3) << 4) | (b1 >>> 4)];
            // A short last group is padded with '=': one leftover byte gives two characters and
            // then '=='.
            out[o++] = i + 1 < in.length ? MAP[((b1 & 0x0F) << 2) | (b2 >>> 6)] : '=';
            out[o++] = i + 2 < in.length ? MAP[b2 & 0x3F] : '=';
        }
        return out;
    }
}
