package com.garrobex.scanners;

import static com.garrobex.scanners.ScannerHandler.gLogger;

/**
 * IDBlue RFID reader (type 5). Tags come through the base Scanner; no start-scan frame is known
 * here, so sendStartScanning only logs.
 */
public class IDBlueScanner extends RfidScanner
{
    IDBlueScanner(String strName, String strAddress, ScannerCallbacks cb, int iMode)
    {
        super(strName, strAddress, cb, iMode);
        // Set after super() returns, so it replaces any type the parent constructors stored.
        m_iScannerType = 5;
        gLogger.putt("IDBlueScanner object created\n");
    }

    /**
     * Only logs; nothing is sent.
     */
    public void sendStartScanning() {
        gLogger.putt("IDBlueScanner.sendStartScanning\n");
    }
}
