package com.garrobex.blelib;

import java.io.Serializable;

/**
 * A connected device (address and name) as NotifController gets it in its intent.
 */
public class DeviceSerializable implements Serializable {
    private final String address;
    private final String name;

    /**
     * Both values are stored as given, and null is not rejected; there are no setters.
     */
    public DeviceSerializable(String address, String name) {
        this.address = address;
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }
}
