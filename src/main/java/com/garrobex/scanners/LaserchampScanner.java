package com.garrobex.scanners;

import static com.garrobex.scanners.ScannerHandler.gLogger;

/**
 * LaserChamp barcode scanner: the base behaviour of Scanner under type 28.
 */
public class LaserchampScanner extends Scanner
{
    LaserchampScanner(String strName, String strAddress, ScannerCallbacks cb, int iMode)
    {
        super(strName, strAddress, cb, iMode);
        // Set after super() returns, so getScannerType() reports 28 instead of the base 0.
        m_iScannerType = 28;
        gLogger.putt("LaserchampScanner object created\n");
    }
}
