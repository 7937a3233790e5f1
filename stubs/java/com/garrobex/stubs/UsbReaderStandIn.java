package com.garrobex.stubs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for a USB serial reader and the system's part in reaching it, played on Robolectric's
 * UsbManager shadow (a test using it declares @Config(shadows = UsbReaderStandIn.Manager.class)):
 * a UsbDevice that UsbManager lists, with one bulk IN and one bulk OUT endpoint on either an FTDI
 * chip's vendor-specific interface (each IN packet starts with the chip's 2 status bytes) or a
 * plain serial chip's interface. Its connection hands the app the bytes the reader sends (send)
 * and keeps what the app writes (received). answerPermission plays the user's answer to the USB
 * permission request and unplug the system's detach broadcast. It computes nothing for the app.
 */
public class UsbReaderStandIn {
    private static final int PACKET = 64;
    private static final Map<String, UsbReaderStandIn> attached = new ConcurrentHashMap<>();
    private static PendingIntent permissionRequest;

    public final UsbDevice device;
    private final boolean ftdi;
    private final LinkedBlockingDeque<byte[]> toApp = new LinkedBlockingDeque<>();
    private final ByteArrayOutputStream fromApp = new ByteArrayOutputStream();

    /** UsbManager as the shadow has it, plus the stand-in readers' connections and the permission request. */
    @Implements(UsbManager.class)
    public static class Manager extends ShadowUsbManager {
        @Implementation
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            UsbReaderStandIn reader = attached.get(device.getDeviceName());
            return reader == null ? null : reader.new Connection();
        }

        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pi) {
            // Keeps the request only; no permission dialog shows and nothing is sent until
            // answerPermission, and a later request replaces it.
            permissionRequest = pi;
        }
    }

    /** Plugs in a reader (FTDI chip or another) under deviceName; permitted: USB permission already granted. */
    public UsbReaderStandIn(String deviceName, int vendorId, int productId, boolean ftdi, boolean permitted) {
        this.ftdi = ftdi;
        UsbInterface intf = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, ftdi ? 0xFF : 0, ftdi ? 0xFF : 0);
        intf.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET, 0)});
        UsbConfiguration config = new UsbConfiguration(1, null, 0x80, 50);
        config.setInterfaces(new Parcelable[]{intf});
        device = new UsbDevice.Builder(deviceName, vendorId, productId, 0, 0, 0, "Stand-in", "USB serial reader", "1.00",
                new UsbConfiguration[]{config}, "SN0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SN0001";
                    }
                });
        attached.put(deviceName, this);
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, permitted);
    }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    /** The user answers the app's USB permission request for this reader. */
    public void answerPermission(boolean granted) throws PendingIntent.CanceledException {
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, granted);
        permissionRequest.send(RuntimeEnvironment.getApplication(), 0, new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
    }

    /** The reader is unplugged: UsbManager no longer lists it and the system says so. */
    public void unplug() {
        attached.remove(device.getDeviceName());
        shadowOf(usbManager()).removeUsbDevice(device);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** The reader sends bytes (a scan) to the app. */
    public void send(byte[] data) {
        toApp.addLast(data);
    }

    /** What the app has written to the reader so far. */
    public byte[] received() {
        synchronized (fromApp) {
            return fromApp.toByteArray();
        }
    }

    private class Connection extends UsbDeviceConnection {
        private volatile boolean closed;

        Connection() {
            super(device);
        }

        @Override
        public boolean claimInterface(UsbInterface intf, boolean force) {
            // Always succeeds, where a real claim can fail.
            return true;
        }

        @Override
        public boolean releaseInterface(UsbInterface intf) {
            return true;
        }

        @Override
        public void close() {
            closed = true;
        }

        // the chip's settings (FTDI vendor requests) are taken and not kept
        @Override
        public int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
            // Every request succeeds with 0 bytes, so a control read gets no data, unlike a real
            // device.
            return closed ? -1 : 0;
        }

        @Override
        public int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }

        @Override
        public int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            if (closed) {
                return -1;
            }
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                synchronized (fromApp) {
                    fromApp.write(buffer, offset, length);
                }
                return length;
            }
            byte[] data;
            try {
                // A timeout of 0 returns at once here, whereas the real call waits without limit.
                data = toApp.pollFirst(timeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                return -1;
            }
            int status = ftdi ? 2 : 0;
            if (data == null) {
                // an FTDI chip answers with its status bytes alone; another chip's read times out
                data = new byte[0];
                if (!ftdi) {
                    return -1;
                }
            }
            // one packet per read: what does not fit waits for the next one
            int n = Math.min(data.length, Math.min(length, PACKET) - status);
            if (n < data.length) {
                byte[] rest = new byte[data.length - n];
                System.arraycopy(data, n, rest, 0, rest.length);
                toApp.offerFirst(rest);
            }
            if (ftdi) {
                buffer[offset] = 0x01;      // modem status
                buffer[offset + 1] = 0x60;  // line status: transmitter empty
            }
            System.arraycopy(data, 0, buffer, offset + status, n);
            return n + status;
        }
    }
}
