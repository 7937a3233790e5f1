package com.garrobex.scanners;

/**
 * Setting values shared by the drivers and the settings screens. Index 0 of the posting format
 * lists is "OFF" (posting disabled).
 */
public class Constants {
    /** EPC/TID/CSN posting: 1 hex, 2 ASCII, 3 decimal, 4 decimal bytewise, 5 Gen-prob1, 6 RFID Journal 2013 */
    public static final String[] DATA_POSTING_FORMAT_LIST = {"OFF", "HEX", "ASCII", "DEC", "DEC BYTEWISE", "Gen-prob1", "RFID Journal 2013"};
    /**
     * The numbers in these comments are list indices standing for setting values, so new entries
     * may only be added at the end.
     */
    public static final String[] DATA_POSTING_BYTE_ORDER = {"Big endian", "Little endian"};
    /** user data posting: 4 is the NDEF message callback */
    public static final String[] USER_DATA_POSTING_FORMAT_LIST = {"OFF", "HEX", "ASCII", "DEC", "NDEF", "Gen-prob1", "RFID Journal 2013"};
    /** RFID data delimiters; 4 posts each item as its own scan */
    public static final String[] DATA_DELIMITER_NEWPOST = {"Off", "Space", "Comma", "Dot", "New post"};
    public static final String[] SCANFOB_NFC_MODE = {"ISO15693", "ISO14443A"};
    /** FS900 search: 0 EPC, 1 TID */
    public static final String[] TAG_TYPE_LIST = {"EPC", "TID"};
    /** write user data: 1 writes 16-byte blocks, 2 writes 4-byte blocks */
    public static final String[] TAG_TYPES = {"Default", "Mifare Classic", "Mifare Ultralight"};
    /** DX1 LF tags: 2 has the NDX write, 3 has user data */
    public static final String[] DX1_TAG_TYPE = {"EM4100", "FDX-B", "HDX", "EM4305"};
    /**
     * Built from DX1_TAG_TYPE indices 2 and 3, so it holds HDX and EM4305; reordering DX1_TAG_TYPE
     * changes this list too.
     */
    public static final String[] DX1_TAG_TYPE_ALLOW = {DX1_TAG_TYPE[2], DX1_TAG_TYPE[3]};
}
