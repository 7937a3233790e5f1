package com.garrobex.serialdevicemanager.devicemanager;

/**
 * Options common to the whole device manager (sounds, alarms, battery display, triggers). The
 * device manager screen fills them from the common settings.
 */
public class SdmCommonParams {
    /**
     * defaults until the screen fills them: only battery display, vibration on scan and launching
     * the app with scan data start on
     */
    public boolean bWaitForConnection = false;
    public boolean bEnableTriggersOption = false;
    public boolean bSound_on_scan = false;
    public boolean bSound_on_scan_present = false;
    public boolean bAutoReconnect = false;
    public boolean bSowBatt = true;
    public boolean bVibrateOnScan = true;
    public boolean bOutOfRangeAlarm = false;
    public boolean bSoundOnOutOfRange = false;
    public boolean bOutOfRangeAlarmVibrate = false;
    public boolean bLaunchAppWithScanData = true;
    public boolean bScanConnectLastDevice = false;
    public String strSoundOnScanPresent = "";
    public String strSoundOnScan = "";
    public String strSoundOnOutOfRange = "";
}
