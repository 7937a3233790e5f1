package com.garrobex.serialdevicemanager.settings;

import com.garrobex.serialdevicemanager.ble.LeDevice;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;

import java.util.HashMap;

/**
 * Gives the settings screens what they read of a device beyond SioDevice: its BLE side (services),
 * registered by the BLE layer by address while the device is known there.
 */
public class SioDeviceAccessorSettings {

    /**
     * One instance and one map are shared by the whole app.
     */
    private static final SioDeviceAccessorSettings accessor = new SioDeviceAccessorSettings();
    private final HashMap<String, LeDevice> bleDevices = new HashMap<>();

    public static SioDeviceAccessorSettings getDevice() {
        return accessor;
    }

    public synchronized void setBleDevice(SioDevice device, LeDevice leDevice) {
        // Keyed by the device address, so a later call for the same address replaces the earlier
        // BLE device.
        bleDevices.put(device.getDeviceAddr(), leDevice);
    }

    /**
     * The BLE device of this SioDevice, or null when it has none.
     */
    public synchronized LeDevice getBleDevice(SioDevice device) {
        // The lookup is by address only, so another SioDevice with the same address gets the same
        // BLE device.
        return bleDevices.get(device.getDeviceAddr());
    }
}
