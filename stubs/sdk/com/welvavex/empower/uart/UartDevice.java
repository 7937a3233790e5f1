package com.welvavex.empower.uart;

import android.os.Handler;

import java.io.IOException;

/**
 * Stand-in for an open device of the Welvavex "empower" UART SDK (the SDK is served by no
 * registry): only what WelvavexEM calls. Reads block on the module's stream until it sends or is
 * closed; writes go to the module; line settings are taken and have no effect.
 */
public class UartDevice {
    public enum DataBits { BITS_8 }

    public enum Parity { NONE }

    public enum StopBits { BITS_1 }

    public enum FlowControl { NONE }

    public enum PurgeType { TX_AND_RX_BUFS }

    private final UartDeviceInfo info;

    UartDevice(UartDeviceInfo info) {
        this.info = info;
    }

    public UartDeviceInfo getInfo() throws UartException {
        return info;
    }

    public boolean setBaudRate(int baud) throws UartException {
        return true;
    }

    public void setEventListener(UartEventListener listener, int events, Handler handler) throws UartException {
    }

    public void purge(PurgeType type) throws UartException {
    }

    public void setDtr() throws UartException {
    }

    public void clearDtr() throws UartException {
    }

    public long bytesAvailable() throws UartException {
        try {
            return info.fromModule.available();
        } catch (IOException e) {
            throw new UartException(e.getMessage());
        }
    }

    public int read(byte[] buffer, int offset, int length) throws UartException {
        try {
            return info.fromModule.read(buffer, offset, length);
        } catch (IOException e) {
            throw new UartException(e.getMessage());
        }
    }

    public int write(byte[] data, int length, boolean loopback) throws UartException {
        try {
            info.toModule.write(data, 0, length);
            return length;
        } catch (IOException e) {
            throw new UartException(e.getMessage());
        }
    }

    public void close() throws UartException {
        try {
            info.fromModule.close();
        } catch (IOException e) {
            throw new UartException(e.getMessage());
        }
    }
}
