package com.garrobex.scanners;

import static com.garrobex.scanners.ScannerHandler.gLogger;

/**
 * idChamp EUA (type 24), a qID-family reader. setCModeLocal changes only the local constant read
 * flag.
 */
public class EUAScanner extends ScanfobQIDScanner
{
    EUAScanner(String strName, String strAddress, ScannerCallbacks cb, int iMode)
    {
        super(strName, strAddress, cb, iMode);
        // Set after super() returns, so it replaces the type 20 stored by ScanfobQIDScanner.
        m_iScannerType = 24;
        gLogger.putt("EUAScanner object created\n");
    }

    public void setCModeLocal(boolean on) {
        setConstantRead(on);
    }
}
