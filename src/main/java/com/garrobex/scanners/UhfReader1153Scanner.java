/*
 * Builds a 1153 reader driver that inherits all of the 1128 behaviour, including the trigger call
 * that sends nothing.
 */
package com.garrobex.scanners;

import static com.garrobex.scanners.ScannerHandler.gLogger;

/**
 * Only the scanner type code differs from UhfReader1128Scanner.
 */
public class UhfReader1153Scanner extends UhfReader1128Scanner
{
    UhfReader1153Scanner(String strName, String strAddress, ScannerCallbacks cb, int iMode)
    {
        super(strName, strAddress, cb, iMode);
        // This runs after super, so 18 replaces the 17 that the 1128 constructor set.
        m_iScannerType = 18;
        gLogger.putt("UhfReader1153Scanner object created\n");
    }
}
