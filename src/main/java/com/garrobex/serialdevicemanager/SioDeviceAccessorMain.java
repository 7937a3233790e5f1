/*
 * Exposes SioDevice's getters and setters through one shared instance, so a screen calls
 * getDevice() and then passes in the device it changes. It keeps no state of its own, and every
 * method forwards its arguments straight to the SioDevice method of the same name, adding no
 * checks.
 */
package com.garrobex.serialdevicemanager;

import com.garrobex.scanners.ScannerParams;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;

/**
 * Gives the device manager's screens the device values they change (types, names, RSSI, discovery,
 * scanner parameters, tag to write). Changes are made on the object; DeviceListSingleton stores
 * them.
 */
public class SioDeviceAccessorMain {

    /**
     * Created together with the class, so getDevice() never returns null.
     */
    private static final SioDeviceAccessorMain accessor = new SioDeviceAccessorMain();

    /**
     * Every caller gets this same object, so no screen needs to create or hold its own accessor.
     */
    public static SioDeviceAccessorMain getDevice() {
        return accessor;
    }

    public boolean getActive(SioDevice device) { return device.getActive(); }
    public void setActive(SioDevice device, boolean active) { device.setActive(active); }
    public int getNeedBleName(SioDevice device) { return device.getNeedBleName(); }
    public void setNeedBleName(SioDevice device, int num) { device.setNeedBleName(num); }
    public void setBLEtype(SioDevice device, int type) { device.setBLEtype(type); }
    public void setBleName(SioDevice device, String name) { device.setBleName(name); }
    public void setBtDeviceType(SioDevice device, int type) { device.setBtDeviceType(type); }
    public void setDeviceName(SioDevice device, String name) { device.setDeviceName(name); }
    public void setDeviceSN(SioDevice device, String sn) { device.setDeviceSN(sn); }
    public void setDeviceType(SioDevice device, int type) { device.setDeviceType(type); }
    public void setDiscoverTime(SioDevice device, long time) { device.setDiscoverTime(time); }
    public void setRSSI(SioDevice device, int rssi) { device.setRSSI(rssi); }
    public void setScannerParams(SioDevice device, ScannerParams params) { device.setScannerParams(params); }
    public void setTagID(SioDevice device, String tagID) { device.setTagID(tagID); }
}
