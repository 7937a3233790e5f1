package com.garrobex.serialdevicemanager.devicemanager;

/**
 * Scanner options shared by every device (reconnect, battery display, sound and vibration on scan,
 * connect to the last device).
 */
public class ScannerCommonParams {
    /**
     * defaults until set: no reconnect, battery shown, vibrate on scan, no scan sound, no connect
     * to the last device
     */
    public boolean bAutoReconnect = false;
    public boolean bSowBatt = true;
    public boolean bVibrateOnScan = true;
    public boolean bSound_on_scan = false;
    public String strSoundOnScan = "";
    public boolean bScanConnectLastDevice = false;
}
