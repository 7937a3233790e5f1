package com.garrobex.scanners;

import static com.garrobex.scanners.ScannerHandler.gLogger;

/**
 * BlueSnap GPS: the base behaviour of Scanner under type 30.
 */
public class BlueSnapGPSScanner extends Scanner
{
    BlueSnapGPSScanner(String strName, String strAddress, ScannerCallbacks cb, int iMode)
    {
        super(strName, strAddress, cb, iMode);
        // Assigned after super returns, so the base constructor still sees its own type value.
        m_iScannerType = 30;
        gLogger.putt("BlueSnapGPSScanner object created\n");
    }
}
