package com.garrobex.scanners;

import static com.garrobex.scanners.ScannerHandler.gLogger;

/**
 * Scanfob CS3070 barcode scanner: the base behaviour of Scanner under type 25.
 */
public class CS3070Scanner extends Scanner
{
    CS3070Scanner(String strName, String strAddress, ScannerCallbacks cb, int iMode)
    {
        super(strName, strAddress, cb, iMode);
        // Assigned after super, so the base constructor still sees its own type value.
        m_iScannerType = 25;
        gLogger.putt("CS3070Scanner object created\n");
    }
}
