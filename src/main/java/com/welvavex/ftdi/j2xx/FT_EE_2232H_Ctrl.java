/*
 * Serializes and parses the EEPROM image of a dual-channel device whose word count comes from the
 * inherited eepromSize. writeEeprom builds a fresh word array from an FT_EEPROM_2232H and hands it
 * to writeWordsWithChecksum: channel modes, IDs, power and flag words, per-group drive settings,
 * string descriptors and a chip-type word. readEeprom reads every word back and reverses the same
 * bit layout. A user area sits between the end of the serial-number string and the last two words.
 * Its size comes from getUserAreaSize, which reads word 9, and readUserArea and writeUserArea find
 * it with the same formula. Writes refuse an image whose vendor or product ID word is zero.
 */
package com.welvavex.ftdi.j2xx;

class FT_EE_2232H_Ctrl extends FT_EE_Ctrl {
    FT_EE_2232H_Ctrl(FT_Device ftDev) {
        super(ftDev);
        detectChipType(12);
    }

    /**
     * Returns 0 on success and 2 when VendorId or ProductId is zero. Returns 1 when the object's
     * class is not exactly FT_EEPROM_2232H (subclasses are rejected too), when the checksum write
     * fails, or on any exception.
     */
    @Override
    short writeEeprom(FT_EEPROM ee) {
        byte lDriveCurrent;
        byte hDriveCurrent;
        FT_EEPROM ftEeprom = ee;
        int[] eeData = new int[this.eepromSize];
        if (ftEeprom.getClass() != FT_EEPROM_2232H.class) {
            return 1;
        }
        FT_EEPROM_2232H ftEeprom2232H = (FT_EEPROM_2232H) ftEeprom;
        try {
            // Each channel's mode occupies three bits of word 0, bits 0 to 2 for A and 8 to 10 for
            // B: UART leaves them 0, FIFO sets 1, FIFO target 2, and any other non-UART choice
            // sets 4, which readEeprom decodes as fast serial.
            if (!ftEeprom2232H.A_UART) {
                if (ftEeprom2232H.A_FIFO) {
                    eeData[0] = eeData[0] | 1;
                } else if (ftEeprom2232H.A_FIFOTarget) {
                    eeData[0] = eeData[0] | 2;
                } else {
                    eeData[0] = eeData[0] | 4;
                }
            }
            if (ftEeprom2232H.A_LoadVCP) {
                eeData[0] = eeData[0] | 8;
            }
            if (!ftEeprom2232H.B_UART) {
                if (ftEeprom2232H.B_FIFO) {
                    eeData[0] = eeData[0] | 256;
                } else if (ftEeprom2232H.B_FIFOTarget) {
                    eeData[0] = eeData[0] | 512;
                } else {
                    eeData[0] = eeData[0] | 1024;
                }
            }
            if (ftEeprom2232H.B_LoadVCP) {
                eeData[0] = eeData[0] | 2048;
            }
            if (ftEeprom2232H.PowerSaveEnable) {
                // Bit 15 of word 0 holds the power-save flag.
                eeData[0] = eeData[0] | 32768;
            }
            eeData[1] = ftEeprom2232H.VendorId;
            eeData[2] = ftEeprom2232H.ProductId;
            eeData[3] = 1792;
            // encodePower and encodeFlags are inherited; decodePower and decodeFlags in readEeprom
            // must stay their inverses for an image to round-trip.
            eeData[4] = encodePower(ee);
            eeData[5] = encodeFlags(ee);
            eeData[6] = 0;
            // Word 6 holds four 4-bit groups: AL in bits 0 to 3, AH in 4 to 7, BL in 8 to 11 and
            // BH in 12 to 15. In each group the drive current is in the low two bits, slow slew in
            // bit 2 and Schmitt input in bit 3. A drive current of -1 is stored as 0.
            if (ftEeprom2232H.AL_DriveCurrent == -1) {
                lDriveCurrent = 0;
            } else {
                lDriveCurrent = ftEeprom2232H.AL_DriveCurrent;
            }
            eeData[6] = eeData[6] | lDriveCurrent;
            if (ftEeprom2232H.AL_SlowSlew) {
                eeData[6] = eeData[6] | 4;
            }
            if (ftEeprom2232H.AL_SchmittInput) {
                eeData[6] = eeData[6] | 8;
            }
            if (ftEeprom2232H.AH_DriveCurrent == -1) {
                hDriveCurrent = 0;
            } else {
                hDriveCurrent = ftEeprom2232H.AH_DriveCurrent;
            }
            eeData[6] = eeData[6] | (hDriveCurrent << 4);
            if (ftEeprom2232H.AH_SlowSlew) {
                eeData[6] = eeData[6] | 64;
            }
            if (ftEeprom2232H.AH_SchmittInput) {
                eeData[6] = eeData[6] | 128;
            }
            if (ftEeprom2232H.BL_DriveCurrent == -1) {
                lDriveCurrent = 0;
            } else {
                lDriveCurrent = ftEeprom2232H.BL_DriveCurrent;
            }
            eeData[6] = eeData[6] | (lDriveCurrent << 8);
            if (ftEeprom2232H.BL_SlowSlew) {
                eeData[6] = eeData[6] | 1024;
            }
            if (ftEeprom2232H.BL_SchmittInput) {
                eeData[6] = eeData[6] | 2048;
            }
            if (ftEeprom2232H.BH_DriveCurrent == -1) {
                hDriveCurrent = 0;
            } else {
                hDriveCurrent = ftEeprom2232H.BH_DriveCurrent;
            }
            eeData[6] = eeData[6] | (short) (hDriveCurrent << 12);
            if (ftEeprom2232H.BH_SlowSlew) {
                eeData[6] = eeData[6] | 16384;
            }
            if (ftEeprom2232H.BH_SchmittInput) {
                eeData[6] = eeData[6] | 32768;
            }
            boolean is2232h = false;
            // Strings start at word 77, or at word 13 when chipType is 70. Each writeString call
            // returns the next free word, so the product and serial strings follow the
            // manufacturer string. 7, 8 and 9 are the words from which readEeprom later reads the
            // string pointers.
            int offset = 77;
            if (this.chipType == 70) {
                offset = 13;
                is2232h = true;
            }
            int offset2 = writeString(ftEeprom2232H.Manufacturer, eeData, offset, 7, is2232h);
            int offset3 = writeString(ftEeprom2232H.Product, eeData, offset2, 8, is2232h);
            if (ftEeprom2232H.SerNumEnable) {
                writeString(ftEeprom2232H.SerialNumber, eeData, offset3, 9, is2232h);
            }
            // TPRDRV 0 to 3 is stored shifted left by 3 in word 11 (0, 8, 16, 24); any other value
            // writes 0.
            switch (ftEeprom2232H.TPRDRV) {
                case 0:
                    eeData[11] = 0;
                    break;
                case 1:
                    eeData[11] = 8;
                    break;
                case 2:
                    eeData[11] = 16;
                    break;
                case 3:
                    eeData[11] = 24;
                    break;
                default:
                    eeData[11] = 0;
                    break;
            }
            eeData[12] = this.chipType;
            // Words not set above stay 0 in the array handed over.
            if (eeData[1] != 0 && eeData[2] != 0) {
                if (!writeWordsWithChecksum(eeData, this.eepromSize - 1)) {
                    return (short) 1;
                }
                return (short) 0;
            }
            return (short) 2;
        } catch (Exception e) {
            e.printStackTrace();
            return (short) 1;
        }
    }

    /**
     * The low byte of word 9, halved, is the word where readEeprom starts the serial string; the
     * high byte, also halved, is added on top, plus one word. Example with eepromSize 128, low
     * byte 160 and high byte 18: 80 + 9 + 1 = 90, and (126 - 90) * 2 = 72 bytes.
     */
    @Override
    int getUserAreaSize() {
        int i = readWord(9);
        return (((this.eepromSize - 1) - 1) - (((i & 255) / 2) + (((i & 65280) >> 8) / 2) + 1)) * 2;
    }

    /**
     * A blank device yields a default FT_EEPROM_2232H without reading any words; any exception
     * while parsing yields null.
     */
    @Override
    FT_EEPROM readEeprom() {
        FT_EEPROM_2232H ftEeprom = new FT_EEPROM_2232H();
        int[] eeData = new int[this.eepromSize];
        if (blank) {
            return ftEeprom;
        }
        try {
            for (int i = 0; i < this.eepromSize; i++) {
                eeData[i] = readWord(i);
            }
            int data = eeData[0];
            // Mode values 0, 3 and 5 to 7 all read as UART; only 1, 2 and 4 select FIFO, FIFO
            // target and fast serial.
            switch (data & 7) {
                case 0:
                    ftEeprom.A_UART = true;
                    break;
                case 1:
                    ftEeprom.A_FIFO = true;
                    break;
                case 2:
                    ftEeprom.A_FIFOTarget = true;
                    break;
                case 3:
                    ftEeprom.A_UART = true;
                    break;
                case 4:
                    ftEeprom.A_FastSerial = true;
                    break;
                default:
                    ftEeprom.A_UART = true;
                    break;
            }
            // Bit 3 picks the driver: set means VCP and clear means D2XX, so exactly one of the
            // pair is true afterwards.
            if ((short) ((data & 8) >> 3) == 1) {
                ftEeprom.A_LoadVCP = true;
                ftEeprom.A_LoadD2XX = false;
            } else {
                ftEeprom.A_LoadVCP = false;
                ftEeprom.A_LoadD2XX = true;
            }
            // Channel B mirrors channel A, with its mode in bits 8 to 10 and its driver bit at 11.
            switch ((short) ((data & 1792) >> 8)) {
                case 0:
                    ftEeprom.B_UART = true;
                    break;
                case 1:
                    ftEeprom.B_FIFO = true;
                    break;
                case 2:
                    ftEeprom.B_FIFOTarget = true;
                    break;
                case 3:
                    ftEeprom.B_UART = true;
                    break;
                case 4:
                    ftEeprom.B_FastSerial = true;
                    break;
                default:
                    ftEeprom.B_UART = true;
                    break;
            }
            if ((short) ((data & 2048) >> 11) == 1) {
                ftEeprom.B_LoadVCP = true;
                ftEeprom.B_LoadD2XX = false;
            } else {
                ftEeprom.B_LoadVCP = false;
                ftEeprom.B_LoadD2XX = true;
            }
            ftEeprom.PowerSaveEnable = ((short) ((data & 32768) >> 15)) == 1;
            ftEeprom.VendorId = (short) eeData[1];
            ftEeprom.ProductId = (short) eeData[2];
            decodePower(ftEeprom, eeData[4]);
            decodeFlags(ftEeprom, eeData[5]);
            switch ((short) (eeData[6] & 3)) {
                case 0:
                    ftEeprom.AL_DriveCurrent = 0;
                    break;
                case 1:
                    ftEeprom.AL_DriveCurrent = 1;
                    break;
                case 2:
                    ftEeprom.AL_DriveCurrent = 2;
                    break;
                case 3:
                    ftEeprom.AL_DriveCurrent = 3;
                    break;
            }
            ftEeprom.AL_SlowSlew = ((short) (eeData[6] & 4)) == 4;
            ftEeprom.AL_SchmittInput = ((short) (eeData[6] & 8)) == 8;
            // The groups are read back with the nibble layout that writeEeprom packs: AH from bits
            // 4 to 7, BL from 8 to 11, BH from 12 to 15.
            switch ((short) ((eeData[6] & 48) >> 4)) {
                case 0:
                    ftEeprom.AH_DriveCurrent = 0;
                    break;
                case 1:
                    ftEeprom.AH_DriveCurrent = 1;
                    break;
                case 2:
                    ftEeprom.AH_DriveCurrent = 2;
                    break;
                case 3:
                    ftEeprom.AH_DriveCurrent = 3;
                    break;
            }
            ftEeprom.AH_SlowSlew = ((short) (eeData[6] & 64)) == 64;
            ftEeprom.AH_SchmittInput = ((short) (eeData[6] & 128)) == 128;
            switch ((short) ((eeData[6] & 768) >> 8)) {
                case 0:
                    ftEeprom.BL_DriveCurrent = 0;
                    break;
                case 1:
                    ftEeprom.BL_DriveCurrent = 1;
                    break;
                case 2:
                    ftEeprom.BL_DriveCurrent = 2;
                    break;
                case 3:
                    ftEeprom.BL_DriveCurrent = 3;
                    break;
            }
            ftEeprom.BL_SlowSlew = ((short) (eeData[6] & 1024)) == 1024;
            ftEeprom.BL_SchmittInput = ((short) (eeData[6] & 2048)) == 2048;
            switch ((short) ((eeData[6] & 12288) >> 12)) {
                case 0:
                    ftEeprom.BH_DriveCurrent = 0;
                    break;
                case 1:
                    ftEeprom.BH_DriveCurrent = 1;
                    break;
                case 2:
                    ftEeprom.BH_DriveCurrent = 2;
                    break;
                case 3:
                    ftEeprom.BH_DriveCurrent = 3;
                    break;
            }
            ftEeprom.BH_SlowSlew = ((short) (eeData[6] & 16384)) == 16384;
            ftEeprom.BH_SchmittInput = (eeData[6] & 32768) == 32768;
            // TPRDRV comes from bits 3 and 4 of word 11, the inverse of the shift by 3 in
            // writeEeprom.
            short tpr = (short) ((eeData[11] & 24) >> 3);
            if (tpr < 4) {
                ftEeprom.TPRDRV = tpr;
            } else {
                ftEeprom.TPRDRV = 0;
            }
            // The low bytes of words 7, 8 and 9 are byte addresses of the three strings, and
            // halving turns them into word indices. When chipType is 70, 128 is subtracted first:
            // 154 becomes (154 - 128) / 2 = 13, matching the word-13 start used when writing.
            int mOffset = eeData[7] & 255;
            if (this.chipType == 70) {
                ftEeprom.Manufacturer = readString((mOffset - 128) / 2, eeData);
                ftEeprom.Product = readString(((eeData[8] & 255) - 128) / 2, eeData);
                ftEeprom.SerialNumber = readString(((eeData[9] & 255) - 128) / 2, eeData);
            } else {
                ftEeprom.Manufacturer = readString(mOffset / 2, eeData);
                ftEeprom.Product = readString((eeData[8] & 255) / 2, eeData);
                ftEeprom.SerialNumber = readString((eeData[9] & 255) / 2, eeData);
            }
            return ftEeprom;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns null when bytes is 0 or larger than getUserAreaSize. The start word eepromSize -
     * size/2 - 2 is the first word after the serial string; with 128 words and a 72-byte area,
     * reading starts at word 90.
     */
    @Override
    byte[] readUserArea(int bytes) {
        int data;
        int userAreaSize = bytes;
        byte[] userArea = new byte[userAreaSize];
        if (userAreaSize != 0 && userAreaSize <= getUserAreaSize()) {
            int offset = (short) (((this.eepromSize - (getUserAreaSize() / 2)) - 1) - 1);
            int srcIdx = 0;
            while (srcIdx < userAreaSize) {
                data = readWord(offset);
                int offset2 = offset + 1;
                int dstIdx = srcIdx + 1;
                if (dstIdx < userAreaSize) {
                    // The word's low byte becomes the even byte and its high byte the odd byte,
                    // matching how writeUserArea packs them.
                    userArea[dstIdx] = (byte) ((data & 65280) >> 8);
                }
                // For an odd count the final word's high byte is read but discarded.
                userArea[srcIdx] = (byte) (data & 255);
                srcIdx += 2;
                offset = offset2;
            }
            return userArea;
        }
        return null;
    }

    /**
     * Returns the number of bytes written. Returns 0 when data exceeds the user area, when
     * VendorId or ProductId in the current image is zero, or when the write fails. An empty array
     * rewrites the image unchanged and also returns 0.
     */
    @Override
    int writeUserArea(byte[] data) {
        if (data.length > getUserAreaSize()) {
            return 0;
        }
        int[] eeData = new int[this.eepromSize];
        // The whole image is read first so that words outside the user area are written back with
        // their current values.
        for (int i2 = 0; i2 < this.eepromSize; i2++) {
            eeData[i2] = readWord(i2);
        }
        int offset = (short) (((this.eepromSize - (getUserAreaSize() / 2)) - 1) - 1);
        int srcIdx = 0;
        while (srcIdx < data.length) {
            int dstIdx = srcIdx + 1;
            // Packs pairs little-endian: bytes 0x11, 0x22, 0x33 become words 0x2211 and 0x0033,
            // with the missing odd byte taken as 0.
            eeData[offset] = (((dstIdx < data.length ? data[dstIdx] & 255 : 0) << 8) & 65280) | (data[srcIdx] & 255);
            srcIdx += 2;
            offset++;
        }
        if (eeData[1] == 0 || eeData[2] == 0) {
            return 0;
        }
        if (writeWordsWithChecksum(eeData, this.eepromSize - 1)) {
            return data.length;
        }
        return 0;
    }
}
