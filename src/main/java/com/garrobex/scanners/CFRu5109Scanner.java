package com.garrobex.scanners;

import static com.garrobex.scanners.ScannerHandler.gLogger;

/**
 * Only the scanner type code differs from CFRu5103Scanner, which switches on that code itself.
 */
public class CFRu5109Scanner extends CFRu5103Scanner
{
    CFRu5109Scanner(String strName, String strAddress, ScannerCallbacks cb, int iMode)
    {
        super(strName, strAddress, cb, iMode);
        // Set after super, so CFRu5103Scanner's constructor runs with its own code; the later
        // branches see 105.
        m_iScannerType = 105;
        gLogger.putt("CFRu5109Scanner object created\n");
    }
}
