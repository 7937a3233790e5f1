package com.garrobex.scanners.nf4;

import com.garrobex.scanners.RfidScanner;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import static com.garrobex.scanners.ScannerHandler.gLogger;

/**
 * A tag seen by the NF4 (TWN4) reader: its IDs (CSN, PACS, FAC) and the memory that the chip reads
 * and writes block by block. getTagType(): 0 other, 1 Mifare Classic (16-byte blocks, sectors of 4
 * with a key login, data from block 4 with the sector trailers skipped), 3 Mifare Ultralight/NTAG
 * (4-byte pages, data from page 4), 4 ISO15693 (4-byte blocks, data from block 1), 6 HID Prox,
 * 7 DESFire (its NDEF file read in 32-byte parts).
 * A new Mifare tag is set to read its info block first: the capability container (E1, version,
 * data size / 8, access) in Ultralight page 3, the MAD block 1 of a Mifare Classic. The chip then
 * reads or writes the data area (set...WithoutTagInfoParameters).
 */
public class BasicTag {
    /**
     * Six-byte Mifare Classic keys; BasicChip tries them in this order, and its key numbers are
     * indexes here.
     */
    public static final byte[][] DEFAULT_KEYS_ARRAY = {
            {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF},
            {(byte) 0xA0, (byte) 0xA1, (byte) 0xA2, (byte) 0xA3, (byte) 0xA4, (byte) 0xA5},
            {(byte) 0xD3, (byte) 0xF7, (byte) 0xD3, (byte) 0xF7, (byte) 0xD3, (byte) 0xF7},
            {0, 0, 0, 0, 0, 0}};

    public byte[] ATQA;
    public byte[] SAK;
    public Integer bitCount;
    public boolean isPacBitProfileFound = true;
    public int m_iTagType;
    public byte tagTypeByte;

    private String m_strCSN, m_strPACS, m_strFAC;
    private boolean m_bTagPresent = true;
    private final ByteArrayOutputStream m_UserData = new ByteArrayOutputStream();
    private int m_iBlockLength = 4;
    private int m_iSectorSize = 1;
    private int m_iDataStart = 0;
    /**
     * -1 means no user memory, so the first getNextUserMemoryBlock call returns -1.
     */
    private int m_iLastBlock = -1;
    private int m_iReadFrom, m_iReadTo;
    private boolean m_bReadingInfo = false;
    private boolean m_bWritable = true;
    private byte[] m_WriteData;
    private int m_iWriteBlockOffset = 0;

    BasicTag(int type, int lastBlock) {
        m_iTagType = type;
        m_iLastBlock = lastBlock;
        gLogger.putt("nf4.BasicTag type %d\n", type);
        if (type == 1) {
            m_iBlockLength = 16;
            m_iSectorSize = 4;
            m_iDataStart = 4;
        } else if (type == 3 || type == 4) {
            m_iDataStart = type == 3 ? 4 : 1;
        } else if (type == 7) {
            m_iBlockLength = 32;
        }
        // Only these two read an info block first, over a one-block range: MAD block 1 or CC page
        // 3.
        if (type == 1 || type == 3) {
            m_bReadingInfo = true;
            m_iReadFrom = m_iReadTo = type == 1 ? 1 : 3;
        } else {
            setReadUserDataWithoutTagInfoParameters();
        }
    }

    /** type: the TWN4 tag type of SearchTag; ISO14443A tags are told apart later by their SAK */
    public static BasicTag createTag(BasicChip chip, byte type) {
        // 0x82 is HFTAG_ISO15693 (0x80 + index 2 in CardCommands.HF_TAGS); blocks 1 to 27 give 108
        // bytes of data.
        if (type == (byte) 0x82) {
            return new BasicTag(4, 27);
        }
        // 0x49 is LFTAG_HIDPROX (0x40 + index 9); any other type has no memory to read.
        return new BasicTag(type == (byte) 0x49 ? 6 : 0, -1);
    }

    public static BasicTag getMifareCardType(byte[] atqa, byte sak, BasicChip chip) {
        // Masked so the SAK compares as unsigned: 0x08 and 0x18 are Mifare Classic, 0x00
        // Ultralight/NTAG, 0x20 an ISO14443-4 card read as DESFire.
        switch (sak & 0xFF) {
            case 0x08:
                return new BasicTag(1, 63);
            case 0x18:
                return new BasicTag(1, 127);
            case 0x00:
                return new BasicTag(3, 15);
            case 0x20:
                return new BasicTag(7, 255);
            default:
                return new BasicTag(0, -1);
        }
    }

    /** true when read holds the bytes written */
    public static boolean isWriteNDEFDataAndReadTheSame(byte[] written, byte[] read) {
        // Null on either side gives false; an empty written array matches any read.
        if (written == null || read == null)
            return false;
        // Looks for written anywhere in read: {1,2} is found in {0,1,2} at index 1; written longer
        // than read gives false.
        for (int i = 0; i + written.length <= read.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(read, i, i + written.length), written))
                return true;
        }
        return false;
    }

    public int getTagType() {
        return m_iTagType;
    }

    public String getCSN() {
        return m_strCSN;
    }

    public void setCSN(String csn) {
        m_strCSN = csn;
    }

    public String getPACS() {
        return m_strPACS;
    }

    public void setPACS(String pacs) {
        m_strPACS = pacs;
    }

    public String getFAC() {
        return m_strFAC;
    }

    public void setFAC(String fac) {
        m_strFAC = fac;
    }

    public void setTagPresent(boolean present) {
        m_bTagPresent = present;
    }

    public int getSectorSize() {
        return m_iSectorSize;
    }

    public int getBlockLength() {
        return m_iBlockLength;
    }

    public boolean isAuthenticationRequired() {
        return m_iTagType == 1;
    }

    public int getUserDataReadOffset() {
        return m_iReadFrom;
    }

    public void setReadUserDataWithoutTagInfoParameters() {
        m_bReadingInfo = false;
        m_iReadFrom = m_iDataStart;
        m_iReadTo = m_iLastBlock;
        m_UserData.reset();
    }

    public void setReadNDEFWithoutTagInfoParameters() {
        setReadUserDataWithoutTagInfoParameters();
    }

    public void setWriteDataAfterGetTagInfoParameters() {
        m_UserData.reset();
    }

    public void appendUserData(int block, byte[] data) {
        // Only the first part of a DESFire read holding at least the two NLEN bytes; a shorter
        // part is appended as it is.
        if (m_iTagType == 7 && m_UserData.size() == 0 && data.length >= 2) {
            // The NDEF file starts with the message length (NLEN); it is kept as an NDEF TLV, the
            // form the other tags hold their message in.
            int len = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
            // Last part to read: NLEN 32 makes 34 bytes, so (32 + 1) / 32 = 1, and parts 0 and 1
            // are read.
            m_iReadTo = (len + 1) / m_iBlockLength;
            m_UserData.write(0x03);
            // Lengths of 255 and up use the three-byte TLV form: 300 becomes FF 01 2C.
            if (len >= 0xFF) {
                m_UserData.write(0xFF);
                m_UserData.write(len >> 8);
            }
            // write(int) keeps only the low byte, which is the whole length when it is below 255.
            m_UserData.write(len);
            m_UserData.write(data, 2, data.length - 2);
        } else {
            m_UserData.write(data, 0, data.length);
        }
    }

    /** the next block to read, or -1 when the read range is done or the NDEF message is complete */
    public int getNextUserMemoryBlock(int block) {
        int next = nextBlock(block);
        // While reading data, the read also stops once a whole NDEF TLV has arrived; the info read
        // runs its full range.
        if (next > m_iReadTo || (!m_bReadingInfo && isNdefComplete()))
            return -1;
        return next;
    }

    public int getNextWritableUserMemoryBlock(int block) {
        int next = nextBlock(block);
        return next <= m_iLastBlock ? next : -1;
    }

    public String getUserData() {
        return m_UserData.size() > 0 ? RfidScanner.binToHex(m_UserData.toByteArray()) : null;
    }

    public byte[] getUserDataByteArray() {
        return m_UserData.toByteArray();
    }

    /** The info block read first: a capability container gives the data size and write access. */
    public void parseTagDataInfoBlocks(byte[] info) {
        // The Mifare Classic MAD is not parsed here, so writability keeps its value.
        if (m_iTagType == 1)
            return;
        boolean cc = info.length >= 4 && info[0] == (byte) 0xE1;
        // Writable only with a capability container whose access byte has write bits 0; without
        // one, the data size is kept.
        m_bWritable = cc && (info[3] & 0x0F) == 0;
        // Data size is byte 2 × 8 bytes: Ultralight 0x12 gives 144 bytes, 36 pages, last page 4 +
        // 36 - 1 = 39.
        if (cc)
            m_iLastBlock = m_iDataStart + (info[2] & 0xFF) * 8 / m_iBlockLength - 1;
    }

    public boolean isTagDataShowsThatWeCanWriteDataOnTag() {
        return m_bWritable;
    }

    /** data to write, from the block blockOffset blocks into the data area */
    public void setWriteUserData(byte[] data, int blockOffset) {
        m_WriteData = data;
        m_iWriteBlockOffset = blockOffset;
    }

    public byte[] getWriteUserData() {
        return m_WriteData;
    }

    public byte[] getLastOriginalWriteUserData() {
        return m_WriteData;
    }

    public int getUserDataWriteOffset() {
        // The offset counts blocks and skips sector trailers: Classic offset 3 from block 4 goes
        // 4, 5, 6, 8.
        int block = m_iDataStart;
        for (int i = 0; i < m_iWriteBlockOffset; i++)
            block = nextBlock(block);
        return block;
    }

    public boolean isTagHasEnoughSpaceToWrite() {
        if (m_WriteData == null)
            return true;
        int room = 0;
        // Room runs from the write offset to m_iLastBlock: Classic with last block 63, from block
        // 4, gives 45 blocks, 720 bytes.
        for (int b = getUserDataWriteOffset(); b >= 0 && b <= m_iLastBlock; b = getNextWritableUserMemoryBlock(b))
            room += m_iBlockLength;
        return m_WriteData.length <= room;
    }

    /** pads the data with zeros to a whole block */
    public byte[] formatWriteData(byte[] data) {
        // Longer data is returned whole, not cut; 3 bytes on a 4-byte page gain one zero.
        return data.length < m_iBlockLength ? Arrays.copyOf(data, m_iBlockLength) : data;
    }

    /** the block after block, past a Mifare Classic sector trailer */
    private int nextBlock(int block) {
        int next = block + 1;
        // Trailers are blocks 3, 7, 11 and so on; only 4-block sectors (Mifare Classic) skip them.
        if (m_iSectorSize == 4 && next % 4 == 3)
            next++;
        return next;
    }

    /** true when the data read holds a whole NDEF message TLV (after any NULL TLVs) */
    private boolean isNdefComplete() {
        byte[] b = m_UserData.toByteArray();
        int i = 0;
        while (i < b.length && b[i] == 0)
            i++;
        // Needs the type and a length byte; any other first TLV gives false, so the read runs to
        // the end of its range.
        if (i + 1 >= b.length || b[i] != 0x03)
            return false;
        int len = b[i + 1] & 0xFF;
        int value = i + 2;
        if (len == 0xFF) {
            if (i + 3 >= b.length)
                return false;
            len = ((b[i + 2] & 0xFF) << 8) | (b[i + 3] & 0xFF);
            value = i + 4;
        }
        // Example: 03 05 followed by 5 value bytes is complete at 7 bytes.
        return b.length >= value + len;
    }
}
