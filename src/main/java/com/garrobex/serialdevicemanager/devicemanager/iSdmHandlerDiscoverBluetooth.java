package com.garrobex.serialdevicemanager.devicemanager;

import android.content.Context;

/**
 * Bluetooth discovery part of the device manager: found devices go to the callback.
 */
public interface iSdmHandlerDiscoverBluetooth {
    /**
     * Devices reach the callback as they are found. onScanBluetoothFinished marks the end.
     */
    int startDiscoverBluetooth(Context context, iSdmCallbackDiscoverBluetooth callback);
    void stopDiscoverBluetooth();
    boolean isScanningBluetooth();
}
