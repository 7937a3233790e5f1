package com.garrobex.serialdevicemanager.devicemanager;

/**
 * What the device manager reports to the host app.
 * onReceiveData type: 1 string, 2 raw bytes, 3 bytes as hex text, 4 NMEA position.
 */
public interface iSdmCallbacks {
    void onConnectionStatus(String address, int status);
    /**
     * data is an Object so that one callback can carry every type. Read type before casting it.
     */
    void onReceiveData(String address, int type, int iBuiltInType, int antenna, Object data);
    void onDexDataResult(String address, DexStatus dexStatus, String text, byte[] bytes);
}
