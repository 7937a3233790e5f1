package com.garrobex.serialdevicemanager.devicemanager;

/**
 * Holder of the one SdmHandler of the process; the SDM screens use it as SdmSingleton too.
 */
public abstract class SdmSingleton {
    private static SdmHandler instance;

    /**
     * Synchronized so that two threads calling at once cannot each create their own SdmHandler.
     */
    public static synchronized SdmHandler getInstance() {
        if (instance == null) {
            instance = new SdmHandler();
        }
        return instance;
    }

    // number of entries in the duplicate filter
    public abstract int getFilterSize();
}
