package com.welvavex.empower.uart;

import android.hardware.usb.UsbDevice;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the Welvavex "empower" UART SDK's descriptor of an attached UART module (the SDK is
 * served by no registry): its USB device, and here the module's two byte streams, which the
 * module's stand-in gives (what the module sends, what it is sent).
 */
public class UartDeviceInfo {
    private final UsbDevice usbDevice;
    final InputStream fromModule;
    final OutputStream toModule;

    public UartDeviceInfo(UsbDevice usbDevice, InputStream fromModule, OutputStream toModule) {
        this.usbDevice = usbDevice;
        this.fromModule = fromModule;
        this.toModule = toModule;
    }

    public UsbDevice getUsbDevice() {
        return usbDevice;
    }
}
