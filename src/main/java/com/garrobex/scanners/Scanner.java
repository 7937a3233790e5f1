package com.garrobex.scanners;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import org.apache.http.util.ByteArrayBuffer;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import static com.garrobex.scanners.ScannerHandler.gLogger;

/**
 * Generic serial scanner (type 0) and base of every driver. Bytes come in through attach() into
 * m_strSavedData; parse() hands them to parsePacket() (idle) or to processCommandResponse()
 * (m_iMode != 0, a command is in progress). A parsed packet is left in m_baTrueData/m_strTrueData
 * for getDataArray()/getData(); results the drivers post themselves go out through the
 * ScannerCallbacks of the device address.
 */
public class Scanner {
    // ScannerCallbacks message codes (see BluetoothService.ScannerLibCallbacks)
    static final int MSG_POST_DATA = 12;            // a parsed scan/tag as a string
    static final int MSG_SEND_DATA = 103;           // bytes to write to the device, arg1 = per-byte delay
    static final int MSG_POST_RAWDATA = 115;        // raw bytes in raw mode
    static final int MSG_TOAST = 116;
    static final int MSG_PROGRESS = 118;            // arg1 1 = show, 0 = hide
    static final int MSG_WRITE_EPC_RESPONSE = 127;  // arg1 1 = ok, 0 = failed
    static final int MSG_READ_USERDATA_RESPONSE = 130;
    static final int MSG_NDEF_MESSAGE = 168;        // NdefMessage object

    static final int RESPONSE_TIMEOUT = 3000;       // ms to wait for the reply to a sent command

    protected ScannerCallbacks m_Callbacks;
    String m_DeviceAddr;
    String m_strBleName = "";

    /**
     * Each driver overwrites this in its constructor after super() returns.
     */
    int m_iScannerType = 0;
    int m_iStartByte = 0;       // 0 = no start byte
    int m_iActionByte = 0x0D;   // packet terminator, 0 = every chunk is a packet
    int m_iMode = 0;            // 0 = idle, 3 = configuration, others are driver modes
    int m_iLastCmdSent = 0;
    int m_iKeyboardMode = 0;

    boolean m_isPostData = true;
    boolean isFirstConfig = true;
    boolean bConfigured = false;
    boolean isCurGenuine = false;
    boolean m_bRawMode = false;
    boolean m_bIgnoreScanning = false;

    String m_strTrueData = "";
    String m_strScannerFW = "";
    String m_strScannerSN = "";

    /**
     * Bytes not yet parsed; an incomplete packet waits here for the next attach().
     */
    ByteArrayBuffer m_strSavedData = new ByteArrayBuffer(256);
    ByteArrayBuffer m_baTrueData = new ByteArrayBuffer(256);
    List<Integer> m_lstCommands = new ArrayList<>();
    ArrayList<String> m_lstBatch = new ArrayList<>();
    ScannerParams scan_params = new ScannerParams();

    /**
     * Touched only by the synchronized start/stop methods below.
     */
    private Timer m_ResponseTimer;

    public Scanner(String name, String addr, ScannerCallbacks cb, int connType) {
        m_DeviceAddr = addr;
        m_Callbacks = cb;
        gLogger.putt("Scanner object created [%s] %s\n", name, addr);
    }

    public int getScannerType() {
        return m_iScannerType;
    }

    public ByteArrayBuffer getDataArray() {
        return m_baTrueData;
    }

    public String getData() {
        return m_strTrueData;
    }

    public ArrayList<String> getBatchBarcodes() {
        return m_lstBatch;
    }

    public void clearCache() {
        m_strSavedData.clear();
        m_baTrueData.clear();
        m_strTrueData = "";
    }

    public void attach(ByteArrayBuffer data) {
        m_strSavedData.append(data.toByteArray(), 0, data.length());
    }

    /** BLE: one notification, the 36-char characteristic UUID followed by its value; the value is attached. */
    public void attach_with_characteristic(ByteArrayBuffer data) {
        // data must hold at least the 36 UUID bytes; only what follows them is kept.
        m_strSavedData.append(data.toByteArray(), 36, data.length() - 36);
    }

    /**
     * Works on the bytes attached so far. Returns true when a packet was parsed (its data is in
     * getDataArray()/getData()); call again while it returns true to take further packets.
     */
    public boolean parse() {
        if (m_strSavedData.length() == 0)
            return false;
        // Checked first: in raw mode all buffered bytes go out unsplit, even while ignoring or
        // during a command.
        if (m_bRawMode) {
            byte[] raw = m_strSavedData.toByteArray();
            m_strSavedData.clear();
            m_Callbacks.SendMessage(m_DeviceAddr, MSG_POST_RAWDATA, -1, raw);
            return false;
        }
        // Dropped bytes are lost; they are not replayed when ignoring ends.
        if (m_bIgnoreScanning) {
            gLogger.putt("Scanner.parse: scanning is ignored, %d bytes dropped\n", m_strSavedData.length());
            m_strSavedData.clear();
            return false;
        }
        // While a command is in progress the bytes are taken as its reply, not as scan data.
        if (m_iMode != 0)
            return processCommandResponse(m_strSavedData);
        return parsePacket(m_strSavedData);
    }

    protected boolean parsePacket(ByteArrayBuffer data) {
        return parsePacketOrig(data);
    }

    /**
     * Takes one packet from data: from the start byte (if any) up to and including the action
     * byte, plus the LF of a CR LF pair. Bytes before the start byte and stray line ends are
     * dropped; the rest stays in data for the next call.
     */
    protected boolean parsePacketOrig(ByteArrayBuffer data) {
        // E.g. start byte 02, action CR: x 02 A B CR LF C gives the packet A B CR LF and leaves C.
        byte[] b = data.toByteArray();
        int iStart = 0;
        if (m_iStartByte != 0) {
            while (iStart < b.length && (b[iStart] & 0xFF) != m_iStartByte)
                iStart++;
            // No start byte anywhere: nothing can be a packet, so all is dropped.
            if (iStart == b.length) {
                data.clear();
                return false;
            }
            // The start byte itself is not part of the packet.
            iStart++;
        } else {
            // Without a start byte, line ends left after the previous packet are skipped.
            while (iStart < b.length && (b[iStart] == '\r' || b[iStart] == '\n'))
                iStart++;
        }
        int iEnd = b.length;
        if (m_iActionByte != 0) {
            iEnd = iStart;
            while (iEnd < b.length && (b[iEnd] & 0xFF) != m_iActionByte)
                iEnd++;
            if (iEnd == b.length) {
                // incomplete: keep it from its start (start byte included) for the next chunk
                int iKeep = m_iStartByte != 0 ? iStart - 1 : iStart;
                data.clear();
                data.append(b, iKeep, b.length - iKeep);
                return false;
            }
            iEnd++;
            // The LF of a CR LF pair goes with this packet so it cannot begin the next.
            if (m_iActionByte == '\r' && iEnd < b.length && b[iEnd] == '\n')
                iEnd++;
        }
        // Only possible with action byte 0 when nothing follows the skipped bytes.
        if (iEnd <= iStart) {
            data.clear();
            return false;
        }
        m_baTrueData.clear();
        m_baTrueData.append(b, iStart, iEnd - iStart);
        // Decoded with the platform default charset; m_baTrueData keeps the exact bytes.
        m_strTrueData = new String(b, iStart, iEnd - iStart);
        data.clear();
        // The rest stays in data so parse() can be called again for the next packet.
        data.append(b, iEnd, b.length - iEnd);
        gLogger.putt("Scanner.parsePacket: packet of %d bytes, %d left\n", iEnd - iStart, data.length());
        return true;
    }

    /** A reply came in: the base only stops the response timer. */
    protected boolean processCommandResponse(ByteArrayBuffer data) {
        stopResponseTimer();
        return false;
    }

    public void notifyConnection(int state) {
        gLogger.putt("Scanner.notifyConnection [%s]: %d\n", m_DeviceAddr, state);
    }

    public void setRawMode(boolean bRawMode) {
        m_bRawMode = bRawMode;
    }

    public void setBleName(String name) {
        m_strBleName = name;
    }

    public void startDisconnect() {
        gLogger.putt("Scanner.startDisconnect [%s]\n", m_DeviceAddr);
        releaseResource();
    }

    public void setCurrentTime() {
        gLogger.putt("Scanner.setCurrentTime: not supported by type %d\n", m_iScannerType);
    }

    public boolean isConfigured() {
        return bConfigured;
    }

    /** The settings that need the device are unchanged: nothing to send. */
    public void startSoftConfig() {
        gLogger.putt("Scanner.startSoftConfig [type %d]\n", m_iScannerType);
        bConfigured = true;
    }

    /** The plain scanner has nothing to set up in the device, so its configuration ends here. */
    public void startConfig() {
        gLogger.putt("Scanner.startConfig [type %d]\n", m_iScannerType);
        isFirstConfig = false;
        // finishMode also stops the timer, sets bConfigured and returns to mode 0.
        finishMode();
    }

    public void releaseResource() {
        // Stops the timer so no finishMode fires after release.
        stopResponseTimer();
        m_lstCommands.clear();
    }

    public void startBatch() {
        m_lstBatch.clear();
    }

    public void setIsIgnoreScanning(boolean ignore) {
        m_bIgnoreScanning = ignore;
    }

    public void setKeyboardMode(int mode) {
        m_iKeyboardMode = mode;
    }

    /** Back to plain data: drop any pending command chain. */
    public void setBarcodeMode() {
        // Cleared first so no queued command outlives the mode.
        m_lstCommands.clear();
        finishMode();
    }

    public void setGenuine(boolean genuine) {
        isCurGenuine = genuine;
    }

    /** The base records the command and waits for its reply; drivers send the bytes. */
    protected void sendCommand(int iCommand) {
        // The number goes into the timeout log; no bytes are sent here.
        m_iLastCmdSent = iCommand;
        startResponseTimer();
    }

    protected void sendData(byte[] data) {
        m_Callbacks.SendMessage(m_DeviceAddr, MSG_SEND_DATA, 0, data);
    }

    protected void putCommand(int iCommand) {
        m_lstCommands.add(iCommand);
    }

    /** Next queued command, or -1 when the queue is empty. */
    protected int getNextCommand() {
        if (m_lstCommands.isEmpty())
            return -1;
        // First in, first out: commands leave in the order putCommand queued them.
        return m_lstCommands.remove(0);
    }

    /** The current mode (configuration, write, read...) is over: back to plain data. */
    protected void finishMode() {
        gLogger.putt("Scanner.finishMode [mode %d]\n", m_iMode);
        // Stopped so a pending timeout cannot end a later mode.
        stopResponseTimer();
        m_iMode = 0;
        m_iLastCmdSent = 0;
        bConfigured = true;
    }

    protected void postData(String data) {
        // When posting is off the data is dropped, not kept.
        if (m_isPostData)
            m_Callbacks.SendMessage(m_DeviceAddr, MSG_POST_DATA, -1, data);
    }

    protected void postNDEFDataMessage(NdefMessage message) {
        if (message != null)
            m_Callbacks.SendMessage(m_DeviceAddr, MSG_NDEF_MESSAGE, -1, message);
    }

    protected void SendMessage(int msg, int arg, String data) {
        m_Callbacks.SendMessage(m_DeviceAddr, msg, arg, data);
    }

    protected void sendString(int msg, int arg, String data) {
        SendMessage(msg, arg, data);
    }

    protected void sendReadUserDataResponse(int status, String data) {
        SendMessage(MSG_READ_USERDATA_RESPONSE, status, data);
    }

    protected void sendWriteEPCResponse(int status, String message) {
        SendMessage(MSG_WRITE_EPC_RESPONSE, status, message);
    }

    protected void showProgress(boolean show, String text) {
        SendMessage(MSG_PROGRESS, show ? 1 : 0, text == null ? "" : text);
    }

    protected void showToast(String text) {
        SendMessage(MSG_TOAST, -1, text);
    }

    protected void MgapPushVariable(String name, String value) {
        m_Callbacks.MgapPushVariable(m_DeviceAddr, name, value);
    }

    private synchronized void startResponseTimer() {
        // Only one timer runs at a time; the previous one is cancelled.
        stopResponseTimer();
        // Copied now, so the timeout log names the command this timer was started for.
        final int iCommand = m_iLastCmdSent;
        // Daemon thread, so a pending timer does not keep the process alive.
        m_ResponseTimer = new Timer(true);
        m_ResponseTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                gLogger.putt("Scanner: no response to command %d\n", iCommand);
                // Runs on the timer thread, not the one that sent the command.
                finishMode();
            }
        }, RESPONSE_TIMEOUT);
    }

    protected synchronized void stopResponseTimer() {
        if (m_ResponseTimer != null) {
            m_ResponseTimer.cancel();
            m_ResponseTimer = null;
        }
    }

    /**
     * Finds the NDEF message TLV (type 0x03, 1- or 3-byte length) in tag user memory.
     * Returns null when there is none or it does not parse.
     */
    protected NdefMessage getNdefMessageFromUserData(byte[] data, int scannerType) {
        int i = 0;
        // A type and a length byte are needed; one byte left ends the scan.
        while (i + 1 < data.length) {
            int iType = data[i] & 0xFF;
            if (iType == 0x00) {            // NULL TLV
                // NULL TLVs have no length byte, so only the type byte is skipped.
                i++;
                continue;
            }
            if (iType == 0xFE)              // terminator TLV
                break;
            int iLen = data[i + 1] & 0xFF;
            int iValue = i + 2;
            // FF marks the 3-byte form: 03 FF 01 2C is a 300-byte message starting at i + 4.
            if (iLen == 0xFF) {
                // Both length bytes must be present, or the scan ends.
                if (i + 3 >= data.length)
                    break;
                iLen = ((data[i + 2] & 0xFF) << 8) | (data[i + 3] & 0xFF);
                iValue = i + 4;
            }
            if (iType == 0x03) {
                // An empty or cut-off message TLV ends the search with null.
                if (iLen == 0 || iValue + iLen > data.length)
                    break;
                byte[] msg = new byte[iLen];
                System.arraycopy(data, iValue, msg, 0, iLen);
                try {
                    return new NdefMessage(msg);
                } catch (FormatException e) {
                    gLogger.putt("Scanner.getNdefMessageFromUserData [type %d]: %s\n", scannerType, e.toString());
                    return null;
                }
            }
            // Any other TLV is skipped by its length.
            i = iValue + iLen;
        }
        return null;
    }

    /** First record of the NDEF message found in user data, or null. */
    protected NdefRecord getNdefRecordsFromUserData(byte[] data) {
        NdefMessage msg = getNdefMessageFromUserData(data, m_iScannerType);
        if (msg == null)
            return null;
        return msg.getRecords()[0];
    }
}
