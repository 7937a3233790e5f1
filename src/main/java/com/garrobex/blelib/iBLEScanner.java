/*
 * Scan callbacks: a device with its RSSI, a full ScanResult, the end of the scan, and an error
 * code with its text.
 */
package com.garrobex.blelib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

/**
 * What BLEDevicesScanner reports to its owner.
 */
public interface iBLEScanner {
    void onSFoundBLEDevice(BluetoothDevice device, int rssi);
    void onSFoundBLEDevice(ScanResult result);
    void onSFinishedScann();
    void onSError(int errCode, String errString);
}
