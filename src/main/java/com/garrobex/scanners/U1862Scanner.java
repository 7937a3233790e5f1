package com.garrobex.scanners;

import static com.garrobex.scanners.ScannerHandler.gLogger;

/**
 * idChamp 1862 UHF reader (type 22). Tags come through the base Scanner. No 1862 command frame is
 * known here: the writes answer that they failed, readTag only logs, and setCMode keeps the
 * constant read flag.
 */
public class U1862Scanner extends RfidScanner
{
    U1862Scanner(String strName, String strAddress, ScannerCallbacks cb, int iMode)
    {
        super(strName, strAddress, cb, iMode);
        // Set after super(), so the base constructor runs before the type is 22.
        m_iScannerType = 22;
        gLogger.putt("U1862Scanner object created\n");
    }

    public void writeEPC(String strNewId) {
        gLogger.putt("U1862Scanner.writeEPC: %s NOT SUPPORTED\n", strNewId);
        sendWriteEPCResponse(0, "Write EPC is not supported");
    }

    public void writeUserData(String strTag, String strUserData, int iOffset) {
        gLogger.putt("U1862Scanner.writeUserData: Tag:%s Offset:%d Data:%s NOT SUPPORTED\n", strTag, iOffset, strUserData);
        // 129 with 0 reports the user-data write as failed; no data comes with it.
        SendMessage(129, 0, "");
    }

    /**
     * Nothing is sent or reported, so a caller waiting for a tag gets no reply.
     */
    public void readTag() {
        gLogger.putt("U1862Scanner.readTag\n");
    }

    public void setCMode(boolean on) {
        setConstantRead(on);
    }
}
