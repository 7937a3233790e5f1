package com.garrobex.scanners;

import static com.garrobex.scanners.ScannerHandler.gLogger;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.garrobex.scanners.nf4.BasicChipInterface;
import com.garrobex.scanners.nf4.BasicTag;
import com.garrobex.scanners.nf4.TWN4Chip;

import org.apache.http.util.ByteArrayBuffer;

import java.nio.charset.StandardCharsets;

/**
 * idChamp NF4 (TWN4) reader (type 37). Requests run as the TWN4 job numbers of scanners.nf4.TWN4Chip
 * (132 search tag, 129 write user data, 130/131 write NDEF, 134 write AFI, 103 read user data), which
 * sends their frames and takes the reader's CR-ended replies. A tag found is posted as its PACS number
 * (after its FAC when FAC posting is on) or else its CSN; its user data (NDEF) follows when user data
 * posting is on. Once asked to search (StartRfidSearchTag), the reader searches again
 * nf4_search_tag_delay ms after each job ends, until it is released.
 */
public class NF4Scanner extends RfidScanner implements BasicChipInterface
{
    /**
     * Job numbers passed to TWN4Chip.startJob; jobFinished dispatches on these same values.
     */
    static final int JOB_READ_USER_DATA = 103;
    static final int JOB_WRITE_USER_DATA = 129;
    static final int JOB_WRITE_NDEF = 130;
    static final int JOB_WRITE_NDEF_READ_CHECK = 131;
    static final int JOB_SEARCH_TAG = 132;
    static final int JOB_WRITE_AFI = 134;

    byte m_bAFI = 0;
    TWN4Chip m_Chip;
    boolean m_bSearching = false;
    /**
     * Main-looper handler: repeat searches start on the main thread, whatever thread ended the
     * job.
     */
    private final Handler m_Handler = new Handler(Looper.getMainLooper());
    private final Runnable m_Search = this::startTagSearching;

    NF4Scanner(String strName, String strAddress, ScannerCallbacks cb, int iMode, Context ctx)
    {
        super(strName, strAddress, cb, iMode);
        m_iScannerType = 37;
        m_Chip = new TWN4Chip(this, ctx);
        gLogger.putt("NF4Scanner object created\n");
    }

    public boolean startTagSearching() {
        gLogger.putt("NF4Scanner.startTagSearching\n");
        // Set before the job so jobFinished keeps scheduling repeats; a pending repeat is dropped
        // so only this search runs.
        m_bSearching = true;
        m_Handler.removeCallbacks(m_Search);
        return m_Chip.startJob(JOB_SEARCH_TAG);
    }

    public void writeAFI(byte bAFI) {
        gLogger.putt("NF4Scanner.writeAFI: 0x%X\n", bAFI);
        m_bAFI = bAFI;
        m_Chip.startJob(JOB_WRITE_AFI);
    }

    public void writeUserData(String strTag, String strUserData, int iOffset) {
        gLogger.putt("NF4Scanner.writeUserData: Tag:%s Offset:%d Data:%s\n", strTag, iOffset, strUserData);
        BasicTag tag = m_Chip.getTag();
        if (tag != null)
            tag.setWriteUserData(strUserData.getBytes(StandardCharsets.ISO_8859_1), iOffset);
        // startJob is tried only when there is a tag; no tag or a refused job answers 129 with 0.
        if (tag == null || !m_Chip.startJob(JOB_WRITE_USER_DATA))
            SendMessage(129, 0, "Write UserData failed: no tag or tag type not supported");
    }

    /** the message goes as an NDEF message TLV (03, length, message, FE) to the start of the tag's data area */
    @Override
    public void writeNDEFMessage(String strTag, byte[] ndef, int iOffset) {
        writeNDEF(ndef, JOB_WRITE_NDEF);
    }

    @Override
    public void writeNDEFMessageWithReadCheck(String strTag, byte[] ndef, int iOffset) {
        writeNDEF(ndef, JOB_WRITE_NDEF_READ_CHECK);
    }

    private void writeNDEF(byte[] ndef, int job) {
        gLogger.putt("NF4Scanner.writeNDEF: job %d, %d bytes\n", job, ndef.length);
        // Room for the worst case of 5 extra bytes: 03, FF, two length bytes and FE.
        ByteArrayBuffer tlv = new ByteArrayBuffer(ndef.length + 5);
        tlv.append(0x03);
        // From 255 bytes on, the length takes 3 bytes, FF then high and low: 300 bytes give 03 FF
        // 01 2C.
        if (ndef.length >= 0xFF) {
            tlv.append(0xFF);
            tlv.append(ndef.length >> 8);
        }
        tlv.append(ndef.length & 0xFF);
        tlv.append(ndef, 0, ndef.length);
        tlv.append(0xFE);
        BasicTag tag = m_Chip.getTag();
        if (tag != null)
            tag.setWriteUserData(tlv.toByteArray(), 0);
        if (tag == null || !m_Chip.startJob(job))
            SendMessage(129, 0, "Write NDEF failed: no tag or tag type not supported");
    }

    /** the reader's settings: FAC reading, then its setup job (firmware version, tag types) */
    @Override
    public void startConfig() {
        // The chip gets the FAC and tech-info settings before its setup job is started.
        m_Chip.setFacReadParams(scan_params.nf4_fac_post, 0, 0);
        m_Chip.setShowTechInfo(scan_params.show_tech_info);
        m_Chip.startScannerSetup();
        super.startConfig();
    }

    /** the tag types (the NF4 contactless configuration) are not among the settings a soft one compares */
    @Override
    public void startSoftConfig() {
        startConfig();
    }

    /** each CR-ended reply of the reader goes to the chip, which posts what it finds itself */
    @Override
    protected boolean parsePacket(ByteArrayBuffer data) {
        // Takes every complete line now buffered; a partial one stays in data for the next chunk.
        while (parsePacketOrig(data)) {
            // trim drops the CR and LF kept with the line; blank lines are not passed on.
            String line = m_strTrueData.trim();
            if (line.length() > 0)
                m_Chip.newData(line.getBytes());
        }
        // Always false: the caller gets no packet, as each line has already gone to the chip.
        return false;
    }

    @Override
    public void jobFinished(int jobId, int result) {
        BasicTag tag = m_Chip.getTag();
        // Only a successful search with a tag posts an ID; e.g. FAC "12" and PACS "3456" give
        // "123456".
        if (jobId == JOB_SEARCH_TAG && result == 1 && tag != null) {
            String id = tag.getPACS() != null ? (tag.getFAC() != null ? tag.getFAC() : "") + tag.getPACS()
                    : formatEPC_TID_CSNData(tag.getCSN(), m_strEpcPostingFormat, scan_params.byteOrderPost);
            if (m_bEpcPost) {
                MgapPushVariable("EPC", id);
                postData(id);
            }
            // The user data comes in a later jobFinished, after the ID has been posted.
            if (m_bUserDataPost)
                m_Chip.startJob(JOB_READ_USER_DATA);
        } else if (jobId == JOB_READ_USER_DATA && result == 1 && tag.getUserData() != null) {
            if (m_strUserDataPostingFormat.contentEquals(Constants.USER_DATA_POSTING_FORMAT_LIST[4]))
                postNDEFDataMessage(formatNDEFMessageUserData(tag.getUserData(), m_iScannerType));
            else
                postData(formatEPC_TID_CSNData(tag.getUserData(), m_strUserDataPostingFormat, scan_params.byteOrderPost));
        } else if (jobId == JOB_WRITE_USER_DATA) {
            SendMessage(129, result == 1 ? 1 : 0, result == 1 ? "" : "Write UserData failed");
        } else if (jobId == JOB_WRITE_NDEF || jobId == JOB_WRITE_NDEF_READ_CHECK) {
            SendMessage(129, result == 1 ? 1 : 0, result == 1 ? "" : "Write NDEF failed");
        }
        // Every finished job, write or failed, restarts the delay; the pending repeat is dropped
        // first so only one is queued.
        if (m_bSearching) {
            m_Handler.removeCallbacks(m_Search);
            m_Handler.postDelayed(m_Search, scan_params.nf4_search_tag_delay);
        }
    }

    @Override
    public void releaseResource() {
        // Cleared so a job ending after release no longer schedules a search.
        m_bSearching = false;
        m_Handler.removeCallbacks(m_Search);
        super.releaseResource();
    }

    @Override
    public void sendData(byte[] data, int cmd) {
        if (data != null)
            sendData(data);
    }

    @Override
    public void newCSN(String csn) {
        // Posted as given: not formatted and not gated by the EPC posting flag.
        postData(csn);
    }

    @Override
    public void rawPAC(String pac) {
        gLogger.putt("NF4Scanner.rawPAC: %s\n", pac);
    }

    @Override
    public void messageCardArrived() {
        gLogger.putt("NF4Scanner: card arrived\n");
    }

    @Override
    public void messageCardRemoved() {
        gLogger.putt("NF4Scanner: card removed\n");
    }

    @Override
    public void processFWVersion(String version) {
        m_strScannerFW = version;
        sendString(111, 0, version);
    }

    @Override
    public void processHash(String hash) {
        gLogger.putt("NF4Scanner.processHash: %s\n", hash);
    }

    @Override
    public void showMessage(String message) {
        showToast(message);
    }

    @Override
    public void showConformationMessage(String message) {
        showToast(message);
    }

    @Override
    public void sendNoResponse() {
        showToast("No response from the NF4 reader");
    }

    @Override
    public String getScannerWorkingModeFromDB() {
        return scan_params.scanner_working_mode;
    }

    @Override
    public void setScannerWorkingMode(String mode) {
        scan_params.scanner_working_mode = mode;
    }

    @Override
    public byte getWriteAfiByte() {
        return m_bAFI;
    }

    @Override
    public void writeAfiResult(boolean success) {
        SendMessage(129, success ? 1 : 0, success ? "" : "Write AFI failed");
    }
}
