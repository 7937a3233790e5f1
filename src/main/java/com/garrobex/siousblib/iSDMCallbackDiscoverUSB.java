package com.garrobex.siousblib;

import android.hardware.usb.UsbDevice;

/**
 * The picker's side of USB discovery: an attached USB device is reported as found (the list the
 * SDM posts, and a device plugged in later) and an unplugged one as lost.
 */
public interface iSDMCallbackDiscoverUSB {
    /**
     * Every posted list reports the devices again, so one device can be found more than once.
     */
    void onFoundUSBDevice(UsbDevice usbDevice);
    void onLostUSBDevice(UsbDevice usbDevice);
}
