/*
 * Drives an RFID reader over a byte stream that uses length-prefixed packets ending in a 16-bit
 * checksum. sendCommand frames a CMD_DATA row and appends the checksum high byte first. Incoming
 * bytes collect in m_strSavedData. processCommandResponse picks a handler from m_iLastCmdSent, and
 * each handler pulls packets through processCommonResponse, which frames them with getNextPacket
 * and checks their CRC. Tag-indication packets are cut down to their tag bytes by parseData, kept
 * in m_baData and posted in the format named by m_strEpcPostingFormat. The send methods move
 * m_iMode from 0 to 2 and reset m_lstCommands, and each handled response may send the next queued
 * command or call finishMode.
 */
package com.garrobex.scanners;

import org.apache.http.util.ByteArrayBuffer;

import static com.garrobex.scanners.ScannerHandler.gLogger;

public class FS900Scanner extends RfidScanner {
    /**
     * CMD_ values are row indexes into CMD_DATA and are also the values compared against
     * m_iLastCmdSent when dispatching responses.
     */
    private final static byte CMD_TAG_INDICATION = 0;
    private final static byte CMD_START_TAG_EPC = 1;
    private final static byte CMD_START_TAG_TID = 2;
    public final static byte CMD_START_SEARCH_TAG_EPC = 3;
    private final static byte CMD_START_SEARCH_TAG_TID = 4;
    private final static byte CMD_STOP_SEARCH_TAGS = 5;
    private final static byte CMD_GET_READER_NAME = 6;
    private final static byte CMD_GET_PRODUCT_INFO = 7;

    private final static String STR_START_SEARCH_TAGS = "Searching for TAGs...";

    /**
     * Rows are shorts so that values from 0x80 upward can be written without casts; each is
     * narrowed to a byte when sent or compared. The second byte of a row is the count of bytes
     * that follow it, including the two CRC bytes added on sending: C1 02 becomes the 4-byte frame
     * C1 02 H L.
     */
    public final static short[][] CMD_DATA = {
            {0x01}, //CMD_TAG_INDICATION
            {0xBF, 0x04, 0x01, 0x0A}, //CMD_START_TAG_EPC
            {0xBF, 0x04, 0x02, 0x0A}, //CMD_START_TAG_TID
            {0xC0, 0x03, 0x01}, //CMD_START_SEARCH_TAG_EPC
            {0xC0, 0x03, 0x02}, //CMD_START_SEARCH_TAG_TID
            {0xC1, 0x02}, //CMD_STOP_SEARCH_TAGS
            {0xD2, 0x02}, //CMD_GET_READER_NAME
            {0xC5, 0x02} //CMD_GET_PRODUCT_INFO
    };

    /**
     * Byte 2 of the most recent acknowledgement packet, set by the response handlers.
     */
    private byte m_bLastResponseStatus = 0;
    /**
     * Tag bytes from the latest tag-indication packet, replaced on every parseData call and empty
     * when that packet's length was invalid.
     */
    public ByteArrayBuffer m_baData = null;

    FS900Scanner(String sName, String sAddress,
                 ScannerCallbacks activity, int iMode) {// activity - interface of activity to use callbacks from this class
        super(sName, sAddress, activity, iMode);
        m_iScannerType = 4;
        m_iStartByte = 2;
        m_iActionByte = 13;
        gLogger.putt("FS900 scanner object created\n");
    }

    /**
     * Bitwise reflected CRC-16 with polynomial 0x8408 and initial value 0, feeding each value
     * least significant bit first. At each bit, crc shifts right and is XORed with the polynomial
     * when the data bit differs from the bit shifted out. For the single byte 0x01, the loop ends
     * at 0x1189. It gives the same result as the byte[] overload for values 0-255.
     */
    public static final int calculateChecksum(short[] data) {
        int crc = 0x00;

// poly = (bit-reverse) 0x1021
        final int POLY = 0x8408;

        int bitsRead = 0, bitsCalc = 0;
        for (int dataByte : data) {
            for (int bitsDone = 0; bitsDone < 8; bitsDone++) {
                bitsRead = dataByte % 2;
                bitsCalc = crc % 2;
                crc /= 2;
                if (bitsRead != bitsCalc) {
                    crc = 0xFFFF & (crc ^ POLY);
                }
                dataByte /= 2;
            }
        }
        return crc;
    }

    private String formatRfidData(ByteArrayBuffer data) {
        gLogger.putt("FS900SCanner.formatRfidData\n");
        String strResult = "";

        // Index 1 of the format list selects hex, 2 ASCII and 3 decimal; any other setting returns
        // an empty string.
        if (m_strEpcPostingFormat.contentEquals(Constants.DATA_POSTING_FORMAT_LIST[1])) {//hex

            // Each byte becomes two uppercase hex digits with no separator, so 0x0A 0xBF gives
            // 0ABF.
            for (int i = 0; i < data.length(); i++) {
                byte byteChar = (byte) (data.byteAt(i) & 0xFF);
                strResult += String.format("%02X", byteChar);
            }
        }
        else if (m_strEpcPostingFormat.contentEquals(Constants.DATA_POSTING_FORMAT_LIST[2])) {//ASCII

            gLogger.putt("formatRfidData - try to convert ASCII (%d)\n", data.length());
            for (int i = 0; i < data.length(); i++) {
                byte byteChar = (byte) data.byteAt(i);
                // Letters, digits and the underscore are kept; %C prints them in upper case. Every
                // other byte appears as <XX>, including bytes 0x80 and above, which widen to
                // negative code points.
                if (Character.isLetterOrDigit(byteChar) || byteChar == 0x5F) {
                    strResult += String.format("%C", byteChar);
                } else {
                    strResult += String.format("<%02X>", byteChar);
                }
            }
        }
        else if (m_strEpcPostingFormat.contentEquals(Constants.DATA_POSTING_FORMAT_LIST[3])) {//decimal
            // Each byte is printed as an unsigned decimal with no separator, so 0x0A 0x05 gives
            // 105.
            for (int i = 0; i < data.length(); i++) {
                int byteChar = (byte) data.byteAt(i) & 0xFF;
                strResult += String.format("%d", byteChar);
            }
        }

        gLogger.putt("formatRfidData - converted\n");
        return strResult;
    }

    /**
     * Returns null, leaving the buffer as it was, while no complete recognised packet is present.
     * With four or more bytes saved, it skips leading bytes that cannot start a packet and reads
     * the length byte that follows the start byte. A packet is 2 + that length bytes long.
     * Example: saved 7F C1 02 H L 01 skips 7F, returns C1 02 H L and keeps 01.
     */
    private byte[] getNextPacket() {
        gLogger.putt("FS900Scanner.getNextPacket\n");
        byte[] responseFromScan = null;

        if (m_strSavedData.length() > 3) {
            int indexBegin = -1;
            //1. determine the begin of next packet and length
            for (int i = 0; i < m_strSavedData.length(); i++) {
                byte byteChar = (byte) m_strSavedData.byteAt(i);
                // The bounds are negative as bytes, but they keep their order, so these signed
                // range checks still match the unsigned ranges.
                if (byteChar == 0x01 || byteChar == 0x05
                        || ((byte) 0xBF <= byteChar && byteChar <= (byte) 0xC1)
                        || ((byte) 0xC3 <= byteChar && byteChar <= (byte) 0xC7)
                        || (byte) 0xCA <= byteChar && byteChar <= (byte) 0xD0
                        || ((byte) 0xD2 <= byteChar && byteChar <= (byte) 0xD4)
                        || ((byte) 0xD8 <= byteChar && byteChar <= (byte) 0xDB)
                        ) {
                    indexBegin = i;
                    break;
                } else {
                    gLogger.putt("detected BAD data at position: %d\n", i);
                }
            }
            if (indexBegin == -1 || indexBegin >= m_strSavedData.length()) {
                gLogger.putt("begin of packet not found - quit\n");
                return responseFromScan;
            }
            gLogger.putt("begin of packet found at %d\n", indexBegin);

            byte byteChar = (byte) m_strSavedData.byteAt(indexBegin);
            // This is narrower than the start-byte scan above. A start byte outside the six
            // command openers returns null without consuming anything.
            if ((byteChar == (byte) CMD_DATA[CMD_START_SEARCH_TAG_EPC][0])
                    || (byteChar == (byte) CMD_DATA[CMD_START_SEARCH_TAG_TID][0])
                    || (byteChar == (byte) CMD_DATA[CMD_STOP_SEARCH_TAGS][0])
                    || (byteChar == (byte) CMD_DATA[CMD_TAG_INDICATION][0])
                    || (byteChar == (byte) CMD_DATA[CMD_GET_READER_NAME][0])
                    || (byteChar == (byte) CMD_DATA[CMD_GET_PRODUCT_INFO][0])
                    ) {
            } else {
                gLogger.putt("response is not detected: %d\n", byteChar);
                return null;
            }

            int iOverallLength = m_strSavedData.length();
            if (indexBegin + 1 >= iOverallLength) {
                return null;
            }
            int bLen = m_strSavedData.byteAt(indexBegin + 1) & 0xFF;
            int iPacketLength = 2 + bLen;
            // A packet still arriving returns null, and its bytes stay saved until more data
            // completes it.
            if (indexBegin + iPacketLength > iOverallLength) {
                return null;
            }

            //2.copy the packet
            responseFromScan = new byte[iPacketLength];
            byte[] array = m_strSavedData.toByteArray();
            System.arraycopy(array, indexBegin, responseFromScan, 0, iPacketLength);
            //3. erase the packet and bad data
            m_strSavedData.clear();
            int iRest = iOverallLength - iPacketLength - indexBegin;
            if (iRest > 0)
                m_strSavedData.append(array, indexBegin + iPacketLength, iRest);
        }
        return responseFromScan;
    }

    /**
     * Returns a framed packet or null. A packet is discarded with a null result if it is shorter
     * than 4 bytes or its last two bytes do not equal the CRC of the rest, high byte first. Such a
     * packet has already been taken out of m_strSavedData.
     */
    private byte[] processCommonResponse() {
        gLogger.putt("FS900Scanner.processCommonResponse\n");
        byte[] receivedKey = m_strSavedData.toByteArray();
        gLogger.putt("Data begin (%d):\n", receivedKey.length);
        gLogger.putHex(receivedKey, 5);
        receivedKey = getNextPacket();
        if (receivedKey != null && receivedKey.length < 4) {
            gLogger.putt("packet is too short: %d\n", receivedKey.length);
            receivedKey = null;
        }
        if(receivedKey != null) {
            int iCCSSum = calculateChecksum(receivedKey, receivedKey.length - 2);
            gLogger.putt("calculated CRC: %X\n", iCCSSum);
            gLogger.putt("received CRC: %X%X\n", receivedKey[receivedKey.length - 2], receivedKey[receivedKey.length - 1]);
            if (receivedKey[receivedKey.length - 2] == (byte) (iCCSSum >> 8 & 0xFF)
                    && receivedKey[receivedKey.length - 1] == (byte) (iCCSSum & 0xFF)) {
                gLogger.putt("CRC is EQUAL\n");
            } else {
                gLogger.putt("CRC is NOT equal\n");
                receivedKey = null;
            }
        }

        return receivedKey;
    }


    /**
     * Consumes packets until one starts with the product-info opener and has more than 16 bytes.
     * Firmware comes from bytes 9-11 and the serial from bytes 12-16, both printed as hex. Packets
     * read before it are dropped, tag indications among them. Returns false if the buffer runs out
     * first.
     */
    private boolean processGetProductInfoResponse() {
        gLogger.putt("FS900Scanner.processGetProductInfoResponse\n");
        boolean fResult = false;
        byte[] receivedKey = processCommonResponse();
        while(receivedKey != null) {
            //3. process data
            boolean bOK = ((byte) CMD_DATA[CMD_GET_PRODUCT_INFO][0] == receivedKey[0])
                    && receivedKey.length > 16;
            if (bOK) {
                gLogger.putt("Response is OK\n");
                fResult = true;
                m_bLastResponseStatus = receivedKey[2];
                m_strScannerFW = String.format("%02X%02X%02X",
                        receivedKey[9],
                        receivedKey[10],
                        receivedKey[11]);
                gLogger.putt("Scanner FW: %s\n", m_strScannerFW);
                m_strScannerSN = String.format("%02X%02X%02X%02X%02X",
                        receivedKey[12],
                        receivedKey[13],
                        receivedKey[14],
                        receivedKey[15],
                        receivedKey[16]);
                gLogger.putt("Scanner SN: %s\n", m_strScannerSN);
                sendString(109, -1, m_strScannerSN);
                sendString(111, -1, m_strScannerFW);
                break;
            } else if ((byte) CMD_DATA[CMD_TAG_INDICATION][0] == receivedKey[0]) {
                gLogger.putt("have DATA packet instead of STOP\n");
            }
            receivedKey = processCommonResponse();
        }
        if(!fResult)
            gLogger.putt("Response is FAIL\n");

        return fResult;
    }

    /**
     * Reads every available packet. An acknowledgement records its status. A tag indication is
     * parsed and posted. In single-read mode the first tag ends the search: progress is hidden,
     * the mode finished and a stop sent. That early return reports whether an acknowledgement came
     * before the tag, and packets still saved stay unread.
     */
    private boolean processStartSearchTagEpcResponse() {
        gLogger.putt("FS900Scanner.processStartSearchTagEpcResponse\n");
        boolean fResult = false;
        byte[] receivedKey = processCommonResponse();
        while(receivedKey != null) {
            //3. process data
            boolean bOK = ((byte) CMD_DATA[CMD_START_SEARCH_TAG_EPC][0] == receivedKey[0]);
            if (bOK) {
                gLogger.putt("Response is OK\n");
                fResult = true;
                m_bLastResponseStatus = receivedKey[2];
                gLogger.putt("response status: %d\n", m_bLastResponseStatus);
            } else if ((byte) CMD_DATA[CMD_TAG_INDICATION][0] == receivedKey[0]) {
                gLogger.putt("Got DATA!!!\n");
                parseData(receivedKey);
                postData(formatRfidData(m_baData));
                if (!m_bConstantRead) {
                    showProgress(false, null);

                    finishMode();
                    sendStopSearchTags();
                    return fResult;
                }
                fResult = true;
            }
            receivedKey = processCommonResponse();
        }
        gLogger.putt("Response is FAIL\n");

        return fResult;
    }

    /**
     * Same flow as the EPC search handler, but matching the TID search acknowledgement.
     */
    private boolean processStartSearchTagTidResponse() {
        gLogger.putt("FS900Scanner.processStartSearchTagTidResponse\n");
        boolean fResult = false;
        byte[] receivedKey = processCommonResponse();
        while(receivedKey != null) {
            //3. process data
            boolean bOK = ((byte) CMD_DATA[CMD_START_SEARCH_TAG_TID][0] == receivedKey[0]);
            if (bOK) {
                gLogger.putt("Response is OK\n");
                fResult = true;
                m_bLastResponseStatus = receivedKey[2];
                gLogger.putt("response status: %d\n", m_bLastResponseStatus);
            } else if ((byte) CMD_DATA[CMD_TAG_INDICATION][0] == receivedKey[0]) {
                gLogger.putt("Got DATA!!!\n");
                parseData(receivedKey);
                postData(formatRfidData(m_baData));
                if (!m_bConstantRead) {
                    showProgress(false, null);

                    finishMode();
                    sendStopSearchTags();
                    return fResult;
                }
                fResult = true;
             }
            receivedKey = processCommonResponse();
        }
        gLogger.putt("Response is FAIL\n");

        return fResult;
    }

    /**
     * Consumes packets until the stop acknowledgement arrives; tag indications seen first are
     * dropped without being posted. Returns false when the buffer runs out without one.
     */
    private boolean processStopSearchTagsResponse() {
        gLogger.putt("FS900Scanner.processStopSearchTagsResponse\n");
        boolean fResult = false;
        byte[] receivedKey = processCommonResponse();
        while(receivedKey != null) {
            //3. process data
            boolean bOK = ((byte) CMD_DATA[CMD_STOP_SEARCH_TAGS][0] == receivedKey[0]);
            if (bOK) {
                gLogger.putt("Response is OK\n");
                fResult = true;
                m_bLastResponseStatus = receivedKey[2];
                gLogger.putt("response status: %d\n", m_bLastResponseStatus);
                break;
            } else if ((byte) CMD_DATA[CMD_TAG_INDICATION][0] == receivedKey[0]) {
                gLogger.putt("have DATA packet instead of STOP\n");
            }
            receivedKey = processCommonResponse();
        }
        if(!fResult)
            gLogger.putt("Response is FAIL\n");

        return fResult;
    }

    /**
     * The tag length is the packet's length byte minus 14, and the tag starts at offset 4. A
     * length byte of 0x1A gives 12 bytes, at indexes 4-15, of a 28-byte packet. A negative length,
     * or one running past the packet, leaves m_baData empty.
     */
    public void parseData(byte[] receivedKey) {
        gLogger.putt("parse data\n");
        int iRSSILength = 0;//no rssi
        int iDataLength = (receivedKey[1] & 0xFF) - 14;
        m_baData = new ByteArrayBuffer(0);

        if (iDataLength < 0 || 4 + iRSSILength + iDataLength > receivedKey.length) {
            gLogger.putt("invalid data length: %d\n", iDataLength);
            return;
        }
        m_baData.append(receivedKey, 4 + iRSSILength, iDataLength);
    }

    /**
     * Always returns false; data arriving outside command mode is logged and not parsed.
     */
    @Override
    protected boolean parsePacket(ByteArrayBuffer data) {
        gLogger.putt("FS900Scanner.parsePacket: have data out of command mode.\n");
        boolean response = false;

        return response;
    }

    @Override
    protected boolean processCommandResponse(ByteArrayBuffer data) {
        // The base class result is what this method returns; the handlers below decide only what
        // to send next.
        boolean response = super.processCommandResponse(data);
        gLogger.putt("FS900Scanner.processCommandResponse\n");
        switch(m_iLastCmdSent) {
            case CMD_GET_PRODUCT_INFO:{
                if (processGetProductInfoResponse()) {
                    int iNextCommand = getNextCommand();
                    if (iNextCommand > -1) {
                        sendCommand(iNextCommand);
                    } else {
                        finishMode();
                    }
                }
                break;
            }

            // Unlike the product-info and stop cases, a successful search with no queued command
            // does not call finishMode.
            case CMD_START_SEARCH_TAG_EPC:{
                if (processStartSearchTagEpcResponse()) {
                    int iNextCommand = getNextCommand();
                    if (iNextCommand > -1) {
                        sendCommand(iNextCommand);
                    }
                }
                break;
            }
            case CMD_START_SEARCH_TAG_TID:{
                if (processStartSearchTagTidResponse()) {
                    int iNextCommand = getNextCommand();
                    if (iNextCommand > -1) {
                        sendCommand(iNextCommand);
                    }
                }
                break;
            }
            case CMD_STOP_SEARCH_TAGS:{
                if (processStopSearchTagsResponse()) {
                    int iNextCommand = getNextCommand();
                    if (iNextCommand > -1) {
                        sendCommand(iNextCommand);
                    } else {
                        finishMode();
                    }
                }
                break;
            }
            // Reader-name and other commands have no handler here, so their replies stay in
            // m_strSavedData.
            default:{
                break;
            }
        }
        return response;
    }

    @Override
    protected void sendCommand(int iCommand) {
        gLogger.putt("FS900Scanner.sendCommand\n");
        super.sendCommand(iCommand);
        // Example: the row C1 02 is sent as four bytes, the row followed by its CRC high byte then
        // low byte.
        int iCCSSum = calculateChecksum(CMD_DATA[iCommand]);
        byte[] pdata = new byte[CMD_DATA[iCommand].length + 2];

        int i = 0;
        for (; i < CMD_DATA[iCommand].length; i++) {
            pdata[i] = (byte)(CMD_DATA[iCommand][i]);
        }
        pdata[i++] = (byte)(iCCSSum >> 8 & 0xFF);
        pdata[i++] = (byte)(iCCSSum & 0xFF);

        sendData(pdata);
    }


    /**
     * Starts only from mode 0 and returns false otherwise. It drops queued commands and sets mode
     * 2 before the command goes out.
     */
    public boolean sendStartSearchTagsEPC() {
        gLogger.putt("FS900Scanner.sendStartSearchTagsEPC\n");
        boolean res = false;
        if (m_iMode == 0) {
            showProgress(true, STR_START_SEARCH_TAGS);

            m_lstCommands.clear();
            m_iMode = 2;
            sendCommand(CMD_START_SEARCH_TAG_EPC);
            res = true;
        } else
            gLogger.putt("already waiting for response\n");

        return res;
    }


    public boolean sendStartSearchTagsTID() {
        gLogger.putt("FS900Scanner.sendStartSearchTagsTID\n");
        boolean res = false;
        if (m_iMode == 0) {
            showProgress(true, STR_START_SEARCH_TAGS);

            m_lstCommands.clear();
            m_iMode = 2;
            sendCommand(CMD_START_SEARCH_TAG_TID);
            res = true;
        } else
            gLogger.putt("already waiting for response\n");

        return res;
    }

    /**
     * Runs in any mode and always returns true. After clearing the queue, it adds a product-info
     * request through putCommand whenever no firmware string has been read yet.
     */
    public boolean sendStopSearchTags() {
        gLogger.putt("FS900Scanner.sendStopSearchTags\n");
        boolean res = false;

        m_lstCommands.clear();
        m_iMode = 2;
        if(m_strScannerFW.length() == 0) {
            putCommand(CMD_GET_PRODUCT_INFO);
        }

        sendCommand(CMD_STOP_SEARCH_TAGS);

        res = true;

        return res;
    }

    @Override
    public void startConfig() {
        gLogger.putt("FS900Scanner.startConfig\n");
        super.startConfig();

        finishMode();
    }

    /**
     * Same reflected CRC-16 as the short[] overload, over the first iCount bytes only. Bytes are
     * masked to 0-255 so that negative values feed the same bits. iCount must not exceed
     * data.length.
     */
    public static final int calculateChecksum(byte[] data, int iCount) {
        int crc = 0x00;

// poly = 0x1021, init_crc = 0
        final int POLY = 0x8408;     //0x1021 mirrored

        int bitsRead = 0, bitsCalc = 0;
        int iByte;
        for (int i = 0; i < iCount; i++) {
            iByte = data[i] & 0xFF;
            for (int bitsDone = 0; bitsDone < 8; bitsDone++) {
                bitsRead = iByte % 2;
                bitsCalc = crc % 2;
                crc /= 2;
                if (bitsRead != bitsCalc) {
                    crc = 0xFFFF & (crc ^ POLY);
                }
                iByte /= 2;
            }
        }
        return crc;
    }


}
