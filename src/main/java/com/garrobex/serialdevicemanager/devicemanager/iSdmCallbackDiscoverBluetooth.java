package com.garrobex.serialdevicemanager.devicemanager;

import android.bluetooth.BluetoothDevice;

/**
 * What Bluetooth discovery reports to its caller.
 */
public interface iSdmCallbackDiscoverBluetooth {
    /**
     * rssi is the signal strength reported with this sighting of the device.
     */
    void onFoundBluetoothDevice(BluetoothDevice bluetoothDevice, int rssi);
    void onScanBluetoothFinished();
    void onErrorBluetoothDiscover(String message);
}
