package com.garrobex.scanners;

import static com.garrobex.scanners.ScannerHandler.gLogger;

/**
 * Scanfob PX-20: the base behaviour of ScanfobScanner under type 41.
 */
public class ScanfobPX20 extends ScanfobScanner
{
    ScanfobPX20(String strName, String strAddress, ScannerCallbacks cb, int iMode)
    {
        super(strName, strAddress, cb, iMode);
        // Set after super() returns, replacing type 3 from ScanfobScanner.
        m_iScannerType = 41;
        gLogger.putt("ScanfobPX20 object created\n");
    }
}
