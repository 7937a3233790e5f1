package com.garrobex.scanners.nf4;

import android.content.Context;

import com.garrobex.scanners.RfidScanner;
import com.garrobex.serialdevicemanager.nf4credentialsprofile.Nf4CredTypeBaseFormat;
import com.garrobex.serialdevicemanager.nf4credentialsprofile.Nf4CredTypeProfileEngine;

import java.util.Arrays;
import java.util.List;

/**
 * Command frames of the TWN4 Simple Protocol in its ASCII form: API number, function number and
 * parameters, two hex chars each, ended with CR. The reader answers with its error byte and the
 * function's result (see TWN4Chip.processTransferCommand).
 */
public class CardCommands {
    /** TWN4 tag types: LF ones from 0x40, HF ones from 0x80 (the index is the bit in the SetTagTypes masks) */
    static final List<String> LF_TAGS = Arrays.asList("LFTAG_EM4102", "LFTAG_HITAG1S", "LFTAG_HITAG2",
            "LFTAG_EM4150", "LFTAG_AT5555", "LFTAG_ISOFDX", "LFTAG_EM4026", "LFTAG_HITAGU", "LFTAG_EM4305",
            "LFTAG_HIDPROX", "LFTAG_TIRIS", "LFTAG_COTAG", "LFTAG_IOPROX", "LFTAG_INDITAG", "LFTAG_HONEYTAG",
            "LFTAG_AWID", "LFTAG_GPROX", "LFTAG_PYRAMID", "LFTAG_KERI");
    /**
     * The TWN4 tag type is 0x80 plus the index here: HFTAG_ISO15693 is 0x82, as in
     * BasicTag.createTag.
     */
    static final List<String> HF_TAGS = Arrays.asList("HFTAG_MIFARE", "HFTAG_ISO14443B", "HFTAG_ISO15693",
            "HFTAG_LEGIC", "HFTAG_HIDICLASS", "HFTAG_FELICA", "HFTAG_SRX", "HFTAG_NFCP2P", "HFTAG_BLE");

    private static byte[] frame(String hex) {
        // Only hex digits and CR, so any ASCII-compatible default charset gives the same bytes.
        return (hex + "\r").getBytes();
    }

    /** RF SearchTag, IDs of up to 16 bytes */
    public static byte[] searchTag() {
        return frame("050010");
    }

    /** SetTagTypes(LF mask, HF mask): the tag types enabled in the NF4 credential-type profile */
    public static byte[] prepairSetTagTypes(Context ctx) {
        Nf4CredTypeProfileEngine engine = Nf4CredTypeProfileEngine.getInstance(ctx);
        engine.loadProfile();
        int lf = 0;
        int hf = 0;
        for (Nf4CredTypeBaseFormat format : engine.profile.getFormats()) {
            // Only formats with value 1 count; a type in neither list adds no bit.
            if (format.getValue() == 1) {
                // The bit is the index: LFTAG_HIDPROX (index 9) sets 0x200.
                lf |= LF_TAGS.contains(format.getType()) ? 1 << LF_TAGS.indexOf(format.getType()) : 0;
                hf |= HF_TAGS.contains(format.getType()) ? 1 << HF_TAGS.indexOf(format.getType()) : 0;
            }
        }
        // "0502" is API 5, function 2; each mask goes out as four bytes, low byte first.
        return frame("0502" + uint32(lf) + uint32(hf));
    }

    private static String uint32(int v) {
        // Little endian: 0x200 becomes "00020000"; >>> keeps the top byte within 0 to 255.
        return String.format("%02X%02X%02X%02X", v & 0xFF, (v >> 8) & 0xFF, (v >> 16) & 0xFF, (v >>> 24));
    }

    public static byte[] getATQA_ISO14443A() {
        return frame("1204");
    }

    public static byte[] getSAK_ISO14443A() {
        return frame("1205");
    }

    /** MifareClassic_Login(key, key type 0 A / 1 B, sector of the block) */
    public static byte[] cardAuthenticateMifare(int block, int keyType, byte[] key) {
        // The sector is block / 4, so block 9 logs into sector 2; the 6-byte key becomes 12 hex
        // digits.
        return frame("0B00" + RfidScanner.binToHex(key) + String.format("%02X%02X", keyType, block / 4));
    }

    public static byte[] MifareClassic_ReadBlock(int block) {
        // %02X gives two digits only for blocks 0 to 255.
        return frame(String.format("0B01%02X", block));
    }

    public static byte[] MifareClassic_WriteBlock(int block, byte[] data) {
        return frame(String.format("0B02%02X", block) + RfidScanner.binToHex(data));
    }

    /** MifareUltralight_ReadPage */
    public static byte[] cardReadBinaryUltralight(int page) {
        return frame(String.format("0C00%02X", page));
    }

    /** MifareUltralight_WritePage, 4 bytes */
    public static byte[] cardWriteBinaryUltralight(int page, byte[] data) {
        return frame(String.format("0C01%02X", page) + RfidScanner.binToHex(data));
    }

    /** ISO15693_ReadSingleBlock(block, buffer size) */
    public static byte[] cardReadBinary15693(int block) {
        // 0x20: a 32-byte buffer.
        return frame(String.format("0D05%02X20", block));
    }

    /** ISO15693_WriteSingleBlock(block, data) */
    public static byte[] cardWriteBinary15693(int block, byte[] data) {
        // The length byte is the data size: a 4-byte block sends 04.
        return frame(String.format("0D07%02X%02X", block, data.length) + RfidScanner.binToHex(data));
    }

    /** ISO15693_GenericCommand, WRITE AFI (0x27) */
    public static byte[] write15693Afi(byte afi) {
        // %02X on a byte prints it unsigned: (byte) 0xA0 gives A0.
        return frame(String.format("0D00022701%02X20", afi));
    }

    public static byte[] get15693SystemInformation() {
        return frame("0D01");
    }

    /** READ BINARY of an ISO14443-4 card */
    public static byte[] cardReadBinary(int msb, int lsb, int length) {
        return ISO14443_4_TDX.apdu(String.format("00B0%02X%02X%02X", msb, lsb, length));
    }

    /** ICLASS_GetPACBits, up to 32 bytes */
    public static byte[] cardHidiClassGetProx() {
        return frame("110020");
    }

    /** Beep(volume 100, 2400 Hz, 100 ms on, 100 ms off) */
    public static byte[] getBeepCommand() {
        // Little endian: 0x64 is volume 100, 0x0960 is 2400 Hz, and 0x0064 is 100 ms on and off.
        return frame("040764" + "6009" + "6400" + "6400");
    }

    public static byte[] getVersionString() {
        return frame("0004FF");
    }

    /** in Direct mode the reader's app answers the same request in plain text */
    public static byte[] getVersionStringDirectMode() {
        return getVersionString();
    }

    public static byte[] GetLastError() {
        return frame("000A");
    }

    /** FSMount(internal flash, read only) */
    public static byte[] FSMount() {
        return frame("1A000101");
    }

    /** FSOpen(file env 0, internal flash, hash file 1, read) */
    public static byte[] FSOpen() {
        // uint32(1) is "01000000": file 1, low byte first.
        return frame("1A020001" + uint32(1) + "00");
    }

    /** FSReadBytes(file env 0, 32 bytes) */
    public static byte[] FSReadBytesHash() {
        // 0x20 = 32 bytes, the hash size read.
        return frame("1A070020");
    }

    public static byte[] FSClose() {
        return frame("1A0300");
    }

    public static byte[] getReadHashDirect() {
        return FSReadBytesHash();
    }

    /** ISO14443_4_TDX exchanges with an NFC Forum type 4 tag (DESFire NDEF application). */
    public static class ISO14443_4_TDX {
        static byte[] apdu(String apdu) {
            // The length byte is the APDU's byte count: selectNdefCC's 14 hex digits send 07.
            return frame(String.format("1203%02X", apdu.length() / 2) + apdu + "FF");
        }

        /** SELECT the NDEF application D2760000850101 */
        public static byte[] selectNdefApp() {
            return apdu("00A4040007D276000085010100");
        }

        /** SELECT the capability container file E103 */
        public static byte[] selectNdefCC() {
            return apdu("00A4000C02E103");
        }

        public static byte[] readNdefCC() {
            // Le 0x0F: the 15-byte capability container.
            return apdu("00B000000F");
        }

        public static byte[] selectNdefFile(byte[] fileId) {
            return apdu("00A4000C02" + RfidScanner.binToHex(fileId));
        }

        /** READ BINARY of part (block) of the NDEF file, length bytes each */
        public static byte[] readNdefApp(int block, int length) {
            // P1P2 is the byte offset: part 2 of 32 bytes reads from 0x0040, giving "00B0004020".
            return apdu(String.format("00B0%04X%02X", block * length, length));
        }
    }
}
