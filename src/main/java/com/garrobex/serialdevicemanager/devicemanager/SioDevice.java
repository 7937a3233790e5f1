/*
 * Holds what the SDM knows about one serial, Bluetooth, USB or LLRP reader as a mutable record.
 * The constructor sets the identity fields and every other field starts at a default. Screens and
 * lists read it through the getters, and discovery and connection code update it through the
 * setters. toString returns the address, so printing a SioDevice shows that key. clone gives a
 * shallow copy, and getLlrpReaderParams asks the SioLLRP singleton for the reader types saved for
 * this address.
 */
package com.garrobex.serialdevicemanager.devicemanager;

import android.hardware.usb.UsbDevice;

import com.garrobex.blelib.ConstBleLib;
import com.garrobex.scanners.ScannerParams;
import com.garrobex.serialdevicemanager.SioLLRP;
import com.garrobex.serialdevicemanager.llrp.LLRP_OCTANE_TYPE;
import com.garrobex.serialdevicemanager.llrp.LLRP_TYPE;
import com.garrobex.serialdevicemanager.llrp.LlrpParams;

/**
 * One device known to the SDM: its address (MAC, USB id or IP), names, connection type (1 SPP,
 * 2 BLE, 4 USB, 5 LLRP, 11 HID), BLE type, state (0 none, 1 failed, 2 connecting, 3 connected,
 * 4 lost), serial, firmware, battery and its scanner parameters. Its key in a SearchableList is the
 * address.
 */
public class SioDevice implements Cloneable {

    private String deviceName;
    private String deviceAddr;
    private String deviceSN;
    private String bleName = "";
    private String firmware = "";
    private String tagID = "";
    private int deviceType;
    private int bleType;
    private int btDeviceType = 0;
    private int bleServiceType = 0;
    private int deviceState = 0;
    private int rssi;
    /**
     * -1 means no battery reading yet; getReaderInfo leaves out the battery line for any negative
     * value.
     */
    private int lastBattLevel = -1;
    private int numFound = 0;
    private int needBleName = 0;
    private long discoverTime = 0;
    private boolean active;
    private boolean deviceGroup = false;
    private boolean scannerOptionOpened = false;
    private UsbDevice usbDevice;
    /**
     * Starts as a fresh ScannerParams, so getScannerParams returns an object rather than null
     * until setScannerParams is given null.
     */
    private ScannerParams scannerParams = new ScannerParams();

    /**
     * Only these seven values come from the caller; bleName, firmware and tagID start as "", the
     * counters and state start at 0, battery at -1, and usbDevice at null.
     */
    public SioDevice(String name, String addr, String sn, int deviceType, int bleType, boolean active, int rssi) {
        this.deviceName = name;
        this.deviceAddr = addr;
        this.deviceSN = sn;
        this.deviceType = deviceType;
        this.bleType = bleType;
        this.active = active;
        this.rssi = rssi;
    }

    @Override
    public SioDevice clone() throws CloneNotSupportedException {
        // Object.clone copies the fields one by one, so the copy shares its ScannerParams and
        // UsbDevice objects with the original; changing the copy's scanner parameters in place
        // also changes the original's.
        return (SioDevice) super.clone();
    }

    @Override
    public String toString() {
        // Returns null if the device was built with a null address.
        return deviceAddr;
    }

    public static String getStateString(int state) {
        return ConstBleLib.getStateString(state);
    }

    /**
     * Any code outside the five cases, for example 0 or 3, gives "Unknown".
     */
    public static String getDeviceTypeString(int type) {
        switch (type) {
            case 1:
                return "SPP";
            case 2:
                return "BLE";
            case 4:
                return "USB";
            case 5:
                return "LLRP";
            case 11:
                return "HID";
            default:
                return "Unknown";
        }
    }

    /**
     * Serial, firmware and battery as lines of text; "" while none of them is known.
     */
    public String getReaderInfo() {
        // Each known item adds one line and trim drops the final newline; for example SN "A1",
        // firmware "" and battery 80 give "SN: A1\nBattery: 80%", while a battery of 0 still shows
        // as "Battery: 0%" because the check is >= 0.
        StringBuilder info = new StringBuilder();
        if (deviceSN != null && deviceSN.length() > 0)
            info.append("SN: ").append(deviceSN).append('\n');
        if (firmware != null && firmware.length() > 0)
            info.append("Firmware: ").append(firmware).append('\n');
        if (lastBattLevel >= 0)
            info.append("Battery: ").append(lastBattLevel).append("%\n");
        return info.toString().trim();
    }

    public String getDeviceAddr() { return deviceAddr; }
    public String getDeviceName() { return deviceName; }
    public void setDeviceName(String name) { deviceName = name; }
    public String getDeviceSN() { return deviceSN; }
    public void setDeviceSN(String sn) { deviceSN = sn; }
    public String getBleName() { return bleName; }
    public void setBleName(String name) { bleName = name; }
    public String getFirmware() { return firmware; }
    public void setFirmware(String fw) { firmware = fw; }
    public String getTagID() { return tagID; }
    public void setTagID(String id) { tagID = id; }
    public int getDeviceType() { return deviceType; }
    public void setDeviceType(int type) { deviceType = type; }
    public int getBLEtype() { return bleType; }
    public void setBLEtype(int type) { bleType = type; }
    public int getBtDeviceType() { return btDeviceType; }
    public void setBtDeviceType(int type) { btDeviceType = type; }
    public int getBleServiceType() { return bleServiceType; }
    public void setBleServiceType(int type) { bleServiceType = type; }
    public int getDeviceState() { return deviceState; }
    public void setDeviceState(int state) { deviceState = state; }
    public int getRSSI() { return rssi; }
    public void setRSSI(int value) { rssi = value; }
    public int getLastBattLevel() { return lastBattLevel; }
    public void setLastBattLevel(int level) { lastBattLevel = level; }
    public int getNumFound() { return numFound; }
    /**
     * No setter for numFound is shown, so this is the only way it changes, and it only ever grows.
     */
    public void IncrementNumFound() { numFound++; }
    public int getNeedBleName() { return needBleName; }
    public void setNeedBleName(int num) { needBleName = num; }
    public long getDiscoverTime() { return discoverTime; }
    public void setDiscoverTime(long time) { discoverTime = time; }
    public boolean getActive() { return active; }
    public void setActive(boolean b) { active = b; }
    public boolean getDeviceGroup() { return deviceGroup; }
    public void setDeviceGroup(boolean b) { deviceGroup = b; }
    public boolean getScannerOptionOpened() { return scannerOptionOpened; }
    public void setScannerOptionOpened(boolean b) { scannerOptionOpened = b; }
    public UsbDevice getUsbDevice() { return usbDevice; }
    public void setUsbDevice(UsbDevice device) { usbDevice = device; }
    public ScannerParams getScannerParams() { return scannerParams; }
    public void setScannerParams(ScannerParams params) { scannerParams = params; }

    // an LLRP reader's types as saved for its address; a plain LLRP reader when none are
    public LlrpParams getLlrpReaderParams() {
        LlrpParams params = SioLLRP.getInstance().addrToLlrpParams(deviceAddr);
        // When nothing is saved for the address, a new plain LLRP / Direction entry is built on
        // every call and handed back without being kept here.
        return params != null ? params : new LlrpParams(deviceAddr, LLRP_TYPE.LLRP, LLRP_OCTANE_TYPE.Direction);
    }
}
