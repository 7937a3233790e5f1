package com.garrobex.scanners;

import static com.garrobex.scanners.ScannerHandler.gLogger;

/**
 * Leica DISTO distance meter (type 29). Values come through the base Scanner; no DISTO command is
 * known here, so Measurement and setConstantRead only log.
 */
public class DISTOLeicaScanner extends Scanner
{
    DISTOLeicaScanner(String strName, String strAddress, ScannerCallbacks cb, int iMode)
    {
        super(strName, strAddress, cb, iMode);
        // Assigned after super returns, so the base constructor still sees its own type value.
        m_iScannerType = 29;
        gLogger.putt("DISTOLeicaScanner object created\n");
    }

    public void Measurement() {
        gLogger.putt("DISTOLeicaScanner.Measurement\n");
    }

    public void setConstantRead(boolean on, boolean ignored) {
        gLogger.putt("DISTOLeicaScanner.setConstantRead: %B\n", on);
    }
}
