package com.garrobex.scanners;

import static com.garrobex.scanners.ScannerHandler.gLogger;

/**
 * Scanfob 2006-LE: the base behaviour of ScanfobScanner under type 21.
 */
public class ScanfobBLEScanner extends ScanfobScanner
{
    ScanfobBLEScanner(String strName, String strAddress, ScannerCallbacks cb, int iMode)
    {
        super(strName, strAddress, cb, iMode);
        // Set after super() returns, so it replaces the type 3 from ScanfobScanner.
        m_iScannerType = 21;
        gLogger.putt("ScanfobBLEScanner object created\n");
    }
}
