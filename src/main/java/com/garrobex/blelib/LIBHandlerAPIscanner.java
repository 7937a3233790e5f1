package com.garrobex.blelib;

/**
 * The BLE scan part of LIBHandler's API.
 */
public interface LIBHandlerAPIscanner {
    void SetCallbacksScanner(LIBCallbacksScanner fn);
    void UnregisterCallbacksScanner(LIBCallbacksScanner fn);
    boolean startBLEScan();
    /**
     * SCAN_PERIOD bounds the scan; the no-argument overload chooses its own length.
     */
    boolean startBLEScan(long SCAN_PERIOD);
    boolean stopBLEScan();
    boolean isScanning();
}
