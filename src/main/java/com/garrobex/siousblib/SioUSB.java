package com.garrobex.siousblib;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.garrobex.loggerlib.Logger;
import com.garrobex.loggerlib.LoggerSinglton;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The USB serial readers of the app, over Android's USB host API: lists the attached USB devices
 * to the picker (iSDMCallbackDiscoverUSB), opens a reader (SioUsbDevice) once the user has granted
 * USB permission, writes to it and closes it. It reports to the caller's handler as BluetoothThread
 * does: MSG_CONNECTION_STATUS with the state in arg1 (2 connecting, 3 connected, 1 failed, 4 lost,
 * 0 disconnected) and MSG_RECEIVE_DATA with the length in arg1, the reader's address in the bundle.
 */
public class SioUSB {
    public static Logger gLogger = LoggerSinglton.getInstance();
    private static SioUSB instance;

    private final Context mContext;
    private final UsbManager mUsbManager;
    // open readers by address
    private final Map<String, SioUsbDevice> mDevices = new ConcurrentHashMap<>();
    // readers waiting for the user's USB permission, by USB name (main thread only)
    private final Map<String, Request> mRequests = new HashMap<>();
    private iSDMCallbackDiscoverUSB mCallbacks;

    private static class Request {
        final Handler handler;
        final String address;
        final String name;

        Request(Handler handler, String address, String name) {
            this.handler = handler;
            this.address = address;
            this.name = name;
        }
    }

    // one per application
    public static synchronized SioUSB getInstance(Context context) {
        Context app = context.getApplicationContext();
        // Held by the application context so no activity is kept; a different application context
        // gets a new instance.
        if (instance == null || instance.mContext != app) {
            instance = new SioUSB(app);
        }
        return instance;
    }

    private SioUSB(Context context) {
        mContext = context;
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        IntentFilter filter = new IntentFilter(ConstantsUSB.ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // the permission answer comes through this app's own PendingIntent; attach and detach
            // come from the system
            context.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(mReceiver, filter);
        }
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // Every action handled here carries the device; anything else is ignored.
            if (usbDevice == null) {
                return;
            }
            String action = intent.getAction();
            gLogger.putt("SioUSB.onReceive %s: %s\n", action, usbDevice.getDeviceName());
            if (ConstantsUSB.ACTION_USB_PERMISSION.equals(action)) {
                // Matched by USB name; an answer with no request left, after disconnect for one,
                // is ignored.
                Request r = mRequests.remove(SioUSBUtils.getUSBDeviceName(usbDevice));
                if (r == null) {
                    return;
                }
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    open(r, usbDevice);
                } else {
                    gLogger.putt("SioUSB: USB permission refused for %s\n", usbDevice.getDeviceName());
                    sendState(r.handler, r.address, 1);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                if (mCallbacks != null) {
                    mCallbacks.onFoundUSBDevice(usbDevice);
                }
            } else {
                // The address is product and vendor id, so two equal readers share it; the name
                // check closes only the unplugged one.
                String address = SioUSBUtils.getUSBDeviceAddress(usbDevice);
                SioUsbDevice dev = mDevices.get(address);
                if (dev != null && SioUSBUtils.getUSBDeviceName(usbDevice).equals(dev.getDeviceName())) {
                    mDevices.remove(address);
                    dev.closeDevice();
                    // Lost is reported to the handler the reader was opened with.
                    sendState(dev.handler, address, 4);
                }
                if (mCallbacks != null) {
                    mCallbacks.onLostUSBDevice(usbDevice);
                }
            }
        }
    };

    public void setCallbacksDiscoverUSB(iSDMCallbackDiscoverUSB callbacks) {
        mCallbacks = callbacks;
    }

    // reports every attached USB device to the discover callbacks
    public void postListOfAttachedUSBDevices() {
        // Read once, so the whole list goes to one callback even if it is replaced meanwhile.
        iSDMCallbackDiscoverUSB callbacks = mCallbacks;
        if (callbacks == null) {
            return;
        }
        for (UsbDevice usbDevice : mUsbManager.getDeviceList().values()) {
            gLogger.putt("SioUSB.postListOfAttachedUSBDevices: %s\n", usbDevice.getDeviceName());
            callbacks.onFoundUSBDevice(usbDevice);
        }
    }

    /**
     * Opens the reader attached under usbName; name (the reader type the user chose) sets its
     * baud rate. Without USB permission the user is asked first.
     */
    public void connect(Handler handler, String usbName, String address, String name) {
        gLogger.putt("SioUSB.connect [%s] %s as %s\n", address, usbName, name);
        // getDeviceList is keyed by device name.
        UsbDevice usbDevice = mUsbManager.getDeviceList().get(usbName);
        if (usbDevice == null) {
            gLogger.putt("SioUSB.connect: %s is not attached\n", usbName);
            sendState(handler, address, 1);
            return;
        }
        // Connecting is reported before any permission dialog.
        sendState(handler, address, 2);
        Request r = new Request(handler, address, name);
        if (mUsbManager.hasPermission(usbDevice)) {
            open(r, usbDevice);
            return;
        }
        // Replaces an earlier request for the same name, whose handler then gets no answer.
        mRequests.put(usbName, r);
        // The package makes the intent explicit; the system adds the device and the grant to it,
        // which needs FLAG_MUTABLE from Android 12 on.
        Intent intent = new Intent(ConstantsUSB.ACTION_USB_PERMISSION).setPackage(mContext.getPackageName());
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        mUsbManager.requestPermission(usbDevice, PendingIntent.getBroadcast(mContext, 0, intent, flags));
    }

    private void open(Request r, UsbDevice usbDevice) {
        SioUsbDevice dev = new SioUsbDevice(mContext);
        // listed before it opens: its read thread hands data on at once
        mDevices.put(r.address, dev);
        if (dev.openDevice(r.handler, usbDevice, r.name)) {
            sendState(r.handler, r.address, 3);
        } else {
            // A reader that fails to open is not left listed.
            mDevices.remove(r.address);
            sendState(r.handler, r.address, 1);
        }
    }

    public void disconnect(Handler handler, String usbName, String address) {
        gLogger.putt("SioUSB.disconnect [%s] %s\n", address, usbName);
        // A later permission grant then opens nothing.
        mRequests.remove(usbName);
        SioUsbDevice dev = mDevices.remove(address);
        if (dev != null) {
            dev.closeDevice();
        }
        // Disconnected is sent even when nothing was open.
        sendState(handler, address, 0);
    }

    public void write(String usbName, byte[] data) {
        // The first open reader under this USB name gets the data.
        for (SioUsbDevice dev : mDevices.values()) {
            if (dev.getDeviceName() != null && dev.getDeviceName().equals(usbName)) {
                dev.write(data);
                return;
            }
        }
        gLogger.putt("SioUSB.write: %s is not open\n", usbName);
    }

    // from a reader's read thread
    public void sendRawDataToClient(byte[] buf, String address, int size) {
        SioUsbDevice dev = mDevices.get(address);
        // Data from a reader no longer listed, closed or unplugged, is dropped.
        if (dev == null) {
            return;
        }
        Message msg = dev.handler.obtainMessage(ConstantsUSB.MSG_RECEIVE_DATA, size, -1);
        Bundle b = new Bundle();
        b.putString("address", address);
        // Only the first size bytes are copied, so the reader may reuse buf.
        b.putByteArray("data", Arrays.copyOf(buf, size));
        msg.setData(b);
        dev.handler.sendMessage(msg);
    }

    private void sendState(Handler handler, String address, int state) {
        gLogger.putt("SioUSB [%s] state %d\n", address, state);
        Message msg = handler.obtainMessage(ConstantsUSB.MSG_CONNECTION_STATUS, state, -1);
        Bundle b = new Bundle();
        b.putString("address", address);
        msg.setData(b);
        handler.sendMessage(msg);
    }
}
