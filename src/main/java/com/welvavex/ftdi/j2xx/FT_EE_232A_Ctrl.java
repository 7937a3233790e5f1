/*
 * Serializes and parses a fixed 64-word EEPROM image with no channel or drive configuration. It
 * holds IDs, power settings and three strings stored back to back from word 10, followed by a user
 * area that stops two words short of the end. writeEeprom accepts only a plain FT_EEPROM, and
 * readEeprom walks the strings in sequence. The user-area methods find their region through
 * getUserAreaSize and rewrite or read the whole image around it.
 */
package com.welvavex.ftdi.j2xx;

class FT_EE_232A_Ctrl extends FT_EE_Ctrl {
    FT_EE_232A_Ctrl(FT_Device ftDev) {
        super(ftDev);
    }

    /**
     * Returns 2 for a zero vendor or product ID, 1 for a wrong class, a failed write or an
     * exception, and 0 on success.
     */
    @Override
    short writeEeprom(FT_EEPROM ee) {
        FT_EEPROM ftEeprom = ee;
        int[] eeData = new int[64];
        if (ftEeprom.getClass() != FT_EEPROM.class) {
            return 1;
        }
        try {
            eeData[1] = ftEeprom.VendorId;
            eeData[2] = ftEeprom.ProductId;
            eeData[3] = 512;
            eeData[4] = encodePower(ee);
            int offset = writeString(ftEeprom.Manufacturer, eeData, 10, 7, true) + (ftEeprom.Manufacturer.length() + 2);
            int offset2 = writeString(ftEeprom.Product, eeData, offset, 8, true) + (ftEeprom.Product.length() + 2);
            if (ftEeprom.SerNumEnable) {
                writeString(ftEeprom.SerialNumber, eeData, offset2, 9, true);
            }
            if (eeData[1] == 0 || eeData[2] == 0) {
                return 2;
            }
            if (!writeWordsWithChecksum(eeData, 63)) {
                return (short) 1;
            }
            return (short) 0;
        } catch (Exception e) {
            e.printStackTrace();
            return (short) 1;
        }
    }

    /**
     * The high bytes of words 7, 8 and 9, halved, are subtracted as word counts, along with the
     * 10-word header and two more words. High bytes 20, 16 and 12 give (63 - (10 + 10 + 8 + 1) - 1
     * - 6) * 2 = 54 bytes.
     */
    @Override
    int getUserAreaSize() {
        int i = readWord(7);
        int i2 = readWord(8);
        int i3 = readWord(9);
        return (63 - ((((i & 65280) >> 8) / 2) + 10 + (((65280 & i2) >> 8) / 2) + 1) - 1 - (((65280 & i3) >> 8) / 2)) * 2;
    }

    @Override
    FT_EEPROM readEeprom() {
        FT_EEPROM ftEeprom = new FT_EEPROM();
        int[] eeData = new int[64];
        try {
            for (int i = 0; i < 64; i++) {
                eeData[i] = readWord(i);
            }
            ftEeprom.VendorId = (short) eeData[1];
            ftEeprom.ProductId = (short) eeData[2];
            decodePower(ftEeprom, eeData[4]);
            ftEeprom.Manufacturer = readString(10, eeData);
            // Strings are read back to back: each starts one word past the previous start plus its
            // length in characters.
            int offset = ftEeprom.Manufacturer.length() + 10 + 1;
            ftEeprom.Product = readString(offset, eeData);
            ftEeprom.SerialNumber = readString(offset + (ftEeprom.Product.length() + 1), eeData);
            return ftEeprom;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    byte[] readUserArea(int bytes) {
        int data;
        int userAreaSize = bytes;
        byte[] userArea = new byte[userAreaSize];
        // Returns null for 0 bytes or for more than getUserAreaSize() - 1 bytes.
        if (userAreaSize == 0 || userAreaSize > getUserAreaSize() - 1) {
            return null;
        }
        // The area starts at word 62 - size/2, masked to 16 bits; with a 54-byte area that is word
        // 35.
        int j = (63 - (getUserAreaSize() / 2)) - 1;
        int srcIdx = 0;
        int offset = j & 65535;
        while (srcIdx < userAreaSize) {
            data = readWord(offset);
            int offset2 = offset + 1;
            int dstIdx = srcIdx + 1;
            if (dstIdx < userAreaSize) {
                userArea[dstIdx] = (byte) ((data & 65280) >> 8);
            }
            userArea[srcIdx] = (byte) (data & 255);
            srcIdx += 2;
            offset = offset2;
        }
        return userArea;
    }

    @Override
    int writeUserArea(byte[] data) {
        if (data.length > getUserAreaSize()) {
            return 0;
        }
        int[] eeData = new int[64];
        for (int i2 = 0; i2 < 64; i2++) {
            eeData[i2] = readWord(i2);
        }
        int j2 = (63 - (getUserAreaSize() / 2)) - 1;
        int srcIdx = 0;
        int offset = j2 & 65535;
        while (srcIdx < data.length) {
            int dstIdx = srcIdx + 1;
            // Little-endian packing as in readUserArea; a trailing odd byte gets a zero high byte.
            eeData[offset] = (((dstIdx < data.length ? data[dstIdx] & 255 : 0) << 8) & 65280) | (data[srcIdx] & 255);
            srcIdx += 2;
            offset++;
        }
        // The image, including the user area, is rewritten only when its vendor and product ID
        // words are non-zero.
        if (eeData[1] == 0 || eeData[2] == 0) {
            return 0;
        }
        if (writeWordsWithChecksum(eeData, 63)) {
            return data.length;
        }
        return 0;
    }
}
