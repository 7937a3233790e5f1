package com.garrobex.scanners.nf4;

/**
 * DESFire (NFC Forum type 4) tag: where its NDEF file is, from the capability container file.
 */
public class TagDESFire {

    /** The NDEF file control TLV of the last capability container parsed. */
    public static class NDEFFileControlTVL {
        public static byte[] fileId;
        /** 0 = free read access */
        public static int readAccess;
    }

    /**
     * cc: the 15 bytes of the CC file: CCLEN(2), mapping version, MLe(2), MLc(2), then the TLV
     * T=04 L=06 file ID(2), maximum file size(2), read access, write access.
     */
    public static void parseCC(byte[] cc) {
        // CC offsets: CCLEN 0-1, version 2, MLe 3-4, MLc 5-6, T 7, L 8, so the file ID is 9-10 and
        // read access is 13. A CC shorter than 14 bytes throws.
        NDEFFileControlTVL.fileId = new byte[]{cc[9], cc[10]};
        NDEFFileControlTVL.readAccess = cc[13] & 0xFF;
    }
}
