package com.garrobex.scanners;

import static com.garrobex.scanners.ScannerHandler.gLogger;

/**
 * WiSnap (WiFly) bridge: the base behaviour of Scanner under type 100.
 */
public class WiSnapScanner extends Scanner
{
    WiSnapScanner(String strName, String strAddress, ScannerCallbacks cb, int iMode)
    {
        super(strName, strAddress, cb, iMode);
        // Set after super(), so the base constructor runs before the type is 100.
        m_iScannerType = 100;
        gLogger.putt("WiSnapScanner object created\n");
    }
}
