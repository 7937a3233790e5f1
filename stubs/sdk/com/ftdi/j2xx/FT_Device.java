package com.ftdi.j2xx;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

/**
 * Stand-in for FTDI's D2XX device handle (com.ftdi.j2xx.FT_Device, from FTDI's d2xx.jar, served
 * by no registry), with only what SioUsbDevice calls. It speaks the FTDI chip's vendor requests and bulk
 * transfers over Android's USB host API: every IN packet of the chip starts with 2 status bytes,
 * which are dropped; the data bytes wait in a queue until read.
 */
public class FT_Device {
    private static final int REQ_OUT = 0x40;      // vendor request, host to device
    private static final int SIO_RESET = 0;       // value 0 resets, 1 purges RX, 2 purges TX
    private static final int SIO_SET_FLOW_CTRL = 2;
    private static final int SIO_SET_BAUD_RATE = 3;
    private static final int SIO_SET_DATA = 4;
    private static final int SIO_SET_BITMODE = 0x0B;
    private static final int TIMEOUT = 100;       // ms
    // sub-divisor codes of the eighths of the baud divisor
    private static final int[] FRACTION = {0, 3, 2, 4, 1, 5, 6, 7};

    private final UsbDeviceConnection mConnection;
    private final UsbInterface mInterface;
    private final UsbEndpoint mIn;
    private final UsbEndpoint mOut;
    private final int mPort;
    private final byte[] mPacket;
    private final byte[] mQueue;
    private int mQueued;
    private boolean mOpen = true;
    private boolean mInTask;

    FT_Device(UsbDeviceConnection connection, UsbInterface intf, UsbEndpoint in, UsbEndpoint out) {
        mConnection = connection;
        mInterface = intf;
        mIn = in;
        mOut = out;
        mPort = intf.getId() + 1;
        mPacket = new byte[in.getMaxPacketSize() * 8];
        mQueue = new byte[mPacket.length];
    }

    public boolean isOpen() {
        return mOpen;
    }

    // resets the chip (the step after opening it)
    public void resetDevice() {
        control(SIO_RESET, 0, mPort);
    }

    // purges the receive (1) and/or transmit (2) buffers
    public void purge(byte flags) {
        if ((flags & 1) != 0) {
            control(SIO_RESET, 1, mPort);
            synchronized (mQueue) {
                mQueued = 0;
            }
        }
        if ((flags & 2) != 0) {
            control(SIO_RESET, 2, mPort);
        }
    }

    // (re)starts reading from the chip
    public void restartInTask() {
        mInTask = true;
    }

    // stops reading from the chip
    public void stopInTask() {
        mInTask = false;
    }

    public void setBitMode(byte mask, byte mode) {
        control(SIO_SET_BITMODE, (mask & 0xFF) | (mode & 0xFF) << 8, mPort);
    }

    // the divisor of the chip's 3 MHz clock, in eighths (FT232R/BM encoding)
    public void setBaudRate(int baudRate) {
        int div8 = (24000000 + baudRate / 2) / baudRate;
        int encoded = div8 >> 3 | FRACTION[div8 & 7] << 14;
        control(SIO_SET_BAUD_RATE, encoded & 0xFFFF, encoded >> 16);
    }

    // data bits (7, 8), stop bits (0 one, 2 two), parity (0 none, 1 odd, 2 even, 3 mark, 4 space)
    public void setDataCharacteristics(byte dataBits, byte stopBits, byte parity) {
        control(SIO_SET_DATA, dataBits | parity << 8 | stopBits << 11, mPort);
    }

    // flow 0 none, 0x100 RTS/CTS, 0x200 DTR/DSR, 0x400 XON/XOFF
    public void setFlowControl(short flowControl, byte xon, byte xoff) {
        control(SIO_SET_FLOW_CTRL, (xon & 0xFF) | (xoff & 0xFF) << 8, flowControl | mPort);
    }

    // the bytes waiting to be read, after one read from the chip when none wait
    public int getQueueStatus() {
        // D2XX fills the queue from a background read thread. This stub reads the chip only here,
        // once per call, and only when the queue is empty.
        if (!mOpen || !mInTask) {
            return 0;
        }
        synchronized (mQueue) {
            if (mQueued == 0) {
                int n = mConnection.bulkTransfer(mIn, mPacket, mPacket.length, TIMEOUT);
                int size = mIn.getMaxPacketSize();
                for (int p = 0; p < n; p += size) {
                    int len = Math.min(size, n - p) - 2;
                    if (len > 0) {
                        System.arraycopy(mPacket, p + 2, mQueue, mQueued, len);
                        mQueued += len;
                    }
                }
            }
            return mQueued;
        }
    }

    public int read(byte[] data, int length) {
        synchronized (mQueue) {
            // Returns at once with what is already queued, unlike D2XX, which waits up to its read
            // timeout for length bytes.
            int n = Math.min(length, mQueued);
            System.arraycopy(mQueue, 0, data, 0, n);
            System.arraycopy(mQueue, n, mQueue, 0, mQueued - n);
            mQueued -= n;
            return n;
        }
    }

    public int write(byte[] data, int length, boolean wait) {
        if (!mOpen) {
            return -1;
        }
        return mConnection.bulkTransfer(mOut, data, length, TIMEOUT);
    }

    public void close() {
        mOpen = false;
        mConnection.releaseInterface(mInterface);
        mConnection.close();
    }

    private void control(int request, int value, int index) {
        if (mOpen) {
            mConnection.controlTransfer(REQ_OUT, request, value, index, null, 0, TIMEOUT);
        }
    }
}
