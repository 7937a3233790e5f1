/*
 * Gives the SDM's numeric result codes their readable text. SDM_OK is 0, and the failure codes run
 * from 20 to 27. SdmHandler returns these codes from its connect, command and discovery calls, and
 * it also passes the text to discovery callbacks.
 */
package com.garrobex.serialdevicemanager.devicemanager;

/**
 * Error codes returned by the SDM's calls (0 is success) and their text.
 */
public class SdmError {
    public static final int SDM_OK = 0;
    public static final int SDM_ERROR_BLUETOOTH_NOT_PRESENT = 20;
    public static final int SDM_ERROR_NO_PERMISSION = 21;
    public static final int SDM_ERROR_BLUETOOTH_OFF = 22;
    public static final int SDM_ERROR_DEVICE_NOT_FOUND = 23;
    public static final int SDM_ERROR_ALREADY_CONNECTED = 24;
    public static final int SDM_ERROR_NOT_CONNECTED = 25;
    public static final int SDM_ERROR_SERVICE_NOT_READY = 26;
    public static final int SDM_ERROR_SEND_FAILED = 27;

    /**
     * Any int is accepted. A code outside the table falls to the default, so getErrorString(99)
     * returns "Unknown error (99)" instead of failing, and callers can log whatever code they
     * hold.
     */
    public static String getErrorString(int error) {
        switch (error) {
            case SDM_OK:
                return "No error";
            case SDM_ERROR_BLUETOOTH_NOT_PRESENT:
                return "Bluetooth is not available";
            case SDM_ERROR_NO_PERMISSION:
                return "Bluetooth permission is not granted";
            case SDM_ERROR_BLUETOOTH_OFF:
                return "Bluetooth is off";
            case SDM_ERROR_DEVICE_NOT_FOUND:
                return "Device not found";
            case SDM_ERROR_ALREADY_CONNECTED:
                return "Device is already connected";
            case SDM_ERROR_NOT_CONNECTED:
                return "Device is not connected";
            case SDM_ERROR_SERVICE_NOT_READY:
                return "Device service is not ready";
            case SDM_ERROR_SEND_FAILED:
                return "Unable to send data";
            default:
                return String.format("Unknown error (%d)", error);
        }
    }
}
