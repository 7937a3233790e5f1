/*
 * Drives serial units reached through the Welvavex UART library and feeds their traffic to a
 * shared parse handler. init requests the UartManager, and when ApiCallback receives it, it
 * registers for availability events, enumerates the attached units into the shared device list,
 * and after 500 ms asks SdmHandler to reconnect the first one. openWelvavexUsbEM matches a USB
 * address against that enumeration, opens the unit at a per-model baud with 8 data bits, no
 * parity, 1 stop bit and no flow control, and starts a reader thread. The reader thread forwards
 * each received chunk as message 112, and state changes go to the same handler as message 113.
 * deinit closes the unit, stops the thread and releases the manager.
 */
package com.garrobex.serialdevicemanager.devicemanager;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.garrobex.siousblib.SioUSBUtils;
import com.welvavex.empower.uart.UartApiStatusCallback;
import com.welvavex.empower.uart.UartDevice;
import com.welvavex.empower.uart.UartDeviceInfo;
import com.welvavex.empower.uart.UartEventListener;
import com.welvavex.empower.uart.UartException;
import com.welvavex.empower.uart.UartManager;

/**
 * Only this package can construct it. The open device, the reader thread and handler_parse are
 * shared by the caller's thread, the reader thread and the looper threads that run the library
 * callbacks.
 */
public class WelvavexEM {

    /**
     * Indexes into ASSIGNED_USB_DEVICE_NAMES_EM; getBaudEM and addToDeviceManagerList pair each
     * index with the matching address string below.
     */
    public final static int ASSIGNED_USB_DEVICE_RS3 =           0;
    public final static int ASSIGNED_USB_DEVICE_RS4 =           1;
    public final static int ASSIGNED_USB_DEVICE_NF2 =           2;
    public final static int ASSIGNED_USB_DEVICE_OEM200 =        3;
    public final static int ASSIGNED_USB_DEVICE_NF4 =           4;

    /**
     * Display names that replace the Android device name in the shared list; the position of each
     * entry must stay aligned with the index constants above.
     */
    public final static String ASSIGNED_USB_DEVICE_NAMES_EM  [] = {
            "idChamp EM-RS3",
            "idChamp EM-RS4",
            "idChamp EM-NF2",
            "idChamp EM-NF3",
            "idChamp NF4"
    };

    /*
      PID:0x6FA1
      VID:0x403
      PID:0x6FA0
      VID:0x403
      PID:0x6FA3
      VID:0x403
      PID:0x0428
      VID:0x09D8
     */
    public final static String sNomadAddrRS3 = "PID:0x6FA0\nVID:0x403";
    /**
     * Like the RS3 address above, these are compared with String.equals against
     * SioUSBUtils.getUSBDeviceAddress output, so the exact text, including the newline and the hex
     * letter case, must match.
     */
    public final static String sNomadAddrRS4 = "PID:0x6FA1\nVID:0x403";
    public final static String sNomadAddrNF2 = "PID:0x0428\nVID:0x09D8";
    public final static String sNomadAddrOEM200  = "PID:0x6FA3\nVID:0x403";
    public final static String sNomadAddrNF4 = "PID:0x6FA2\nVID:0x403";

    private static final String TAG = "UART_Welvavex";
    private static final boolean D = true;
    Context mContext;

    /**
     * Stays null until onUartApiConnected and is cleared again on disconnect; updateUartDeviceList
     * does nothing while it is null.
     */
    private UartManager mUartManager = null;

    /**
     * Only one unit is held at a time; each successful openDevice overwrites it, and writeWelvavex
     * always writes here whatever address it is given.
     */
    private UartDevice mUartDevice;
    /**
     * Runs readLoop; deinit interrupts and joins it.
     */
    private Thread mReadThread;

    /**
     * The same instance must be passed to both acquireInstance and releaseInstance.
     */
    private final ApiCallback mApiCallback = new ApiCallback();
    AvailablCallback mAvailabilityCallback;
    /**
     * Created in init with the no-argument constructor, so availability events run on the looper
     * of the thread that called init.
     */
    Handler mAvailablHandler;


    /**
     * Result of the latest getDeviceInfoList call; it is null before the first enumeration and
     * after the API disconnects.
     */
    UartDeviceInfo[] mUartDeviceInfo = null;

    // State de l'adaptateur USB.
    private int mState;

    SdmHandler sdmHandler = null;
    DeviceListSingleton devListSingl = null;
    /**
     * Set only by the delayed auto-connect in ApiCallback and read only for logging.
     */
    boolean bFirstConnect = false;

    /**
     * findbaud probes the rates in this order and stops at the first one that answers.
     */
    private static final int [] mSupportedBauds =
            {9600, 57600, 115200, 230400, 38400, 28800, 19200, 14400, 2400, 1200};

    /**
     * Receives every message this class posts; setState does nothing while it is null.
     */
    Handler handler_parse;
    boolean bInit = false;

    WelvavexEM(Context context){
        mContext = context;
    }

    /**
     * The unit is unregistered and closed only if one was opened. The reader thread is then
     * interrupted and joined, so once this returns no more data messages come from it. An
     * interrupted join is ignored and the thread reference is still dropped.
     */
    public void deinit() {

        SdmHandler.gLogger.putt("WelvavexEM.UartManager.releaseInstance\n");

        if (mUartDevice != null) {
            try {
                mUartManager.unregisterAvailabilityCallback(mAvailabilityCallback);
                mUartDevice.close();
            } catch (UartException e) {
                e.printStackTrace();
            }
        }

        if (mReadThread != null) {
            mReadThread.interrupt();
            try {
                mReadThread.join();
            } catch (InterruptedException e) {}
            mReadThread = null;
        }

        mUartDevice = null;
        UartManager.releaseInstance(mApiCallback);
    }



    /**
     * The manager is stored only when onUartApiConnected runs, so device enumeration and
     * openWelvavexUsbEM find nothing until then.
     */
    public void init(){

        // Set first, so isWelvavexDevice accepts addresses from now on, even before the manager is
        // connected.
        bInit = true;

        mAvailabilityCallback = new AvailablCallback();
        mAvailablHandler = new Handler();

        SdmHandler.gLogger.putt("WelvavexEM.UartManager.acquireInstance\n");

        UartManager.acquireInstance(mContext.getApplicationContext(), mApiCallback);

        sdmHandler = SdmSingleton.getInstance();
        devListSingl = DeviceListSingleton.getInstance();
    }

    /**
     * Returns false until init has run; otherwise compares the address exactly against the five
     * addresses listed below.
     */
    public boolean isWelvavexDevice(String UsbAdress) {

        if (!bInit) {
            SdmHandler.gLogger.putt("isWelvavexDevice. Not Inited. return\n");
            return false;
        }

        boolean ret = false;

        // The match is exact, so "PID:0x6FA1\nVID:0x403" is RS4, while the same text with
        // lowercase hex letters matches nothing.
        if ( (UsbAdress.equals(sNomadAddrRS3)) ||
             (UsbAdress.equals(sNomadAddrRS4)) ||
             (UsbAdress.equals(sNomadAddrNF2)) ||
             (UsbAdress.equals(sNomadAddrOEM200)) ||
             (UsbAdress.equals(sNomadAddrNF4))){
            ret = true;
        }

        if (SdmHandler.gLogger != null)
            SdmHandler.gLogger.putt("isWelvavexDevice[%s].ret:%B\n", UsbAdress, ret);

        return ret;
    }

    /**
     * Returns true only when a unit with the given address is in the fresh enumeration and
     * openUARTdevice returns 0. UsbDevNameEM is only logged, and the baud is chosen from
     * UsbDevNameAndroid, which is expected to be one of the display names.
     */
    public boolean openWelvavexUsbEM(Handler h,
                                      String UsbDevNameEM,
                                      String UsbDevAddrEM,
                                      String UsbDevNameAndroid) {
        SdmHandler.gLogger.putt("openWelvavexUsbEM\n");

        boolean bRet = false;

        if (!isWelvavexDevice(UsbDevAddrEM))
            return false;

        // Re-enumerates on every call, so units attached since the last scan are found; as a side
        // effect each one is also added to or refreshed in the shared device list.
        updateUartDeviceList();

        int cnt = 0;
        if (mUartDeviceInfo != null)
            cnt = mUartDeviceInfo.length;

        SdmHandler.gLogger.putt("openWelvavexUsbEM[cnt:%d]:%s [%s] %s\n",
                cnt, UsbDevNameEM, UsbDevAddrEM, UsbDevNameAndroid);

        // Set before opening so that the state message and the reader thread post to this handler.
        handler_parse = h;
        bRet = false;

        int baud = 0;

        if (mUartDeviceInfo != null){
            // The loop variable shadows the field. Only the first unit whose address matches is
            // tried.
            for (UartDeviceInfo mUartDeviceInfo : mUartDeviceInfo) {

                String sCurDevAdress = SioUSBUtils.getUSBDeviceAddress(mUartDeviceInfo.getUsbDevice());
                if (sCurDevAdress.equals(UsbDevAddrEM)) {

                    baud = getBaudEM(UsbDevNameAndroid);

                    // On success openUARTdevice itself posts state 3; any non-zero code posts
                    // state 1 with the unit's address here.
                    int iRet = openUARTdevice(mUartDeviceInfo, baud);
                    if (iRet == 0) {
                        bRet = true; /* result ok */
                    }  else
                        setState(1, SioUSBUtils.getUSBDeviceAddress(mUartDeviceInfo.getUsbDevice()));
                    break;
                }
            }
        }

        SdmHandler.gLogger.putt("openWelvavexUsbEM.ret:%B\n", bRet);
        return bRet;
    }

    /**
     * Maps a display name to its baud: "idChamp EM-RS4" gives 115200, "idChamp EM-NF2" gives
     * 19200, and every other name, including unknown ones, gives 9600.
     */
    private int getBaudEM(String UsbDeviceName){

        int baud = 9600;

        if ((UsbDeviceName.equals (ASSIGNED_USB_DEVICE_NAMES_EM[ASSIGNED_USB_DEVICE_RS3]))||
                (UsbDeviceName.equals (ASSIGNED_USB_DEVICE_NAMES_EM[ASSIGNED_USB_DEVICE_OEM200]))||
                (UsbDeviceName.equals (ASSIGNED_USB_DEVICE_NAMES_EM[ASSIGNED_USB_DEVICE_NF4])))
        {
            baud = 9600;
        } else if (UsbDeviceName.equals (ASSIGNED_USB_DEVICE_NAMES_EM[ASSIGNED_USB_DEVICE_RS4])) {
            baud = 115200;
        } else if (UsbDeviceName.equals (ASSIGNED_USB_DEVICE_NAMES_EM[ASSIGNED_USB_DEVICE_NF2])){
            baud = 19200;
        }
        SdmHandler.gLogger.putt("getBaudEM[%s]: %d\n", UsbDeviceName, baud);

        return baud;
    }

    /**
     * Returns 0 on success, 1 if openDevice returned null, 2 if setting the baud failed and 3 on a
     * UartException. The reader thread is started only on the successful path.
     */
    int openUARTdevice(UartDeviceInfo mUartDeviceInfo, int baud_parse) {

        try {
            appendLine(String.format("Opening UART device: %s", mUartDeviceInfo.getUsbDevice().getDeviceName()));

            boolean bAvail = mUartManager.isDeviceAvailable(mUartDeviceInfo);
            appendLine(String.format("isDeviceAvailable: %B", bAvail));

            if (bAvail) {

                int baud = baud_parse;

                mUartDevice = mUartManager.openDevice(mUartDeviceInfo, baud,
                        UartDevice.DataBits.BITS_8,
                        UartDevice.Parity.NONE,
                        UartDevice.StopBits.BITS_1,
                        UartDevice.FlowControl.NONE, 0, 0);

                if (mUartDevice == null) {

                    appendLine("failed to create UartDevice");
                    return 1;
                }

                boolean bSetSpeedOK = mUartDevice.setBaudRate(baud);
                if (bSetSpeedOK) {

                } else {
                    /* failed to set baudRate */
                    Log.e(TAG, "Failed to set baud rate: " + baud);
                    appendLine("Failed  to set baud rate");
                    return 2;
                }

                // State 3 is posted with the unit's address before the listener and the reader
                // thread are set up.
                setState(3, SioUSBUtils.getUSBDeviceAddress(mUartDeviceInfo.getUsbDevice()));

                // Line and modem status events are delivered on the main thread.
                Handler serialEventHandler = new Handler(Looper.getMainLooper());

                // Only line and modem status changes are logged; onBytesAvailable is left empty
                // because readLoop polls read for the data.
                mUartDevice.setEventListener(new UartEventListener() {
                    @Override
                    public void onLineStatusChanged(int status) {
                        appendLine("\nNotification: line status: " + String.format("0x%04x", status));
                    }
                    @Override
                    public void onModemStatusChanged(int status) {
                        appendLine("\nNotification: modem status: " + String.format("0x%04x", status));
                    }
                    @Override
                    public void onBytesAvailable(int bytesAvailable) { }

                }, 7, serialEventHandler);

                appendLine("Successfully opened UART device");

                // Started last, after mUartDevice is assigned, because readLoop reads that field
                // directly.
                mReadThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        readLoop();
                    }
                });
                mReadThread.start();
            }
        } catch (UartException e) {
            Log.e(TAG, "Failed to open UART device", e);
            appendLine("Failed to open UART device: " + e.getMessage());
            return 3;
        }
        return 0;

    }

    /**
     * All output goes to the shared logger with a trailing newline; nothing is shown to the user.
     */
    private void appendLine(String s) {
        appendString(s + "\n");
    }

    private void appendString(String s) {

        SdmHandler.gLogger.putt("WelvavexEM:%s", s);
    }

    /**
     * Logs only when an exception is given, so a null exception produces no output; it never stops
     * or closes anything.
     */
    private void fatalError(String errorMessage, Exception e) {

        if (e != null) {
            errorMessage += "\nException: " + e.getMessage();
            appendLine("fatalError: " + errorMessage);
        }
    }

    /** Searches the supported baud rates for one at which the unit answers with '>'. */
    private int findbaud() {

        byte[] rdBuf = new byte[128];
        int baud = 0;

        // Returns 0 when no rate answers, when setBaudRate fails, or when a read reports an error;
        // a rate that throws is logged and the next rate is tried.
        for (int baudTmp : mSupportedBauds) {

            // Thread.interrupted clears the flag as it checks it, and ends the search with the
            // best result found so far.
            if (Thread.interrupted() == true)  {
                break;
            }

            try {

                Log.d(TAG, "Setting baud rate: " + baudTmp);
                appendLine("Trying baud rate: " + baudTmp);

                // A refused rate ends the whole search with 0 instead of moving to the next rate.
                if (mUartDevice.setBaudRate(baudTmp) == false) {
                    Log.e(TAG, "Failed to set baud rate: " + baudTmp);
                    return 0;
                }

                long timeout = System.currentTimeMillis();

                Log.d(TAG,"Waiting for purge");
                // Leaves the purge loop only after 500 ms with nothing received; each time bytes
                // arrive, both buffers are purged and the 500 ms window starts again, so a steady
                // stream keeps it waiting.
                long purgeTimeout = 500;
                long elapsed = 0;

                SdmHandler.gLogger.putt("Waiting for purge.\n");

                /* purge buffers in UART */
                while (true) {

                    long txLen = mUartDevice.bytesAvailable();

                    if (txLen == 0) {
                        elapsed = System.currentTimeMillis() - timeout;
                        if (elapsed > purgeTimeout)
                            break;
                        Thread.sleep(5);
                    }
                    else {
                        mUartDevice.purge(UartDevice.PurgeType.TX_AND_RX_BUFS);
                        timeout = System.currentTimeMillis();
                    }
                }

                Log.d(TAG,"UART purge complete");

                /* set DTR and wait for the '>' prompt */
                mUartDevice.setDtr();

                // The 500 ms window starts when DTR is raised. Bytes are read one at a time and
                // the window is checked only when nothing is pending, so for a reply such as "ok>"
                // the '>' is found on the third read.
                timeout = System.currentTimeMillis();
                boolean bDetected = false;
                final long readTimeout = 500;
                elapsed = 0;

                while (bDetected == false) {

                    long rxLen = mUartDevice.bytesAvailable();

                    if (rxLen == 0) {
                        elapsed = System.currentTimeMillis() - timeout;
                        if (elapsed > readTimeout)
                            break;
                        Thread.sleep(5);
                    } else {

                        int nr = mUartDevice.read(rdBuf, 0, 1);
                        if (nr < 0) {
                            Log.d(TAG, "read returned error: " + rxLen);
                            return 0;
                        }

                        if (nr > 0 && rdBuf[0] == '>') {
                            Log.d(TAG, "Found '" + (char) rdBuf[0] + "'");
                            baud = baudTmp;
                            bDetected = true;
                        }
                    }
                }
                // DTR is also cleared in the finally block, so it drops even after an exception; a
                // failure there is ignored.
                mUartDevice.clearDtr();
                if (bDetected == true) {
                    appendLine("Communication successful at baud: " + baud);
                    break;
                }
            } catch (InterruptedException | UartException e) {
                fatalError("Failed to establish baud rate", e);
            } finally {

                try {
                    mUartDevice.clearDtr();

                } catch (UartException e) {
                    // Ignore exception at this point
                }
            }
        }

        appendLine("Device ready");

        return baud;
    }



    /**
     * Reads up to 128 bytes per call until a negative length, an exception or an interrupt. A
     * zero-length read just loops again. The address is resolved once, and if that fails the data
     * is tagged with an empty address.
     */
    private void readLoop() {
        byte[] rdBuf = new byte[128];
        int rxLen;

        Log.d(TAG, "readLoop() started");

        SdmHandler.gLogger.putt("readLoop() started\n");

        String sUsbAddressCurUsbDevice;
        try {
            sUsbAddressCurUsbDevice = SioUSBUtils.getUSBDeviceAddress(mUartDevice.getInfo().getUsbDevice());
        } catch (UartException e) {
            e.printStackTrace();
            sUsbAddressCurUsbDevice = "";
        }

        while(true) {

            if (Thread.interrupted()){
                break;
            }

            try {

                rxLen = mUartDevice.read(rdBuf, 0, rdBuf.length);

                if (rxLen < 0) {
                    Log.d(TAG, "Encountered end of stream when reading.");

                    SdmHandler.gLogger.putt("Encountered end of stream when reading.\n");

                    break;
                }
                else if (rxLen > 0) {

                    Log.d(TAG, "Welvavex Raw data length: " + rxLen);


                    SdmHandler.gLogger.putt("WelvavexEM.Raw data [%s]: %d bytes\n", sUsbAddressCurUsbDevice, rxLen);

                    sendRawDataToClient(rdBuf, sUsbAddressCurUsbDevice, rxLen);
                }
            }
            catch (UartException e) {

                // If the exception came with an interrupt, the flag that Thread.interrupted just
                // cleared is set again; otherwise it is logged. Either way state 1 is posted and
                // the loop ends.
                if (Thread.interrupted()) {

                    Thread.currentThread().interrupt();
                }
                else {
                    fatalError("Error while reading from UART", e);
                }

                setState(1, sUsbAddressCurUsbDevice);

                break;
            }
        } // while
    }

    /**
     * Donne le changement d'état.
     */
    private synchronized void setState(int state, String UsbAdress) {

        // Assure-toi que le handler existe
        if (handler_parse == null)
            return;

        Log.d(TAG, "setState() " + mState + " -> " + state);

        SdmHandler.gLogger.putt("WelvavexEM.setState %d -> %d\n", mState, state);
        // mState is used only to log the previous value.
        mState = state;

        // Posts message 113 with the state in arg1 and 0 in arg2. In this class state 1 follows a
        // failure and state 3 follows a successful open. The address goes into the bundle under
        // "address" only when it is non-null.
        Message msg = handler_parse.obtainMessage(113, state, 0);

        Bundle bundle = new Bundle();

        if (UsbAdress!=null)
            bundle.putString("address", UsbAdress);

        msg.setData(bundle);
        msg.sendToTarget();
    }

    /**
     * Shares its lock with setState. Data is dropped when the device registered under this address
     * is in state 0 or 2. An address that is not in the list is still forwarded.
     */
    public synchronized void sendRawDataToClient(byte[] buf, String USBAddress, int lenghtBuffer) {

        Log.d(TAG, "WelvavexEM.sendRawDataToClient");

        SioDevice device = devListSingl.getDevice(USBAddress);
        if (device != null){
            if ( (device.getDeviceState() == 0) ||
                 (device.getDeviceState() == 2) ) {
                SdmHandler.gLogger.putt("WelvavexEM.sendRawDataToClient[%s] state=%s. Data ignored !!!\n", USBAddress, SioDevice.getDeviceTypeString( device.getDeviceState()));
                return;
            }
        }

        // The copy is needed because readLoop reuses rdBuf on its next read while this message may
        // still be queued. The whole array is copied, so receivers must take the valid length from
        // arg1: after a 10-byte read, "data" holds 128 bytes and arg1 is 10.
        byte [] buf_copy = buf.clone();

        // Posts message 112 with the byte count in arg1, -1 in arg2, and the address and bytes in
        // the bundle.
        Message msg = Message.obtain(handler_parse, 112, lenghtBuffer, -1);
        Bundle bundle = new Bundle ();
        bundle.putString("address", USBAddress);
        bundle.putByteArray ("data", buf_copy);
        msg.setData(bundle);
        msg.sendToTarget();
    }

    /* callback to listen for UART device availability */
    private class AvailablCallback implements UartManager.AvailabilityCallback {
        /**
         * A unit becoming available is handed to SdmHandler.tryReconnectUsbDevice; removal and
         * unavailability are only logged.
         */
        @Override
        public void onUartDeviceAvailable(UartDeviceInfo deviceInfo) {

            SdmHandler.gLogger.putt("WelvavexEM.onUartDeviceAvailable[bFirstConnect=%B]: %s\n", bFirstConnect, deviceInfo.getUsbDevice().getDeviceName());

            UsbDevice usbDevice = deviceInfo.getUsbDevice();

            SdmHandler.gLogger.putt("AvailablCallback.onUartDeviceAvailable.tryReconnectUsbDevice\n");

            if (usbDevice != null) {
                sdmHandler.tryReconnectUsbDevice(usbDevice);
            }
        }

        @Override
        public void onUartDeviceRemoved(UartDeviceInfo deviceInfo) {
            SdmHandler.gLogger.putt("WelvavexEM.onUartDeviceRemoved:  %s\n", deviceInfo.getUsbDevice().getDeviceName());
        }

        @Override
        public void onUartDeviceUnavailable(UartDeviceInfo deviceInfo) {
            SdmHandler.gLogger.putt("WelvavexEM.onUartDeviceUnavailable: %s\n", deviceInfo.getUsbDevice().getDeviceName());
        }
    }



    /**
     * Receives the UartManager from the library; everything else in this class that uses the
     * manager waits on onUartApiConnected.
     */
    private class ApiCallback implements UartApiStatusCallback {

        @Override
        public void onUartApiConnected(UartManager uartManager) {

            mUartManager = uartManager;
            Log.d(TAG, "onUartApiConnected()");
            appendLine("Connected to UART API");

            try {
                // Availability events are delivered through the handler created in init; a
                // registration failure is logged and enumeration still runs.
                mUartManager.registerAvailabilityCallback(mAvailabilityCallback, mAvailablHandler);

            } catch (UartException e) {
                e.printStackTrace();
                appendLine("registerAvailabilityCallback: " + e.getMessage());
            }

            updateUartDeviceList();

            // The handler is bound to the looper of the thread running this callback. After 500
            // ms, if the enumeration found any unit, only the first one is offered for
            // reconnection and bFirstConnect is set.
            new Handler().postDelayed(new Runnable(){
                @Override
                public void run() {

                    if (mUartDeviceInfo.length > 0){
                        bFirstConnect = true;

                        UsbDevice usbDevice = mUartDeviceInfo[0].getUsbDevice();

                        SdmHandler.gLogger.putt("Timeout 500ms. Try to auto-connect\n");
                        sdmHandler.tryReconnectUsbDevice(usbDevice);
                    }

                }
            }, 500);

        }


        @Override
        public void onUartApiDisconnected() {
            // Clears the enumeration and the manager, so later scans and opens find nothing; an
            // already open mUartDevice is left as it is.
            mUartDeviceInfo = null;
            mUartManager = null;
            appendLine("Disconnected from UART API");
        }
    }

    /**
     * Registers or refreshes one USB unit in the shared device list. A known address gets its
     * display name; any other address keeps the Android device name. Afterwards the list entry,
     * SdmHandler's address and registered clients are all updated.
     */
    void addToDeviceManagerList(UsbDevice usbDevice){

        if (usbDevice == null)
            return;

        String sUsbAddress = SioUSBUtils.getUSBDeviceAddress(usbDevice);
        String sUsbName = usbDevice.getDeviceName();

        SdmHandler.gLogger.putt("WelvavexEM.addToDeviceManagerList [%s]%s \n", sUsbAddress, sUsbName);

        //faked name instead of original
        String sDevName = sUsbName;

        if (sUsbAddress.equals(sNomadAddrRS3)) {
            sDevName =  ASSIGNED_USB_DEVICE_NAMES_EM[ASSIGNED_USB_DEVICE_RS3];
        } else
        if (sUsbAddress.equals(sNomadAddrRS4)) {
            sDevName =  ASSIGNED_USB_DEVICE_NAMES_EM[ASSIGNED_USB_DEVICE_RS4];
        } else
        if (sUsbAddress.equals(sNomadAddrNF2)) {
            sDevName = ASSIGNED_USB_DEVICE_NAMES_EM[ASSIGNED_USB_DEVICE_NF2];
        } else
        if (sUsbAddress.equals(sNomadAddrOEM200)) {
            sDevName = ASSIGNED_USB_DEVICE_NAMES_EM[ASSIGNED_USB_DEVICE_OEM200];
        } else if (sUsbAddress.equals(sNomadAddrNF4)) {
            sDevName = ASSIGNED_USB_DEVICE_NAMES_EM[ASSIGNED_USB_DEVICE_NF4];
        }


        // A new entry is created active with a serial number where one can be read; an existing
        // entry is reactivated and renamed.
        SioDevice sioDevice = devListSingl.getDevice(sUsbAddress);

        if (sioDevice == null ){
            String sUsbSn = "";

            // getSerialNumber exists from Lollipop on, and from Android 10 it needs USB
            // permission, so the serial is read only when hasPermission is true; otherwise it
            // stays empty.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                boolean permitted = false;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                    UsbManager usbm = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
                    permitted = usbm != null && usbm.hasPermission(usbDevice);
                } else {
                    permitted = true;
                }

                if (permitted)
                    sUsbSn = usbDevice.getSerialNumber();
            }

            sioDevice = new SioDevice(sDevName, sUsbAddress, sUsbSn, 4, -1
                    , true, -1  );
            sioDevice.setActive(true);
            devListSingl.addDevice(sioDevice);

            SdmHandler.gLogger.putt("WelvavexEM.addToDeviceManagerList: added\n");

        } else {
            if (sioDevice.getActive() == false)
                sioDevice.setActive(true);

            sioDevice.setDeviceName(sDevName);

            SdmHandler.gLogger.putt("WelvavexEM.addToDeviceManagerList: updated\n");
        }
        // The BLE name field stores the Android USB device name for these units and is rewritten
        // only when that name has changed.
        String sUsbNamePrev = sioDevice.getBleName(); //In this case BleName is used - as usb name
        if (!sUsbNamePrev.equals(sUsbName)){

            SdmHandler.gLogger.putt(
                    "WelvavexEM.Update device UsbName[%s]:\nold:%s\nnew:%s \n"
                    , sUsbAddress, sUsbNamePrev, sUsbName);

            sioDevice.setBleName(sUsbName);
        }

        devListSingl.updateDeviceMainValue(sioDevice);
        sdmHandler.updateUsbAdress(usbDevice);

        CallbacksSender.getInstance().sendUpdateDeviceList(sUsbAddress);
    }



    /**
     * Does nothing without a manager. If getDeviceInfoList throws, the previous list is kept.
     */
    void updateUartDeviceList() {

        appendLine("updateUartDeviceListd\n");

        if (mUartManager != null) {

            try {
                mUartDeviceInfo = mUartManager.getDeviceInfoList();

            } catch (UartException e) {
                Log.e(TAG, "Failed to get device infos");
                fatalError("Failed to get device infos", e);
                return;
            }

            if (mUartDeviceInfo != null)
                SdmHandler.gLogger.putt("updateUartDeviceList.mUartDeviceInfo.length: %d\n", mUartDeviceInfo.length);

            if (mUartDeviceInfo.length > 0) {

                // Every enumerated unit is logged and passed to addToDeviceManagerList whether or
                // not it is available; a failed availability check counts as unavailable.
                for (int i = 0; i < mUartDeviceInfo.length; i++) {

                    boolean bAvail = false;

                    try {
                        bAvail = mUartManager.isDeviceAvailable(mUartDeviceInfo[i]);
                    } catch (UartException e) {
                        e.printStackTrace();
                    }

                    UsbDevice usbDevice = mUartDeviceInfo[i].getUsbDevice();
                    appendLine(String.format("DevInfoList[%d] [isDeviceAvailable:%B]: Pid:%s Vid:%s Sn:%s Name:%s",
                            i,
                            bAvail,
                            usbDevice.getProductId(),
                            usbDevice.getVendorId(),
                            usbDevice.getSerialNumber(),
                            usbDevice.getDeviceName()));

                    addToDeviceManagerList(usbDevice);
                }
            }
        }
    }

    /**
     * Writes the whole array to the single open unit, with loopback off. UsbAdress is used only
     * for logging. Nothing happens when no unit is open or data is null. The written count is only
     * logged and is not retried, and exceptions are logged, not rethrown.
     */
    public void writeWelvavex(String UsbAdress, byte[] data){

        if ( (mUartDevice != null)&& (data != null)){

            boolean TX_MODE_LOOPBACK = false;
            int written = 0;
            try {
                written = mUartDevice.write(data, data.length, TX_MODE_LOOPBACK);

                SdmHandler.gLogger.putt("WelvavexEM.writeWelvavex[%s] [written: %d]: %d bytes\n", UsbAdress, written, data.length );
                // The payload is logged both as text and as hex.
                SdmHandler.gLogger.put(new String(data)+"\n");
                SdmHandler.gLogger.putHex(data);

            } catch (UartException e) {
                e.printStackTrace();

                SdmHandler.gLogger.putt("WelvavexEM.writeWelvavex exception: %s\n", e.getMessage());
            }
        }
    }
}
