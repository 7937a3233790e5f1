package com.garrobex.scanners;

import static com.garrobex.scanners.ScannerHandler.gLogger;

/**
 * Digiweigh DWP-102 scale: the base behaviour of Scanner under type 11.
 */
public class Digiweigh102Scanner extends Scanner
{
    Digiweigh102Scanner(String strName, String strAddress, ScannerCallbacks cb, int iMode)
    {
        super(strName, strAddress, cb, iMode);
        // Assigned after super, so the base constructor does not see type 11.
        m_iScannerType = 11;
        gLogger.putt("Digiweigh102Scanner object created\n");
    }
}
