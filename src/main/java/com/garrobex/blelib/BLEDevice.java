package com.garrobex.blelib;

import com.garrobex.blelib.truconnect.TruconnectParser;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A BLE device known to the library: address and name, its connection state, its services and
 * characteristics, and for a TruConnect module its mode, the state of the name request and the
 * name read from it.
 */
public class BLEDevice implements Serializable {
    /**
     * Serializable because lists of devices are put in Bundles as the connected-device list.
     */
    private final String address;
    private final String name;
    private int connectionStatus;
    private ArrayList<ServiceCharacteristic> serviceCharacteristic = new ArrayList<>();
    private int truMode;
    private int truStatus;
    private String truName = "";
    public TruconnectParser truParcer = new TruconnectParser();

    public BLEDevice(String address, String name) {
        this.address = address;
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public void setConnectionStatus(int connectionStatus) {
        this.connectionStatus = connectionStatus;
    }

    public void setServiceCharacteristic(ArrayList<ServiceCharacteristic> serviceCharacteristic) {
        // Replaces the list; isTruConnectDevice reads only the last one set.
        this.serviceCharacteristic = serviceCharacteristic;
    }

    /**
     * A TruConnect module is told by its TruConnect service.
     */
    public boolean isTruConnectDevice() {
        // Until services are set the list is empty, so the answer is false.
        for (ServiceCharacteristic sc : serviceCharacteristic) {
            if (ConstBleLib.TruConnDev.SERVICE_TRUCONNECT_UUID.equals(sc.getService()))
                return true;
        }
        return false;
    }

    public int getTruMode() {
        return truMode;
    }

    /**
     * The byte is sign-extended when stored, so 0xFF reads back as -1.
     */
    public void setTruMode(byte truMode) {
        this.truMode = truMode;
    }

    public int getTruStatus() {
        return truStatus;
    }

    public void setTruStatus(int truStatus) {
        this.truStatus = truStatus;
    }

    public void setTruName(String truName) {
        this.truName = truName;
    }

    /**
     * The address: the key SearchableList finds the device by.
     */
    @Override
    public String toString() {
        return address;
    }
}
