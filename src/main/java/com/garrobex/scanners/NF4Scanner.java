package com.garrobex.scanners;

import static com.garrobex.scanners.ScannerHandler.gLogger;

import android.content.Context;

/**
 * idChamp NF4 (TWN4) reader (type 37). Cards come through the base Scanner. Requests go through
 * the base command path as the TWN4 job numbers of scanners.nf4.TWN4Chip (132 search tag, 129
 * write user data, 134 write AFI), with the AFI byte and user data kept for them. TWN4Chip builds
 * the frames of those jobs; until it drives this class, nothing is written to the reader.
 */
public class NF4Scanner extends RfidScanner
{
    static final int JOB_WRITE_USER_DATA = 129;
    static final int JOB_SEARCH_TAG = 132;
    static final int JOB_WRITE_AFI = 134;

    byte m_bAFI = 0;
    String m_strUserData = "";
    int m_iOffset = 0;

    NF4Scanner(String strName, String strAddress, ScannerCallbacks cb, int iMode, Context ctx)
    {
        super(strName, strAddress, cb, iMode);
        m_iScannerType = 37;
        gLogger.putt("NF4Scanner object created\n");
    }

    public boolean startTagSearching() {
        gLogger.putt("NF4Scanner.startTagSearching\n");
        sendCommand(JOB_SEARCH_TAG);
        return true;
    }

    public void writeAFI(byte bAFI) {
        gLogger.putt("NF4Scanner.writeAFI: 0x%X\n", bAFI);
        m_bAFI = bAFI;
        sendCommand(JOB_WRITE_AFI);
    }

    public void writeUserData(String strTag, String strUserData, int iOffset) {
        gLogger.putt("NF4Scanner.writeUserData: Tag:%s Offset:%d Data:%s\n", strTag, iOffset, strUserData);
        m_strUserData = strUserData;
        m_iOffset = iOffset;
        sendCommand(JOB_WRITE_USER_DATA);
    }
}
