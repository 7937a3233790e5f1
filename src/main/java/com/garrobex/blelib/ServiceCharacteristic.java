package com.garrobex.blelib;

import java.io.Serializable;

/**
 * One characteristic UUID of a device together with the UUID of the service that holds it.
 */
public class ServiceCharacteristic implements Serializable {
    private final String service;
    private final String characteristic;

    /**
     * There is no check that the characteristic belongs to the service; the pair is kept as given.
     */
    public ServiceCharacteristic(String service, String characteristic) {
        this.service = service;
        this.characteristic = characteristic;
    }

    public String getService() {
        return service;
    }

    public String getCharacteristic() {
        return characteristic;
    }
}
