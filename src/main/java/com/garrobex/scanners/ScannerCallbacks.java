package com.garrobex.scanners;

/**
 * What a driver reports back to its host (BluetoothService.ScannerLibCallbacks), per device
 * address: messages with their codes, and MGAP variables.
 */
public interface ScannerCallbacks {
    /**
     * msg is the message code; arg1 and obj are its values, set per message.
     */
    void SendMessage(String addr, int msg, int arg1, Object obj);

    void MgapPushVariable(String addr, String name, String value);
}
