package com.garrobex.scanners;

import static com.garrobex.scanners.ScannerHandler.gLogger;

import android.content.Context;

/**
 * BlueSnap serial adapter in setup mode (type 104). Data comes through the base Scanner; the
 * setters keep the setup values (no BlueSnap setup command is known here).
 */
public class BlueSnapSetupScanner extends Scanner
{
    /**
     * These are stored exactly as the setters receive them, null included, and nothing here checks
     * the address or PIN format.
     */
    String m_strRemoteAddr;
    String m_strPin;
    boolean m_bAutoconnect;
    boolean m_bAuthen;

    BlueSnapSetupScanner(String strName, String strAddress, ScannerCallbacks cb, int iMode, Context ctx)
    {
        super(strName, strAddress, cb, iMode);
        // Assigned after super, so the base constructor does not see 104.
        m_iScannerType = 104;
        gLogger.putt("BlueSnapSetupScanner object created\n");
    }

    public void setRemoteAddr(String strRemoteAddr) {
        m_strRemoteAddr = strRemoteAddr;
    }

    public void setPin(String strPin) {
        m_strPin = strPin;
    }

    public void setAutoconnect(boolean bAutoconnect) {
        m_bAutoconnect = bAutoconnect;
    }

    public void setAuthen(boolean bAuthen) {
        m_bAuthen = bAuthen;
    }
}
