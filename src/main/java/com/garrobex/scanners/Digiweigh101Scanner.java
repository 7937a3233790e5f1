package com.garrobex.scanners;

import static com.garrobex.scanners.ScannerHandler.gLogger;

/**
 * Digiweigh DWP-101 scale: the base behaviour of Scanner under type 10.
 */
public class Digiweigh101Scanner extends Scanner
{
    Digiweigh101Scanner(String strName, String strAddress, ScannerCallbacks cb, int iMode)
    {
        super(strName, strAddress, cb, iMode);
        // Assigned after super, so the base constructor does not see type 10.
        m_iScannerType = 10;
        gLogger.putt("Digiweigh101Scanner object created\n");
    }
}
