package com.garrobex.blelib;

import java.util.ArrayList;

/**
 * What a client of LIBHandler is told (SetCallbacks). Connection states are those of ConstBleLib
 * (0 none, 1 fail, 2 connecting, 3 connected, 4 lost, 5 disconnecting); error codes are 8 (GATT
 * error) and 9 (connection error).
 */
public interface LIBCallbacks {
    void onBLEServiceConnected();
    void onBLEServiceDisConnected();
    void RegistredInService();
    /**
     * status takes the six ConstBleLib values listed above, boxed as Integer.
     */
    void onConnectionStatus(String address, String name, Integer status);
    /**
     * Each entry pairs a characteristic UUID with the UUID of its service.
     */
    void onCharacteristics(String address, ArrayList<ServiceCharacteristic> characteristics);
    void onDataRead(String address, String characteristic, byte[] data);
    void onDataWrite(String address, String characteristic);
    void onError(String address, Integer code, String message);
    void onTruBleName(String address, Integer state, String name);
    void onNotification(String address, Integer status, ArrayList<BLEDevice> connectedDevices);
    void onResultOfCommand(String address, Integer status, BLECommand command);
}
