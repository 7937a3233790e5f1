package com.garrobex.stubs;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;

import com.welvavex.empower.uart.UartDeviceInfo;
import com.welvavex.empower.uart.UartManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for an idChamp EM module built into a Nomad 5 handheld: a USB-UART device of the given
 * vendor and product id, attached to the UART SDK stand-in (UartManager.DEVICES). It sends the
 * bytes the test gives (send) and keeps what the app writes to it (received). It computes nothing
 * for the app.
 */
public class EmModuleStandIn {
    private static final int CLOSED = -1;
    private final LinkedBlockingQueue<Integer> toApp = new LinkedBlockingQueue<>();
    private final ByteArrayOutputStream fromApp = new ByteArrayOutputStream();
    private final UartDeviceInfo info;

    public EmModuleStandIn(int vendorId, int productId) {
        UsbDevice usb = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 0, 0, 0,
                "Welvavex", "EM module", "1.0", new UsbConfiguration[0], "EM0001",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return "EM0001";
            }
        });
        info = new UartDeviceInfo(usb, new InputStream() {
            @Override
            public int read() throws InterruptedIOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
            }

            // blocks for the module's next bytes; -1 once closed
            @Override
            public int read(byte[] b, int off, int len) throws InterruptedIOException {
                try {
                    int c = toApp.take();
                    int n = 0;
                    while (c != CLOSED) {
                        b[off + n++] = (byte) c;
                        if (n == len || toApp.isEmpty()) {
                            return n;
                        }
                        c = toApp.take();
                    }
                    return n > 0 ? n : -1;
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }

            @Override
            public int available() {
                return toApp.size();
            }

            @Override
            public void close() {
                toApp.add(CLOSED);
            }
        }, fromApp);
        UartManager.DEVICES.add(info);
    }

    /** The module sends bytes (a read). */
    public void send(byte[] data) {
        for (byte b : data) {
            toApp.add(b & 0xFF);
        }
    }

    /** What the app has written to the module so far. */
    public byte[] received() {
        return fromApp.toByteArray();
    }

    /** The module is taken off the handheld's list. */
    public void remove() {
        UartManager.DEVICES.remove(info);
    }
}
