package com.garrobex.scanners;

import static com.garrobex.scanners.ScannerHandler.gLogger;

/**
 * Only the scanner type code differs from ScanfobQIDScanner (ScannerHandler sends type 38 through
 * it).
 */
public class EUB4Scanner extends ScanfobQIDScanner
{
    EUB4Scanner(String strName, String strAddress, ScannerCallbacks cb, int iMode)
    {
        super(strName, strAddress, cb, iMode);
        // Set after super() returns, so it replaces the type 20 from ScanfobQIDScanner.
        m_iScannerType = 38;
        gLogger.putt("EUB4Scanner object created\n");
    }
}
