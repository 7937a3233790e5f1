package com.garrobex.serialdevicemanager;

/**
 * Placeholder until issue 14 writes the LLRP readers: BluetoothService's LLRP connect does nothing
 * (the SDM connects no LLRP reader before then).
 */
public class SioLLRP {
    private static final SioLLRP instance = new SioLLRP();

    public static SioLLRP getInstance() {
        return instance;
    }

    public void connectLLRP(String address) {
    }
}
