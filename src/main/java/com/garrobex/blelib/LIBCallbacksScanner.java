package com.garrobex.blelib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

/**
 * What a client of LIBHandler's BLE scan is told (SetCallbacksScanner).
 */
public interface LIBCallbacksScanner {
    /** A device seen for the first time in this scan. */
    void onFoundBLEDevice(BluetoothDevice device, int rssi, BLEDeviceList devices);
    /** Every advertisement received, with its scan record. */
    void onFoundBLEDevice(ScanResult result, BLEDeviceList devices);
    void onScanFinished();
    /**
     * Unlike iBLEScanner.onSError there is no error code here; clients get the text only.
     */
    void onErrorScanner(String message);
}
