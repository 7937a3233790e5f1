package com.garrobex.scanners;

import static com.garrobex.scanners.ScannerHandler.gLogger;

/**
 * idChamp EM-NF3: the base behaviour of Scanner under type 36.
 */
public class NF3Scanner extends Scanner
{
    NF3Scanner(String strName, String strAddress, ScannerCallbacks cb, int iMode)
    {
        super(strName, strAddress, cb, iMode);
        // Set after super() returns, so getScannerType() reports 36 instead of 0.
        m_iScannerType = 36;
        gLogger.putt("NF3Scanner object created\n");
    }
}
