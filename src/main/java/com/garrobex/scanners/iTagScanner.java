package com.garrobex.scanners;

import static com.garrobex.scanners.ScannerHandler.gLogger;

/**
 * iTag beacon (type 35). Data comes through the base Scanner; no iTag command is known here, so
 * setITagCmd sends nothing and returns false.
 */
public class iTagScanner extends Scanner
{
    iTagScanner(String strName, String strAddress, ScannerCallbacks cb, int iMode)
    {
        super(strName, strAddress, cb, iMode);
        m_iScannerType = 35;
        gLogger.putt("iTagScanner object created\n");
    }

    public boolean setITagCmd(int iCmd, int iParam) {
        gLogger.putt("iTagScanner.setITagCmd: cmd=%d param=%d NOT SUPPORTED\n", iCmd, iParam);
        return false;
    }
}
