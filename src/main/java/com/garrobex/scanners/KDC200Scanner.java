package com.garrobex.scanners;

import static com.garrobex.scanners.ScannerHandler.gLogger;

/**
 * KDC200/KDC300 barcode scanner: the base behaviour of Scanner under type 1.
 */
public class KDC200Scanner extends Scanner
{
    KDC200Scanner(String strName, String strAddress, ScannerCallbacks cb, int iMode)
    {
        super(strName, strAddress, cb, iMode);
        // Set after super() returns, so getScannerType() reports 1 instead of the base 0.
        m_iScannerType = 1;
        gLogger.putt("KDC200Scanner object created\n");
    }
}
