package com.garrobex.scanners;

import static com.garrobex.scanners.ScannerHandler.gLogger;

/**
 * WaveTrend reader: the base behaviour of Scanner under type 9.
 */
public class WaveTrendScanner extends Scanner
{
    WaveTrendScanner(String strName, String strAddress, ScannerCallbacks cb, int iMode)
    {
        super(strName, strAddress, cb, iMode);
        // Set after super(), so the base constructor runs before the type is 9.
        m_iScannerType = 9;
        gLogger.putt("WaveTrendScanner object created\n");
    }
}
