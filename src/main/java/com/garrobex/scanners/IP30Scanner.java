package com.garrobex.scanners;

import static com.garrobex.scanners.ScannerHandler.gLogger;

/**
 * Intermec IP30 UHF reader (type 8). Tags come through the base Scanner; no write-ID frame is
 * known here, so writeEPC answers that it failed.
 */
public class IP30Scanner extends RfidScanner
{
    IP30Scanner(String strName, String strAddress, ScannerCallbacks cb, int iMode)
    {
        super(strName, strAddress, cb, iMode);
        // Set after super() returns, replacing the parents' type.
        m_iScannerType = 8;
        gLogger.putt("IP30Scanner object created\n");
    }

    public void writeEPC(String strNewId) {
        gLogger.putt("IP30Scanner.writeEPC: %s NOT SUPPORTED\n", strNewId);
        // Status 0 reports the write as failed; the requested ID is only logged.
        sendWriteEPCResponse(0, "Write EPC is not supported");
    }
}
