package com.garrobex.scanners;

import static com.garrobex.scanners.ScannerHandler.gLogger;

/**
 * vWand reader (type 19). Tags come through the base Scanner; no write frame is known here, so
 * writeUserData answers message 129 with 0 (failed), as the Scanfob drivers do for NDEF.
 */
public class VWandScanner extends RfidScanner
{
    VWandScanner(String strName, String strAddress, ScannerCallbacks cb, int iMode)
    {
        super(strName, strAddress, cb, iMode);
        m_iScannerType = 19;
        gLogger.putt("VWandScanner object created\n");
    }

    /**
     * Two arguments: an overload beside ScannerCommands.writeUserData(password, data, block), not
     * an override of it.
     */
    public void writeUserData(String strUserData, int iBlock) {
        gLogger.putt("VWandScanner.writeUserData: Block:%d Data:%s NOT SUPPORTED\n", iBlock, strUserData);
        // 0 marks the write as failed.
        SendMessage(129, 0, "");
    }
}
