package com.garrobex.scanners;

import static com.garrobex.scanners.ScannerHandler.gLogger;

/**
 * Restock scanner: the base behaviour of Scanner under type 2.
 */
public class RestockScanner extends Scanner
{
    RestockScanner(String strName, String strAddress, ScannerCallbacks cb, int iMode)
    {
        super(strName, strAddress, cb, iMode);
        // Set after super() returns, so getScannerType() reports 2 instead of 0.
        m_iScannerType = 2;
        gLogger.putt("RestockScanner object created\n");
    }
}
