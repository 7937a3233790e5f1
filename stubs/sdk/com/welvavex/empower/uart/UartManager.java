package com.welvavex.empower.uart;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the entry point of the Welvavex "empower" UART SDK (the vendor's library for the
 * USB-UART modules built into its handhelds, which no registry serves): only what WelvavexEM
 * calls. The API connects on the main looper; the attached modules are those in DEVICES, where a
 * module's stand-in puts itself. Availability events are not raised.
 */
public class UartManager {
    public static final List<UartDeviceInfo> DEVICES = new CopyOnWriteArrayList<>();
    private static final UartManager instance = new UartManager();

    public interface AvailabilityCallback {
        void onUartDeviceAvailable(UartDeviceInfo deviceInfo);

        void onUartDeviceRemoved(UartDeviceInfo deviceInfo);

        void onUartDeviceUnavailable(UartDeviceInfo deviceInfo);
    }

    public static void acquireInstance(Context context, final UartApiStatusCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onUartApiConnected(instance));
    }

    public static void releaseInstance(UartApiStatusCallback callback) {
    }

    public void registerAvailabilityCallback(AvailabilityCallback callback, Handler handler) throws UartException {
    }

    public void unregisterAvailabilityCallback(AvailabilityCallback callback) throws UartException {
    }

    public UartDeviceInfo[] getDeviceInfoList() throws UartException {
        return DEVICES.toArray(new UartDeviceInfo[0]);
    }

    public boolean isDeviceAvailable(UartDeviceInfo deviceInfo) throws UartException {
        return DEVICES.contains(deviceInfo);
    }

    public UartDevice openDevice(UartDeviceInfo deviceInfo, int baud, UartDevice.DataBits dataBits,
                                 UartDevice.Parity parity, UartDevice.StopBits stopBits,
                                 UartDevice.FlowControl flowControl, int xon, int xoff) throws UartException {
        return DEVICES.contains(deviceInfo) ? new UartDevice(deviceInfo) : null;
    }
}
