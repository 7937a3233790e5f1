package com.garrobex.scanners;

import static com.garrobex.scanners.ScannerHandler.gLogger;

/**
 * Scanfob 2002i: the base behaviour of ScanfobScanner under type 27.
 */
public class Scanfob2002iScanner extends ScanfobScanner
{
    Scanfob2002iScanner(String strName, String strAddress, ScannerCallbacks cb, int iMode)
    {
        super(strName, strAddress, cb, iMode);
        // Set after super() returns, so it replaces the type 3 from ScanfobScanner.
        m_iScannerType = 27;
        gLogger.putt("Scanfob2002iScanner object created\n");
    }
}
