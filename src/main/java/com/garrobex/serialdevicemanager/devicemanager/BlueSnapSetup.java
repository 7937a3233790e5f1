package com.garrobex.serialdevicemanager.devicemanager;

/**
 * What the BlueSnap setup screen asked for: the mode, the remote device to pair with, its PIN and
 * the auto-connect and authentication switches.
 */
public class BlueSnapSetup {
    /**
     * The mode stays 0 unless the setup screen sets it.
     */
    public int mBSmode = 0;
    /**
     * The address and PIN default to empty text, not null.
     */
    public String m_strBsRemoteAddr = "";
    public String m_strBsPin = "";
    public boolean m_bBsAutoConnect = false;
    public boolean m_bBsAuthen = false;
}
