package com.garrobex.scanners;

import static com.garrobex.scanners.ScannerHandler.gLogger;

/**
 * iRunt: the base behaviour of Scanner under type 13.
 */
public class iRuntScanner extends Scanner
{
    iRuntScanner(String strName, String strAddress, ScannerCallbacks cb, int iMode)
    {
        super(strName, strAddress, cb, iMode);
        // Set after super(), so the base constructor runs before the type is 13.
        m_iScannerType = 13;
        gLogger.putt("iRuntScanner object created\n");
    }
}
