package com.garrobex.scanners;

import static com.garrobex.scanners.ScannerHandler.gLogger;

/**
 * Scanfob 3002i (2Di): the base behaviour of ScanfobScanner under type 16.
 */
public class Scanfob2DiScanner extends ScanfobScanner
{
    Scanfob2DiScanner(String strName, String strAddress, ScannerCallbacks cb, int iMode)
    {
        super(strName, strAddress, cb, iMode);
        // Set after super() returns, so it replaces the type 3 from ScanfobScanner.
        m_iScannerType = 16;
        gLogger.putt("Scanfob2DiScanner object created\n");
    }
}
