package com.garrobex.scanners;

import static com.garrobex.scanners.ScannerHandler.gLogger;

/**
 * Scanfob 4000i: the base behaviour of ScanfobScanner under type 26.
 */
public class Scanfob4000iScanner extends ScanfobScanner
{
    Scanfob4000iScanner(String strName, String strAddress, ScannerCallbacks cb, int iMode)
    {
        super(strName, strAddress, cb, iMode);
        // Set after super() returns, so it replaces the type 3 from ScanfobScanner.
        m_iScannerType = 26;
        gLogger.putt("Scanfob4000iScanner object created\n");
    }
}
