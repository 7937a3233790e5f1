/*
 * Drives a serial RFID reader through jobs, tasks and commands. startJob queues numbered tasks on
 * a Job, startTask fills a BasicTask with command codes, sendCommand builds each frame with
 * getCommandData and hands it to the parent, and the parent's reply comes back through newData
 * into processTransferCommand. Replies are matched to their request only through lastSentCmd, so
 * one command is outstanding at a time; each handler sends the next command, moves on through
 * isStartNewCommandOrTask, or calls endJob with a result code. Parsed card data (CSN, PACS and FAC
 * numbers, ATQA and SAK, user memory blocks) is stored on the current tag object, and the reader's
 * smart or direct mode decides which jobs may start.
 */
package com.garrobex.scanners.nf4;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.garrobex.scanners.RfidScanner;
import com.garrobex.serialdevicemanager.facprofiles.FacBaseFormat;
import com.garrobex.serialdevicemanager.facprofiles.FacProfileEngine;
import com.garrobex.serialdevicemanager.pacsprofiles.BaseFormat;
import com.garrobex.serialdevicemanager.pacsprofiles.PACSProfileEngine;
import com.garrobex.sionfclib.Job;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import static com.garrobex.scanners.ScannerHandler.gLogger;

/**
 * Builds on BasicChip, which supplies job, m_Task, m_Tag, parent and the key maps used below.
 * Authentication state (m_Lsb, m_KeyNum, m_iMifareKeyType and the default key stack) is shared by
 * two methods: getCommandData reads it when a frame is built, and processTransferCommand updates
 * it after each reply. A change to either side must keep the other in step.
 */
public class TWN4Chip extends BasicChip {
    /**
     * Command codes are local identifiers. Each one is passed to sendCommand, kept in lastSentCmd
     * and used as the switch key in both getCommandData and processTransferCommand. All codes must
     * stay distinct, because a reply is routed by this value alone.
     */
    public final static int CMD_DEFIRE_READ_NDEF_CC = 0x4C;
    public final static int CMD_DEFIRE_SELECT_NDEF_CC = 0x4B;
    public final static int CMD_DEFIRE_SELECT_NDEF_APP = 0x4A;
    public final static int CMD_DEFIRE_READ_NDEF_APP = 0x4D;
    public final static int CMD_DEFIRE_NDEF_SELECT_PROCEDURE = 0x4E;
    public final static int CMD_SET_TAG_TYPES = 0x4F;

    /**
     * Version and file-system commands come in smart and direct variants. The direct variants get
     * plain-text replies, which processTransferCommand reads from the raw line instead of from the
     * hex payload.
     */
    public final static int CMD_FW_VERSION_SMART_MODE = 0x42;
    public final static int CMD_FW_VERSION_DIRECT_MODE = 0x43;
    public final static int CMD_FS_READ_HASH_SMART = 0x44;
    public final static int CMD_FS_READ_HASH_DIRECT = 0x49;
    public final static int CMD_FS_MOUNT = 0x45;
    public final static int CMD_FW_OPEN_HASH_FILE = 0x46;
    public final static int CMD_FW_CLOSE_HASH_FILE = 0x47;
    public final static int CMD_GET_LAST_ERROR = 0x48;

    public final static int CMD_BEEP = 0x41;

    /**
     * The enable, disable and read-state triples for each card standard have no frame in
     * getCommandData, which returns null for them. processTransferCommand takes no action when one
     * of them is the last command sent.
     */
    public final static int CMD_MIB_ENABLE_ISO14443A = 0x14;
    public final static int CMD_MIB_DISABLE_ISO14443A = 0x15;
    public final static int CMD_MIB_READ_ISO14443A_STATE = 0x16;

    public final static int CMD_MIB_ENABLE_ISO14443B = 0x17;
    public final static int CMD_MIB_DISABLE_ISO14443B = 0x18;
    public final static int CMD_MIB_READ_ISO14443B_STATE = 0x19;

    public final static int CMD_MIB_ENABLE_ICLASS14443B = 0x1D;
    public final static int CMD_MIB_DISABLE_ICLASS14443B = 0x1E;
    public final static int CMD_MIB_READ_ICLASS14443B_STATE = 0x1F;

    public final static int CMD_MIB_ENABLE_ICLASS15693 = 0x20;
    public final static int CMD_MIB_DISABLE_ICLASS15693 = 0x21;
    public final static int CMD_MIB_READ_ICLASS15693_STATE = 0x22;

    public final static int CMD_MIB_ENABLE_ISO15693 = 0x23;
    public final static int CMD_MIB_DISABLE_ISO15693 = 0x24;
    public final static int CMD_MIB_READ_ISO15693_STATE = 0x25;

    public final static int CMD_MIB_ENABLE_FELICA = 0x1A;
    public final static int CMD_MIB_DISABLE_FELICA = 0x1B;
    public final static int CMD_MIB_READ_FELICA_STATE = 0x1C;

    public final static int CMD_MIB_ENABLE_PROX = 0x27;
    public final static int CMD_MIB_DISABLE_PROX = 0x28;
    public final static int CMD_MIB_READ_PROX_STATE = 0x29;

    public final static int CMD_MIB_ENABLE_BLE = 0x2A;
    public final static int CMD_MIB_DISABLE_BLE = 0x2B;
    public final static int CMD_MIB_READ_BLE_STATE = 0x2C;

    public final static int CMD_MIB_ENABLE_CONFIG_CARD = 0x2D;
    public final static int CMD_MIB_DISABLE_CONFIG_CARD = 0x2E;
    public final static int CMD_MIB_READ_CONFIG_CARD_STATE = 0x2F;

    /**
     * The AFI write takes its byte from parent.getWriteAfiByte. The system-information request is
     * queued automatically after a search finds a card of type 0x82.
     */
    public final static int CMD_15693_WRITE_AFI = 0x50;
    public final static int CMD_15693_GET_SYSTEM_INFO = 0x51;


    private boolean isBeepEnable;
    public final static int CMD_MIB_SEOS_DATA_FORMAT = 0x3E;
    public final static int CMD_MIB_14A_RX_BAUD_RATE = 0x3C;
    public final static int CMD_MIB_14A_TX_BAUD_RATE = 0x3D;

    public final static int CMD_MIB_APPLY_CHANGES = 0x3A;
    public final static int CMD_MIB_ENABLE_PIV_APPLICATION = 0x3B;

    /**
     * Card-level commands used during search, authentication and block input and output.
     * CMD_CARD_AUTH looks up a fresh key number with getKeyForBlock. CMD_CARD_AUTH_REPEAT reuses
     * the m_KeyNum already chosen by the retry logic.
     */
    public final static int CMD_MIFARE_ATQA = 11;
    public final static int CMD_MIFARE_SAK = 12;
    public final static int CMD_CARD_GET_PACS_FOR_LF = 19;
    public final static int CMD_SECURE_GET_PACS = 17;
    public final static int CMD_SECURE_CHANNEL_AUTH1 = 15;
    public final static int CMD_SECURE_CHANNEL_AUTH2 = 16;
    public final static int CMD_TERMINATE_SECURE_CHANNEL = 18;

    public final static int CMD_CARD_NTAG_READ = 14;
    public final static int CMD_CARD_AUTH_REPEAT = 13;
    public final static int CMD_CARD_AUTH = 7;
    public final static int CMD_CARD_UPDATE_BIN = 9;
    public final static int CMD_CARD_READ_BIN = 8;
    public final static int CMD_CARD_ATR = 5;
    public final static int CMD_CARD_PROCESS_KEYB_WEDGE = 0x3F;
    public final static int CMD_SAM_GET_VER_INFO = 10;
    public final static int CMD_CARD_LOAD_KEY = 6;
    public final static int CMD_CARD_SEARCH_TAG = 4;
    public final static int CMD_CARD_POWERON = 1;
    public final static int CMD_CARD_POWEROFF = 2;
    public final static int CMD_HID_iCLASS_GET_PACS = 0x40;

    /**
     * These are the two values of the status byte in a reply that most handlers test.
     * CMD_SET_TAG_TYPES is the exception: for it, 0 means success.
     */
    protected static final int RESPONSE_FAILED = 0;
    protected static final int RESPONSE_SUCCESS = 1;
    private static final boolean D = true;
    /**
     * Parsed from every reply in processTransferCommand. It is -1 when the status hex cannot be
     * parsed, and also when the status byte is FF, because the value passes through a signed byte
     * cast.
     */
    private int m_iResponseCode;
    /**
     * m_Lsb is the current block number. It is put into authenticate, read and write frames,
     * divided by the sector size to find the sector, and advanced after each successful read or
     * write. m_Msb only reaches the generic read frame and is reset to 0 by the write task.
     */
    protected int m_Lsb = 0;
    protected int m_Msb = 0;
    /**
     * Holds KEYA or KEYB. It starts at A and switches to B once the A candidates are exhausted. It
     * goes back to A after a successful authentication or after both key types fail.
     */
    protected int m_iMifareKeyType = 0;
    /**
     * Returned by isTagPresent. processCardRemoved clears it.
     */
    protected boolean m_bCardIsPresent = false;
    /**
     * Holds the CSN of the card when a 129 or 130 job starts. A later search in job 132 that finds
     * the same CSN ends with 0 instead of announcing the card again. The field is cleared when a
     * search reply reports failure.
     */
    String lastTagCSNBeforeWrite;
    /**
     * When true, a successful search reply in job 132 ends the job with 1 without parsing any card
     * data.
     */
    public boolean isIgnoreScanning;
    /**
     * Set through setFacReadParams. It decides whether a FAC value is computed when prox or PACS
     * data is parsed.
     */
    boolean isCalculateFAC;
    public static final int KEYA = 0;
    public static final int KEYB = 1;
    /**
     * Assigned in sendCommand before the frame leaves. processTransferCommand dispatches on it,
     * and resendWhileWaiting compares against it. Before the first send it is -1, which falls to
     * the empty default branch.
     */
    int lastSentCmd = -1;
    /**
     * Passed to the PACS and FAC profile engines and to CardCommands.prepairSetTagTypes.
     */
    Context ctx;
    /**
     * When false, the details from a successful system-information reply are parsed but not shown.
     */
    private boolean show_tech_info;
    /**
     * Counts how many times a smart-mode version timeout may turn into a direct-mode version
     * query. Each such switch decrements it, and nothing in this class restores it, so after three
     * switches every further timeout is reported through parent.sendNoResponse.
     */
    int sendGetFWDirectCount = 3;

    /**
     * SMART is the start value. It is set again by a matching smart-mode version reply, and a
     * direct-mode version reply switches it to DIRECT.
     */
    enum Mode {
        SMART, DIRECT
    }

    Mode mode = Mode.SMART;

    String TAG = "RS4";

    /**
     * The context is kept for the profile engines and for building the tag-types frame. No command
     * is sent until a job is started.
     */
    public TWN4Chip(final BasicChipInterface bci, Context ctx) {
        super(bci);
        this.ctx = ctx;
        gLogger.putt("CK51x7Chip chip object created\n");
    }

    /**
     * Parses a hex pair into a signed byte. "1A" gives 26, while "C8" gives 200, which the cast
     * turns into -56. A longer string keeps only its lowest byte: "0102" gives 258 & 0xFF = 2. A
     * parse failure leaves temp at -1, which comes back as the byte -1.
     */
    private byte getByteFromStrPair(String str) {
        int temp = -1;
        try {
            temp = Integer.parseInt(str, 16);
        } catch (NumberFormatException e) {
            gLogger.putt("getByteFromStrPair: %s\n", e.getMessage());
        }
        return (byte) (temp & 0xFF);
    }

    /**
     * Converts csn to a bit string and returns bitCount bits from start_bit as an unsigned number.
     * The check is strict, so a field ending exactly on the last bit is refused. In that case it
     * shows a dialog and returns -1.
     */
    private long getFACDecValue(int start_bit, int bitCount, String csn) {
        gLogger.putt("TWN4 getFACDecValue correct data start %d, count %d\n", start_bit, bitCount);
        String hexStringBin = hexToBinary(csn);

        if (start_bit + bitCount < hexStringBin.length()) {
            gLogger.putt("TWN4 getFACDecValue correct data %s\n", hexStringBin);
            long value = Long.parseLong(hexStringBin.substring(start_bit, start_bit + bitCount), 2);
            gLogger.putt("TWN4 getFACDecValue result %s\n", String.valueOf(value));

            return value;
        } else {
            parent.showConformationMessage("Unable to get FAC data.\n" +
                    "Invalid FAC setting.\nPlease use FAC settings.");
            gLogger.putt("TWN4 getFACDecValue Unable to get FAC data (start bit = %d and bit count = %d not correct)\n", start_bit, bitCount);
            return -1;
        }
    }

    /**
     * Reloads the FAC profile on each call and scans every format without stopping early. The last
     * format whose bit format matches therefore wins. It returns that format's delimiter, or null
     * when no format matches.
     */
    private String getFACDelimiter(int bitFormat) {
        gLogger.putt("TWN4 getFACDelimiter  %d\n", bitFormat);
        FacProfileEngine facProfileEngine = FacProfileEngine.getInstance(ctx);
        facProfileEngine.load();
        FacBaseFormat baseFormat = null;
        for (FacBaseFormat baseFormat_ : facProfileEngine.profileInfo.getFormats()) {
            if (baseFormat_.getBitFormat() == bitFormat) {
                baseFormat = baseFormat_;
            }
        }
        if (baseFormat != null) {
            return baseFormat.getDelimiter();
        } else {
            return null;
        }
    }

    /**
     * Cuts a bit field out of resultData. For example, "1A2B" becomes "0001101000101011", and
     * start 4 with count 8 takes "10100010", which is 162. A field may end on the last bit. When
     * start plus count is 0 or less, or past the end, it shows a dialog naming the format and
     * returns -1.
     */
    private long getFacDecValue(int start_bit, int bitCount, String values_to_display_delim, String resultData, String format) {
        gLogger.putt("TWN4 getFacDecValue correct data start %d, count %d\n", start_bit, bitCount);
        String hexStringBin = hexToBinary(resultData);
        if (start_bit + bitCount <= 0 || start_bit + bitCount > hexStringBin.length()) {
            parent.showConformationMessage("Unable to get FAC data.\n" +
                    "Invalid FAC Profile setting for " + format + " credential.\n" +
                    "Please use FAC wizard to setup FAC Profile for this credential.");
            gLogger.putt("TWN4 getFacDecValue Unable to get FAC data (start bit = %d and bit count = %d not correct)\n", start_bit, bitCount);
            return -1;
        } else {
            gLogger.putt("TWN4 getFacDecValue correct data %s\n", hexStringBin);
            long value = Long.parseLong(hexStringBin.substring(start_bit, start_bit + bitCount), 2);
            gLogger.putt("TWN4 getFacDecValue result %s\n", String.valueOf(value));
            return value;
        }

    }

    /**
     * Works the same way as getFacDecValue, but its message refers to the PAC profile. For
     * example, "0123" becomes 16 bits; start 7 with count 9 takes "100100011", which is 291. A
     * field past the end gives -1 after the dialog.
     */
    private long getPACKDecValue(int start_bit, int bitCount, String resultData, String format) {
        gLogger.putt("TWN4 getPACKDecValue correct data start %d, count %d\n", start_bit, bitCount);
        String hexStringBin = hexToBinary(resultData);
        if (start_bit + bitCount <= 0 || start_bit + bitCount > hexStringBin.length()) {
            parent.showConformationMessage("Unable to get PAC data.\n" +
                    "Invalid PAC Profile setting for " + format + " credential.\n" +
                    "Please use PAC wizard to setup PAC Profile for this credential.");
            gLogger.putt("TWN4 getPACKDecValue Unable to get PAC data (start bit = %d and bit count = %d not correct)\n", start_bit, bitCount);
            return -1;
        } else {
            gLogger.putt("TWN4 getPACKDecValue correct data %s\n", hexStringBin);
            long value = Long.parseLong(hexStringBin.substring(start_bit, start_bit + bitCount), 2);
            gLogger.putt("TWN4 getPACKDecValue result %s\n", String.valueOf(value));
            return value;
        }

    }

    /**
     * Parses up to four hex digits into a short; "0100" gives 256. A parse failure gives -1. It is
     * used for the 16-bit field read from the system-information reply.
     */
    private short getShortFromStrPair(String str) {
        int temp = -1;
        try {
            temp = Integer.parseInt(str, 16);
        } catch (NumberFormatException e) {
            gLogger.putt("getShortFromStrPair: %s\n", e.getMessage());
        }
        return (short) (temp & 0xFFFF);
    }

    /**
     * Gives display text for the search reply's type byte, and the text is only used in messages.
     * Codes from 0x80 up are negative as Java bytes, so they are written with a (byte) cast; codes
     * below 0x80 need none. Any unlisted code gives "N/A".
     */
    private String getTagTypeString(byte type) {
        String str = null;
        switch (type) {
            case (byte) 0x80:
                str = "ISO14443A/MIFARE";
                break;
            case (byte) 0x81:
                str = "ISO14443B";
                break;
            case (byte) 0x82:
                str = "ISO15693";
                break;
            case (byte) 0x83:
                str = "LEGIC";
                break;
            case (byte) 0x84:
                str = "HID iCLASS";
                break;
            case (byte) 0x85:
                str = "FeliCa";
                break;
            case (byte) 0x86:
                str = "SRX";
                break;
            case (byte) 0x87:
                str = "NFC Peer-to-Peer";
                break;
            case (byte) 0x88:
                str = "Bluetooth Low Energy";
                break;
            case (byte) 0x89:
                str = "Topaz";
                break;
            case (byte) 0x8a:
                str = "CTS256 / CTS512";
                break;
            case 0x40:
                str = "EM4x02/CASI-RUSCO";
                break;
            case 0x41:
                str = "HITAG 1/HITAG S";
                break;
            case 0x42:
                str = "HITAG 2";
                break;
            case 0x43:
                str = "EM4x50";
                break;
            case 0x44:
                str = "T55x7";
                break;
            case 0x45:
                str = "ISO FDX-B";
                break;
            case 0x49:
                str = "HID Prox";
                break;
            case 0x4a:
                str = "ISO HDX/TIRIS";
                break;
            case 0x4b:
                str = "Cotag";
                break;
            case 0x4c:
                str = "ioProx";
                break;
            case 0x4d:
                str = "Indala";
                break;
            case 0x4e:
                str = "NexWatch";
                break;
            case 0x4f:
                str = "AWID";
                break;
            case 0x50:
                str = "G-Prox";
                break;
            case 0x51:
                str = "Pyramid";
                break;
            case 0x52:
                str = "Keri";
                break;
            case 0x53:
                str = "Deister";
                break;
            case 0x54:
                str = "Cardax";
                break;
            case 0x55:
                str = "Nedap";
                break;
            case 0x56:
                str = "PAC";
                break;
            case 0x57:
                str = "IDTECK";
                break;
            case 0x58:
                str = "UltraProx";
                break;
            case 0x59:
                str = "ICT";
                break;
            case 0x5a:
                str = "Isonas";
                break;
            default:
                str = "N/A";
        }
        return str;
    }

    /**
     * Handles the tag-information blocks read by task 9. processReadEnd always passes 1, and 0
     * ends the job with 4. The blocks are parsed into the tag, then the next step is chosen from
     * the job id and from whether the tag allows writing. Read jobs 102 and 103 go on to the next
     * task. Write jobs 129–131 go on only when there is enough space, and end with -13 when the
     * tag refuses writing. No next task ends the job with 1.
     */
    private void handleTagInfoData(int lastBlockNumber) {
        int nextTask = -1;
        gLogger.putt("TWN4  handleTagInfoData\n");
        if (lastBlockNumber == 0) {
            gLogger.putt("TWN4 handleTagInfoData done with result: %d\n", lastBlockNumber);
            endJob(4);
        } else {
            // When getUserData returns null, none of the branches below runs, so the job is
            // neither advanced nor ended here.
            String tagDataInfoBlocks = getTag().getUserData();
            if (tagDataInfoBlocks != null) {
                gLogger.putt("TWN4  handleTagInfoData = %s\n", tagDataInfoBlocks);
                byte[] response = getTag().getUserDataByteArray();
                getTag().parseTagDataInfoBlocks(response);
                if (getTag().isTagDataShowsThatWeCanWriteDataOnTag()) {
                    gLogger.putt("TWN4  handleTagInfoData ta show that we can write\n");
                    // The current task is ended before startTask is called, because startTask
                    // refuses to replace a task that is still active.
                    nextTask = job.getNextTask();
                    if (nextTask >= 0) {
                        m_Task.endTask();
                        // Read jobs switch the tag to reading user data without the info-block
                        // parameters. Write jobs switch it to write parameters and must pass the
                        // space check first, or they end with 0. For any other job id, the task is
                        // ended and nothing further is started here.
                        if (job.getJobId() == 103 || job.getJobId() == 102) {
                            m_Tag.setReadUserDataWithoutTagInfoParameters();
                            startTask(nextTask);
                        } else if (job.getJobId() == 130 || job.getJobId() == 129 || job.getJobId() == 131) {
                            m_Tag.setWriteDataAfterGetTagInfoParameters();
                            if (m_Tag.isTagHasEnoughSpaceToWrite()) {
                                startTask(nextTask);
                            } else {
                                endJob(0);
                            }
                        }
                    } else {
                        endJob(1);
                    }
                } else {
                    gLogger.putt("TWN4  TASK_GET_TAG_INFO_DATA_BLOCKS we can't write so we check fo read \n");
                    nextTask = job.getNextTask();
                    if (nextTask >= 0) {
                        m_Task.endTask();
                        // A write job cannot continue on a tag that refuses writing, so it stops
                        // at once with -13. A read job still reads the data.
                        if (job.getJobId() == 129 || job.getJobId() == 130 || job.getJobId() == 131) {
                            endJob(-13);
                        } else {
                            if (job.getJobId() == 103 || job.getJobId() == 102) {
                                m_Tag.setReadUserDataWithoutTagInfoParameters();
                            } else if (job.getJobId() == 130 || job.getJobId() == 129) {
                                m_Tag.setWriteDataAfterGetTagInfoParameters();
                            }
                            // Jobs 102 and 103 skip the space check. Any other job reaching this
                            // point needs isTagHasEnoughSpaceToWrite to be true, or it ends with
                            // 0.
                            if (job.getJobId() == 103 || job.getJobId() == 102 || m_Tag.isTagHasEnoughSpaceToWrite()) {
                                startTask(nextTask);
                            } else {
                                endJob(0);
                            }
                        }
                    } else {
                        endJob(1);
                    }
                }
            }
        }
    }

    /**
     * Turns each pair of hex digits into one character; "4142" gives "AB". The input must have an
     * even length, because the loop always takes two characters. A null input returns null.
     */
    public static String hexStingToAscii(String hex) {
        if (hex != null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < hex.length(); i += 2) {
                String str = hex.substring(i, i + 2);
                sb.append((char) Integer.parseInt(str, 16));
            }
            return sb.toString();
        }
        return null;
    }

    /**
     * Only a string of exactly two characters is converted; any other length returns 0. "7F" gives
     * 127, and "A0" gives 160, which the cast turns into -96.
     */
    public static byte hexStringToByte(String args) {
        byte ret = 0;
        if (args.length() == 2) {
            ret = (byte) ((Character.digit(args.charAt(0), 16) << 4) + Character.digit(args.charAt(1), 16));
        }
        return ret;
    }


    /**
     * BigInteger drops leading zeros, so the result is left-padded to four bits per hex digit. For
     * example, "0A3" becomes "10100011" and is padded to "000010100011", keeping bit offsets
     * aligned with the hex input. An empty or non-hex string throws NumberFormatException.
     */
    public static String hexToBinary(String hexString) {
        String bin = new BigInteger(hexString, 16).toString(2);

        // zero pad to four bits per hex digit
        return String.format("%" + (hexString.length() * 4) + "s", bin).replace(" ", "0");
    }

    /**
     * Linear scan that returns the index of the first match, or -1 when the byte is absent.
     */
    static int indexOf(byte[] arr, byte find) {
        for (int i = 0; i < arr.length; i++)
            if (find == arr[i])

                return i; // if element found, return index
        return -1;
    }

    /**
     * True only while a job is active whose id is 104, 105 or 101. Jobs 101 and 105 are the ones
     * startJob lets through in direct mode or treats as setup.
     */
    private boolean isInActiveScannerSetupJob() {
        if ((job != null && job.isActive() == true) &&
                (job.getJobId() == 104 || job.getJobId() == 105 || job.getJobId() == 101)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reloads the PACS profile and reports whether any format has this bit length. When it is
     * false, callers mark the tag with isPacBitProfileFound = false and store the bit count, so a
     * missing profile can be handled later.
     */
    private boolean isPacBitFormatExist(int bitFormat) {
        boolean result = false;
        PACSProfileEngine pacsProfileEngine = PACSProfileEngine.getInstance(ctx);
        pacsProfileEngine.loadProfile();
        for (BaseFormat baseFormat : pacsProfileEngine.m_profile.getFormats()) {
            if (baseFormat.getBitFormat() == bitFormat) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Finds the last FAC format with the matching bit length and cuts its field out of result. It
     * returns null when no format matches. It returns -1 when the configured bits fall outside the
     * data; callers still turn that -1 into a FAC string.
     */
    private Long processFAC(String result, int bitFormat) {
        gLogger.putt("TWN4 processFAC %s %d\n", result, bitFormat);
        FacProfileEngine facProfileEngine = FacProfileEngine.getInstance(ctx);
        facProfileEngine.load();
        FacBaseFormat baseFormat = null;
        for (FacBaseFormat baseFormat_ : facProfileEngine.profileInfo.getFormats()) {
            if (baseFormat_.getBitFormat() == bitFormat) {
                baseFormat = baseFormat_;
            }
        }
        if (baseFormat != null) {
            return getFacDecValue(baseFormat.getStart_bit(), baseFormat.getBitCount(), baseFormat.getDelimiter(), result, baseFormat.getBitFormatFromType(baseFormat.getBitFormat()));
        } else {
            return null;
        }
    }

    /**
     * Finds the last PACS format with the matching bit length and returns its field from result
     * through getPACKDecValue. The result is null with no profile, or -1 after a dialog when the
     * bits fall outside the data.
     */
    private Long processPacsWithProfile(String result, int bitFormat) {
        gLogger.putt("TWN4 processPacsWithProfile %s, %d\n", result, bitFormat);

        PACSProfileEngine pacsProfileEngine = PACSProfileEngine.getInstance(ctx);
        pacsProfileEngine.loadProfile();
        BaseFormat baseFormat = null;
        for (BaseFormat baseFormat_ : pacsProfileEngine.m_profile.getFormats()) {
            if (baseFormat_.getBitFormat() == bitFormat) {
                baseFormat = baseFormat_;
            }
        }
        if (baseFormat != null) {
            return getPACKDecValue(baseFormat.getStartBit(), baseFormat.getBitCount(), result, baseFormat.getBitFormatFromType(baseFormat.getBitFormat()));
        } else {
            return null;
        }
    }

    /**
     * Runs after the last block of a read. Task 9 goes through handleTagInfoData. Job 131 compares
     * the data just read with the data it last wrote and ends with 1 on a match or 0 otherwise.
     * Any other job moves to its next task, or ends with 1 when none is left.
     */
    private void processReadEnd() {
        int nextTask;
        gLogger.putt("Data was read successfully\n");
        if (m_Task.getTaskId() == 9) {
            handleTagInfoData(1);
        } else if (job.isActive() == true && (job.getJobId() == 131)) {
            if (BasicTag.isWriteNDEFDataAndReadTheSame(m_Tag.getLastOriginalWriteUserData(), m_Tag.getUserDataByteArray())) {
                endJob(1);
            } else {
                endJob(0);
            }
        } else {
            nextTask = job.getNextTask();
            if (nextTask >= 0) {
                m_Task.endTask();
                startTask(nextTask);
            } else {
                endJob(1);
            }
        }
    }

    /**
     * result already lacks the first four characters of the line, so skipping six more puts the
     * CSN at character 10 of the line. The prox branches read their CSN from the same place. A
     * result of six characters or fewer gives null, and no CSN is set.
     */
    private String processSearchTagResponseAndRemoveIDLength(String result) {
        String resultStr = null;
        if (result.length() > 6) {
            resultStr = result.substring(6, result.length());
            gLogger.putt("TWN4.processSearchTagResponseAndRemoveBitCountAndLength %s\n", resultStr);
        } else {
            gLogger.putt("TWN4.processSearchTagResponseAndRemoveBitCountAndLength not correct data!!!\n");
        }
        return resultStr;
    }

    /**
     * A queued command, such as one added during a retry, is sent before the job moves on. For job
     * 131 the tag is switched to NDEF read parameters before the next task starts, and
     * processReadEnd then compares what was read with what was written.
     */
    private void processWriteEnd() {
        int nextTask;
        int nextCommand;
        gLogger.putt("All data was write successfully , job id= %d\n", job.getJobId());
        if ((nextCommand = m_Task.getNextCommand()) >= 0) {
            sendCommand(nextCommand);
        } else {
            if ((nextTask = job.getNextTask()) >= 0) {
                if (job.getJobId() == 131) {
                    m_Tag.setReadNDEFWithoutTagInfoParameters();
                }
                m_Task.endTask();
                startTask(nextTask);
            } else {
                endJob(1);
            }
        }
    }

    /**
     * Maps response codes 0 to 5 to error names. Any other value gives "Unknown error".
     */
    private String responseCodeToString(int m_iResponseCode) {
        switch (m_iResponseCode) {
            case 0x00:
                return "ERR_NONE";
            case 0x01:
                return "ERR_UNKNOWN_FUNCTION";
            case 0x02:
                return "ERR_MISSING_PARAMETER";
            case 0x03:
                return "ERR_UNUSED_PARAMETERS";
            case 0x04:
                return "ERR_INVALID_FUNCTION";
            case 0x05:
                return "ERR_PARSER";
            default:
                return "Unknown error";
        }
    }

    /**
     * Builds the frame for cmd from the current block, key and tag state. Commands with no case,
     * including every MIB code, return null. The write case can end the job while building, and
     * then null is returned too.
     */
    public byte[] getCommandData(int cmd) {
        gLogger.putt("getCommandData: %d\n", cmd);

        byte[] buff = null;
        switch (cmd) {
            case CMD_CARD_ATR:
                break;
            case CMD_CARD_SEARCH_TAG:
                buff = CardCommands.searchTag();
                break;
            case CMD_CARD_AUTH:
                // The chosen key number is stored in m_KeyNum, so CMD_CARD_AUTH_REPEAT and the
                // failure handler work from the same key index.
                m_KeyNum = getKeyForBlock(m_Lsb);
                gLogger.putt("CMD_CARD_AUTH m_KeyNum %d\n", m_KeyNum);
                byte[] key = getKey(m_KeyNum);
                gLogger.putHex(key);
                buff = CardCommands.cardAuthenticateMifare(m_Lsb, m_iMifareKeyType, key);
                break;
            case CMD_CARD_AUTH_REPEAT:
                buff = CardCommands.cardAuthenticateMifare(m_Lsb, m_iMifareKeyType, getKey(m_KeyNum));
                break;
            case CMD_CARD_READ_BIN:
                // The read frame depends on the tag type. Types 3 and 8 use the page read, type 4
                // the ISO 15693 block read, and type 1 the sector-block read. Any other type uses
                // the generic read with m_Msb, m_Lsb and the tag's block length.
                if (m_Tag.getTagType() == 3 || m_Tag.getTagType() == 8) {
                    buff = CardCommands.cardReadBinaryUltralight(m_Lsb);
                } else if (m_Tag.getTagType() == 4) {
                    buff = CardCommands.cardReadBinary15693(m_Lsb);
                } else if (m_Tag.getTagType() == 1) {
                    buff = CardCommands.MifareClassic_ReadBlock(m_Lsb);
                } else {
                    buff = CardCommands.cardReadBinary(m_Msb, m_Lsb, m_Tag.getBlockLength());
                }
                break;
            case CMD_CARD_UPDATE_BIN:
                // getWriteUserDataPortion supplies the next slice of the copied write buffer, and
                // the tag formats it to its block size. A null slice ends the job with 0. A tag
                // type with no write frame ends the job with 6.
                byte[] tempData = getWriteUserDataPortion();
                if (tempData != null) {
                    tempData = m_Tag.formatWriteData(tempData);
                    if (m_Tag.getTagType() == 3 || m_Tag.getTagType() == 8) {
                        buff = CardCommands.cardWriteBinaryUltralight(m_Lsb, tempData);
                    }else if (m_Tag.getTagType() == 4) {
                        buff = CardCommands.cardWriteBinary15693(m_Lsb, tempData);
                    }else if (m_Tag.getTagType() == 1) {
                        buff = CardCommands.MifareClassic_WriteBlock(m_Lsb, tempData);
                    }else {
                        endJob(6);
                    }

                } else {
                    endJob(0);
                }
                break;
            case CMD_SAM_GET_VER_INFO:
                break;
            case CMD_CARD_LOAD_KEY:
                break;
            case CMD_MIFARE_ATQA:
                buff = CardCommands.getATQA_ISO14443A();
                break;
            case CMD_MIFARE_SAK:
                buff = CardCommands.getSAK_ISO14443A();
                break;
            case CMD_HID_iCLASS_GET_PACS:
                buff = CardCommands.cardHidiClassGetProx();
                break;
            case CMD_BEEP:
                buff = CardCommands.getBeepCommand();
                break;
            case CMD_FW_VERSION_SMART_MODE:
                buff = CardCommands.getVersionString();
                break;
            case CMD_FW_VERSION_DIRECT_MODE:
                buff = CardCommands.getVersionStringDirectMode();
                break;
            case CMD_FS_READ_HASH_SMART:
                buff = CardCommands.FSReadBytesHash();
                break;
            case CMD_FS_MOUNT:
                buff = CardCommands.FSMount();
                break;
            case CMD_FW_OPEN_HASH_FILE:
                buff = CardCommands.FSOpen();
                break;
            case CMD_FW_CLOSE_HASH_FILE:
                buff = CardCommands.FSClose();
                break;
            case CMD_DEFIRE_READ_NDEF_CC:
                buff = CardCommands.ISO14443_4_TDX.readNdefCC();
                break;
            case CMD_DEFIRE_SELECT_NDEF_CC:
                buff = CardCommands.ISO14443_4_TDX.selectNdefCC();
                break;
            case CMD_GET_LAST_ERROR:
                buff = CardCommands.GetLastError();
                break;
            case CMD_DEFIRE_SELECT_NDEF_APP:
                buff = CardCommands.ISO14443_4_TDX.selectNdefApp();
                break;
            case CMD_DEFIRE_NDEF_SELECT_PROCEDURE:
                // The file id comes from the static NDEF file control data filled by parseCC. The
                // capability container must therefore have been read first, or no frame is built.
                byte[] longStr = TagDESFire.NDEFFileControlTVL.fileId;
                if (longStr != null) {
                    buff = CardCommands.ISO14443_4_TDX.selectNdefFile(longStr);
                }
                break;
            case CMD_DEFIRE_READ_NDEF_APP:
                buff = CardCommands.ISO14443_4_TDX.readNdefApp(m_Lsb, m_Tag.getBlockLength());
                break;
            case CMD_SET_TAG_TYPES:
                buff = CardCommands.prepairSetTagTypes(ctx);
                break;
            case CMD_FS_READ_HASH_DIRECT:
                buff = CardCommands.getReadHashDirect();
                break;
            case CMD_15693_WRITE_AFI:
                // The AFI byte is taken from the parent each time the frame is built.
                buff = CardCommands.write15693Afi(parent.getWriteAfiByte());
                break;
            case CMD_15693_GET_SYSTEM_INFO:
                buff = CardCommands.get15693SystemInformation();
                break;
            default:
                buff = null;
                break;
        }
        return buff;
    }

    @Override
    public int getKeyForBlock(final int block) {
        int keyNum = 0;
        gLogger.putt("TWN4 getKeyForBlock block = %d\n", block);
        Integer key = m_BlockMap.get(block);
        if (key != null) {
            gLogger.putt("TWN4 getKeyForBlock m_BlockMap has key block =%d \n", block);
            keyNum = key.intValue();
        } else {
            if (block % m_Tag.getSectorSize() == 0) {
                key = m_SectorMap.get(block / m_Tag.getSectorSize());
                if (key != null) {
                    keyNum = key.intValue();
                    gLogger.putt("TWN4 getKeyForBlock m_SectorMap has key block =%d\n", block);
                } else {
                    byte[] defaultKey = getNextDefaultKey();
                    if (defaultKey != null) {
                        gLogger.putt("TWN4 getKeyForBlock getNextDefaultKey\n");
                        // indexOf on a list of byte arrays compares references. The index is found
                        // only when getNextDefaultKey returns the very array stored in
                        // DEFAULT_KEYS_ARRAY; otherwise it is -1.
                        keyNum = Arrays.asList(BasicTag.DEFAULT_KEYS_ARRAY).indexOf(defaultKey);
                        gLogger.putt("TWN4 getKeyForBlock getNextDefaultKey keyNum =%d\n", keyNum);
                    } else {
                        keyNum = m_defaultKeyNum;
                    }
                }
            } else {
                byte[] defaultKey = getNextDefaultKey();
                if (defaultKey != null) {
                    gLogger.putt("TWN4 getKeyForBlock getNextDefaultKey\n");
                    keyNum = Arrays.asList(BasicTag.DEFAULT_KEYS_ARRAY).indexOf(defaultKey);
                    gLogger.putt("TWN4 getKeyForBlock getNextDefaultKey keyNum =%d\n", keyNum);
                } else {
                    keyNum = m_defaultKeyNum;
                }
            }
        }
        return keyNum;
    }

    public boolean isTagPresent() {
        return m_bCardIsPresent;
    }

    @Override
    public byte[] newData(byte[] data) {
        gLogger.putt("TWN4Chip.newData\n");
        processTransferCommand(data);
        return data;
    }

    @Override
    public void noResponse(int cmd) {
        gLogger.putt("TWN4Chip.noResponse %d\n", cmd);
        if (cmd == CMD_FW_VERSION_SMART_MODE) {
            gLogger.putt("TWN4Chip.noResponse CMD_FW_VERSION\n");
            String mode = parent.getScannerWorkingModeFromDB();
            if (mode != null && mode.equalsIgnoreCase("Smart")) {
                gLogger.putt("TWN4Chip.noResponse SMART mode\n");
                parent.sendNoResponse();
            } else {
                gLogger.putt("TWN4Chip.noResponse send get FW for direct mode %d\n", sendGetFWDirectCount);
                if (sendGetFWDirectCount > 0) {
                    sendGetFWDirectCount--;
                    // If task 37 is the next task, it is removed before task 26 is added. A
                    // pending task 37 is therefore dropped when the reader has to be probed in
                    // direct mode.
                    if (job.getNextTask() != -1 && (job.getNextTask() == 37)) {
                        job.removeTask(37);
                    }
                    job.addTask(26);
                    if (!isStartNewCommandOrTask()) {
                        endJob(1);
                    }
                } else {
                    parent.sendNoResponse();
                }
            }
        } else if (cmd == CMD_FS_READ_HASH_DIRECT) {
            gLogger.putt("TWN4Chip.noResponse CMD_FS_READ_HASH_DIRECT\n");
            if (!isStartNewCommandOrTask()) {
                endJob(1);
            }
        } else {
            parent.sendNoResponse();
        }
    }

    /**
     * Tells the parent, clears the presence flag and ends an active job with 3. The setup-job
     * check runs separately. If the job still reads as active after the first endJob, endJob(3) is
     * called a second time. The tag is marked absent last, if there is one.
     */
    void processCardRemoved() {
        gLogger.putt("card removed!\n");
        parent.messageCardRemoved();
        m_bCardIsPresent = false;
        if (job != null && job.isActive()) {
            gLogger.putt("card removed but job is active\n");
            endJob(3);
        } else {
            gLogger.putt("card removed task not active\n");
        }

        if (isInActiveScannerSetupJob()) {
            gLogger.putt("card removed isInActiveScannerSetupTask true\n");
            endJob(3);
        } else {
            gLogger.putt("card removed isInActiveScannerSetupTask false\n");
        }
        if (m_Tag != null) {
            m_Tag.setTagPresent(false);
        }
    }

    void processTransferCommand(byte[] data) {
        // Replies are ASCII text; in smart mode they are hex digits. The bytes are decoded with
        // the platform default charset.
        String line = new String(data);
        // In direct mode with no active job, a line is not a command reply but a card read. It
        // goes to the parent as a CSN without further parsing.
        if (mode == Mode.DIRECT && !job.isActive()) {
            parent.newCSN(line);
            return;
        }
        // A two-character reply is only a status byte. Otherwise the status is at characters 2–4.
        // For example, "0001" plus data gives status 1, which is RESPONSE_SUCCESS. A reply of one
        // or three characters gets -1.
        if (data.length == 2) {
            m_iResponseCode = getByteFromStrPair(line.substring(0, 2));
        } else if (data.length >= 4) {
            m_iResponseCode = getByteFromStrPair(line.substring(2, 4));
        } else {
            m_iResponseCode = -1;
        }
        // A direct-mode version reply is plain text, so its status cannot be parsed and may be -1.
        // That case is let through, and any other unreadable status stops here with a message.
        if (m_iResponseCode == -1 && lastSentCmd != CMD_FW_VERSION_DIRECT_MODE) {
            parent.showMessage("Wrong response from scanner");
            return;
        }
        String result = null;
        // The payload starts at character 4. It stays null for replies of four characters or
        // fewer, and handlers that use it assume a payload is present.
        if (line.length() > 4) {
            result = line.substring(4, line.length());
        }
        gLogger.putt("processTransferCommand: %d\n", lastSentCmd);
        gLogger.putt("m_iResponseCode = %02X\n", m_iResponseCode);

        // Dispatches on the last command sent, not on the reply contents. A reply that arrives
        // after another command has been sent is therefore handled as that newer command's reply.
        switch (lastSentCmd) {
            case CMD_BEEP:
                gLogger.putt("response for last command CMD_BEEP\n");
                if (!isStartNewCommandOrTask()) {
                    endJob(1);
                }
                break;
            case CMD_CARD_GET_PACS_FOR_LF:
                break;
            case CMD_FW_VERSION_SMART_MODE:
                gLogger.putt("response for last command CMD_FW_VERSION_SMART_MODE\n");
                // The payload is hex-encoded text. It must contain the reader's model marker to
                // count as a valid reply; otherwise the job ends with 0. A null payload also ends
                // with 0.
                result = hexStingToAscii(result);
                if (result != null && result.contains("TWN4")) {
                    parent.processFWVersion(result);
                    mode = Mode.SMART;
                    String scannerWorkingModeFromDB = parent.getScannerWorkingModeFromDB();
                    // The stored working mode is written only when it is empty. An already stored
                    // mode is left as it is, even when the smart-mode query succeeds.
                    if (scannerWorkingModeFromDB == null || TextUtils.isEmpty(scannerWorkingModeFromDB)) {
                        parent.setScannerWorkingMode("Smart");
                        parent.showMessage("Scanner in Smart mode");
                    }
                    if (!isStartNewCommandOrTask()) {
                        endJob(1);
                    }
                } else {
                    endJob(0);
                }
                break;
            case CMD_FW_VERSION_DIRECT_MODE:
                gLogger.putt("response for last command CMD_FW_VERSION_DIRECT_MODE\n");
                // A direct-mode reply is the whole line as plain text, not the hex payload. After
                // it succeeds, startJob accepts only jobs 133 and 101, and lines arriving with no
                // active job are treated as CSNs.
                result = new String(data);
                if (result.contains("TWN4")) {
                    parent.processFWVersion(result);
                    mode = Mode.DIRECT;
                    parent.showMessage("Scanner in Direct mode");
                    if (!isStartNewCommandOrTask()) {
                        endJob(1);
                    }
                } else {
                    endJob(0);
                }
                break;
            // The status of a mount or open reply is not checked. The job always continues, or
            // ends with 1 when nothing is queued.
            case CMD_FS_MOUNT:
            case CMD_FW_OPEN_HASH_FILE:
                if (!isStartNewCommandOrTask()) {
                    endJob(1);
                }
                break;
            case CMD_FW_CLOSE_HASH_FILE:
                gLogger.putt("response for last command CMD_FS_MOUNT\n");
                if (m_iResponseCode == RESPONSE_SUCCESS) {
                    if (!isStartNewCommandOrTask()) {
                        endJob(1);
                    }
                } else {
                    endJob(0);
                }
                break;
            // Four more characters are dropped from the payload, so the hash text starts at
            // character 8 of the line and is decoded from hex before it is passed on. The job
            // continues whether or not the read succeeded.
            case CMD_FS_READ_HASH_SMART:
                if (m_iResponseCode == RESPONSE_SUCCESS) {
                    gLogger.putt("response for last command CMD_FS_READ_HASH_SMART\n");
                    String hash = result.substring(4, result.length());
                    gLogger.putt("response for last command CMD_FS_READ_HASH_SMART %s\n", hash);
                    hash = RfidScanner.hexToAscii(hash);
                    parent.processHash(hash);
                }
                if (!isStartNewCommandOrTask()) {
                    endJob(1);
                }
                break;
            case CMD_FS_READ_HASH_DIRECT: {
                gLogger.putt("response for last command CMD_FS_READ_HASH_DIRECT\n");
                // In direct mode the whole line is the hex-encoded hash. The job ends with 1 here
                // without checking for queued commands or tasks.
                String hash = RfidScanner.hexToAscii(line);
                parent.processHash(hash);
                endJob(1);
                break;
            }
            case CMD_CARD_SEARCH_TAG:
                gLogger.putt("response for last command CMD_CARD_GET_CSN\n");
                // Only job 132 parses the search reply. In other jobs a search reselects the card,
                // for example before an authentication retry, and the queued command is then sent.
                if (job.getJobId() == 132) {
                    if (m_iResponseCode == RESPONSE_SUCCESS) {
                        gLogger.putt("CMD_CARD_SEARCH_TAG successfully\n");
                        if (!isIgnoreScanning) {
                            // At least six characters are needed to read the type byte at
                            // characters 4–6. A shorter successful reply skips parsing and just
                            // lets the job go on.
                            if (data.length > 5) {
                                byte type = getByteFromStrPair(line.substring(4, 6));
                                String tagType = getTagTypeString(type);

                                String csn = null;
                                String pacs = null;
                                String fac = null;
                                // A new tag object replaces the previous one for every card found.
                                // Any state kept on the old tag is dropped.
                                m_Tag = BasicTag.createTag(this, type);
                                m_Tag.tagTypeByte = type;

                                // ATQA is queued before SAK because the SAK handler needs the
                                // stored ATQA to pick the concrete tag class.
                                if (type == (byte) 0x80) {
                                    csn = processSearchTagResponseAndRemoveIDLength(result);
                                    m_Task.putCommand(CMD_MIFARE_ATQA);
                                    m_Task.putCommand(CMD_MIFARE_SAK);
                                } else if (m_Tag.m_iTagType == 0x06) {
                                    byte bitCount = getByteFromStrPair(line.substring(6, 8));
                                    csn = line.substring(10, line.length());
                                    Integer bitFormat = Integer.valueOf(bitCount);
                                    parent.showMessage(bitFormat + "-bit Card detected");
                                    if (!isPacBitFormatExist(bitFormat)) {
                                        m_Tag.isPacBitProfileFound = false;
                                        m_Tag.bitCount = bitFormat;
                                    }
                                    Long facLong = processPacsWithProfile(csn, bitFormat);
                                    pacs = facLong != null ? String.valueOf(facLong) : null;

                                    // With FAC calculation off, fac is an empty string, and the
                                    // later length check keeps it off the tag. A found FAC value
                                    // gets the profile's delimiter appended.
                                    if (isCalculateFAC) {
                                        Long lfacLong = processFAC(csn, bitFormat);
                                        if (lfacLong != null) {
                                            fac = String.valueOf(lfacLong);

                                            String delm = getFACDelimiter(bitFormat);
                                            if (!TextUtils.isEmpty(delm)) {
                                                fac += delm;
                                            }
                                        } else {
                                            fac = null;
                                        }
                                    } else {
                                        fac = "";
                                    }
                                    // The parent receives the raw bits labelled with the format
                                    // length. The 0x4C branch below sends no raw PACS line.
                                    parent.rawPAC("PROX " + bitFormat + "-bit," + csn);
                                } else if (type == (byte) 0x84) {
                                    csn = line.substring(10, line.length());
                                    m_Task.putCommand(CMD_HID_iCLASS_GET_PACS);
                                } else if (type == (byte) 0x4c) {
                                    byte bitCount = getByteFromStrPair(line.substring(6, 8));
                                    csn = line.substring(10, line.length());
                                    Integer bitFormat = Integer.valueOf(bitCount);
                                    parent.showMessage(bitFormat + "-bit Card detected");
                                    if (!isPacBitFormatExist(bitFormat)) {
                                        m_Tag.isPacBitProfileFound = false;
                                        m_Tag.bitCount = bitFormat;
                                    }
                                    Long facLong = processPacsWithProfile(csn, bitFormat);
                                    pacs = facLong != null ? String.valueOf(facLong) : null;

                                    if (isCalculateFAC) {
                                        Long lfacLong = processFAC(csn, bitFormat);
                                        if (lfacLong != null) {
                                            fac = String.valueOf(lfacLong);

                                            String delm = getFACDelimiter(bitFormat);
                                            if (!TextUtils.isEmpty(delm)) {
                                                fac += delm;
                                            }
                                        } else {
                                            fac = null;
                                        }
                                    } else {
                                        fac = "";
                                    }
                                } else if (type == (byte) 0x40 || type == (byte) 0x51 || type == (byte) 0x4f) {
                                    byte bitCount = getByteFromStrPair(line.substring(6, 8));
                                    csn = line.substring(10, line.length());
                                    Integer bitFormat = Integer.valueOf(bitCount);
                                    parent.showMessage(bitFormat + "-bit Card detected");
                                    if (!isPacBitFormatExist(bitFormat)) {
                                        m_Tag.isPacBitProfileFound = false;
                                        m_Tag.bitCount = bitFormat;
                                    }
                                    Long facLong = processPacsWithProfile(csn, bitFormat);
                                    pacs = facLong != null ? String.valueOf(facLong) : null;

                                    if (isCalculateFAC) {
                                        Long lfacLong = processFAC(csn, bitFormat);
                                        if (lfacLong != null) {
                                            fac = String.valueOf(lfacLong);

                                            String delm = getFACDelimiter(bitFormat);
                                            if (!TextUtils.isEmpty(delm)) {
                                                fac += delm;
                                            }
                                        } else {
                                            fac = null;
                                        }
                                    } else {
                                        fac = "";
                                    }
                                    // The label for the raw PACS line depends on which of the
                                    // three type codes matched.
                                    if (type == (byte) 0x40) {
                                        parent.rawPAC("EM4x02/CASI-RUSCO " + bitFormat + "-bit," + csn);
                                    } else if (type == (byte) 0x4f) {
                                        parent.rawPAC("AWID " + bitFormat + "-bit," + csn);
                                    } else if (type == (byte) 0x51) {
                                        parent.rawPAC("Pyramid " + bitFormat + "-bit," + csn);
                                    }
                                } else if (type == (byte) 0x82) {
                                    // The null check guards the queueing of the system-information
                                    // request. The CSN is still set when no task exists.
                                    csn = processSearchTagResponseAndRemoveIDLength(result);
                                    if (m_Task != null) {
                                        m_Task.putCommand(CMD_15693_GET_SYSTEM_INFO);
                                    }
                                } else {
                                    csn = processSearchTagResponseAndRemoveIDLength(result);
                                }
                                // The CSN is stored only when it is non-empty. If the response was
                                // too short, the new tag keeps no CSN.
                                if (csn != null && csn.length() > 0) {
                                    m_Tag.setCSN(csn);
                                    if (job != null && job.getJobId() != 130) {
                                        job.getJobId();
                                    }
                                }

                                // Only non-empty values are stored, so an empty or null PACS or
                                // FAC leaves the tag's value unset.
                                if (pacs != null && pacs.length() > 0) {
                                    m_Tag.setPACS(pacs);
                                }
                                if (fac != null && fac.length() > 0) {
                                    m_Tag.setFAC(fac);
                                }
                                // A rescan of the card just written in job 129 or 130 ends with 0
                                // and is not announced. The stored CSN is kept, so repeated scans
                                // of that card keep being suppressed until a search fails.
                                if (lastTagCSNBeforeWrite != null && m_Tag.getCSN() != null && lastTagCSNBeforeWrite.equals(m_Tag.getCSN())) {
                                    gLogger.putt("Ignore same scan with after writting !!!!\n");
                                    endJob(0);
                                    return;
                                } else {
                                    parent.messageCardArrived();

                                    if (tagType != null) {
                                        parent.showMessage(tagType + " Card detected");
                                    }
                                }
                            }

                            // Sends any queued ATQA, SAK, PACS or system-information request, or
                            // ends with 1 when nothing is queued.
                            if (!isStartNewCommandOrTask()) {
                                endJob(1);
                            }
                        } else {
                            gLogger.putt("CMD_CARD_SEARCH_TAG successfully ignore\n");
                            endJob(1);
                        }

                    } else {
                        // A failed search clears the write-suppression CSN, so the next successful
                        // scan of any card is announced.
                        if (lastTagCSNBeforeWrite != null) {
                            lastTagCSNBeforeWrite = null;
                        }
                        endJob(0);
                    }
                } else {
                    if (!isStartNewCommandOrTask()) {
                        endJob(1);
                    }
                }
                break;
            case CMD_MIFARE_ATQA: {
                gLogger.putt("response for last command CMD_MIFARE_ATQA\n");
                if (m_iResponseCode == RESPONSE_SUCCESS) {
                    // The ATQA bytes are stored on the tag for the SAK handler that follows.
                    byte[] response = RfidScanner.asciiToHex(result);
                    m_Tag.ATQA = response;
                    if (!isStartNewCommandOrTask()) {
                        endJob(1);
                    }
                } else {
                    endJob(0);
                }
                break;
            }
            case CMD_MIFARE_SAK: {
                gLogger.putt("response for last command CMD_MIFARE_SAK\n");
                if (m_iResponseCode == RESPONSE_SUCCESS) {
                    // The specific tag class is chosen from ATQA and the first SAK byte. The CSN
                    // is copied over because the new object replaces the one created during the
                    // search.
                    byte[] response = RfidScanner.asciiToHex(result);
                    m_Tag.SAK = response;
                    BasicTag tagCreated = BasicTag.getMifareCardType(m_Tag.ATQA, m_Tag.SAK[0], this);
                    tagCreated.setCSN(m_Tag.getCSN());
                    m_Tag = tagCreated;
                    if (!isStartNewCommandOrTask()) {
                        endJob(1);
                    }
                } else {
                    endJob(0);
                }
                break;
            }
            case CMD_HID_iCLASS_GET_PACS: {
                gLogger.putt("response for last command CMD_HID_iCLASS_GET_PACS2\n");
                if (m_iResponseCode == RESPONSE_SUCCESS) {
                    // The payload is hex text and is converted to bytes. Byte 0 gives the bit
                    // count, and the PACS bits follow from byte 2.
                    byte[] response = RfidScanner.asciiToHex(result);
                    gLogger.putHex(response);
                    // the first two bytes hold the bit count and the length
                    int pacsLength = response.length - 2;
                    byte[] pacsData = new byte[pacsLength];
                    System.arraycopy(response, 2, pacsData, 0, pacsLength);
                    String rawPacs = RfidScanner.binToHex(pacsData);
                    // The bit count is read as a signed byte. Counts up to 127 keep their value.
                    Integer bitFormat = Integer.valueOf(response[0]);
                    if (!isPacBitFormatExist(bitFormat)) {
                        m_Tag.isPacBitProfileFound = false;
                        m_Tag.bitCount = bitFormat;
                    }
                    Long pacsLong = processPacsWithProfile(RfidScanner.binToHex(pacsData), bitFormat);
                    String pacs = pacsLong != null ? String.valueOf(pacsLong) : null;
                    String fac;
                    if (isCalculateFAC) {
                        Long lfacLong = processFAC(RfidScanner.binToHex(pacsData), bitFormat);
                        if (lfacLong != null) {
                            fac = String.valueOf(lfacLong);

                            String delm = getFACDelimiter(bitFormat);
                            if (!TextUtils.isEmpty(delm)) {
                                fac += delm;
                            }
                        } else {
                            fac = null;
                        }
                    } else {
                        // With FAC calculation off, fac is null here, and setFAC is called with
                        // it. The search path instead skips setting empty values.
                        fac = null;
                    }
                    m_Tag.setPACS(pacs);
                    m_Tag.setFAC(fac);
                    parent.rawPAC("HID iCLASS " + bitFormat + "-bit," + rawPacs);
                    if (!isStartNewCommandOrTask()) {
                        endJob(1);
                    }
                } else {
                    // A failed PACS read shows guidance to the user and ends the job with 0.
                    parent.showConformationMessage("Reading badge number (via PAC) failed. \nVerify the badge remains near the reader when reading.\nVerify the NF4 supports the type of badge being scanned. For example to read an iClass badge requires iClass version of NF4");
                    endJob(0);
                }
                break;
            }
            case CMD_CARD_AUTH:
            case CMD_CARD_AUTH_REPEAT:
                gLogger.putt("response for last command CMD_CARD_AUTH\n");
                // The sector is the block divided by the sector size. With a sector size of 4 and
                // m_Lsb 6, sector 1 is marked authenticated. The key type goes back to A and the
                // default key stack is reset, so the next sector starts its search afresh.
                if (m_iResponseCode == RESPONSE_SUCCESS) {
                    int sector = m_Lsb / m_Tag.getSectorSize();
                    gLogger.putt("response for last command CMD_CARD_AUTH sector = %d is authenticated\n", sector);
                    mapIsSectorAuthenticated.put(m_Lsb / m_Tag.getSectorSize(), true);
                    m_iMifareKeyType = KEYA;
                    resetDefaultKeysStack();

                    if (!isStartNewCommandOrTask()) {
                        endJob(1);
                    }
                } else if (m_iResponseCode == RESPONSE_FAILED) {
                    // With key A the next default key is tried. Once the defaults run out, the key
                    // type switches to B, the stack is reset, and getKeyForBlock picks the first B
                    // candidate.
                    if (m_iMifareKeyType == KEYA) {
                        gLogger.putt("failed to authenticate block with KEY A, try different key for A\n");

                        byte[] defaultKey = getNextDefaultKey();
                        if (defaultKey != null) {
                            gLogger.putHex(defaultKey);
                            gLogger.putt("failed to authenticate block, try different key for KEY A\n");
                            m_KeyNum = Arrays.asList(BasicTag.DEFAULT_KEYS_ARRAY).indexOf(defaultKey);
                            gLogger.putt("failed to authenticate block, try different key for KEY A keyNum =%d\n", m_KeyNum);
                        } else {
                            gLogger.putt("failed to authenticate block with KEY A, no default key for A TRY for B\n");
                            m_iMifareKeyType = KEYB;
                            resetDefaultKeysStack();
                            byte[] key = getKey(getKeyForBlock(m_Lsb));
                            gLogger.putt("key1\n");
                            gLogger.putHex(key);
                            m_KeyNum = Arrays.asList(BasicTag.DEFAULT_KEYS_ARRAY).indexOf(key);
                            gLogger.putt("failed to authenticate block with KEY A, no default key for A TRY for B keyNum =%d \n", m_KeyNum);
                        }
                        // reselect the card, then authenticate again with the new key
                        m_Task.putCommandNext(CMD_CARD_AUTH_REPEAT);
                        sendCommand(CMD_CARD_SEARCH_TAG);
                    } else if (m_iMifareKeyType == KEYB) {
                        gLogger.putt("failed to authenticate block with KEY B, try different key for B\n");
                        byte[] defaultKey = getNextDefaultKey();
                        if (defaultKey != null) {
                            gLogger.putHex(defaultKey);
                            gLogger.putt("failed to authenticate block, try different key for KEY B\n");
                            m_KeyNum = Arrays.asList(BasicTag.DEFAULT_KEYS_ARRAY).indexOf(defaultKey);
                            gLogger.putt("failed to authenticate block, try different key for KEY B keyNum =%d \n", m_KeyNum);
                            m_Task.putCommandNext(CMD_CARD_AUTH_REPEAT);
                            sendCommand(CMD_CARD_SEARCH_TAG);
                        } else {
                            gLogger.putt("failed to authenticate block with both keys\n");
                            m_iMifareKeyType = KEYA;
                            endJob(0);
                        }
                    }
                }

                break;
            case CMD_CARD_READ_BIN: {
                gLogger.putt("response for last command CMD_CARD_READ_BIN\n");
                // Each block is appended to the tag's user data at its block number. The next
                // block is then requested, with an authentication first when its sector needs one.
                if (m_iResponseCode == RESPONSE_SUCCESS) {
                    byte[] response = null;

                    // For tag type 4 the first byte of the payload is dropped before the data is
                    // stored. The other types store the payload whole. The response array only
                    // feeds the log.
                    if (m_Tag.getTagType() == 4) {
                        result = result.substring(2, result.length());
                        response = RfidScanner.asciiToHex(result);
                    } else if (m_Tag.getTagType() == 1) {
                        response = RfidScanner.asciiToHex(result);
                    }
                    m_Tag.appendUserData(m_Lsb, RfidScanner.asciiToHex(result));
                    gLogger.putt("data block %d received\n", m_Lsb);
                    if (response != null) {
                        gLogger.putHex(response);
                    }

                    // A negative next block means the user memory has been fully read.
                    int nextBlock = m_Tag.getNextUserMemoryBlock(m_Lsb);
                    m_Lsb = nextBlock;
                    gLogger.putt("next block %d\n", nextBlock);
                    if (m_Lsb >= 0) {
                        if (isAuthenticationRequired(m_Lsb)) {
                            gLogger.putt("CMD_CARD_READ_BIN add authenticate new block %d cmd\n", m_Lsb);
                            m_Task.putCommand(CMD_CARD_AUTH);
                        }
                        m_Task.putCommand(CMD_CARD_READ_BIN);
                        sendCommand(m_Task.getNextCommand());
                    } else {
                        gLogger.putt("All user data was read successfully\n");
                        processReadEnd();
                    }
                } else {
                    endJob(0);
                }

                break;
            }
            case CMD_CARD_UPDATE_BIN:
                gLogger.putt("response for last command CMD_CARD_UPDATE_BIN\n");
                // Writing continues block by block while the copied buffer still has data left.
                if (m_iResponseCode == RESPONSE_SUCCESS) {
                    if (isWriteUserDataPresent()) {
                        int nextBlock = m_Tag.getNextWritableUserMemoryBlock(m_Lsb);
                        m_Lsb = nextBlock;
                        // The next writable block must be above 0. Any value of 0 or below means
                        // the memory ended before all data was written.
                        if (m_Lsb > 0) {
                            if (isAuthenticationRequired(nextBlock)) {
                                gLogger.putt("CMD_CARD_UPDATE_BIN try to authenticate new block %d\n", m_Lsb);
                                m_Task.putCommand(CMD_CARD_AUTH);
                            }
                            m_Task.putCommand(CMD_CARD_UPDATE_BIN);
                            sendCommand(m_Task.getNextCommand());
                        } else {
                            gLogger.putt("End of memory reached, not all data written\n");
                            endJob(0);
                        }
                    } else {
                        gLogger.putt("All user data was written successfully\n");
                        processWriteEnd();
                    }
                } else if (m_iResponseCode == RESPONSE_FAILED) {
                    if (m_Tag.isAuthenticationRequired()) {
                        if (m_iMifareKeyType == KEYA) {
                            gLogger.putt("failed to write data, try different authentication\n");
                            m_iMifareKeyType = KEYB;
                            m_Task.putCommand(CMD_CARD_AUTH);
                            m_Task.putCommand(CMD_CARD_UPDATE_BIN);
                            sendCommand(m_Task.getNextCommand());
                        } else {
                            gLogger.putt("failed to write data with both keys\n");
                            m_iMifareKeyType = KEYA;
                            endJob(0);
                        }
                    } else {
                        gLogger.putt("unable to write data block #%d\n", m_Lsb);
                        endJob(0);
                    }
                } else {
                    gLogger.putt("unable to write data block #%d\n", m_Lsb);
                    endJob(0);
                }
                break;
            case CMD_CARD_NTAG_READ:
                break;
            case CMD_CARD_PROCESS_KEYB_WEDGE:
                break;
            case CMD_DEFIRE_SELECT_NDEF_CC:
                gLogger.putt("response for last command CMD_DEFIRE_SELECT_NDEF_CC\n");
                if (m_iResponseCode == RESPONSE_SUCCESS) {
                    // The select reply must equal "029000" exactly, ending in the ISO 7816 success
                    // status 9000. Anything else ends with 0.
                    if (result.equals("029000")) {
                        if (!isStartNewCommandOrTask()) {
                            endJob(1);
                        }
                    } else {
                        endJob(0);
                    }
                } else {
                    endJob(0);
                }
                break;
            case CMD_DEFIRE_SELECT_NDEF_APP:
                gLogger.putt("response for last command CMD_DEFIRE_SELECT_NDEF_APP\n");
                if (m_iResponseCode == RESPONSE_SUCCESS) {
                    if (result.equals("029000")) {
                        if (!isStartNewCommandOrTask()) {
                            endJob(1);
                        }
                    } else {
                        endJob(0);
                    }
                } else {
                    endJob(0);
                }
                break;
            case CMD_DEFIRE_READ_NDEF_CC:
                gLogger.putt("response for last command CMD_DEFIRE_READ_NDEF_CC\n");
                if (m_iResponseCode == RESPONSE_SUCCESS) {
                    // The reply must start with "11" and end in status 9000. Characters 2–32 hold
                    // 30 hex digits, which are exactly the 15 bytes that parseCC expects. For
                    // example, a 36-character reply leaves 15 data bytes between the prefix and
                    // the status.
                    if (result.startsWith("11") && result.endsWith("9000")) {
                        String clearData = result.substring(2, 32);
                        gLogger.putt("response for last command CMD_DEFIRE_READ_NDEF_CC clear %s\n", clearData);
                        byte[] byteArray = RfidScanner.asciiToHex(clearData);
                        if (byteArray.length == 0xf) {
                            TagDESFire.parseCC(byteArray);
                            // Only a read access value of 0 lets the job continue. Any other value
                            // ends the job with 1, the same code as a normal finish.
                            if (TagDESFire.NDEFFileControlTVL.readAccess == 0) {
                                if (!isStartNewCommandOrTask()) {
                                    endJob(1);
                                }
                            } else {
                                gLogger.putt("response for last command CMD_DEFIRE_READ_NDEF_CC READ ACCESS DENIED !!!\n");
                                endJob(1);
                            }
                        } else {
                            gLogger.putt("response for last command CMD_DEFIRE_READ_NDEF_CC not 15 !!!\n");
                            endJob(0);
                        }
                    } else {
                        endJob(0);
                    }
                } else {
                    endJob(0);
                }
                break;
            case CMD_DEFIRE_READ_NDEF_APP: {
                gLogger.putt("response for last command CMD_DEFIRE_READ_NDEF_APP\n");
                if (m_iResponseCode == RESPONSE_SUCCESS) {
                    // The first two characters and the trailing four-character status are
                    // stripped, and what is left is stored as user data at m_Lsb.
                    String ndefData = result.substring(2, result.length() - 4);
                    gLogger.putt("CMD_DEFIRE_READ_NDEF_APP data %s\n", ndefData);
                    byte[] response = RfidScanner.asciiToHex(ndefData);
                    m_Tag.appendUserData(m_Lsb, RfidScanner.asciiToHex(ndefData));
                    gLogger.putt("data block %d received\n", m_Lsb);
                    if (response != null) {
                        gLogger.putHex(response);
                    }
                    // Reading repeats with the next block until the tag reports no more. Then
                    // processReadEnd finishes the job, as for the block read.
                    int nextBlock = m_Tag.getNextUserMemoryBlock(m_Lsb);
                    m_Lsb = nextBlock;
                    gLogger.putt("next block %d\n", nextBlock);
                    if (m_Lsb >= 0) {
                        m_Task.putCommand(CMD_DEFIRE_READ_NDEF_APP);
                        sendCommand(m_Task.getNextCommand());
                    } else {
                        gLogger.putt("All user data was read successfully\n");
                        processReadEnd();
                    }
                } else {
                    endJob(0);
                }
                break;
            }
            case CMD_DEFIRE_NDEF_SELECT_PROCEDURE:
                gLogger.putt("response for last command CMD_DEFIRE_NDEF_SELECT_PROCEDURE\n");
                if (m_iResponseCode == RESPONSE_SUCCESS) {
                    // The file select reply only has to end in 9000. Its other content is not
                    // checked.
                    if (result.endsWith("9000")) {
                        if (!isStartNewCommandOrTask()) {
                            endJob(1);
                        }
                    } else {
                        endJob(0);
                    }
                } else {
                    endJob(0);
                }
                break;
            case CMD_SECURE_CHANNEL_AUTH1:
                break;
            case CMD_SECURE_CHANNEL_AUTH2:
                break;
            case CMD_SECURE_GET_PACS:
                break;
            case CMD_SET_TAG_TYPES:
                gLogger.putt("response for last command CMD_SET_TAG_TYPES\n");
                // this call returns only the error byte, 0 means no error
                if (m_iResponseCode == 0) {
                    if (!isStartNewCommandOrTask()) {
                        endJob(1);
                    }
                } else {
                    endJob(0);
                }
                break;
            case CMD_TERMINATE_SECURE_CHANNEL:
                break;
            case CMD_MIB_APPLY_CHANGES:
                break;
            case CMD_15693_WRITE_AFI:
                gLogger.putt("response for last command CMD_15693_WRITE_AFI\n");
                // The AFI result is reported either way, and the job goes on regardless.
                if (m_iResponseCode == RESPONSE_SUCCESS) {
                    parent.writeAfiResult(true);
                } else {
                    parent.writeAfiResult(false);
                }
                if (!isStartNewCommandOrTask()) {
                    endJob(1);
                }
                break;
            case CMD_15693_GET_SYSTEM_INFO:
                gLogger.putt("response for last command CMD_15693_GET_SYSTEM_INFO\n");
                // The fields are read at fixed offsets in the payload: DSFID at 18–20, AFI at
                // 20–22 and block size at 22–24. Each length check is strict, so a payload exactly
                // as long as a field's end leaves that field empty or 0.
                String dsfid = "";
                if (result != null && result.length() > 20) {
                    dsfid = result.substring(18, 20);
                }
                String afi = "";
                if (result != null && result.length() > 22) {
                    afi = result.substring(20, 22);
                }
                byte blockSize = 0;
                if (result != null && result.length() > 24) {
                    blockSize = getByteFromStrPair(result.substring(22, 24));
                }
                int blocks = 0;
                if (result != null && result.length() > 28) {
                    // The block count is two bytes with the low byte first. "1B00" gives 27 + 0 *
                    // 256 = 27 blocks, and with a block size of 3 the reported memory size is 81.
                    blocks = getByteFromStrPair(result.substring(24, 26)) + getByteFromStrPair(result.substring(26, 28)) * 256;
                }
                String keriType = "";
                if (result != null && result.length() > 12) {
                    keriType = result.substring(8, 12);
                    // Bits 7 and 8 of the 16-bit field at characters 8–12 pick one of four labels.
                    // For example, "0100" is 256, 256 >> 7 is 2, and 2 & 3 selects the third
                    // label.
                    switch ((getShortFromStrPair(keriType) >> 7) & 3) {
                        case 0:
                            keriType = "ICODE SLI (112 bytes available)";
                            break;
                        case 1:
                            keriType = "ICODE SLIX (112 bytes available)";
                            break;
                        case 2:
                            keriType = "ICODE SLIX2 (316 bytes available)";
                            break;
                        case 3:
                            keriType = "RFU (252 bytes available)";
                            break;
                    }
                }
                // The details are shown only when tech info is on. The job continues whether the
                // request succeeded or failed.
                if (m_iResponseCode == RESPONSE_SUCCESS) {
                    if (show_tech_info) {
                        parent.showMessage(String.format("CMD_15693_GET_SYSTEM_INFO success\nafi = %s DSFID=%s BlockSize=%d Blocks=%d MemorySize=%d ICODEType:%s", afi, dsfid, blockSize, blocks, blockSize * blocks, keriType));
                    }
                } else {
                    parent.showMessage("CMD_15693_GET_SYSTEM_INFO failed");
                }
                if (!isStartNewCommandOrTask()) {
                    endJob(1);
                }
                break;
            // These commands have no reply handling. The job is neither advanced nor ended when
            // one of them is the last command sent.
            case CMD_CARD_ATR:
            case CMD_SAM_GET_VER_INFO:
            case CMD_CARD_LOAD_KEY:
            case CMD_CARD_POWERON:
            case CMD_CARD_POWEROFF:
            case CMD_MIB_ENABLE_ISO14443A:
            case CMD_MIB_DISABLE_ISO14443A:
            case CMD_MIB_READ_ISO14443A_STATE:
            case CMD_MIB_ENABLE_ISO14443B:
            case CMD_MIB_DISABLE_ISO14443B:
            case CMD_MIB_READ_ISO14443B_STATE:
            case CMD_MIB_ENABLE_ICLASS14443B:
            case CMD_MIB_DISABLE_ICLASS14443B:
            case CMD_MIB_READ_ICLASS14443B_STATE:
            case CMD_MIB_ENABLE_ICLASS15693:
            case CMD_MIB_DISABLE_ICLASS15693:
            case CMD_MIB_READ_ICLASS15693_STATE:
            case CMD_MIB_ENABLE_ISO15693:
            case CMD_MIB_DISABLE_ISO15693:
            case CMD_MIB_READ_ISO15693_STATE:
            case CMD_MIB_ENABLE_FELICA:
            case CMD_MIB_DISABLE_FELICA:
            case CMD_MIB_READ_FELICA_STATE:
            case CMD_MIB_ENABLE_PROX:
            case CMD_MIB_DISABLE_PROX:
            case CMD_MIB_READ_PROX_STATE:
            case CMD_MIB_ENABLE_BLE:
            case CMD_MIB_DISABLE_BLE:
            case CMD_MIB_READ_BLE_STATE:
            case CMD_MIB_ENABLE_CONFIG_CARD:
            case CMD_MIB_DISABLE_CONFIG_CARD:
            case CMD_MIB_READ_CONFIG_CARD_STATE:
            case CMD_MIB_14A_RX_BAUD_RATE:
            case CMD_MIB_14A_TX_BAUD_RATE:
            case CMD_MIB_SEOS_DATA_FORMAT:
            default:
                break;
        }
    }

    @Override
    protected void sendCommand(int cmd) {
        Log.d(TAG, "sendCommand " + cmd);
        // lastSentCmd is assigned before the frame is built and sent, so a reply that arrives
        // during sendData is routed correctly. It is set even when getCommandData returns null.
        lastSentCmd = cmd;
        byte[] data = getCommandData(cmd);
        Log.d("RECEIVED/SEND", " > " + data);
        parent.sendData(data, cmd);
    }

    public void setBeepEnable(boolean isBeepEnable) {
        gLogger.putt("TWN4 setBeepEnable %b\n", isBeepEnable);
        this.isBeepEnable = isBeepEnable;
    }

    /**
     * Only the flag is stored here. It is read during search and PACS parsing.
     */
    public void setFacReadParams(boolean isCalculateFAC, int start_bit, int bit_count) {
        gLogger.putt("setFacReadParams %b, %d, %d\n", isCalculateFAC, start_bit, bit_count);
        this.isCalculateFAC = isCalculateFAC;
    }

    /**
     * Controls whether system-information details are shown to the user.
     */
    public void setShowTechInfo(boolean show_tech_info) {
        gLogger.putt("TWN4 show_tech_info %b\n", show_tech_info);
        this.show_tech_info = show_tech_info;
    }

    @Override
    public boolean startJob(int command) {
        gLogger.putt("TWN4 startJob: %d\n", command);
        // In direct mode only jobs 133 and 101 may start, which covers the hash read and the setup
        // with its version probing.
        if (mode == Mode.DIRECT && command != 133 && command != 101) {
            gLogger.putt("TWN4 not allowed start new job in Direct mode!!\n");
            return false;
        }
        // An active job 132 can be replaced by any new job. Any other active job blocks new ones
        // until it ends.
        if (job == null) {
            job = new Job(command);
        } else if (job.isActive() && job.getJobId() == 132) {
            gLogger.putt("TWN4 startJob. was searchTag start new : %d\n", command);
            job = new Job(command);
        } else if (job.isActive()) {
            gLogger.putt("unable to start new job, because there is another job in process: %d\n", job.getJobId());
            return false;
        } else {
            job = new Job(command);
        }
        // tasks are queued in reverse order of execution
        switch (command) {
            case 112:
                job.addTask(24);
                break;
            case 101:
                job.addTask(25);
                job.addTask(37);
                break;
            case 102:
                // Job 102 refuses tag type 7 with 6. For other types it falls through to the task
                // setup of job 103.
                if (m_Tag.getTagType() == 7) {
                    endJob(6);
                    return false;
                }
                // fall through
            case 103:
                // Types 1, 3 and 8 queue task 9 (tag-information blocks) and task 3 (user data),
                // both read through the block read. Type 4 queues only task 3.
                if (m_Tag.getTagType() == 1 || m_Tag.getTagType() == 3 || m_Tag.getTagType() == 8) {
                    job.addTask(9);
                    job.addTask(3);
                } else if (m_Tag.getTagType() == 4) {
                    job.addTask(3);
                } else if (m_Tag.getTagType() == 7) {
                    // Type 7 queues the NDEF steps in the order they were added: select app,
                    // select capability container, read it, select the NDEF file, then read. The
                    // file select needs the data parsed from the container.
                    job.addTask(32);
                    job.addTask(33);
                    job.addTask(34);
                    job.addTask(36);
                    job.addTask(35);
                } else {
                    endJob(6);
                    return false;
                }
                break;
            case 129:
            case 130:
                if (m_Tag.getTagType() == 1 || m_Tag.getTagType() == 3 || m_Tag.getTagType() == 8) {
                    job.addTask(9);
                    job.addTask(4);
                } else if (m_Tag.getTagType() == 4) {
                    job.addTask(4);
                } else {
                    endJob(6);
                    return false;
                }
                // The CSN is remembered so that the scan right after this write does not announce
                // the same card again.
                if (m_Tag.getCSN() != null) {
                    lastTagCSNBeforeWrite = m_Tag.getCSN();
                }
                break;
            case 131:
                job.addTask(4);
                break;
            case 132:
                job.addTask(2);
                break;
            case 133:
                // In direct mode only the hash read is queued. Smart mode wraps it in mount, open
                // and close.
                if (mode == Mode.DIRECT) {
                    job.addTask(30);
                } else if (mode == Mode.SMART) {
                    job.addTask(27);
                    job.addTask(28);
                    job.addTask(30);
                    job.addTask(29);
                }
                break;
            case 134:
                job.addTask(38);
                break;
            // An unknown command gets no tasks. The job is then ended with 0 just below.
            default:
                break;
        }
        {
            gLogger.putt("startJob\n");
            // The first queued task starts at once. With none queued, the job ends with 0.
            job.start();
            int nextTask;
            if ((nextTask = job.getNextTask()) != -1) {
                startTask(nextTask);
            } else {
                endJob(0);
            }
            return true;
        }
    }

    /**
     * Job 101 queues task 25, the smart-mode version query, and task 37, the tag types setting.
     */
    public void startScannerSetup() {
        startJob(101);
    }

    @Override
    public void startTask(int task) {
        gLogger.putt("TWN4 startTask: %d\n", task);
        if (m_Task == null) {
            m_Task = new BasicTask(this, task);
        } else if (task == 38) {
            m_Task = new BasicTask(this, task);
        } else if (m_Task.isTaskActive()) {
            gLogger.putt("unable to start new task, because there is another task in process: %d\n", m_Task.getTaskId());
            return;
        } else {
            m_Task = new BasicTask(this, task);
        }
        switch (task) {
            case 2:
                m_Task.putCommand(CMD_CARD_SEARCH_TAG);
                break;
            case 3:
            case 9:
                // Tasks 3 and 9 both load the default keys and read from the tag's read offset.
                // They queue an authenticate first when the starting block needs one.
                loadDefaultKeys();
                m_Lsb = m_Tag.getUserDataReadOffset();
                if (isAuthenticationRequired(m_Lsb)) {
                    m_Task.putCommand(CMD_CARD_AUTH);
                }
                m_Task.putCommand(CMD_CARD_READ_BIN);
                break;
            case 4:
                // The write works on a copy of the tag's write data, with the buffer offset reset
                // to 0. getWriteUserDataPortion can then consume it without touching the tag's
                // array.
                loadDefaultKeys();
                m_iWriteBufferOffset = 0;
                m_WriteUserData = m_Tag.getWriteUserData().clone();
                m_Lsb = m_Tag.getUserDataWriteOffset();
                m_Msb = 0;
                if (isAuthenticationRequired(m_Lsb)) {
                    m_Task.putCommand(CMD_CARD_AUTH);
                }
                m_Task.putCommand(CMD_CARD_UPDATE_BIN);
                break;
            case 24:
                m_Task.putCommand(CMD_BEEP);
                break;
            case 25:
                m_Task.putCommand(CMD_FW_VERSION_SMART_MODE);
                break;
            case 26:
                m_Task.putCommand(CMD_FW_VERSION_DIRECT_MODE);
                break;
            case 27:
                m_Task.putCommand(CMD_FS_MOUNT);
                break;
            case 28:
                m_Task.putCommand(CMD_FW_OPEN_HASH_FILE);
                break;
            case 29:
                m_Task.putCommand(CMD_FW_CLOSE_HASH_FILE);
                break;
            case 30:
                // The hash read is chosen by the current mode. Direct mode uses the plain-text
                // reply handled in processTransferCommand.
                if (mode == Mode.SMART) {
                    m_Task.putCommand(CMD_FS_READ_HASH_SMART);
                } else if (mode == Mode.DIRECT) {
                    m_Task.putCommand(CMD_FS_READ_HASH_DIRECT);
                }
                break;
            case 31:
                m_Task.putCommand(CMD_GET_LAST_ERROR);
                break;
            case 32:
                m_Task.putCommand(CMD_DEFIRE_SELECT_NDEF_APP);
                break;
            case 33:
                m_Task.putCommand(CMD_DEFIRE_SELECT_NDEF_CC);
                break;
            case 34:
                m_Task.putCommand(CMD_DEFIRE_READ_NDEF_CC);
                break;
            case 35:
                m_Task.putCommand(CMD_DEFIRE_READ_NDEF_APP);
                break;
            case 36:
                m_Task.putCommand(CMD_DEFIRE_NDEF_SELECT_PROCEDURE);
                break;
            case 37:
                m_Task.putCommand(CMD_SET_TAG_TYPES);
                break;
            case 38:
                m_Task.putCommand(CMD_15693_WRITE_AFI);
                break;

            default:
                break;
        }
        Log.d(TAG, "startTask");
        m_Task.startTask();
        // Only the first queued command is sent here. The others go out one by one as each reply
        // is handled.
        int nextCommand = m_Task.getNextCommand();
        if (nextCommand >= 0) {
            // these commands are sent again after 400 and 800 ms while the same job still runs
            if (m_Task != null && m_Task.m_iTaskId == 26 && nextCommand == CMD_FW_VERSION_DIRECT_MODE) {
                resendWhileWaiting(nextCommand, 400);
                resendWhileWaiting(nextCommand, 800);
            } else if (m_Task != null && nextCommand == CMD_FS_READ_HASH_DIRECT) {
                resendWhileWaiting(nextCommand, 400);
                resendWhileWaiting(nextCommand, 800);
            }

            // The timers are scheduled before this first send, so their delays count from just
            // before it.
            sendCommand(nextCommand);
        } else {
            // A task with no commands is ended at once. The job is not advanced here.
            m_Task.endTask();
        }

    }

    // sends cmd again after delay ms, unless a reply has ended the job or moved it on since
    private void resendWhileWaiting(final int cmd, long delay) {
        // The job and task are captured by reference, so a new Job or BasicTask object cancels the
        // resend even if it has the same id. Each call starts its own Timer.
        final Job currentJob = job;
        final BasicTask currentTask = m_Task;
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (TWN4Chip.this) {
                    // The check runs while holding the chip's monitor. It also requires that no
                    // other command has been sent in the meantime, since lastSentCmd must still
                    // equal cmd.
                    if (job == currentJob && currentJob != null && currentJob.isActive() && m_Task == currentTask && lastSentCmd == cmd) {
                        sendCommand(cmd);
                    }
                }
            }
        }, delay);
    }
}
