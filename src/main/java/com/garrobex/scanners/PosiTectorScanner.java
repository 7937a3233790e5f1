package com.garrobex.scanners;

import static com.garrobex.scanners.ScannerHandler.gLogger;

/**
 * PosiTector (WiEx) gauge: the base behaviour of Scanner under type 40.
 */
public class PosiTectorScanner extends Scanner
{
    PosiTectorScanner(String strName, String strAddress, ScannerCallbacks cb, int iMode)
    {
        super(strName, strAddress, cb, iMode);
        // Set after super() returns, so getScannerType() reports 40 instead of 0.
        m_iScannerType = 40;
        gLogger.putt("PosiTectorScanner object created\n");
    }
}
