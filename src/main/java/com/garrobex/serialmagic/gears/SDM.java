/*
 * Bridges the serial device manager library to the app's foreground service and its screens.
 * createInstance builds the single SDM, which registers a local broadcast receiver for the
 * library's actions, sets up the library handle with logging, and passes itself in as the
 * library's callback object. Library callbacks refresh the device lists kept on the service, then
 * forward each event twice: as a numbered Message to an optional UI Handler, and as a local
 * broadcast. The inner receiver turns library broadcasts into log lines, toasts and calls on the
 * main SerialMagicGears object, then re-broadcasts every action as "sdm_callbacks".
 * doScanBluetooth starts or stops Bluetooth discovery, and the inner callback class restarts each
 * finished scan while the scan flag stays set. deinit unregisters the receiver and releases the
 * library handle.
 */
package com.garrobex.serialmagic.gears;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garrobex.loggerlib.Logger;
import com.garrobex.scanners.utils.NMEA;
import com.garrobex.serialdevicemanager.devicemanager.BuiltInScannerSettings;
import com.garrobex.serialdevicemanager.devicemanager.DexStatus;
import com.garrobex.serialdevicemanager.devicemanager.SdmError;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.devicemanager.iSdmCallbackDiscoverBluetooth;
import com.garrobex.serialdevicemanager.devicemanager.iSdmCallbacks;
import com.garrobex.serialdevicemanager.devicemanager.iSdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.iSdmHandlerDiscoverBluetooth;
import com.garrobex.serialdevicemanager.utilssio.SearchableList;
import com.garrobex.serialmagic.gears.utils.ToastApp;

import java.io.UnsupportedEncodingException;

/**
 * Holds the one library session for the process and implements the library's callbacks, so the
 * library calls onConnectionStatus, onReceiveData and onDexDataResult on this object.
 */
public class SDM implements iSdmCallbacks {
    /**
     * UI handler set through setHandler. It is null until then, and every Message send below is
     * skipped while it is null, though the matching broadcasts still go out.
     */
    Handler m_Handler;
    /**
     * Static instance; getInstance returns null until createInstance has run.
     */
    private static SDM ourInstance = null;
    /**
     * Names for connection status codes 0 to 6, looked up by position in getStateString; for
     * example status 3 is "Connected" and status 6 is "Trying...".
     */
    private static final String[] STATE_NAME = {"Disconnected", "Fail", "Connecting", "Connected", "Lost", "Disconnecting", "Trying..."};

    public static SDM getInstance() {return ourInstance; }                      // Singleton
    /**
     * Each call builds a new SDM, which registers another receiver and calls the library's init
     * again. The previous instance is replaced here without a call to its deinit.
     */
    public static SDM createInstance(Context context, String FolderPath, String LogPath, SmgForegroundService serv) {
        ourInstance = new SDM(context, FolderPath, LogPath, serv);
        return ourInstance;
    }

    /**
     * Context given at creation. The library, the receiver and the toasts all use mService
     * instead.
     */
    Context mContext;
    Context mActivityContext;
    SmgForegroundService mService;
    /**
     * Read once from the static SerialMagicGears.m_SMG when the object is built. No code here
     * assigns it again, so if it was null at that moment, every forward that checks it is skipped
     * for the life of this instance.
     */
    SerialMagicGears m_MainSMG = SerialMagicGears.m_SMG;
    String strFolderPath, strLogPath;
    Logger gLogger;
    iSdmHandler sdmHandler;
    iSdmHandlerDiscoverBluetooth sdmHandlerDiscoverBT;
    SdmCallbacks sdmCallbacks;
    /**
     * Set to null by deinit, so a second deinit call skips the unregister step.
     */
    SdmBcastReceiver mSdmBcastReceiver = null;
    IntentFilter mSdmIntentFilter;
    private Toast  toast;
    /**
     * Whether the caller still wants discovery. doScanBluetooth sets it, and
     * onScanBluetoothFinished reads it to decide whether to restart the scan.
     */
    boolean bCmdScanDevices = false;

    /**
     * The steps run in order. The receiver is registered before the library's init, so broadcasts
     * the library sends during init, such as MESSAGE_INIT_IS_FINISHED, can already be received.
     */
    SDM(Context context, String FolderPath, String LogPath, SmgForegroundService serv) {
        mService = serv;
        mContext = context;
        strLogPath = LogPath;
        strFolderPath = FolderPath;
        gLogger = SerialMagicGearsApp.gLogger;

        // Every action compared in SdmBcastReceiver.onReceive must be added to this filter, or
        // that branch is never reached.
        mSdmIntentFilter = new IntentFilter("com.garrobex.serialdevicemanager.MESSAGE_INIT_IS_FINISHED");
        mSdmIntentFilter.addAction("com.garrobex.serialdevicemanager.MESSAGE_SCANNER_SETUP_START");
        mSdmIntentFilter.addAction("com.garrobex.serialdevicemanager.MESSAGE_SCANNER_SETUP_DONE");
        mSdmIntentFilter.addAction("com.garrobex.serialdevicemanager.MESSAGE_ERROR");
        mSdmIntentFilter.addAction("com.garrobex.serialdevicemanager.MESSAGE_PROGRESS");
        mSdmIntentFilter.addAction("com.garrobex.serialdevicemanager.MESSAGE_TEXT_INFO");
        mSdmIntentFilter.addAction("com.garrobex.serialdevicemanager.MESSAGE_DATA_FILTERED");
        mSdmIntentFilter.addAction("com.garrobex.serialdevicemanager.MESSAGE_BATTERY_LEVEL");
        mSdmIntentFilter.addAction("com.garrobex.serialdevicemanager.MESSAGE_DEVICE_LIST_UPDATED");
        mSdmIntentFilter.addAction("com.garrobex.serialdevicemanager.MESSAGE_SCANNER_SETTINGS_UPDATED");
        mSdmIntentFilter.addAction("com.garrobex.serialdevicemanager.MESSAGE_COMMON_SETTINGS_UPDATED");
        mSdmIntentFilter.addAction("com.garrobex.serialdevicemanager.MESSAGE_BLUETOOTH_STATE");
        mSdmIntentFilter.addAction("com.garrobex.serialdevicemanager.MESSAGE_DEVICE_FW");
        mSdmIntentFilter.addAction("com.garrobex.serialdevicemanager.MESSAGE_DEVICE_SN");
        mSdmIntentFilter.addAction("com.garrobex.serialdevicemanager.MESSAGE_SELECTED_DEVICE");
        mSdmIntentFilter.addAction("com.garrobex.serialdevicemanager.MESSAGE_STREAM_MONITOR_STATE");
        mSdmIntentFilter.addAction("com.garrobex.serialdevicemanager.MESSAGE_BUILTIN_SETTINGS");
        mSdmIntentFilter.addAction("com.garrobex.serialdevicemanager.MESSAGE_BOUND_STATE_CHANGED");
        mSdmIntentFilter.addAction("com.garrobex.serialdevicemanager.WRITEEPC_RESPONSE");
        mSdmIntentFilter.addAction("com.garrobex.serialdevicemanager.action.WRITETAG_RESPONSE");
        mSdmIntentFilter.addAction("com.garrobex.serialdevicemanager.action.READTAG_RESPONSE");
        mSdmIntentFilter.addAction("com.garrobex.serialdevicemanager.MESSAGE_SHOW_DIALOG");
        mSdmIntentFilter.addAction("com.garrobex.serialdevicemanager.MESSAGE_BUILTIN_READER_INITIALISED");

        mSdmBcastReceiver = new SdmBcastReceiver();
        // Registered with the service's LocalBroadcastManager; deinit must unregister it with the
        // same one.
        LocalBroadcastManager.getInstance(mService).registerReceiver(mSdmBcastReceiver, mSdmIntentFilter);

        // A single Toast is kept and reused by onScannerToast, so a new message replaces the text
        // on screen instead of queuing another toast.
        toast = ToastApp.makeText(mService.getApplicationContext(), null, Toast.LENGTH_LONG);

        // Get instance of libSDM
        sdmHandler = SdmSingleton.getInstance();
        sdmHandler.setLogger(SerialMagicGearsApp.getInstance().gLogger);  // Set Logger (for debug)
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mService);
        // The "logging" preference counts as on when it has never been saved.
        boolean logging_on = sp.getBoolean("logging", true);        // Logging
        sdmHandler.setLogging(mService.getApplicationContext(), logging_on, strLogPath);

        // init SDM-library
        String sOldDir = "/sdcard/SMG_files";
        // Passes this object as the callback sink. A non-zero return is a library error code,
        // which is shown as a toast with SdmError's text. Construction carries on after a failure,
        // so the handler is still kept and used.
        int iRet = sdmHandler.init(mService.getApplicationContext(), this, sOldDir);
        if(iRet != 0)
            ToastApp.toastInfo(mService, String.format("Initialisation SDM failed!\nError[%d]:%s", iRet, SdmError.getErrorString(iRet)), Toast.LENGTH_LONG);

        // Get instance of libSDM-BT to discover devices
        sdmHandlerDiscoverBT = SdmSingleton.getInstance();
        // Wraps the service context. The same object is passed to every startDiscoverBluetooth
        // call, including the restart in onScanBluetoothFinished.
        sdmCallbacks = new SdmCallbacks(mService);  // Set Callbacks
    }

    public void setActivityContext(Context activity_context) {
        mActivityContext = activity_context;
    }

    /**
     * Unregisters the receiver before deinitialising the library, so no broadcast handler that
     * calls sdmHandler runs after the handler is released. Both fields are nulled, so repeated
     * calls do nothing.
     */
    public void deinit() {
        if (mSdmBcastReceiver != null) {                                        // Unregistered Broadcast Receiver
            LocalBroadcastManager.getInstance(mService).unregisterReceiver(mSdmBcastReceiver);
            mSdmBcastReceiver = null;
        }
        if (sdmHandler != null) {                                               // DeInit SDM-lib
            sdmHandler.deinit();
            sdmHandler = null;
        }
    }

    /**
     * -1 is shown as "Disconnected". Any other value is used directly as an index, so callers must
     * pass -1 through 6.
     */
    String getStateString(int iState) {
        if (iState == -1)
            return STATE_NAME[0];
        return STATE_NAME[iState];
    }
    /**
     * The handler receives Message codes 109, 111, 112, 113, 123, 125 and 173 from the methods
     * below.
     */
    public void setHandler(Handler handler) {               // Using handle for update UI
        m_Handler = handler;
    }

    // Implementation SDM callbacks (start)
    @Override
    public void onConnectionStatus(String address, int status) {
        // Converts the status code to its name for the log line only; the raw code is what gets
        // forwarded.
        String strStatus = getStateString(status);
        gLogger.putt(String.format("SDM.onConnectionStatus: addr:%s Status:[%d] %s\n", address, status, strStatus));
        // Refreshes all four device snapshots on the service before notifying anyone, so listeners
        // of the Message and the broadcast read current lists.
        mService.mKnownDevices = sdmHandler.getKnownDeviceList();
        mService.mActiveDevices = sdmHandler.getActiveDeviceList();
        mService.mConnectedDevices = sdmHandler.getConnectedDeviceList();
        mService.mLastConnectedAdressesOnCurSession = sdmHandler.getLastConnectedDeviceInCurSession();
        // The reconnect list is refreshed only for Connected (3), Lost (4) and Disconnected (0).
        // Transitional states such as Connecting leave it as it was.
        if (status == 3 ||
                status == 4 || status == 0)
            mService.reconnectList = sdmHandler.getListLastConnected();

        if(m_Handler != null) {                                     // Send message to UI Handle
            // Message code 113 carries the status in arg1 and the address in the bundle.
            Message msg = m_Handler.obtainMessage(113, status, 0);
            Bundle bundle = new Bundle();
            bundle.putString("address", address);
            msg.setData(bundle);
            msg.sendToTarget();
        }

        Intent intent = new Intent("sdm_connection_status_from_service");                     // Send message to event bus
        intent.putExtra("address", address);
        // The name is read from the known-device list refreshed above, so the address is expected
        // to be present in it.
        intent.putExtra("name", mService.mKnownDevices.get(address).getDeviceName());
        intent.putExtra("state", status);
        // The count comes from the connected list fetched at the top of this method, so it already
        // includes this status change.
        intent.putExtra("cnt_connected", mService.mConnectedDevices.size());
        LocalBroadcastManager.getInstance(mService).sendBroadcast(intent);
    }

    @Override
    public void onReceiveData(String address, int type, int iBuiltInType, int antenna, Object data) {        // Call when received data
        // Labels by type code: 1 is STR, 2 is RAW, 3 is BYTES and 4 is GPS. Index 0 is empty, and
        // the code is used directly as an index, so it must be 0 through 4.
        String[] sType = {"", "STR", "RAW", "BYTES", "GPS"};
        String strType = String.format("%s", sType[type]);

        // Each case fills both a display string and a byte array. For types 1 and 4, bData stays
        // null when no case sets it.
        String strData = "";
        byte[] bData = null;
        switch (type) {
            case 1:                                                     // Received string (scan barcode)
                // Appending to the empty string turns a null payload into "null", so strData
                // itself is never null here.
                strData += (String) data;
                bData = strData.getBytes();
                break;
            // Types 3 and 2 share one path: the bytes are logged as hex, then decoded as UTF-8 for
            // the display string.
            case 3:                                                     // String (HEX Format) parsed from byte array by DataFilter GSSI
            case 2:                                                     // Byte array (RAW)
                bData = (byte[]) data;
                String str = "";
                if(bData != null)
                    for(int i = 0; i < bData.length; i++) {
                        int iSym = bData[i];
                        // Formatting a byte with %02X prints it unsigned, so the byte -1 becomes
                        // "<FF>". For example, bytes 0x41 0x0D log as "<41><0D>", and strData
                        // becomes "A" followed by a carriage return.
                        String strBuf = String.format("<%02X>", (byte)(iSym & 0xFF));
                        str += strBuf;
                    }

                gLogger.putt(String.format("SDM.onReceiveBytes[%s]. addr:%s data:\n%s\n", strType, address, str));
                try {
                    // If bData is null, the loop above and this decode are both passed over by the
                    // null check and the exception handler respectively. UTF-8 is always
                    // available, so the encoding catch does not fire for that reason.
                    strData = new String(bData, "UTF-8");
                }catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                break;
            case 4:                                                     // NMEA Message
                NMEA.GPSPosition gpsPosition = (NMEA.GPSPosition) data;
                // The position's text has CR and LF removed so the fix travels as a single line; a
                // null position leaves strData empty and bData null.
                if (gpsPosition != null) {
                    String strGps = gpsPosition.toString();
                    strGps = strGps.replace("\r", "");
                    strGps = strGps.replace("\n", "");
                    strData += strGps;
                    bData = strData.getBytes();
                }
                break;
        } // switch

        // build name for log
        int iCmd = 112;
        // A positive built-in type switches the Message code from 112 to 173 and replaces the
        // address with "Built-In". The log, the Message bundle and the broadcast all see the
        // replaced address.
        String sBuiltin = "";
        if(iBuiltInType > 0) {
            sBuiltin = String.format(" BuiltInType: %d ", iBuiltInType);
            iCmd = 173;
            address = "Built-In";
        }


        gLogger.putt(String.format("SDM.onReceiveData[%s%s]. addr:%s data:\n%s\n", strType, sBuiltin, address, strData));
        if(m_Handler != null) {                                             // send message to UI Handle
            // The display string goes in obj. The bundle carries the bytes, the antenna and the
            // built-in type; the type is 0 for external devices.
            Message msg = m_Handler.obtainMessage(iCmd, 0, 0, strData);
            msg.obj = strData;
            Bundle bundle = new Bundle();
            bundle.putString("address", address);
            bundle.putByteArray("data", bData);
            bundle.putInt("antenna", antenna);
            bundle.putInt("type", iBuiltInType);
            msg.setData(bundle);
            msg.sendToTarget();
        }

        // Subscribers get both the display string ("scan") and the raw bytes ("data"), so binary
        // payloads survive even where UTF-8 decoding altered them.
        Intent intent = new Intent("sdm_data_from_service");                      // send message to event bus
        intent.putExtra("address", address);
        intent.putExtra("scan", strData);
        intent.putExtra("data", bData);
        intent.putExtra("antenna", antenna);
        intent.putExtra("type", iBuiltInType);
        LocalBroadcastManager.getInstance(mService).sendBroadcast(intent);
    }

    @Override
    public void onDexDataResult(String address, DexStatus dexStatus, String text, byte[] bytes) {
        gLogger.putt(String.format("SDM.onDexDataResult: addr:%s %s: %s\n", address, dexStatus, text));
        // A downloaded audit is fed through onReceiveData as RAW type 2, with built-in type 0 and
        // antenna 0, so it reaches the UI as code 112 like any scan. ERROR results become a toast,
        // and other statuses are only logged.
        if (dexStatus == DexStatus.DOWNLOADED && bytes != null)
            onReceiveData(address, 2, 0, 0, bytes);                 // the audit takes the data's path
        else if (dexStatus == DexStatus.ERROR)
            ToastApp.toastInfo(mService, String.format("Device: %s\nError: %s", address, text), Toast.LENGTH_LONG);
    }

    /**
     * Called from the receiver's BATTERY_LEVEL branch and sent to the UI as code 125. No broadcast
     * is sent for it.
     */
    public void onBattLevel(String strAddr, int level){
        gLogger.putt(String.format("SDM.onBattLevel: addr:%s level:%d\n", strAddr, level));
        if(m_Handler != null) {                                                       // Send message to UI Handle
            Message msg = m_Handler.obtainMessage(125);
            Bundle bundle = new Bundle();
            bundle.putString("address", strAddr);
            bundle.putInt("level", level);
            msg.setData(bundle);
            msg.sendToTarget();
        }
    }

    /**
     * The message is prefixed with the device name only when the address is in the connected list.
     * A non-zero duration shows the shared toast and cancels it after 1000 ms, whatever the value
     * is; zero uses ToastApp's long toast instead.
     */
    public void onScannerToast(String strAddr, final String message, int iDuration) { // Show toast
        gLogger.putt(String.format("SDM.onScannerShortTimeToast: addr:%s Duration:%d message:%s\n", strAddr, iDuration, message));
        SioDevice device = mService.mConnectedDevices.get(strAddr);
        String sText = message;
        if(device != null) {
            sText = String.format("Device: %s\nMessage: %s", device.getDeviceName(), message);
        }

        if(iDuration != 0) {                            // Show toast for UI
            toast.setText(sText);
            toast.show();
            // The Handler binds to the calling thread's Looper. The receiver calls this on the
            // main thread, because LocalBroadcastManager delivers there.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {        // Limited TOAST duration
                @Override
                public void run() {
                    toast.cancel();
                }
            }, 1000);
        }
        else {                                          // Show toast via ToastApp
            ToastApp.toastInfo(mService, sText, Toast.LENGTH_LONG);
        }
    }

    /**
     * Code 109. The serial number is placed both in obj and in the bundle under "sn".
     */
    public void ResponseSN(String strAddr, String strSN) {
        if(m_Handler != null) {                                                     // Send message to UI Handle
            Message msg = m_Handler.obtainMessage(109);
            Bundle bundle = new Bundle();
            msg.obj = strSN;
            bundle.putString("address", strAddr);
            bundle.putString("sn", strSN);
            msg.setData(bundle);
            msg.sendToTarget();
        }
    }
    /**
     * Code 111. The firmware text is placed both in obj and in the bundle under "fw".
     */
    public void ResponseFW(String strAddr, String strFW) {
        if(m_Handler != null) {                                                     // Send message to UI Handle
            Message msg = m_Handler.obtainMessage(111);
            Bundle bundle = new Bundle();
            msg.obj = strFW;
            bundle.putString("address", strAddr);
            bundle.putString("fw", strFW);
            msg.setData(bundle);
            msg.sendToTarget();
        }
    }

    /**
     * Reached from the receiver when the library reports error id 28. It is sent to the UI as code
     * 123 instead of a toast.
     */
    public void onBadDataFormat(String Address) {                       // incorrect data structure when calling the API function
        gLogger.putt(String.format("SDM.onBadDataFormat [%s]\n", Address));
        if(m_Handler != null) {                                         // Send message to UI Handle
            Message msg = m_Handler.obtainMessage(123);
            Bundle bundle = new Bundle();
            bundle.putString("address", Address);
            msg.setData(bundle);
            msg.sendToTarget();
        }
    }

    //  iSdmCallbackDiscoverBluetooth (start)

    // Find bluetooth devices for API-function
    public void doScanBluetooth(boolean b) {
        // The flag is stored first, so a scan that finishes after a stop request is not restarted.
        bCmdScanDevices = b;
        if (b) {
            // If we're already discovering, stop it
            if (sdmHandlerDiscoverBT.isScanningBluetooth()) {
                sdmHandlerDiscoverBT.stopDiscoverBluetooth();
            }

            int iRet = sdmHandlerDiscoverBT.startDiscoverBluetooth(mService, sdmCallbacks);
            // The result code is only logged; a failed start does not clear bCmdScanDevices.
            gLogger.putt("SDM:startDiscoverBluetooth. Result: %s\n", SdmError.getErrorString(iRet));
        }
        else {
            gLogger.putt("SDM:stopDiscoverBluetooth\n");
            sdmHandlerDiscoverBT.stopDiscoverBluetooth();
        }
    }

    /**
     *  Class Callbacks implements iSdmCallbackDiscoverBluetooth
     */
    public class SdmCallbacks implements iSdmCallbackDiscoverBluetooth {
        /**
         * Service context passed in by SDM. The callbacks below use the outer class's fields
         * instead.
         */
        Context mContext;

        SdmCallbacks(Context context) {
            mContext = context;
        }
        /**
         *  Called when bluetooth device is found
         */
        @Override
        public void onFoundBluetoothDevice(BluetoothDevice bluetoothDevice, int rssi) {
            // Only the device is forwarded; the signal strength is dropped.
            gLogger.putt("SDM.SdmCallbacks:onFoundBluetoothDevice\n");
            // forward to calling activity
            if (m_MainSMG != null)
                m_MainSMG.sendDevice(bluetoothDevice);
        }

        /**
         *  Called when bluetooth scan has stopped
         */
        @Override
        public void onScanBluetoothFinished() {
            gLogger.putt("SDM.SdmCallbacks:onScanBluetoothFinished\n");
            // While the scan flag is set, each finished discovery starts another one, so scanning
            // keeps going until doScanBluetooth(false) clears the flag.
            if (bCmdScanDevices) {
                gLogger.putt("SDM.SdmCallbacks:restartDiscoverBluetooth\n");
                if (sdmHandlerDiscoverBT.isScanningBluetooth()) {
                    sdmHandlerDiscoverBT.stopDiscoverBluetooth();
                }
                //Restart scanning
                sdmHandlerDiscoverBT.startDiscoverBluetooth(mService, sdmCallbacks);
            }
        }

        /**
         *  Called when error in bluetooth during scan
         */
        @Override
        public void onErrorBluetoothDiscover(String message) {
            // Discovery errors are only logged and do not change bCmdScanDevices.
            gLogger.putt("SDM.SdmCallbacks:onErrorBluetoothDiscover: %s\n", message);
        }

    }   // public class SdmCallbacks implements iSdmCallbackDiscoverBluetooth
    // iSdmCallbackDiscoverBluetooth (end)

    // Message from SDM-lib
    class SdmBcastReceiver extends BroadcastReceiver {
        /**
         * Dispatches on the action through an if/else chain. Branches either act directly or copy
         * extras into callbackIntent, and every action falls through to the shared broadcast at
         * the end.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Address extra sent by the library. It is null for actions that carry none, and that
            // null is passed on to the calls below.
            String sAddress = intent.getStringExtra("com.garrobex.serialdevicemanager.EXTRA_ADDRESS");
            Intent callbackIntent = new Intent("sdm_callbacks");

            // switch-case message SDM
            if (action.equals("com.garrobex.serialdevicemanager.MESSAGE_INIT_IS_FINISHED")) {              // The initialisation is finished
                gLogger.putt(String.format("SDM.INIT_IS_FINISHED.\n"));
            }
            else if (action.equals("com.garrobex.serialdevicemanager.MESSAGE_BUILTIN_READER_INITIALISED")) {
                gLogger.putt(String.format("BUILTIN_READER_INITIALISED\n"));
                // Only the first built-in scanner entry is used. An empty list leaves
                // mBuildInReader as it was.
                SearchableList<BuiltInScannerSettings> biList = sdmHandler.getBuiltInScannersSettingsList();
                if(biList.size() > 0) {
                    BuiltInScannerSettings biSettings = sdmHandler.getBuiltInSettings(biList.get(0).builtin_type);
                    if(biSettings != null) {
                        int BuiltInReaderType = biSettings.builtin_type;
                        gLogger.putt(String.format("SDM.onBuiltInReaderInitialized: %d\n", BuiltInReaderType));
                        SmgForegroundService.mBuildInReader = BuiltInReaderType;
                    }
                }
            }
            else if (action.equals("com.garrobex.serialdevicemanager.MESSAGE_SCANNER_SETUP_START")) {      // SDM_MESSAGE_SCANNER_SETUP_START
                String sName = intent.getStringExtra("com.garrobex.serialdevicemanager.EXTRA_NAME");
                gLogger.putt(String.format("SCANNER_SETUP_START[%s]: %s\n", sAddress, sName));
            }
            else if (action.equals("com.garrobex.serialdevicemanager.MESSAGE_SCANNER_SETUP_DONE")) {       // SDM_MESSAGE_SCANNER_SETUP_DONE
                String sName = intent.getStringExtra("com.garrobex.serialdevicemanager.EXTRA_NAME");
                // A missing result extra defaults to -1 and is logged as a failure; only 0 counts
                // as done.
                int result = intent.getIntExtra("com.garrobex.serialdevicemanager.EXTRA_RESULT", -1);
                if(result == 0)
                    gLogger.putt("SCANNER_SETUP_DONE[%s]: %s\n", sAddress, sName);
                else
                    gLogger.putt("SCANNER_SETUP_FAILED[%s]: %s\n", sAddress, sName);
            }
            else if (action.equals("com.garrobex.serialdevicemanager.MESSAGE_ERROR")) {                    // MESSAGE_ERROR
                int iID = intent.getIntExtra("com.garrobex.serialdevicemanager.EXTRA_ID", 0);
                String sError = intent.getStringExtra("com.garrobex.serialdevicemanager.EXTRA_MESSAGE");
                String strData = "";
                // A null or empty error text becomes "", so the log and the toast never show
                // "null".
                if(sError != null && sError.length() > 0)
                    strData = sError;

                gLogger.putt(String.format("SDM.onError: addr:%s error:[%d] %s\n",sAddress, iID, strData));
                // Id 28 becomes UI code 123 through onBadDataFormat; every other id is shown as a
                // long toast.
                if(iID == 28)
                    onBadDataFormat(sAddress);                              // incorrect data structure when calling the API function
                else
                    ToastApp.toastInfo(mService, String.format("Device: %s\nError[%d]: %s", sAddress, iID, strData), Toast.LENGTH_LONG);
            }
            else if (action.equals("com.garrobex.serialdevicemanager.MESSAGE_PROGRESS")) {                 // MESSAGE_PROGRESS
                int iID = intent.getIntExtra("com.garrobex.serialdevicemanager.EXTRA_ID", 0);
                int iType = intent.getIntExtra("com.garrobex.serialdevicemanager.EXTRA_TYPE", 0);
                String sTitle = intent.getStringExtra("com.garrobex.serialdevicemanager.EXTRA_TITLE");
                String sMessage = intent.getStringExtra("com.garrobex.serialdevicemanager.EXTRA_MESSAGE");
                // Progress extras are copied under the same keys, so subscribers to
                // "sdm_callbacks" read them as the library sent them.
                callbackIntent.putExtra("com.garrobex.serialdevicemanager.EXTRA_ID", iID);
                callbackIntent.putExtra("com.garrobex.serialdevicemanager.EXTRA_TYPE", iType);
                callbackIntent.putExtra("com.garrobex.serialdevicemanager.EXTRA_TITLE", sTitle);
                callbackIntent.putExtra("com.garrobex.serialdevicemanager.EXTRA_MESSAGE", sMessage);
            }
            else if (action.equals("com.garrobex.serialdevicemanager.MESSAGE_TEXT_INFO")) {                // MESSAGE_TEXT_INFO for UI
                // The EXTRA_VALUE duration chooses the toast path in onScannerToast: 0 uses
                // ToastApp, and any other value shows the one-second toast.
                int iDuration = intent.getIntExtra("com.garrobex.serialdevicemanager.EXTRA_VALUE", 0);
                String sMessage = intent.getStringExtra("com.garrobex.serialdevicemanager.EXTRA_MESSAGE");
                onScannerToast(sAddress, sMessage, iDuration);
            }
            else if (action.equals("com.garrobex.serialdevicemanager.MESSAGE_DATA_FILTERED")) {            // MESSAGE DATA_FILTERED
                String sData = intent.getStringExtra("com.garrobex.serialdevicemanager.EXTRA_DATA");
                gLogger.putt(String.format("SDM.DATA_FILTERED[%s]:%s\n", sAddress, sData));
            }
            else if (action.equals("com.garrobex.serialdevicemanager.MESSAGE_SHOW_DIALOG")) {              // MESSAGE_SHOW_DIALOG
                String sMessage = intent.getStringExtra("com.garrobex.serialdevicemanager.EXTRA_MESSAGE");
                int iDurationInMS = intent.getIntExtra("com.garrobex.serialdevicemanager.EXTRA_VALUE", 0);
                gLogger.putt(String.format("SDM.SDM_MESSAGE_SHOW_DIALOG[DurationInMS: %d]: %s\n", iDurationInMS, sMessage));
                // Dialog text and duration are only passed on through callbackIntent; no dialog is
                // shown here.
                callbackIntent.putExtra("com.garrobex.serialdevicemanager.EXTRA_MESSAGE", sMessage);
                callbackIntent.putExtra("com.garrobex.serialdevicemanager.EXTRA_VALUE", iDurationInMS);
            }
            else if (action.equals("com.garrobex.serialdevicemanager.MESSAGE_BATTERY_LEVEL")) {            // BATTERY_LEVEL
                int iLevel = intent.getIntExtra("com.garrobex.serialdevicemanager.EXTRA_VALUE", 0);
                gLogger.putt(String.format("SDM.BATTERY_LEVEL: addr:%s level:%d\n", sAddress, iLevel));
                onBattLevel(sAddress, iLevel);
            }
            else if (action.equals("com.garrobex.serialdevicemanager.MESSAGE_DEVICE_LIST_UPDATED")) {      //DEVICE_LIST_UPDATED
                gLogger.putt(String.format("SDM.DEVICE_LIST_UPDATED\n"));
                // Refreshes the known, active, reconnect and current-session lists, but not the
                // connected list, which only onConnectionStatus updates.
                mService.mKnownDevices = sdmHandler.getKnownDeviceList();
                mService.mActiveDevices = sdmHandler.getActiveDeviceList();
                mService.reconnectList = sdmHandler.getListLastConnected();
                mService.mLastConnectedAdressesOnCurSession = sdmHandler.getLastConnectedDeviceInCurSession();
                if (m_MainSMG != null)
                    m_MainSMG.updateReconnectButtonStatus();
            }
            else if (action.equals("com.garrobex.serialdevicemanager.MESSAGE_SCANNER_SETTINGS_UPDATED")) { // SCANNER_SETTINGS_UPDATED
                gLogger.putt(String.format("SDM.SCANNER_SETTINGS_UPDATED: addr:%s\n", sAddress));
                if (m_MainSMG != null)
                    m_MainSMG.showConstantModeIcon();
            }
            else if (action.equals("com.garrobex.serialdevicemanager.MESSAGE_COMMON_SETTINGS_UPDATED")) {  // COMMON_SETTINGS_UPDATED
                gLogger.putt(String.format("SDM.COMMON_SETTINGS_UPDATED\n"));
                // Caches the library's common scanner settings on the service for later reads.
                mService.mCommonScanParams = sdmHandler.getScannerCommonSettings();
            }
            else if (action.equals("com.garrobex.serialdevicemanager.MESSAGE_BLUETOOTH_STATE")) {          // BLUETOOTH_STATE
                // The state value is only logged; the reconnect button check runs for any state.
                int state = intent.getIntExtra("com.garrobex.serialdevicemanager.EXTRA_STATE", 0);
                gLogger.putt(String.format("SDM.BLUETOOTH_STATE: %d\n", state));
                if (m_MainSMG != null)
                    m_MainSMG.CheckShowButonnReconnect();
            }
            else if (action.equals("com.garrobex.serialdevicemanager.MESSAGE_DEVICE_FW")) {                // MESSAGE_DEVICE_FW
                String sFW = intent.getStringExtra("com.garrobex.serialdevicemanager.EXTRA_MESSAGE");
                gLogger.putt(String.format("SDM.DEVICE_FW: addr:%s FW: %s\n", sAddress, sFW));
                ResponseFW(sAddress, sFW);
            }
            else if (action.equals("com.garrobex.serialdevicemanager.MESSAGE_DEVICE_SN")) {                // MESSAGE_DEVICE_SN
                String sSN = intent.getStringExtra("com.garrobex.serialdevicemanager.EXTRA_MESSAGE");
                gLogger.putt(String.format("SDM.DEVICE_SN[%s]: %s\n", sAddress, sSN));
                ResponseSN(sAddress, sSN);
            }
            else if (action.equals("com.garrobex.serialdevicemanager.MESSAGE_SELECTED_DEVICE")) {          // SELECTED_DEVICE
                String sName = intent.getStringExtra("com.garrobex.serialdevicemanager.EXTRA_NAME");
                int iReason = intent.getIntExtra("com.garrobex.serialdevicemanager.EXTRA_REASON", 0);
                gLogger.putt(String.format("SDM.SELECTED_DEVICE[Reason:%d]:\n[%s] %s\n", iReason, sAddress, sName));
                // Only reason 2 shows the connect barcode; other reasons are only logged.
                if (m_MainSMG != null && iReason == 2)
                    m_MainSMG.showMakeConnectBarcode(sAddress,sName);
            }
            else if (action.equals("com.garrobex.serialdevicemanager.MESSAGE_STREAM_MONITOR_STATE")) {     // STREAM_MONITOR_STATE
                int state = intent.getIntExtra("com.garrobex.serialdevicemanager.EXTRA_STATE", 0);
                gLogger.putt(String.format("SDM.STREAM_MONITOR_STATE[%s]: %d\n", sAddress, state));
                String strName;
                // The name is taken from the active-device list. An address that is not active
                // produces no UI update.
                SioDevice device = mService.mActiveDevices.get(sAddress);
                if (device != null) {
                    strName =device.getDeviceName();
                    if (m_MainSMG != null)
                        m_MainSMG.DataStreamState(state, strName);
                }
            }
            else if (action.equals("com.garrobex.serialdevicemanager.MESSAGE_BUILTIN_SETTINGS")) {         // BUILTIN_SETTINGS
                int type = intent.getIntExtra("com.garrobex.serialdevicemanager.EXTRA_TYPE", 0);
                // The type is stored before the settings lookup, so it is kept even when no
                // settings come back for it.
                SmgForegroundService.mBuildInReader = type;
                BuiltInScannerSettings biSettings = sdmHandler.getBuiltInSettings(type);
                if(biSettings != null) {
                    gLogger.putt(String.format("SDM.BUILTIN_SETTINGS[type:%d]: %s constant_read_mode=%B\n",
                            biSettings.builtin_type, biSettings.toString(), biSettings.constant_read_mode));
                    if (m_MainSMG != null)
                        m_MainSMG.showConstantModeIconBuiltIn(biSettings.constant_read_mode);
                }
            }
            else if (action.equals("com.garrobex.serialdevicemanager.MESSAGE_BOUND_STATE_CHANGED")) {      // BOUND_STATE_CHANGED
                int iState = intent.getIntExtra("com.garrobex.serialdevicemanager.EXTRA_STATE", 0);
                String strBondState = "UNDEFINED";
                // 10, 11 and 12 match Android's BluetoothDevice bond-state values; any other value
                // is logged as UNDEFINED.
                switch(iState)
                {
                    case 10:
                        strBondState = "BOND_NONE";
                        break;
                    case 11:
                        strBondState = "BOND_BONDING";
                        break;
                    case 12:
                        strBondState = "BOND_BONDED";
                        break;
                }
                gLogger.putt(String.format("BOUND_STATE_CHANGED[%s]: State: %s\n", sAddress, strBondState));
            }
            else if (action.equals("com.garrobex.serialdevicemanager.WRITEEPC_RESPONSE")) {        // WRITEEPC_RESPONSE
                int iState = intent.getIntExtra("com.garrobex.serialdevicemanager.EXTRA_STATE", 0);
                gLogger.putt(String.format("SDM_MESSAGE_WRITEEPC_RESPONSE[%s]: State: %d\n", sAddress, iState));
                // The write-EPC state goes to the main object unchanged; the library's default of
                // 0 applies when the extra is missing.
                if (m_MainSMG != null)
                    m_MainSMG.sendWriteEpcResponse(sAddress, iState);
            }
            else if (action.equals("com.garrobex.serialdevicemanager.action.WRITETAG_RESPONSE")) {        // WRITETAG_RESPONSE
                int iState = intent.getIntExtra("com.garrobex.serialdevicemanager.EXTRA_STATE", 0);
                gLogger.putt(String.format("SDM_MESSAGE_WRITETAG_RESPONSE[%s]: State: %d\n", sAddress, iState));
                // Same pattern for tag writes, using the state extra.
                if (m_MainSMG != null)
                    m_MainSMG.sendWriteTagResponse(sAddress, iState);
            }
            else if (action.equals("com.garrobex.serialdevicemanager.action.READTAG_RESPONSE")) {         // READTAG_RESPONSE
                int iResult = intent.getIntExtra("com.garrobex.serialdevicemanager.EXTRA_RESULT", 0);
                String sMessage = intent.getStringExtra("com.garrobex.serialdevicemanager.EXTRA_MESSAGE");
                gLogger.putt(String.format("SDM_MESSAGE_READTAG_RESPONSE[%s]: iResult:%d Message:%s", sAddress, iResult, sMessage));
                // Read results pass on both the result code and the message text.
                if (m_MainSMG != null)
                    m_MainSMG.sendReadTagResponse(sAddress, iResult, sMessage);
            }


            // Runs for every action, including those already handled above. Subscribers to
            // "sdm_callbacks" tell events apart by the "action" extra; the address may be null.
            callbackIntent.putExtra("address", sAddress);
            callbackIntent.putExtra("action", action);
            LocalBroadcastManager.getInstance(mService).sendBroadcast(callbackIntent);
            Log.d("SDM", "SdmBcastReceiver: " + action);
        }
    }//class SdmBcastReceiver extends BroadcastReceiver
}
