/*
 * Drives a UHF RFID reader over a text protocol whose frames start with "$:", carry two hex length
 * characters and end in CR LF. The class builds command frames and parses the replies. Commands
 * are queued through the base class with putCommand and sent with sendCommand.
 * processCommandResponse matches each reply to m_iLastCmdSent and, on success, sends the next
 * queued command or calls finishMode. Tag reads arriving outside a command go through parsePacket,
 * which extracts the EPC and then either posts it or starts a TID, user-data, write or lock step.
 * The frames live in the static CMD_DATA table, which several methods patch in place or replace,
 * so every instance sees the last values written.
 */
package com.garrobex.scanners;

import org.apache.http.util.ByteArrayBuffer;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class ScanfobUHFScanner extends RfidScanner {
    /**
     * Holds the last frame cut from m_strSavedData, from its prefix up to but not including the
     * line end. formatData output is also stored here before posting.
     */
    String m_strResponse = "";
    /**
     * EPC of the latest tag. The four PC characters are removed when TID or user data is also
     * posted.
     */
    String m_strLatestEPC = "";
    /**
     * EPC text as received, with the PC included when the reader sends it. This value is the tag
     * address for the follow-up user-data reads.
     */
    String m_strLatestPC_EPC = "";
    /**
     * User data collected across one or more CMD_READ_DATA replies. It is cleared once the last
     * part has been delivered.
     */
    String m_strLatestUD = "";
    /**
     * TID taken from the latest successful CMD_READ_TID reply.
     */
    String m_strLatestTID = "";
    ByteArrayBuffer m_baData = null;
    /**
     * Mode digit read from a CMD_GET_MODE reply. It is left unchanged when the digit fails to
     * decode.
     */
    private int m_iCurrentMode = 0;
    /**
     * sendStartTriggerHF sends the 15693 trigger when this is 1 and the 14443 trigger otherwise,
     * so the default of 8 selects 14443.
     */
    protected int m_ReaderMode = 8;
    /**
     * Parsed as hex from characters 6 and 7 of the last reply frame and reset to 0 by every
     * sendCommand. A nonzero value selects the error messages in processCommandResponse.
     */
    protected int m_iResponseCode = 0;
    /**
     * Written as two hex characters into the read and write frames, so it must stay within 0 to
     * 0xFF.
     */
    protected int m_iDataOffset = 0;
    /**
     * Set by writeUserData. The next tag read seen by parsePacket starts the write, and
     * prepareWriteUserData clears the flag.
     */
    protected boolean m_bWriteUserData = false;
    /**
     * Set by lockTag. The next tag read seen by parsePacket calls prepareWriteTagPassword, which
     * clears the flag.
     */
    protected boolean m_bWritTagPassword = false;
    /**
     * Tag id placed in the write, lock and explicit user-data read frames.
     */
    protected String m_strTag = "";
    protected String m_strNewTagId = "";
    /**
     * Turned into ISO-8859-1 bytes and cut down by fitHeaderLength before it is placed in the
     * write frame.
     */
    protected String m_strUserData = "";
    protected String payload = "";// just for lock tag command
    protected byte m_bAFI = 0;
    /**
     * Copied into byte 11 of both read-mode frames: '0' when on and '1' when off.
     */
    protected boolean m_bBeep = true;
    protected boolean m_bWriteID = false; /* flag to indicate that we in
     * process of write id command execution */
    protected int m_iDataLength = 4;
    /**
     * Offset used for a further CMD_READ_DATA part when iOveralBankNumToRead is still positive
     * after a reply.
     */
    int lastReadBlock = 0;
    /**
     * Checked after each user-data reply, where a positive value queues another read part.
     * makeReadUserDataCommand resets it to 0.
     */
    int iOveralBankNumToRead = 0;


    /********************
     * Commands section *
     ********************/
    protected static final byte CMD_SET_CONSTANT_READ = 1;
    /**
     * Each command number is both a row index into CMD_DATA and the value compared with
     * m_iLastCmdSent, so the numbering must match the row order of the table.
     */
    protected static final byte CMD_SET_SINGLE_READ = 2;
    protected static final byte CMD_GET_MODE = 3;
    protected static final byte CMD_START_TRIGGER_15693HF = 4;
    protected static final byte CMD_START_TRIGGER_14443HF = 5;
    protected static final byte CMD_START_TRIGGER_UHF = 6;
    protected static final byte CMD_SET_ISO14443 = 7;
    protected static final byte CMD_SET_ISO15693 = 8;
    protected static final byte CMD_READ_DATA = 9;
    protected static final byte CMD_READ_TID = 10;
    protected static final byte CMD_SET_POWER = 11;
    protected static final byte CMD_SET_AUTOOFF = 12;
    protected static final byte CMD_WRITE_ID = 13;
    protected static final byte CMD_WRITE_USER_DATA = 14;
    protected static final byte CMD_SET_SINGLE_READ_EPC = 15;
    protected static final byte CMD_LOCK_TAG = 16;
    protected static final byte CMD_SET_REGISTER = 17;
    protected static final byte CMD_INVENTORY14443 = 18;
    /**
     * Rows are ASCII frames indexed by command number. Row 0 is empty so that the numbering can
     * start at 1. The READ_DATA and READ_TID rows hold only the header until the make methods
     * replace them. The WRITE_USER_DATA and LOCK_TAG rows are empty because sendCommand builds
     * those frames itself. Setters overwrite the following bytes in place: 11 through 13 and 16
     * through 19 of the read-mode rows, and 8 and 9 of the power row.
     */
    protected static byte[][] CMD_DATA =
            {
                    {}, //NOT USED .. AS NORMAL COMMAND NUMBERING STARTS FROM 1
                    {'$', ':', '1', '2', '0', '0', '0', 'E', '0', '1', '0', '0', '0', '1', '0', '0', '0', '4', '0', '5',
                            0x0D, 0x0A}, //CMD_SET_CONSTANT_READ
                    {'$', ':', '1', '2', '0', '0', '0', 'E', '0', '2', '0', '0', '0', '2', '0', '0', '0', '4', '0', '5',
                            0x0D, 0x0A}, //CMD_SET_SINGLE_READ
                    {'$', ':', '0', '6', '0', '0', '0', 'E', 0x0D, 0x0A}, //CMD_GET_MODE
                    {'$', ':', '0', '8', '0', '0', '2', '1', '0', '5', 0x0D, 0x0A}, //CMD_START_TRIGGER_15693HF
                    {'$', ':', '0', '8', '0', '0', '3', '1', '0', '8', 0x0D, 0x0A}, //CMD_START_TRIGGER_14443HF
                    {'$', ':', '0', '8', '0', '0', '1', '1', '0', '5', 0x0D, 0x0A}, //CMD_START_TRIGGER_UHF
                    {'$', ':', '0', '8', '0', '0', '0', 'F', '0', '2', 0x0D, 0x0A}, //CMD_SET_ISO14443
                    {'$', ':', '0', '8', '0', '0', '0', 'F', '0', '1', 0x0D, 0x0A}, //CMD_SET_ISO15693
                    {'$', ':'}, //CMD_READ_DATA
                    {'$', ':'}, //CMD_READ_TID
                    {'$', ':', '0', 'A', '0', '0', '1', 'F', '0', '1', '0', '0', 0x0D, 0x0A}, //CMD_SET_POWER - $:0A001FPP
                    {'$', ':', '0', 'A', '0', '0', '0', 'D', 'F', 'D', '1', 'F', 0x0D, 0x0A}, //CMD_SET_AUTOOFF - $:0A000DTTTT
                    {'$', ':', '2', '4', '0', '0', '1', '2', '0', '5'}, //CMD_WRITE_ID
                    {}, //CMD_WRITE_USER_DATA
                    {'$', ':', '1', '2', '0', '0', '0', 'E', '0', '2', '0', '1', '0', '1', '0', '0', '0', '4', '0', '4',
                            0x0D, 0x0A}, // CMD_SET_SINGLE_READ_EPC
                    {}, //CMD_LOCK_TAG
                    {'$', ':', '0', 'C', '0', '0', '2', 'E', 'F', 'B', '0', '2', '0', '0', 0x0D, 0x0A}, //CMD_SET_REGISTER
                    {'$', ':', '0', '8', '0', '0', '3', '1', '0', '5', 0x0D, 0x0A}, //CMD_INVENTORY14443
            };

    ScanfobUHFScanner(String strDeviceName, String strDeviceAddress, ScannerCallbacks scannerCallbacks, int
            iPostingFormat) {
        super(strDeviceName, strDeviceAddress, scannerCallbacks, iPostingFormat);
        // Fixed values for this reader type, handed to the base class fields that its shared
        // parsing code reads.
        m_iScannerType = 6;
        m_iStartByte = 0;
        m_iActionByte = 13;
        m_iEpcOffset = 4;
        ScannerHandler.gLogger.putt("ScanfobUHF scanner object created\n");
    }

    /**
     * Turns a reply code into the text used in failure toasts. Codes are grouped as plain read
     * results, results of inventories started by an input, and general errors. Any value not
     * listed gives "Unknown error".
     */
    private String ParseResponseCode(int iCode) {
        String strErrorDescr = "";
        switch (iCode) {
            //Standard read codes
            case 0x00:
                strErrorDescr = "Successful operation";
                break;
            case 0x01:
                strErrorDescr = "Location or memory bank not present";
                break;
            case 0x02:
                strErrorDescr = "Locked memory bank";
                break;
            case 0x03:
                strErrorDescr = "Inventory error";
                break;

            //Constant read codes
            case 0x10:
                strErrorDescr = "INVENTORY started by input1, successful operation";
                break;
            case 0x13:
                strErrorDescr = "INVENTORY started by input1, error retuned";
                break;
            case 0x1D:
                strErrorDescr = "INVENTORY started by input1, timeout returned";
                break;
            case 0x20:
                strErrorDescr = "INVENTORY started by input2, successful operation";
                break;
            case 0x23:
                strErrorDescr = "INVENTORY started by input2, error returned";
                break;
            case 0x2D:
                strErrorDescr = "INVENTORY started by input2, timeout returned";
                break;

            //Error codes
            case 0x0C:
                strErrorDescr = "Invalid parameter";
                break;
            case 0x0D:
                strErrorDescr = "Timeout";
                break;
            case 0x0E:
                strErrorDescr = "Command not implemented";
                break;
            case 0x0F:
                strErrorDescr = "Command not valid or incorrect formatting";
                break;
            default:
                strErrorDescr = "Unknown error";
                break;
        }
        return strErrorDescr;
    }

    /**
     * Builds "$:", the length, "00120A", the id and the static tail "0000" with CR LF. The length
     * counts every byte after the two length characters. For example, "ABC" is padded to "0ABC",
     * giving 4 + 6 + 6 = 16, so the frame is "$:1000120A0ABC0000" plus CR LF. A null id returns
     * null without building a frame.
     */
    protected static byte[] makeWriteIdCommand(String strTagId) {
        ScannerHandler.gLogger.putt("ScanfobUHFScanner.makeWriteIdCommand (%s)\n", strTagId);
        if (strTagId == null) {
            return null;
        }

        //Execute command
        byte[] arrBytes1 = {'0','0','0','0',0x0d,0x0a};
        byte[] arrBytes2 = {'0','0','1','2','0','A'};
        // Pads an odd number of hex characters with a leading '0' so the id covers whole bytes.
        if (strTagId.length() % 2 == 1) {
            strTagId = "0" + strTagId;
        }
        int iLength = strTagId.length() + arrBytes2.length + arrBytes1.length;
        ScannerHandler.gLogger.putt("tag length: %d\n", strTagId.length());
        // Pads to whole 16-bit words. Six characters are three bytes, which is odd, so "00" is
        // prefixed and the length grows by 2: "123456" becomes "00123456" and the length becomes 6
        // + 6 + 6 + 2 = 20, written as "14".
        if (strTagId.length() / 2 % 2 == 1) {
            iLength += 2; // add one word for correct length
            strTagId = "00" + strTagId; // add to EPC control data 00, used as zero word in data
        }
        ScannerHandler.gLogger.putt("frame (%d)\n", iLength);

        // Printed as at least two uppercase hex digits, so the frame stays well formed only while
        // the length fits in 0xFF.
        String strHexString = String.format("%02X", iLength);
        ByteArrayBuffer baTrueResponse = new ByteArrayBuffer(0);
        baTrueResponse.append((byte) 0x24); baTrueResponse.append((byte) 0x3a); // command header "$:"
        baTrueResponse.append(strHexString.getBytes(), 0, strHexString.length()); // put command length
        baTrueResponse.append(arrBytes2, 0, arrBytes2.length); // put static start
        baTrueResponse.append(strTagId.getBytes(), 0, strTagId.length()); // put tag id
        baTrueResponse.append(arrBytes1, 0, arrBytes1.length); // put static end
        return baTrueResponse.toByteArray();
    }

    /**
     * Reads the mode from the single character at index 9 of a GET_MODE reply. It returns the
     * result of processStandardResponse even when the mode cannot be decoded.
     */
    private boolean processGetModeCommand() {
        boolean bRes = false;
        bRes = processStandardResponse("$:");
        // The reply must be longer than 10 characters before index 9 is read. Integer.decode
        // accepts only a decimal digit there, so a hex letter is logged and m_iCurrentMode keeps
        // its old value.
        if (bRes && m_strResponse.length() > 10) {
            String strMode = m_strResponse.substring(9, 10);
            try {
                m_iCurrentMode = Integer.decode(strMode);
                ScannerHandler.gLogger.putt("ScanfobUHF GetMode. CurrentMode: %d\n", m_iCurrentMode);
            } catch (NumberFormatException ex) {
                ScannerHandler.gLogger.putt("ScanfobUHF bad GetMode: %s\n", strMode);
            }
        } else {
            ScannerHandler.gLogger.putt("ScanfobUHF bad GetMode response\n");
        }

        return bRes;
    }

    /**
     * This function will parse response to CMD_READ_DATA and CMD_READ_TID
     *
     * @return True if all right
     */
    private boolean processReadUserDataCommand() {
        ScannerHandler.gLogger.putt("ScanfobUHF processReadUserDataCommand\n");
        boolean bRet = false;
        String strUData = "";
        // processStandardResponse runs first, so a frame is consumed from m_strSavedData even when
        // the discovery check below then returns false.
        bRet = processStandardResponse("$:");

        // A reply containing "$:0800" is treated as a discovery packet and reported as a failed
        // read, whatever the frame parse returned.
        if (m_strResponse.contains("$:0800")) {
            ScannerHandler.gLogger.putt("ScanfobUHF discovery packet detected. interrupt\n");
            return false;
        }

        if (bRet) {
            strUData = m_strResponse;
            ScannerHandler.gLogger.putt("ScanfobUHF user's data : %s\n", strUData);
            // After "$:", characters +2 and +3 are the low length byte and +4 and +5 the high
            // byte. For example, "$:0E0000AABB" gives "000E" = 14, read code "00" and data "AABB".
            int indexUD = strUData.indexOf("$:");
            int indexMSB = indexUD + 4;
            int indexLSB = indexUD + 6;
            String strMSB = strUData.substring(indexMSB, indexLSB );
            String strLSB = strUData.substring(indexUD + 2, indexMSB);
            //package length is sent as two bytes, low byte first
            int iUDLength = Integer.parseInt(strMSB + strLSB, 16);
            ScannerHandler.gLogger.putt("ScanfobUHF user's data length: %d\n", iUDLength);

            // Characters 6 and 7 are the same ones processStandardResponse parsed into
            // m_iResponseCode, so callers can check that field for the same code.
            int iIndexReadCode = indexUD + 8;
            int iReadCode = Integer.parseInt(strUData.substring(indexLSB, iIndexReadCode), 16);
            ScannerHandler.gLogger.putt("ScanfobUHF data read code: %02X\n", iReadCode);

            // Only a read code of 0 counts as success. The data after the code then becomes
            // m_strTrueData. Any other code makes the method return false.
            if (iReadCode == 0) {
                ScannerHandler.gLogger.putt("ScanfobUHF data read success\n");
                m_strTrueData = m_strResponse.substring(iIndexReadCode);
            } else {
                ScannerHandler.gLogger.putt("ScanfobUHF data read fail (%02X)\n", iReadCode);
                bRet = false;
            }
        }

        return bRet;
    }

    /**
     * Any frame starting with "$:" is accepted as the reply to a read-mode command.
     */
    private boolean processSetModeCommand() {
        return processStandardResponse("$:");
    }

    /**
     * Trigger replies must contain "$:0800". Text before it is dropped.
     */
    private boolean processStartTriggerCommand() {
        return processStandardResponse("$:0800");
    }

    /**
     * Cuts the reply to a write-id command from m_strSavedData. Unlike processStandardResponse, it
     * has no minimum frame length, looks for "$:06" anywhere in the buffer, and logs a bad hex
     * code instead of throwing.
     */
    private boolean processWriteIdCommand() {
        ScannerHandler.gLogger.putt("ScanfobUHF processWriteIdCommand\n");
        boolean bRet = false;
        String strSavedData = "";
        strSavedData = new String(m_strSavedData.toByteArray());
        int iAtPos = strSavedData.indexOf("$:06");
        int iEndPos = strSavedData.indexOf("\r\n");

        // Falls back to a bare CR when no CR LF pair is in the buffer yet.
        if (iEndPos == -1) {
            iEndPos = strSavedData.indexOf("\r");
        } else if (iEndPos == -1) {
            iEndPos = strSavedData.indexOf("\n");
        }
        ScannerHandler.gLogger.putt("'%s' L=%d iAtPos=%d, iEndPos=%d\n", strSavedData, strSavedData.length(), iAtPos, iEndPos);
        // Requires the prefix, a line end after it, and a line end within the buffer before the
        // frame is accepted.
        if (iAtPos >= 0 && iEndPos > 0 && iEndPos >= iAtPos && iEndPos <= strSavedData.length()) {
            bRet = true;
            ScannerHandler.gLogger.putt("ScanfobUHF response is OK\n");
            m_strResponse = strSavedData.substring(iAtPos, iEndPos);
            String strResCode = m_strResponse.substring(6, 8);
            ScannerHandler.gLogger.putt("ScanfobUHF response code: %s\n", strResCode);
            try {
                m_iResponseCode = Integer.parseInt(strResCode, 16);
            } catch (NumberFormatException ex) {
                ScannerHandler.gLogger.putt("unable to convert HEX value %s: %s\n", strResCode,
                        ex.toString());
            }
            String strRest = "";
            //процессим конец пакета и детект новых тегов
            if (strSavedData.length() > iEndPos + 1) {
                strRest = strSavedData.substring(iEndPos + 2);
            }
            m_strSavedData.clear();
            m_strSavedData.append(strRest.getBytes(), 0, strRest.length());
        }
        return bRet;
    }

    /**
     * Joins EPC, TID and user data in that order, separated by m_strDelimiter, and pushes each
     * formatted value with MgapPushVariable. When the user-data format is entry 4 of
     * USER_DATA_POSTING_FORMAT_LIST, the NDEF message is posted instead and the method returns "",
     * so callers post nothing. The EPC and TID variables have already been pushed by then.
     */
    protected String formatData() {
        ScannerHandler.gLogger.putt("ScanfobUHFScanner.formatData: m_bEpcPost=%B, m_bTidPost=%B , m_bUserDataPost=%B\n", m_bEpcPost, m_bTidPost, m_bUserDataPost);
        String strData = "";
        if (m_bEpcPost) {
            String id = RfidScanner.formatEPC_TID_CSNData(m_strLatestEPC, m_strEpcPostingFormat, scan_params.byteOrderPost);
            MgapPushVariable("EPC", id);
            strData = id;
        }
        if (m_bTidPost) {
            String tid = RfidScanner.formatEPC_TID_CSNData(m_strLatestTID, m_strTidPostingFormat, scan_params.byteOrderPost);
            MgapPushVariable("TID", tid);
            if (strData.length() > 0) {
                strData += m_strDelimiter;
            }
            strData += tid;
        }

        if (m_bUserDataPost) {
            if (!m_strUserDataPostingFormat.contentEquals(Constants.USER_DATA_POSTING_FORMAT_LIST[4])) {
                String ud = RfidScanner.formatUserData(m_strLatestUD, m_strUserDataPostingFormat);
                MgapPushVariable("UserData", ud);
                if (strData.length() > 0) {
                    strData += m_strDelimiter;
                }
                strData += ud;
            } else {
                //scanner callback function to post NDEF message construction from user data
                postNDEFDataMessage(formatNDEFMessageUserData(m_strLatestUD, m_iScannerType));
                return "";
            }
        }
        return strData;
    }

    /**
     * Splits on CR LF. String.split drops trailing empty strings, so a buffer ending in CR LF
     * yields just its lines. At least two lines are needed, and the last must start with
     * "$:080000". The EPC is the first line from character 10 onward, so "$:0123456789AB" gives
     * "89AB". Otherwise "" is returned.
     */
    protected String getEPCData(String strData) {
        String strEPC = "";
        String lines[] = strData.split("\r\n");
        if (lines != null && lines.length > 1) {
            String last = lines[lines.length - 1];
            if (last.startsWith("$:080000")) {
                strEPC = lines[0].substring(10);
                strEPC = strEPC.replace("\r\n", "");
                if (!isCurGenuine) {
                    ScannerHandler.gLogger.putt("detected EPC: %s\n", "Unlicensed SDM.");
                } else {
                    ScannerHandler.gLogger.putt("detected EPC: %s\n", strEPC);
                }
            }
        }
        return strEPC;
    }

    /**
     * Stores the payload and sets the lock flag, so the next tag read in parsePacket queues
     * CMD_LOCK_TAG for that tag. It also clears pending commands, sets bytes 12 and 13 of the
     * constant-read frame to "01", and sends that frame.
     */
    public void lockTag(String payload) {
        ScannerHandler.gLogger.putt("ScanfobUHFScanner.killTag payload: %s\n", payload);
        this.payload = payload;
        m_bWritTagPassword = true;
        m_iMode = 7;
        m_lstCommands.clear();

        byte[] arrCmd = CMD_DATA[CMD_SET_CONSTANT_READ];
        arrCmd[12] = '0';
        arrCmd[13] = '1';
        sendCommand(CMD_SET_CONSTANT_READ);
    }

    /**
     * Frame layout: "$:", the length, "001508", the tag, the payload, then CR LF. The length is
     * tag + payload + 8, which covers the six fixed characters and the line end. For example, an
     * 8-character tag with a 10-character payload gives 26 ("1A") and a 30-byte array. The sizes
     * assume one byte per character.
     */
    protected byte[] makeLockTagCommand(String strTag, String payload) {
        int iLength = strTag.length() + 8 + payload.length();
        ScannerHandler.gLogger.putt("ScanfobUHF makeKillTagCommand frame length: (%d) payload : %s\n",iLength, payload);
        String strHexString = String.format("%02X", iLength);
        byte[] lock_tag_command = new byte[4 + iLength];
        ScannerHandler.gLogger.putt("ScanfobUHF frame length: %d\n", iLength);
        lock_tag_command[0] = '$';
        lock_tag_command[1] = ':';
        lock_tag_command[2] = (byte) (strHexString.charAt(0));
        lock_tag_command[3] = (byte) (strHexString.charAt(1));
        lock_tag_command[4] = '0';
        lock_tag_command[5] = '0';
        lock_tag_command[6] = '1';
        lock_tag_command[7] = '5';
        lock_tag_command[8] = '0';
        lock_tag_command[9] = '8';
        System.arraycopy(strTag.getBytes(), 0, lock_tag_command, 10, strTag.length());
        System.arraycopy(payload.getBytes(), 0, lock_tag_command, 10 + strTag.length(), payload.length());
        lock_tag_command[lock_tag_command.length - 2] = 0x0D;
        lock_tag_command[lock_tag_command.length - 1] = 0x0A;
        return lock_tag_command;
    }

    /**
     * Replaces the READ_TID row with "$:", the length, "001308", the tag text, "0200", "06", then
     * CR LF. The length is data + 14, so 28 characters of tag text give 42 ("2A"). This variant is
     * the one parsePacket selects.
     */
    protected void makeReadFullTIDCommand(String strTrueData) {
        int iTidBOffsetType = 0x06;
        String strHexString = String.format("%02X", iTidBOffsetType);
        //Remove header
        strTrueData = strTrueData.replace("$:", "");
        //Remove tailer
        strTrueData = strTrueData.replace("\r", "");
        int iLength = strTrueData.length() + 14;
        ScannerHandler.gLogger.putt("ScanfobUHFScanner.makeReadFullTIDCommand: %s\n", strTrueData);
        String strCmd = "$:" + String.format("%02X", iLength) + "001308" + strTrueData + "0200" + strHexString + "\r\n";
        CMD_DATA[CMD_READ_TID] = strCmd.getBytes();
    }

    /**
     * Same frame as makeReadFullTIDCommand, but with final field "02".
     */
    protected void makeReadTIDCommand(String strTrueData) {
        int iTidBOffsetType = 0x02;
        String strHexString = String.format("%02X", iTidBOffsetType );
        //Remove header
        strTrueData = strTrueData.replace("$:", "");
        //Remove tailer
        strTrueData = strTrueData.replace("\r", "");
        int iLength = strTrueData.length() + 14;
        ScannerHandler.gLogger.putt("ScanfobUHFScanner.makeReadTIDCommand: %s\n", strTrueData);
        String strCmd = "$:" + String.format("%02X", iLength) + "001308" + strTrueData + "0200" + strHexString + "\r\n";
        CMD_DATA[CMD_READ_TID] = strCmd.getBytes();
    }

    /**
     * Same frame layout, but with "0202" in place of "0200" and a final field of "04".
     */
    protected void makeReadUTIDUCommand(String strTrueData) {
        int iTidBOffsetType = 0x04;
        String strHexString = String.format("%02X", iTidBOffsetType);
        //Remove header
        strTrueData = strTrueData.replace("$:", "");
        //Remove tailer
        strTrueData = strTrueData.replace("\r", "");
        int iLength = strTrueData.length() + 14;
        ScannerHandler.gLogger.putt("ScanfobUHFScanner.makeReadUTIDUCommand: %s\n", strTrueData);
        String strCmd = "$:" + String.format("%02X", iLength) + "001308" + strTrueData  + "0202" + strHexString + "\r\n";
        CMD_DATA[CMD_READ_TID] = strCmd.getBytes();
    }

    /**
     * Builds "$:", the length (tag + 14), "001315", the tag, "03", the offset and a count, then CR
     * LF. The frame is stored in the READ_DATA row as well as returned, because sendCommand sends
     * that row for CMD_READ_DATA.
     */
    protected byte[] makeReadUserDataCommand(int iOffset, int iBlockNum, String strTag) {
        ScannerHandler.gLogger.putt("ScanfobUHF makeReadUserDataCommand for tag %s at pos %d with length %d\n", strTag, iOffset, iBlockNum);

        int iLength = strTag.length() + 14;
        int iAskedLength = iBlockNum;
        // The block count is rounded up to a multiple of 4 and then halved again: 5 gives (4 / 4 +
        // 1) * 2 = 4, 8 gives 4, and 1 gives 2. A count of 0 also gives 2, because Java integer
        // division truncates -1 / 4 to 0.
        int iBankNum = ((iAskedLength - 1) / 4 + 1) * 2;

        // Capped so that the count fits the two hex characters reserved for it.
        if (iBankNum > 255) {
            iBankNum = 255;
        }

        String strHexString = String.format("%02X", iLength);
        String strBankNum = String.format("%02X", iBankNum);
        ScannerHandler.gLogger.putt("ScanfobUHF makeReadUserDataCommand strBankNum= %s\n", strBankNum );
        iOveralBankNumToRead = 0;

        // The offset is expected to fit in two hex digits. Only characters 0 and 1 of the
        // formatted text are copied.
        String strHexOffset = String.format("%02X", iOffset);
        byte[] read_userData_Command = new byte[4 + iLength];
        read_userData_Command[0] = '$';
        read_userData_Command[1] = ':';
        read_userData_Command[2] = (byte) strHexString.charAt(0);
        read_userData_Command[3] = (byte) strHexString.charAt(1);
        read_userData_Command[4] = '0';
        read_userData_Command[5] = '0';
        read_userData_Command[6] = '1';
        read_userData_Command[7] = '3';
        read_userData_Command[8] = '1';
        read_userData_Command[9] = '5';
        System.arraycopy(strTag.getBytes(), 0, read_userData_Command, 10, strTag.length());
        read_userData_Command[10 + strTag.length()] = '0';
        read_userData_Command[11 + strTag.length()] = '3';
        read_userData_Command[12 + strTag.length()] = (byte) strHexOffset.charAt(0); /*bank offset*/
        read_userData_Command[13 + strTag.length()] = (byte) strHexOffset.charAt(1); /*bank offset*/
        read_userData_Command[14 + strTag.length()] = (byte) strBankNum.charAt(0);
        read_userData_Command[15 + strTag.length()] = (byte) strBankNum.charAt(1);
        read_userData_Command[read_userData_Command.length - 2] = 0x0D;
        read_userData_Command[read_userData_Command.length - 1] = 0x0A;
        CMD_DATA[CMD_READ_DATA] = read_userData_Command;
        return read_userData_Command;
    }

    /**
     * Uses the same layout as the read frame, with command "001415", followed by the data text and
     * CR LF. The length is tag + 14 + data characters.
     */
    protected byte[] makeWriteUserDataCommand(String strTag, String strUserData, int iOffset) {
        // ISO-8859-1 maps each character to one byte. fitHeaderLength then trims the bytes so that
        // the length header still fits two hex digits.
        byte[] userDataBytes = fitHeaderLength(strUserData.getBytes(StandardCharsets.ISO_8859_1), strTag);
        int iStrUserDataLength = userDataBytes.length;
        byte[] write_userData_Command;
        String strUData = RfidScanner.arrayToString(userDataBytes, iStrUserDataLength);
        ScannerHandler.gLogger.putt("ScanfobUHF.makeWriteUserDataCommand: %s\n", strUData);
        int iLength = strTag.length() + 14 + strUData.length();
        // Counts four data characters per unit, rounding up: 10 characters give (9 / 4) + 1 = 3,
        // written as "03".
        int iSize = ((strUData.length() - 1) / 4 + 1);
        int iPcLength = strTag.length()*2; //byte length in hex format
        ScannerHandler.gLogger.putt("ScanfobUHF makeWriteUserDataCommand: %s (%d)\n", strUData, strUData.length());
        ScannerHandler.gLogger.putt("ScanfobUHF bank num: %d\n", iSize);
        String strPc = String.format("%02X00", iPcLength);
        String strHexString = String.format("%02X", iLength);
        String strBankNum = String.format("%02X", iSize);
        String strHexOffset = String.format("%02X", iOffset);
        write_userData_Command = new byte[4 + iLength];
        ScannerHandler.gLogger.putt("ScanfobUHF PC: %s\n", strPc);
        ScannerHandler.gLogger.putt("ScanfobUHF frame length: %d\n", iLength);

        write_userData_Command[0] = '$';
        write_userData_Command[1] = ':';
        write_userData_Command[2] = (byte) strHexString.charAt(0);
        write_userData_Command[3] = (byte) strHexString.charAt(1);
        write_userData_Command[4] = '0'; write_userData_Command[5] = '0'; write_userData_Command[6] = '1'; write_userData_Command[7] = '4'; /*command code*/
        write_userData_Command[8] = '1'; write_userData_Command[9] = '5';

        System.arraycopy(strTag.getBytes(), 0, write_userData_Command, 10, strTag.length());

        write_userData_Command[10 + strTag.length()] = '0'; /*Bank ID*/
        write_userData_Command[11 + strTag.length()] = '3'; /*Bank ID*/
        write_userData_Command[12 + strTag.length()] = (byte) strHexOffset.charAt(0); /*data offset*/
        write_userData_Command[13 + strTag.length()] = (byte) strHexOffset.charAt(1); /*offset*/
        write_userData_Command[14 + strTag.length()] = (byte) strBankNum.charAt(0); /*Bank data length*/
        write_userData_Command[15 + strTag.length()] = (byte) strBankNum.charAt(1); /*Bank data length*/
        System.arraycopy(strUData.getBytes(), 0, write_userData_Command, 16 + strTag.length(), strUData.length());
        write_userData_Command[write_userData_Command.length - 2] = 0x0D;
        write_userData_Command[write_userData_Command.length - 1] = 0x0A;
        return write_userData_Command;
    }

    // the data that a two-hex-character header length (data as hex, tag and 14) can describe
    protected static byte[] fitHeaderLength(byte[] data, String strTag) {
        // Two characters are allowed per byte. With a 24-character tag, (255 - 14 - 24) / 2 = 108
        // bytes, so the frame length is at most 24 + 14 + 216 = 254.
        int iMaxDataBytes = (0xFF - 14 - strTag.length()) / 2;
        return data.length > iMaxDataBytes ? Arrays.copyOf(data, iMaxDataBytes) : data;
    }

    /**
     * Handles tag data that arrives while no command is in flight. The base class parses the
     * buffer first. This method then extracts the EPC and picks the next step in this order: a
     * pending user-data write, a pending lock, a TID read, a user-data read, or posting the data.
     * It returns false for the follow-up steps and for any data received while a command reply is
     * expected.
     */
    @Override
    protected boolean parsePacket(ByteArrayBuffer baData) {
        if (baData.length() < 3) {
            return false;
        }

        ScannerHandler.gLogger.putt("ScanfobUHFScanner.parsePacket\n");
        boolean bRet = false;
        byte[] bytes = baData.toByteArray();
        // A single leading 0x7F byte is dropped before parsing. 0x7F is positive, so the byte
        // compares equal after the widening cast.
        if ((short) bytes[0] == 0x7F ) { /*leading 0x7F byte is skipped*/
            ScannerHandler.gLogger.putt("ScanfobUHF 0x7F found!\n");
            baData.clear();
            baData.append(bytes, 1, bytes.length -1);
        }

        // A nonzero m_iLastCmdSent means a reply is awaited. Tag data arriving then is thrown
        // away, together with the saved buffer.
        if (m_iLastCmdSent != 0) {
            ScannerHandler.gLogger.putt("We are in command process mode. interrupt new data\n");
            m_strTrueData = "";
            m_strSavedData.clear();
            return bRet;
        }

        // The copy keeps the incoming length, which is tested after the base parse has run on
        // baData.
        ByteArrayBuffer baTmpCopy = new ByteArrayBuffer(baData.length());
        baTmpCopy.append(baData.toByteArray(), 0, baData.length());

        bRet = super.parsePacket(baData);
        if (bRet && (baTmpCopy.length() > 1 || m_strTrueData.length() > 0)) {
            if (m_strTrueData.contains("$:080000") && m_strTrueData.endsWith("\r\n")) {
                m_strTrueData = getEPCData(m_strTrueData);
            } else {
                ScannerHandler.gLogger.putt("no tag cnt info in packet\n");
            }
            // Checked before the line ends are removed. A value returned by getEPCData comes from
            // a split line with no CR LF, so it counts as incomplete.
            boolean bCompleteFrame = m_strTrueData.endsWith("\r\n");
            m_strTrueData = m_strTrueData.replace("\r\n", "");
            m_strLatestPC_EPC = m_strTrueData;
           /* PC part (4 chars) is stripped from EPC
            * when TID or user data are posted
            */

            if ((m_strLatestPC_EPC.length() > 4) && (m_bTidPost || m_bUserDataPost )) {
                m_strLatestEPC = m_strLatestPC_EPC.substring(4);
            } else {
                m_strLatestEPC = m_strLatestPC_EPC;
            }

            ScannerHandler.gLogger.putt("tid: %B, UD: %B, EPC: %B\n", m_bTidPost, m_bUserDataPost, m_bEpcPost);
            stopResponseTimer();

            // Pending writes and locks come before read follow-ups. Each branch replaces posting
            // with queued commands and returns false.
            if (m_bWriteUserData) {
                prepareWriteUserData();
                bRet = false;
            }
            else if (m_bWritTagPassword) {
                prepareWriteTagPassword();
                bRet = false;
            }
            else if (m_bTidPost) {
                // Argument 2 selects the makeReadFullTIDCommand frame.
                m_iMode = 8;
                prepareReadTID(2);
                showProgress(true, "Reading tag...");
                bRet = false;
            }
            else if (m_bUserDataPost) {
                m_iMode = 8;
                prepareReadUD();
                showProgress(true, "Reading tag...");
                bRet = false;
            }
            else {
                // In the plain posting branch, a complete frame still containing "$:", or a "$:06"
                // reply, is discarded rather than posted.
                if (m_strTrueData.contains("$:") && bCompleteFrame) {
                    m_baTrueData.clear();
                    m_strSavedData.clear();
                    m_strTrueData = "";
                } else if (m_strTrueData.startsWith("$:06")) {
                    m_baTrueData.clear();
                    m_strSavedData.clear();
                    m_strTrueData = "";
                } else {
                    if (m_strTrueData.startsWith("$:")) {
                        // Drops the first 14 characters when a raw frame header is still present.
                        m_strTrueData = m_strTrueData.substring((14)); //remove header
                    }
                    m_strTrueData = formatData();
                    if (m_strTrueData.length() > 0) {
                        postData(m_strTrueData);
                    }
                    m_baTrueData.clear();
                }
            }

            
            // When isCurGenuine is false, the log shows a fixed text in place of the tag data.
            if (!isCurGenuine) {
                ScannerHandler.gLogger.putt("parsed packet: %s\n", "Unlicensed SDM.");
            }
            else {
                ScannerHandler.gLogger.putt("parsed packet: %s\n", m_strTrueData);
                String strSavedData = new String(m_baTrueData.toByteArray());
                ScannerHandler.gLogger.putt("rest packet: %s\n", strSavedData);
            }
        }

        return bRet;
    }

    /**
     * Builds the READ_TID frame from m_strTrueData: 0 selects the short TID frame, 1 the UTIDU
     * frame and 2 the full frame. Any other value leaves the row unchanged. The frame is built
     * before m_strTrueData is reset. READ_TID is queued behind SET_SINGLE_READ, so it goes out
     * only after the mode reply succeeds.
     */
    void prepareReadTID(int iVal) {
        if (!isCurGenuine) {
            ScannerHandler.gLogger.putt("Try to read TID/UTIDU data for EPC: %s\n", "Unlicensed SDM.");
        } 
        else {
            ScannerHandler.gLogger.putt("Try to read TID/UTIDU data for EPC: %s\n", m_strTrueData);
        }
        switch(iVal) {
            case 0:
                makeReadTIDCommand(m_strTrueData);
                break;
            case 1:
                makeReadUTIDUCommand(m_strTrueData);
                break;
            case 2:
                makeReadFullTIDCommand(m_strTrueData);
                break;
            default:
                break;
        }

        m_baTrueData.clear();
        m_strSavedData.clear();
        m_strTrueData = "";//reset data
        // Sets bytes 12 and 13 of the single-read frame to "02" before it is sent below.
        byte[] arrCmd = CMD_DATA[CMD_SET_SINGLE_READ];
        arrCmd[12] = '0';
        arrCmd[13] = '2';
        m_iMode = 2;
        putCommand(CMD_READ_TID);
        sendCommand(CMD_SET_SINGLE_READ);
    }

    /**
     * Starts an automatic user-data read addressed by m_strLatestPC_EPC. For example, a user-data
     * size of 16 gives (15 / 2) + 1 = 8 blocks, and makeReadUserDataCommand turns that into a
     * count of 4. The read is queued to follow the single-read mode reply.
     */
    void prepareReadUD() {
        if (!isCurGenuine) {
            ScannerHandler.gLogger.putt("ScanfobUHF Try to read user's data for EPC: %s\n", "Unlicensed SDM.");
        } else {
            ScannerHandler.gLogger.putt("ScanfobUHF Try to read user's data for EPC: %s\n", m_strTrueData);
        }
        m_iMode = 2;
        byte[] arrCmd = CMD_DATA[CMD_SET_SINGLE_READ];
        arrCmd[12] = '0';
        arrCmd[13] = '2';
        m_iDataOffset = 0;
        m_iDataLength = m_iUserDataSize;
        int iBlockNum = (m_iDataLength - 1)/2 + 1;
        ScannerHandler.gLogger.putt("ScanfobUHF Try to read user's data offset = %s, m_iDataLength =%d, LatestEPC =%s\n", m_iDataOffset, m_iDataLength, m_strLatestPC_EPC);
        makeReadUserDataCommand(m_iDataOffset, iBlockNum, m_strLatestPC_EPC);
        m_baTrueData.clear();
        m_strSavedData.clear();
        m_strTrueData = "";//reset data
        putCommand(CMD_READ_DATA);
        sendCommand(CMD_SET_SINGLE_READ);
    }

    /**
     * Takes the tag id from m_strTrueData, skipping the first 10 characters when a "$:" header is
     * present. LOCK_TAG is queued and then SET_SINGLE_READ, after a SET_SINGLE_READ is sent first.
     * Clearing the flag stops the next tag read from starting another lock.
     */
    void prepareWriteTagPassword(){
        ScannerHandler.gLogger.putt("have tag, try to write kill pass\n");
        if (m_strTrueData.contains("$:")) {
            m_strTag = m_strTrueData.substring(10); //save old id
        } else {
            m_strTag = m_strTrueData; //save old id
        }
        m_iMode = 7;
        putCommand(CMD_LOCK_TAG);
        putCommand(CMD_SET_SINGLE_READ);
        sendCommand(CMD_SET_SINGLE_READ);
        m_strTrueData = ""; //reset data
        m_strSavedData.clear();
        m_bWritTagPassword = false;
    }

    /**
     * Saves the tag as m_strTag, queues WRITE_USER_DATA and then SET_SINGLE_READ, and sends
     * SET_SINGLE_READ with "02" first. The WRITE_USER_DATA reply handler later sets the frame back
     * to "01" before the queued single read is sent.
     */
    void prepareWriteUserData(){
        ScannerHandler.gLogger.putt("have tag, try to write user data\n");
        m_iMode = 6;
        byte[] arrCmd = CMD_DATA[CMD_SET_SINGLE_READ];
        arrCmd[12] = '0';
        arrCmd[13] = '2';
        m_strTag = m_strTrueData; //save old id
        putCommand(CMD_WRITE_USER_DATA);
        putCommand(CMD_SET_SINGLE_READ);
        sendCommand(CMD_SET_SINGLE_READ);
        m_strTrueData = ""; //reset data
        m_bWriteUserData = false;
    }

    /**
     * Handles the reply to m_iLastCmdSent after the base class has processed it. Each case
     * consumes one frame from m_strSavedData. When the case returns true, the next queued command
     * is sent, or finishMode runs if the queue is empty.
     */
    @Override
    protected boolean processCommandResponse(ByteArrayBuffer baData) {
        boolean bRet = super.processCommandResponse(baData);
        ScannerHandler.gLogger.putt("ScanfobUHFScanner.processCommandResponse: %d\n", m_iLastCmdSent);
        String strData = new String(baData.toByteArray());
        // A chunk with no "$:" at all is treated as tag data and handed to parsePacket instead.
        if (!strData.contains("$:")) {
            ScannerHandler.gLogger.putt("ScanfobUHF received data packet instead of response for command. quit.\n");
            bRet = parsePacket(baData);
            if (bRet) {
                postData(m_strTrueData);
            }
            return bRet;
        }

        //обрабатываем стандартные ответы в одной функции
        switch (m_iLastCmdSent)
        {
            // Read-mode replies accept any "$:" frame.
            case CMD_SET_CONSTANT_READ:
            case CMD_SET_SINGLE_READ:
            case CMD_SET_SINGLE_READ_EPC:
                bRet = processSetModeCommand();
                break;
            // Setting replies must carry the "$:0600" prefix.
            case CMD_SET_POWER:
            case CMD_SET_AUTOOFF:
            case CMD_SET_REGISTER:
                bRet = processStandardResponse("$:0600");
                break;
            case CMD_GET_MODE:
                bRet = processGetModeCommand();
                break;
            case CMD_START_TRIGGER_15693HF:
            case CMD_START_TRIGGER_14443HF:
                bRet = processStartTriggerCommand();
                break;
            case CMD_START_TRIGGER_UHF:
                bRet = processStartTriggerCommand();
                break;
            case CMD_SET_ISO14443:
            case CMD_SET_ISO15693:
                bRet = processStandardResponse("$:08000");
                break;
            // Appends each successful part to m_strLatestUD and queues another part while
            // iOveralBankNumToRead is positive. After the last part, an explicit read request is
            // answered through sendReadUserDataResponse; otherwise the data is formatted and
            // posted like a scan. The single-read output is then restored and constant read is
            // queued again if it is enabled.
            case CMD_READ_DATA:
                bRet = processReadUserDataCommand();
                if (bRet) {
                    m_strLatestUD += m_strTrueData;
                    if (!isCurGenuine) {
                        ScannerHandler.gLogger.putt("detected UD: %s\n", "Unlicensed SDM.");
                    } else {
                        ScannerHandler.gLogger.putt("detected UD: %s\n", m_strLatestUD);
                    }
                    if (iOveralBankNumToRead > 0) {// need to read one more part
                        makeReadUserDataCommand(lastReadBlock, iOveralBankNumToRead, m_strLatestPC_EPC);
                        putCommand(CMD_READ_DATA);
                    } else {
                        ScannerHandler.gLogger.putt("last part data received\n");
                        if (m_bUserDataReadCmd) {
                            ScannerHandler.gLogger.putt("PostingFormat: %s\n", m_strUserDataPostingFormat);
                            m_bUserDataReadCmd = false;
                            if (m_strUserDataPostingFormat.contentEquals(Constants.USER_DATA_POSTING_FORMAT_LIST[4])) {
                                //scanner callback function to post NDEF message construction from user data
                                postNDEFDataMessage(formatNDEFMessageUserData(m_strLatestUD, m_iScannerType));
                            } else {
                                String strFormat = m_strUserDataPostingFormat;
                                if (strFormat.equals(Constants.USER_DATA_POSTING_FORMAT_LIST[0])) {
                                    strFormat = Constants.USER_DATA_POSTING_FORMAT_LIST[2]; //change NON ASCII -> [hex]
                                }
                                sendReadUserDataResponse(0, RfidScanner.formatUserData(m_strLatestUD, strFormat));
                            }
                        }
                        else {
                            m_strResponse = formatData();
                            if (m_strResponse.length() > 0) {
                                super.postData(m_strResponse);
                            }
                        }

                        m_strLatestUD = "";
                        setPCFormat();
                        if (m_bConstantRead)
                        {
                            ScannerHandler.gLogger.putt("constant read mode was disabled, need to enable again\n");
                            putCommand(CMD_SET_CONSTANT_READ);
                        }
                        showProgress(false, null);
                    }
                }
                // On a nonzero code, bRet is forced to true only when constant read is on, so that
                // the queued commands are sent. Otherwise bRet stays false and the queue is not
                // advanced here.
                if (m_iResponseCode != 0) {
                    //reset PC format RfidScanner
                    setPCFormat();
                    if (m_bConstantRead)
                    {
                        /*disable constant read mode similar to other scanners */
                        ScannerHandler.gLogger.putt("constant read mode was disabled, need to enable again\n");
                        putCommand(CMD_SET_CONSTANT_READ);
                        bRet = true;
                    }
                    synchronized (this) {
                        String strMsg = String.format("Failed to read tag User Data\nErrorCode[%d]:%s", m_iResponseCode, ParseResponseCode(m_iResponseCode));
                        showToast(strMsg);
                    }
                    showProgress(false, null);
                }
                break;
            // A successful TID read either chains a user-data read addressed by m_strLatestPC_EPC,
            // when user data is also posted, or posts the formatted data and restores the read
            // mode.
            case CMD_READ_TID:
                bRet = processReadUserDataCommand();
                if (bRet) {
                    m_strLatestTID = m_strTrueData;
                    if (!isCurGenuine) {
                        ScannerHandler.gLogger.putt("detected TID: %s\n", "Unlicensed SDM.");
                    } else {
                        ScannerHandler.gLogger.putt("detected TID: %s\n", m_strLatestTID);
                    }
                    //Try to read user data if post flag is set
                    if (m_bUserDataPost) {
                        m_iDataOffset = 0;
                        m_iDataLength = m_iUserDataSize;
                        int iBlockNum = (m_iDataLength - 1)/2 + 1;
                        ScannerHandler.gLogger.putt("try to get user data\n");
                        makeReadUserDataCommand(m_iDataOffset, iBlockNum, m_strLatestPC_EPC);
                        putCommand(CMD_READ_DATA);
                    } else {
                        m_strResponse = formatData();
                        m_strLatestTID = "";//reset
                        if (m_strResponse.length() > 0) {
                            super.postData(m_strResponse);
                        }
                        setPCFormat();

                        if (m_bConstantRead)
                        {
                            /*disable constant read mode similar to other scanners */
                            ScannerHandler.gLogger.putt("constant read mode was disabled, need to enable again\n");
                            putCommand(CMD_SET_CONSTANT_READ);
                        }
                        showProgress(false, null);
                    }
                }
                // Follows the same error handling as the user-data read. The queue advances only
                // when constant read is on.
                if (m_iResponseCode != 0) {
                    //reset PC format RfidScanner
                    setPCFormat();
                    if (m_bConstantRead)
                    {
                        /*disable constant read mode similar to other scanners */
                        ScannerHandler.gLogger.putt("constant read mode was disabled, need to enable again\n");
                        putCommand(CMD_SET_CONSTANT_READ);
                        bRet = true;
                    }
                    synchronized (this) {
                        String strMsg = String.format("Failed to read TID\nErrorCode[%d]:%s", m_iResponseCode, ParseResponseCode(m_iResponseCode));
                        showToast(strMsg);
                    }
                    showProgress(false, null);
                }
                break;

            // Status 1 and an empty message go to sendWriteEPCResponse only when the frame parsed
            // and its code is 0. Both kinds of failure send status 0 with the error text.
            case CMD_WRITE_ID: {
                bRet = processWriteIdCommand();
                String msg = "";

                if (m_iResponseCode != 0) {
                    msg = String.format("\nErrorCode[%d]:%s", m_iResponseCode, ParseResponseCode(m_iResponseCode));
                }

                if (bRet) {
                    if (m_iResponseCode == 0) {
                        msg = "TAG written OK";
                        super.sendWriteEPCResponse(1, "");
                    } else {
                        msg = "Could not write TAG" + msg;
                        super.sendWriteEPCResponse(0, msg);
                    }
                } else {
                    msg = "Could not write TAG" + msg;
                    super.sendWriteEPCResponse(0, msg);
                }

                synchronized (this) {
                    showToast(msg);
                }

                break;
            }
            // Resets bytes 12 and 13 of the single-read frame to "01" before the queued single
            // read is sent. Message 129 reports status 1 only for a parsed frame with code 0.
            case CMD_WRITE_USER_DATA: {
                bRet = processStandardResponse("$:06");
                byte[] arrCmd = CMD_DATA[CMD_SET_SINGLE_READ];
                arrCmd[12] = '0';
                arrCmd[13] = '1';
                SendMessage(129, (bRet && m_iResponseCode == 0) ? 1 : 0, String.format("Write UserData failed. ErrorCode: %d", m_iResponseCode));
                String msg = "";
                if (m_iResponseCode != 0) {
                    msg = String.format("\nErrorCode[%d]:%s", m_iResponseCode, ParseResponseCode(m_iResponseCode));
                }
                if (bRet) {
                    if (m_iResponseCode == 0) {
                        msg = "User Data written OK";

                    } else {
                        msg = "Could not write User Data"+msg;
                    }
                } else {
                    msg = "Could not write User Data"+msg;
                }
                synchronized (this) {
                    showToast(msg);
                }
                break;
            }

            // Reports the lock result as message 150, with the same rule for success as the
            // user-data write.
            case CMD_LOCK_TAG: {
                bRet = processStandardResponse("$:06");
                byte[] arrCmd = CMD_DATA[CMD_SET_SINGLE_READ];
                arrCmd[12] = '0';
                arrCmd[13] = '1';
                int iStatus = (bRet && m_iResponseCode == 0) ? 1 : 0; //status code from scanner is a zero
                SendMessage(150, iStatus , null);
                String msg ="";
                if (m_iResponseCode != 0) {
                    msg = String.format("\nErrorCode[%d]:%s", m_iResponseCode, ParseResponseCode(m_iResponseCode));
                }
                if (bRet) {
                    if (m_iResponseCode == 0) {
                        msg = "LOCK TAG OK";

                    } else {
                        msg = "Could not Lock TAG"+msg;
                    }
                } else {
                    msg = "Could not Lock TAG"+msg;
                }
                synchronized (this) {
                    showToast(msg);
                }
                break;
            }

            default:
                break;
        }

        // Only a handled reply advances the queue. When the queue is empty, finishMode ends the
        // current mode.
        if (bRet) {
            //send next queued command
            int iNext = getNextCommand();
            if (iNext > -1) {
                sendCommand(iNext);
            } else {
                finishMode();
            }

        } else {
            ScannerHandler.gLogger.putt("ScanfobUHF command not detected\n");
        }

        return bRet;
    }

    /**
     * Decodes m_strSavedData as UTF-8, finds the prefix and drops any text before it. The frame
     * must hold at least 8 characters before its line end so that the code at positions 6 and 7
     * exists. For example, "$:ABCD1F" followed by CR LF gives iEndPos 8 and code 0x1F = 31. A
     * non-hex code raises NumberFormatException to the caller.
     */
    protected boolean processStandardResponse(String strPrefix){
        ScannerHandler.gLogger.putt("ScanfobUHF processStandardResponse with prefix %s\n", strPrefix);
        boolean bRet = false;
        String strSavedData = new String(m_strSavedData.toByteArray(), StandardCharsets.UTF_8);
        if (!isCurGenuine) {
            ScannerHandler.gLogger.putt("ScanfobUHF packet %s\n", "Unlicensed SDM.");
        } else {
            ScannerHandler.gLogger.putt("ScanfobUHF packet %s\n", strSavedData);
        }
        int iAtPos = strSavedData.indexOf(strPrefix);

        // When the prefix is missing, iAtPos stays -1, the check below fails and the buffer is
        // left as it was.
        if (iAtPos > 0) {
            strSavedData = strSavedData.substring(iAtPos);
            iAtPos = 0;
        }

        int iEndPos = strSavedData.indexOf("\r\n");
        ScannerHandler.gLogger.putt("iAtPos:%d iEndPos=%d\n", iAtPos, iEndPos);
        if (iEndPos == -1) {
            iEndPos = strSavedData.indexOf("\r");
            ScannerHandler.gLogger.putt("iEndPos.=%d\n", iEndPos);
        } else if (iEndPos == -1) {
            iEndPos = strSavedData.indexOf("\n");
            ScannerHandler.gLogger.putt("iEndPos..=%d\n", iEndPos);
        }

        // A missing line end gives iEndPos -1, which also fails this test.
        if (iAtPos >= 0 && iEndPos - iAtPos >= 8) {
            ScannerHandler.gLogger.putt("ScanfobUHF processStandardResponse - OK\n");
            m_strResponse = strSavedData.substring(iAtPos, iEndPos);
            String strResCode = "";
            strResCode = m_strResponse.substring(6, 8);
            ScannerHandler.gLogger.putt("ScanfobUHF response code: %s\n", strResCode);
            m_iResponseCode = Integer.parseInt(strResCode, 16);
            String strRest = "";
            //процессим конец пакета и детект новых тегов
            if (strSavedData.length() > iEndPos + 1) {
                strRest = strSavedData.substring(iEndPos + 2);
            }
            // The buffer now holds only the text after this frame, ready for the next reply.
            m_strSavedData.clear();
            m_strSavedData.append(strRest.getBytes(), 0, strRest.length());
            bRet = true;
        }
        return bRet;
    }

    /**
     * Explicit read of user data at a given offset. For example, a length of 20 gives (19 / 2) + 1
     * = 10 blocks, and makeReadUserDataCommand turns that into a count of ((9 / 4) + 1) * 2 = 6.
     * CMD_READ_DATA is sent directly, without a mode change first. The single-read frame is left
     * set to "02".
     */
    public void readUserData(int iOffset, int iLength, String strTag)
    {
        m_strTag = strTag;
        m_iDataOffset = iOffset;
        int iBankNum = (iLength - 1)/2 + 1;
        iOveralBankNumToRead = iBankNum;
        int iBlockNum = iBankNum;
        ScannerHandler.gLogger.putt("ScanfobUHFScanner.readUserData. Offset:%d Length:%d[%d]  Tag:%s \n", iOffset, iBlockNum, iLength, strTag);
        makeReadUserDataCommand(m_iDataOffset, iBlockNum, m_strTag);

        m_baTrueData.clear();
        m_strSavedData.clear();
        m_strTrueData = "";//reset data
        m_iMode = 8;
        byte[] arrCmd = CMD_DATA[CMD_SET_SINGLE_READ];
        arrCmd[12] = '0';
        arrCmd[13] = '2';

        sendCommand(CMD_READ_DATA);
    }

    /**
     * Clears the previous response code before sending. WRITE_ID, WRITE_USER_DATA and LOCK_TAG
     * frames are built from the current fields when sent. Every other command sends its CMD_DATA
     * row as it stands at that moment.
     */
    @Override
    protected void sendCommand(int iCmdNum) {
        ScannerHandler.gLogger.putt("ScanfobUHFScanner.sendCommand: %d\n", iCmdNum);
        m_iResponseCode = 0;
        super.sendCommand(iCmdNum);
        switch(iCmdNum) {
            case CMD_WRITE_ID:
                byte[] arrData = makeWriteIdCommand(m_strNewTagId);
                sendData(arrData);
                break;
            case CMD_WRITE_USER_DATA:
                arrData = makeWriteUserDataCommand(m_strTag, m_strUserData, m_iDataOffset);
                sendData(arrData);
                break;
            case CMD_LOCK_TAG:
                arrData = makeLockTagCommand(m_strTag, payload);
                sendData(arrData);

                break;
            default:
                sendData(CMD_DATA[iCmdNum]);
                break;
        }
    }

    /**
     * Sets the beep byte and output "01" in the constant-read frame and queues that frame.
     * CMD_GET_MODE is sent first, so the mode change goes out after the GET_MODE reply.
     */
    public void sendConstantReadMode(){
        m_iMode = 3;
        byte[] arrCmd = CMD_DATA[CMD_SET_CONSTANT_READ]; //Constant read command
        arrCmd[11] = (byte)(m_bBeep ? '0' : '1'); /* choose the right beep mode */
        arrCmd[12] = '0';
        arrCmd[13] = '1';
        putCommand(CMD_SET_CONSTANT_READ);
        sendCommand(CMD_GET_MODE);

    }

    /**
     * Output "03" (PC and EPC) is chosen unless only the EPC is posted, in which case "01" is
     * used. As in constant mode, the mode frame is queued behind CMD_GET_MODE.
     */
    public void sendSingleReadMode(){
        ScannerHandler.gLogger.putt("ScanfobUHF sendSingleReadMode\n");
        m_iMode = 3;
        byte[] arrCmd = CMD_DATA[CMD_SET_SINGLE_READ]; //Single read command
        arrCmd[11] = (byte)(m_bBeep ? '0' : '1'); /* choose the right beep mode */
        if (!m_bEpcPost || m_bTidPost || m_bUserDataPost) {
            ScannerHandler.gLogger.putt("ScanfobUHF sendSingleReadMode enable PC+EPC\n");
            arrCmd[12] = '0'; arrCmd[13] = '3'; //send PC & Barcode
        } else {
            arrCmd[12] = '0'; arrCmd[13] = '1'; //send only barcode
        }

        putCommand(CMD_SET_SINGLE_READ);
        sendCommand(CMD_GET_MODE);
    }

    /**
     * Refused while m_iMode is nonzero, meaning a setup sequence is in progress. Otherwise pending
     * commands are dropped and the trigger goes out through sendCommand.
     */
    public boolean sendStartTriggerHF(){
        ScannerHandler.gLogger.putt("ScanfobUHFScanner.sendStartTriggerHF\n");
        if (m_iMode != 0) {
            ScannerHandler.gLogger.putt("ScanfobUHF we are in the middle of setup process, interrupt\n");
            return false;
        }

        m_lstCommands.clear(); //clear old commands
        sendCommand(m_ReaderMode == 1 ? CMD_START_TRIGGER_15693HF : CMD_START_TRIGGER_14443HF);
        return true;
    }

    /**
     * Sent with sendData rather than sendCommand, so m_iResponseCode is not reset and the base
     * sendCommand is not called.
     */
    public boolean sendStartTriggerUHF(){
        ScannerHandler.gLogger.putt("ScanfobUHFScanner.sendStartTriggerUHF\n");
        if (m_iMode != 0) {
            ScannerHandler.gLogger.putt("ScanfobUHF we are in the middle of setup process, interrupt\n");
            return false;
        }
        m_lstCommands.clear(); //clear old commands
        sendData(CMD_DATA[CMD_START_TRIGGER_UHF]);
        return true;
    }

    void setAutoOffTime(int iAutoOffTime){
        // Formats the time as four uppercase hex digits, so 300 gives "012C". The whole row is
        // replaced and takes effect on the next CMD_SET_AUTOOFF send.
        String strCmd = "$:0A000D" + String.format("%04X", iAutoOffTime) + "\r\n";
        ScannerHandler.gLogger.putt("UHFScanner setAutoOffCommand[%d sec]: %s\n", iAutoOffTime, strCmd);
        CMD_DATA[CMD_SET_AUTOOFF] = strCmd.getBytes();
    }

    /**
     * Updates byte 11 of both read-mode frames so that either mode uses the chosen beep setting.
     */
    public void setBeep(boolean bOn){
        m_bBeep = bOn;
        byte[] arrCmd = CMD_DATA[CMD_SET_CONSTANT_READ]; //Constant read command
        arrCmd[11] = (byte)(bOn ? '0' : '1'); /* choose the right beep mode */
        arrCmd = CMD_DATA[CMD_SET_SINGLE_READ]; //Single read command
        arrCmd[11] = (byte)(bOn ? '0' : '1'); /* choose the right beep mode */
        ScannerHandler.gLogger.putt("ScanfobUHFScanner.setBeep: %d\n", bOn ? 1 : 0);
    }

    /**
     * Stores both settings and patches the beep byte. Only when bSend is true does it clear the
     * queue and send the matching read-mode frame.
     */
    public void setConstantRead(boolean bConstantScan, boolean bBeep, boolean bSend) {
        m_bBeep = bBeep;
        m_bConstantRead = bConstantScan;
        setBeep(m_bBeep);
        ScannerHandler.gLogger.putt("ScanfobUHFScanner.setConstantRead: %s, beep=%d\n", bConstantScan ?  "true" : "false", bBeep ? 1 : 0);

        if (bSend) {
            m_iMode = 3;
            m_lstCommands.clear();
            if (bConstantScan) {
                sendCommand(CMD_SET_CONSTANT_READ);
            }
            else {
                sendCommand(CMD_SET_SINGLE_READ);
            }
        }
    }

    @Override
    public void setIntervalTime(int time){
        ScannerHandler.gLogger.putt("ScanfobUHFScanner.setIntervalTime: %d\n", time);
        byte[] arrCmd = CMD_DATA[CMD_SET_CONSTANT_READ]; //Constant read command
        // The time is written as two decimal digits into bytes 18 and 19, so 5 gives "05". It
        // should stay between 0 and 99.
        byte[] arrTime = String.format("%02d", time).getBytes();
        arrCmd[18] = arrTime[0];
        arrCmd[19] = arrTime[1];
    }

    /**
     * Sets only byte 13 to '3'; byte 12 keeps whatever was written last. It queues the single-read
     * frame rather than sending it.
     */
    void setPCFormat() {
        ScannerHandler.gLogger.putt("ScanfobUHF setPCFormat\n");
        byte[] arrCmd = CMD_DATA[CMD_SET_SINGLE_READ];
        arrCmd[13] = '3';
        putCommand(CMD_SET_SINGLE_READ);

    }
    /**
     * Appends raw bytes to the buffer from which processStandardResponse and processWriteIdCommand
     * cut frames.
     */
    public void setPacket(byte[] data){
        m_strSavedData.append(data, 0, data.length);
    }

    @Override
    public void setPower(int power){
        ScannerHandler.gLogger.putt("ScanfobUHFScanner.setPower: %d\n", power);
        /*
           Power level is inverted before it is sent: 19 - power
         */
        power = 19 - power;
        ScannerHandler.gLogger.putt("ScanfobUHFScanner.setPower converted power (19-power): %d\n", power);
        String strPower = String.format("%02X", power);
        CMD_DATA[CMD_SET_POWER][8] = (byte)strPower.charAt(0);
        CMD_DATA[CMD_SET_POWER][9] = (byte)strPower.charAt(1);
    }

    @Override
    public void setScanningTime(int time){
        ScannerHandler.gLogger.putt("ScanfobUHFScanner.setScanningTime: %d\n", time);
        byte[] arrCmd = CMD_DATA[CMD_SET_CONSTANT_READ]; //Constant read command
        // Written as two decimal digits into bytes 16 and 17 of the constant-read frame. The time
        // should stay between 0 and 99.
        byte[] arrTime = String.format("%02d", time).getBytes();
        arrCmd[16] = arrTime[0];
        arrCmd[17] = arrTime[1];
    }

    /**
     * Queues CMD_SET_POWER and CMD_SET_AUTOOFF, then calls the read-mode method, which queues the
     * mode frame and sends CMD_GET_MODE first.
     */
    @Override
    public void startConfig(){
        ScannerHandler.gLogger.putt("ScanfobUHFScanner.startConfig\n");
        bConfigured = false;
        m_iMode = 3;
        putCommand(CMD_SET_POWER);
        putCommand(CMD_SET_AUTOOFF);
        if (m_bConstantRead) {
            sendConstantReadMode(); //set in constant mode
        } else {
            sendSingleReadMode();
        }
    }

    public void writeEPC(String newTagId){
        // Returns at once if a CMD_WRITE_ID is already queued, so a second request does not clear
        // the first.
        for (Integer i : m_lstCommands) {
            if (i == CMD_WRITE_ID) {
                ScannerHandler.gLogger.putt("writeId-return by reason of cmd present of m_lstCommands");
                return;
            }
        }
        ScannerHandler.gLogger.putt("ScanfobUHFScanner.writeEPC (%s)\n", newTagId);
        m_iMode = 5;
        m_bWriteID = true;
        m_lstCommands.clear();
        m_strNewTagId = newTagId;
        putCommand(CMD_WRITE_ID);
        // The queue stores only the command number. The frame is sent with "02" now, and the later
        // queued send reads the row again, which by then holds "01".
        byte[]  arrCmd = CMD_DATA[CMD_SET_SINGLE_READ_EPC];
        arrCmd[12] = '0';
        arrCmd[13] = '1';
        //callback read command to set correct PC/EPC mode of scanner
        putCommand(CMD_SET_SINGLE_READ_EPC);
        arrCmd[12] = '0';
        arrCmd[13] = '2';

        //read only id
        sendCommand(CMD_SET_SINGLE_READ_EPC);

        // return command back to original settings
        arrCmd[12] = '0';
        arrCmd[13] = '1';
    }

    @Override
    public void writeNDEFMessage(String s, byte[] arrBytes, int iPrefix)
    {
        // NDEF writing is not handled by this reader. The request is answered at once with status
        // 0 on message 129.
        ScannerHandler.gLogger.putt("UHFScanner writeNDEFMessage: NOW NOT SUPPORTED\n");
        SendMessage(129, 0, "");
    }

    /**
     * With a known tag, the write frame is sent at once. With a null tag, the constant-read frame
     * is set to output "03" and sent, and the flag makes parsePacket start the write on the next
     * tag read.
     */
    public void writeUserData(String strTag, String strData, int iOffset) {
        ScannerHandler.gLogger.putt("ScanfobUHFScanner.writeUserData: %s\n", strData);
        m_strTag = strTag;
        m_iDataOffset = iOffset;
        m_strUserData = strData;
        m_bWriteUserData = true;
        m_iMode = 6;
        m_lstCommands.clear();
        if(strTag != null) {
            sendCommand(CMD_WRITE_USER_DATA);
        } else {
            // first read tag data
            byte[]  arrCmd = CMD_DATA[CMD_SET_CONSTANT_READ];
            // enable barcode and PC output
            arrCmd[12] = '0';
            arrCmd[13] = '3';
            sendCommand(CMD_SET_CONSTANT_READ);
        }
    }
}
