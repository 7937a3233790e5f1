package com.garrobex.scanners;

import static com.garrobex.scanners.ScannerHandler.gLogger;

/**
 * idChamp 1128 UHF reader (type 17), also the base of the 1153. Tags come through the base
 * Scanner; no trigger frame is known here, so sendStartTrigger sends nothing and returns false.
 */
public class UhfReader1128Scanner extends RfidScanner
{
    UhfReader1128Scanner(String strName, String strAddress, ScannerCallbacks cb, int iMode)
    {
        // A UhfReader1153Scanner runs this too, so its creation also logs this class's line.
        super(strName, strAddress, cb, iMode);
        m_iScannerType = 17;
        gLogger.putt("UhfReader1128Scanner object created\n");
    }

    public boolean sendStartTrigger() {
        gLogger.putt("UhfReader1128Scanner.sendStartTrigger[type=%d]: NOT SUPPORTED\n", m_iScannerType);
        // false: no trigger went out.
        return false;
    }
}
