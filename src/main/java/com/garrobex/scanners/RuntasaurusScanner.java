/*
 * Builds a Scanner that differs only in its type code; parsing and posting are Scanner's own.
 */
package com.garrobex.scanners;

import static com.garrobex.scanners.ScannerHandler.gLogger;

/**
 * Runtasaurus: the base behaviour of Scanner under type 14.
 */
public class RuntasaurusScanner extends Scanner
{
    RuntasaurusScanner(String strName, String strAddress, ScannerCallbacks cb, int iMode)
    {
        super(strName, strAddress, cb, iMode);
        // Set after super(), so it replaces Scanner's default type 0 that getScannerType would
        // otherwise report.
        m_iScannerType = 14;
        gLogger.putt("RuntasaurusScanner object created\n");
    }
}
