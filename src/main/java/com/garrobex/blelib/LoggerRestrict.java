package com.garrobex.blelib;

/**
 * Whether a device passed the licence check (setGenuine), kept per address in LIBHandler.
 */
public class LoggerRestrict {
    public final String address;
    /**
     * Not final, unlike address, so an entry's status can change without replacing the entry.
     */
    public boolean isGenuine;

    public LoggerRestrict(String address, boolean isGenuine) {
        this.address = address;
        this.isGenuine = isGenuine;
    }

    /**
     * The address: the key SearchableList finds the entry by.
     */
    @Override
    public String toString() {
        return address;
    }
}
