package com.garrobex.siousblib;

import android.content.Context;
import android.os.Handler;

/**
 * Placeholder until issue 13 writes the USB serial transport: BluetoothService's USB calls do
 * nothing (the SDM connects no USB device before then).
 */
public class SioUSB {
    private static final SioUSB instance = new SioUSB();

    public static SioUSB getInstance(Context context) {
        return instance;
    }

    public void connect(Handler handler, String usbName, String address, String name) {
    }

    public void disconnect(Handler handler, String usbName, String address) {
    }

    public void write(String usbName, byte[] data) {
    }
}
