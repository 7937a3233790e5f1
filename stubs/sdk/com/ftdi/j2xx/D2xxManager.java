package com.ftdi.j2xx;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbConstants;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for FTDI's D2XX driver manager (com.ftdi.j2xx.D2xxManager, shipped by FTDI as
 * d2xx.jar, served by no registry), with only what SioUsbDevice calls. It recognises FTDI chips
 * by vendor id 0x0403 or by a VID/PID pair added with setVIDPID, and opens one over Android's
 * USB host API through the chip's vendor-specific interface (class, subclass and protocol 0xFF;
 * FT_Device). A device without one does not open: SioUsbDevice then reads it with raw bulk
 * transfers.
 */
public class D2xxManager {
    private static D2xxManager instance;
    private final Set<Integer> mVidPid = new HashSet<>();

    public static class D2xxException extends Exception {
        public D2xxException(String message) {
            super(message);
        }
    }

    public static synchronized D2xxManager getInstance(Context context) throws D2xxException {
        if (context == null) {
            throw new D2xxException("D2xxManager: no context");
        }
        if (instance == null) {
            instance = new D2xxManager();
        }
        return instance;
    }

    // a chip with its own VID/PID (both not 0)
    public boolean setVIDPID(int vendorId, int productId) {
        if (vendorId == 0 || productId == 0) {
            return false;
        }
        mVidPid.add(vendorId << 16 | productId);
        return true;
    }

    // the number of FTDI devices attached
    public int createDeviceInfoList(Context context) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Only counts here; D2XX also keeps the devices it finds as a list for later queries,
        // which this stub does not.
        int count = 0;
        for (UsbDevice usbDevice : manager.getDeviceList().values()) {
            if (isFtDevice(usbDevice)) {
                count++;
            }
        }
        return count;
    }

    public boolean isFtDevice(UsbDevice usbDevice) {
        return usbDevice.getVendorId() == 0x0403 || mVidPid.contains(usbDevice.getVendorId() << 16 | usbDevice.getProductId());
    }

    // null when the device has no FTDI interface (class and subclass 0xFF) or cannot be opened
    public FT_Device openByUsbDevice(Context context, UsbDevice usbDevice) {
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            UsbInterface intf = usbDevice.getInterface(i);
            if (intf.getInterfaceClass() != UsbConstants.USB_CLASS_VENDOR_SPEC || intf.getInterfaceSubclass() != 0xFF) {
                continue;
            }
            UsbEndpoint in = null, out = null;
            for (int e = 0; e < intf.getEndpointCount(); e++) {
                UsbEndpoint ep = intf.getEndpoint(e);
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                        in = ep;
                    } else {
                        out = ep;
                    }
                }
            }
            if (in == null || out == null) {
                return null;
            }
            UsbDeviceConnection connection = ((UsbManager) context.getSystemService(Context.USB_SERVICE)).openDevice(usbDevice);
            if (connection == null) {
                return null;
            }
            if (!connection.claimInterface(intf, true)) {
                connection.close();
                return null;
            }
            return new FT_Device(connection, intf, in, out);
        }
        return null;
    }
}
