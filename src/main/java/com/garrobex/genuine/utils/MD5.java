package com.garrobex.genuine.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Keyed MD5 for SioGenuine: the four key words (big-endian) are hashed ahead of the data. Data and
 * digest are bytes held as shorts 0..255.
 */
public class MD5 {
    private final MessageDigest md;

    public MD5(int[] key) {
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // MD5 is a required MessageDigest algorithm on every Java platform, so this is not
            // expected to happen.
            throw new IllegalStateException(e);
        }
        init(key);
    }

    public void init(int[] key) {
        md.reset();
        for (int k : key) {
            // For example, key word 0x01020304 feeds bytes 01 02 03 04.
            md.update(new byte[]{(byte) (k >>> 24), (byte) (k >>> 16), (byte) (k >>> 8), (byte) k});
        }
    }

    public void update(short[] data, int length) {
        // Only the low byte of each short is hashed, and a length past the array is clamped to
        // data.length.
        for (int i = 0; i < Math.min(length, data.length); i++) {
            md.update((byte) data[i]);
        }
    }

    public short[] digest() {
        // digest() also resets md, so the next hash lacks the key unless init is called first.
        byte[] d = md.digest();
        short[] out = new short[d.length];
        for (int i = 0; i < d.length; i++) {
            out[i] = (short) (d[i] & 0xFF);
        }
        return out;
    }
}
