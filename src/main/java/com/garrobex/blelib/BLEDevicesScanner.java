/*
 * Wraps the platform LE scanner with one reusable callback and a main-thread timer, and shares
 * mScanning as the flag that decides whether a stop does anything. Callers start and stop through
 * scanLeDevice. A timed scan posts rStopScan, which goes back through the same method, so manual
 * and timed stops both end with onSFinishedScann.
 */
package com.garrobex.blelib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import java.util.ArrayList;

/**
 * BLE scan for LIBHandler. A new scan empties the device list; each device seen for the first time
 * is added and reported with its RSSI, and every advertisement is reported as its ScanResult. With
 * the scan filter on, only devices advertising one of the known services (ConstBleLib.mServiceUuids)
 * are reported. A scan with a period stops by itself; stopping reports the end of the scan.
 */
class BLEDevicesScanner {
    private final BluetoothAdapter mBluetoothAdapter;
    private final BLEDeviceList mScanList;
    private final iBLEScanner mListener;
    /**
     * Bound to the main looper, so the timed stop runs on the main thread whatever thread started
     * the scan.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mScanning;
    private boolean bScanFilter;
    private boolean bScanRecordLogging;

    /**
     * One stored Runnable, so removeCallbacks can cancel a pending timed stop.
     */
    private final Runnable rStopScan = () -> scanLeDevice(false);

    /**
     * stopScan must get the same callback object that startScan got, hence a single field.
     */
    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            String addr = result.getDevice().getAddress();
            if (bScanRecordLogging && result.getScanRecord() != null) {
                BLEService.gLogger.putt("BLEDevicesScanner:[%s] rssi=%d scan record:\n", addr, result.getRssi());
                BLEService.gLogger.putHex(result.getScanRecord().getBytes());
            }
            // A device advertising five times in one scan gives one call with its RSSI and five
            // calls with the ScanResult.
            if (mScanList.get(addr) == null) {
                mScanList.add(new BLEDevice(addr, result.getDevice().getName()));
                mListener.onSFoundBLEDevice(result.getDevice(), result.getRssi());
            }
            mListener.onSFoundBLEDevice(result);
        }

        @Override
        public void onScanFailed(int errorCode) {
            BLEService.gLogger.putt("BLEDevicesScanner:onScanFailed: %d\n", errorCode);
            // A failed scan clears the flag and its timer and ends without onSFinishedScann.
            mScanning = false;
            mHandler.removeCallbacks(rStopScan);
            mListener.onSError(errorCode, "BLE scan failed: " + errorCode);
        }
    };

    BLEDevicesScanner(BluetoothAdapter adapter, BLEDeviceList scanList, iBLEScanner listener) {
        mBluetoothAdapter = adapter;
        mScanList = scanList;
        mListener = listener;
    }

    boolean scanLeDevice(boolean enable) {
        return scanLeDevice(enable, 0);
    }

    /**
     * Starts (for period ms, 0 = until stopped) or stops the scan; false when Bluetooth LE
     * scanning is not available.
     */
    boolean scanLeDevice(boolean enable, long period) {
        BLEService.gLogger.putt("BLEDevicesScanner:scanLeDevice: %B period=%d scanning=%B\n", enable, period, mScanning);
        BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (scanner == null) {
            mListener.onSError(-1, "Bluetooth LE scanner is not available");
            return false;
        }
        // Cancelling first lets a restart replace the old period; otherwise an earlier timer could
        // end the new scan early.
        mHandler.removeCallbacks(rStopScan);
        try {
            if (enable) {
                if (mScanning)
                    scanner.stopScan(mScanCallback);
                // Emptied on every start, so each device counts as new again in this scan.
                mScanList.clear();
                // Null filters let every advertisement through.
                ArrayList<ScanFilter> filters = null;
                if (bScanFilter) {
                    filters = new ArrayList<>();
                    for (String uuid : ConstBleLib.mServiceUuids)
                        filters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(uuid)).build());
                }
                scanner.startScan(filters, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), mScanCallback);
                mScanning = true;
                // With period 10000 the scan stops after 10 s through rStopScan.
                if (period > 0)
                    mHandler.postDelayed(rStopScan, period);
            }
            else if (mScanning) {
                scanner.stopScan(mScanCallback);
                mScanning = false;
                mListener.onSFinishedScann();
            }
        }
        catch (SecurityException e) {
            mScanning = false;
            mListener.onSError(-2, "No permission to scan: " + e.getMessage());
            return false;
        }
        return true;
    }

    boolean isScanning() {
        return mScanning;
    }

    /**
     * Read only when a scan starts, so a change applies from the next start.
     */
    void seScanFilter(boolean value) {
        bScanFilter = value;
    }

    void seScanRecordLogging(boolean value) {
        bScanRecordLogging = value;
    }
}
