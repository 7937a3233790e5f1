package com.garrobex.scanners;

import static com.garrobex.scanners.ScannerHandler.gLogger;

/**
 * BlueSnap with RTS-line control (type 33). Data comes through the base Scanner; no RTS command is
 * known here, so setRTSline sends nothing and returns false.
 */
public class BlueSnapRTSScanner extends Scanner
{
    BlueSnapRTSScanner(String strName, String strAddress, ScannerCallbacks cb, int iMode)
    {
        super(strName, strAddress, cb, iMode);
        // This overwrites the type left by the base constructor; code inside super saw the old
        // value.
        m_iScannerType = 33;
        gLogger.putt("BlueSnapRTSScanner object created\n");
    }

    /**
     * iCmd and iMs only reach the log.
     */
    public boolean setRTSline(int iCmd, int iMs) {
        gLogger.putt("BlueSnapRTSScanner.setRTSline: cmd=%d ms=%d NOT SUPPORTED\n", iCmd, iMs);
        return false;
    }
}
