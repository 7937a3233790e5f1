package com.garrobex.scanners;

import static com.garrobex.scanners.ScannerHandler.gLogger;

/**
 * Prime Scales PS-IN101 scale: the base behaviour of Scanner under type 12.
 */
public class Primescales101Scanner extends Scanner
{
    Primescales101Scanner(String strName, String strAddress, ScannerCallbacks cb, int iMode)
    {
        super(strName, strAddress, cb, iMode);
        // Set after super() returns, so getScannerType() reports 12 instead of 0.
        m_iScannerType = 12;
        gLogger.putt("Primescales101Scanner object created\n");
    }
}
