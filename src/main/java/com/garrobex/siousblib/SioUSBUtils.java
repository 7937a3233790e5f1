package com.garrobex.siousblib;

import android.hardware.usb.UsbDevice;

/**
 * How the SDM names a USB device: its address is its product and vendor id (the same reader
 * keeps it when plugged in again), its USB name is the device name UsbManager lists it under.
 */
public class SioUSBUtils {

    // e.g. "PID:0x6FA1\nVID:0x403" (the form WelvavexEM's addresses are written in)
    public static String getUSBDeviceAddress(UsbDevice usbDevice) {
        // The product id is padded to four digits, the vendor id not: product 0x1, vendor 0x403
        // give "PID:0x0001\nVID:0x403".
        return String.format("PID:0x%04X\nVID:0x%X", usbDevice.getProductId(), usbDevice.getVendorId());
    }

    // e.g. "/dev/bus/usb/001/002": the key of UsbManager.getDeviceList()
    public static String getUSBDeviceName(UsbDevice usbDevice) {
        return usbDevice.getDeviceName();
    }
}
