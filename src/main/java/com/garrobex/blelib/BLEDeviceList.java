package com.garrobex.blelib;

import com.garrobex.serialdevicemanager.utilssio.SearchableList;

/**
 * Devices found by the current BLE scan, found by address. BLEDevicesScanner fills it and the
 * scanner callbacks hand it to the client.
 */
public class BLEDeviceList extends SearchableList<BLEDevice> {
}
