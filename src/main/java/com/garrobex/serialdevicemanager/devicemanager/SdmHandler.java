/*
 * Connects devices by type and sends them commands. Classic Bluetooth (1), BLE (2), USB (4) and
 * LLRP (5) devices all go through DeviceHandler, and BLE devices also go through blelib's
 * LIBHandler. The public command methods pack their arguments into a Bundle with a message code
 * and go through command(), which sends only to devices in state 3. BluetoothService's replies
 * come back through BtCmdProcData, and blelib's come through the two callback objects. Every
 * incoming scan passes through onData, which drives the stream watchdog, pending tag writes, scan
 * events, the data filter and the clip/collect settings before it is posted to iSdmCallbacks and
 * broadcast. init must run first, because it sets mContext and creates DeviceHandler, blelib and
 * the built-in readers; deinit disconnects and releases them and drops the host callbacks.
 */
package com.garrobex.serialdevicemanager.devicemanager;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garrobex.blelib.BLECommand;
import com.garrobex.blelib.BLEDeviceList;
import com.garrobex.blelib.ConstBleLib;
import com.garrobex.blelib.LIBCallbacks;
import com.garrobex.blelib.LIBCallbacksScanner;
import com.garrobex.blelib.LIBHandler;
import com.garrobex.blelib.ServiceCharacteristic;
import com.garrobex.genuine.SioGenuine;
import com.garrobex.loggerlib.Logger;
import com.garrobex.loggerlib.LoggerSinglton;
import com.garrobex.scanners.ScannerHandler;
import com.garrobex.scanners.ScannerParams;
import com.garrobex.serialdevicemanager.SioLLRP;
import com.garrobex.serialdevicemanager.bluetoothspp.BtServiceCmdHandlerInterface;
import com.garrobex.serialdevicemanager.ble.LeDevice;
import com.garrobex.serialdevicemanager.bluetoothspp.DeviceHandler;
import com.garrobex.serialdevicemanager.builtinreaders.BuiltInReaderManager;
import com.garrobex.serialdevicemanager.settings.SioDeviceAccessorSettings;
import com.garrobex.serialdevicemanager.utilssio.SearchableList;
import com.garrobex.serialdevicemanager.utilssio.UtilsSDM;
import com.garrobex.siousblib.SioUSB;
import com.garrobex.siousblib.SioUSBUtils;
import com.garrobex.siousblib.iSDMCallbackDiscoverUSB;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import static com.garrobex.serialdevicemanager.devicemanager.CallbacksSender.*;

/**
 * The device manager: connects devices by address through BluetoothService (DeviceHandler),
 * sends them commands, and reports their states and data to the host (iSdmCallbacks) and to the
 * SDM screens (CallbacksSender broadcasts).
 */
public class SdmHandler extends SdmSingleton implements iSdmHandler, iSdmHandlerDiscoverBluetooth, BtServiceCmdHandlerInterface {
    /**
     * Static so that the nested receivers and callbacks share one logger with the rest of the
     * class. setLogger replaces it, and setLogging opens it when logging is turned on.
     */
    public static Logger gLogger = LoggerSinglton.getInstance();
    public static Thread.UncaughtExceptionHandler androidDefaultUEH;

    /** In-app purchase of a scanner licence: none in this build. */
    public interface IapManager {
        String getProductId(String deviceName);
    }
    public IapManager iapManager = null;

    /**
     * Preference key of a comma-separated address list kept by setLastConnected, with the most
     * recently connected address first.
     */
    private static final String PREF_LAST_CONNECTED = "sdm_last_connected";

    /**
     * The application context set by init. It is null before init, which checkRegistrationCode and
     * lastConnected check for.
     */
    private Context mContext;
    /**
     * Set by init and cleared by deinit. Every use checks for null, so connection states, data and
     * DEX results that arrive after deinit are dropped.
     */
    private iSdmCallbacks mCallbacks;
    private DeviceHandler mDeviceHandler;
    private BuiltInReaderManager mBuiltInReaderManager;
    private WelvavexEM mWelvavexEM;
    /**
     * The DEX download started last, by startDexDownload. BtCmdProcData sends message 115 bytes
     * from its address to it instead of to onData.
     */
    private DEXDB9AuditDownloadHandler mDex;
    /**
     * Set by setLogging. init moves ConstantsSdm's folder to this path's parent, so setLogging has
     * to come before init for that to happen.
     */
    private String mLogPath;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final SioGenuine mGenuine = new SioGenuine(gLogger, 1);
    private final BlueSnapSetup mBlueSnapSetup = new BlueSnapSetup();
    /**
     * Devices connected in this session, most recent first. onConnectionStatus removes a device by
     * address and reinserts it at index 0 on each connect, so no device appears twice.
     */
    private final SearchableList<SioDevice> mSessionConnected = new SearchableList<>();
    /**
     * Non-null only while a classic discovery runs; isScanningBluetooth reads it. mDiscoverContext
     * is the context it was registered on, which stopDiscoverBluetooth needs in order to
     * unregister it.
     */
    private BroadcastReceiver mDiscoverReceiver;
    private Context mDiscoverContext;
    /**
     * Length of a BLE-only scan (mode 3), in milliseconds; a mode 0 discovery passes 0 instead.
     */
    private static final long BLE_SCAN_PERIOD = 12000;
    private LIBHandler mLib;
    /**
     * Set when blelib reports RegistredInService, and cleared when its service disconnects or on
     * deinit. connectBle refuses every BLE connect while this is false.
     */
    private boolean bBleRegistered;
    /**
     * The discovery callback that BLE scan results go to. It is set by startDiscoverBluetooth and
     * cleared by stopDiscoverBluetooth or by the end of the BLE scan.
     */
    private iSdmCallbackDiscoverBluetooth mBleDiscoverCallback;
    /**
     * The silence timer pending for each device address. watchStream removes and cancels the old
     * one before posting a new one, so there is at most one timer per address.
     */
    private final HashMap<String, Runnable> mStreamWatch = new HashMap<>();
    /**
     * Addresses already reported as stopped. The next data from such an address is reported as
     * state 1 and removes it from here.
     */
    private final HashSet<String> mStreamStopped = new HashSet<>();
    // a screen (Monitor EPC, a filter table collecting tags) asks for the scans while it is shown
    private boolean bScanEventRequested;
    private final BroadcastReceiver mScanEventRequest = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent without the extra reads as false, which turns scan events off.
            bScanEventRequested = intent.getBooleanExtra("is_can_receive", false);
            gLogger.putt("SdmHandler: scan events %B [mode %d]\n", bScanEventRequested, intent.getIntExtra("mode", 0));
        }
    };

    // --- set-up ---

    @Override
    public int init(Context context, iSdmCallbacks callbacks, String oldDir) {
        gLogger.putt("SdmHandler.init [old dir: %s]\n", oldDir);
        // The application context is kept, so the handler does not hold on to the activity that
        // called init.
        mContext = context.getApplicationContext();
        mCallbacks = callbacks;
        CallbacksSender.getInstance().setContext(mContext);
        SioLLRP.getInstance().setContext(mContext);
        // Unregistering first means that calling init again does not register the receiver a
        // second time.
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mScanEventRequest);
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mScanEventRequest, new IntentFilter("ability_to_receive_scan_event"));
        if (mLogPath != null && new File(mLogPath).getParent() != null) {
            // the SDM's files live beside the host's log
            ConstantsSdm.setFolder(new File(mLogPath).getParent());
        }
        DeviceListSingleton.getInstance().loadDevices();
        // the SDM's notification channels, whose settings the common settings screen shows
        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. Below that, the loop creates nothing.
        for (String channelId : new String[]{"SDM_Channel_out_of_range", "SDM_Channel_low_battery"})
            if (Build.VERSION.SDK_INT >= 26) nm.createNotificationChannel(new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT));
        // DeviceHandler and the other members are created only when they are missing, so a
        // repeated init reuses them.
        if (mDeviceHandler == null) {
            mDeviceHandler = new DeviceHandler(mContext, this);
        }
        // BLE devices through blelib, where the device has Bluetooth LE
        if (mLib == null && mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            mLib = new LIBHandler(new BLEDeviceList());
            mLib.setLogger(gLogger);
            mLib.SetCallbacks(mBleCallbacks);
            mLib.SetCallbacksScanner(mBleScanCallbacks);
            gLogger.putt("SdmHandler.init: blelib init %d\n", mLib.init(mContext));
        }
        if (mBuiltInReaderManager == null) {
            // a built-in reader's scans are reported as from "Built-In", with the reader's type
            mBuiltInReaderManager = new BuiltInReaderManager(mContext, (type, data) -> onData("Built-In", 1, type, new String(data)));
            // WelvavexEM is created only when EM modules are present. Otherwise isWelvavexDevice
            // and openWelvavexUsbEM return false, and message 184 writes are dropped.
            if (mBuiltInReaderManager.hasEMModules()) {
                mWelvavexEM = new WelvavexEM(mContext);
                mWelvavexEM.init();
            }
        }
        // init has no failing path; it returns SDM_OK even when blelib is absent.
        return SdmError.SDM_OK;
    }

    @Override
    public void deinit() {
        gLogger.putt("SdmHandler.deinit\n");
        // Discovery is stopped first, while the BLE scanner in mLib still exists to be stopped.
        stopDiscoverBluetooth();
        if (mContext != null) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mScanEventRequest);
        }
        if (mLib != null) {
            mLib.deinit();
            mLib = null;
            bBleRegistered = false;
        }
        if (mDeviceHandler != null) {
            // Each connected device is disconnected through DeviceHandler before it is released.
            for (SioDevice dev : DeviceListSingleton.getInstance().getConnectedList()) {
                mDeviceHandler.connect(dev, false);
            }
            mDeviceHandler.release();
            mDeviceHandler = null;
        }
        if (mBuiltInReaderManager != null) {
            mBuiltInReaderManager.release();
            mBuiltInReaderManager = null;
        }
        if (mWelvavexEM != null) {
            mWelvavexEM.deinit();
            mWelvavexEM = null;
        }
        // Pending silence timers are removed, so none fires a stream-stopped broadcast after
        // deinit.
        for (Runnable silent : mStreamWatch.values()) {
            mMainHandler.removeCallbacks(silent);
        }
        mStreamWatch.clear();
        mStreamStopped.clear();
        // the host has let the SDM go: what still comes in is not reported to it
        mCallbacks = null;
    }

    @Override
    public void setLogger(Logger logger) {
        gLogger = logger;
    }

    @Override
    public void setLogging(Context context, boolean on, String logPath) {
        mLogPath = logPath;
        ConstantsSdm.bLogging = on;
        // Turning logging off only clears the flag and leaves the logger open; turning it on opens
        // the logger only if it is closed.
        if (on && !gLogger.isOpened()) {
            gLogger.open(logPath, true);
        }
    }

    @Override
    public String getSDMVersionInfo() {
        return "SDM 1.8.96";
    }

    public DeviceHandler getDeviceHandler() {
        return mDeviceHandler;
    }

    public BlueSnapSetup getBSSutupClass() {
        return mBlueSnapSetup;
    }

    // --- registration (licence check) ---

    @Override
    public void setMD5(int keyFlag, int k1, int k2, int k3, int k4) {
        mGenuine.setKey(keyFlag, k1, k2, k3, k4);
    }

    // 0 unregistered, 1 common, 2 power: the code must match the keyed MD5 of this device's id
    @Override
    public int checkRegistrationCode(String regCode) {
        // Before init there is no context to read the device id from, so the code counts as
        // unregistered (0).
        if (mContext == null) {
            return 0;
        }
        return mGenuine.matchKeyMode(UtilsSDM.detectDeviceID(mContext), regCode);
    }

    public String getRegKey() {
        return PreferenceManager.getDefaultSharedPreferences(mContext).getString("reg_key", "");
    }

    // no device is taken as genuine here: the host validates it online
    @Override
    public boolean isGenuine(String address, String name, int deviceType) {
        return false;
    }

    @Override
    public boolean isRooted() {
        // Returns true as soon as any one of the three su paths exists.
        for (String path : new String[]{"/system/bin/su", "/system/xbin/su", "/sbin/su"}) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    // --- device lists ---

    @Override
    public BluetoothAdapter getBluetoothAdapter(Context context) {
        return UtilsSDM.getBluetoothAdapter(context);
    }

    @Override
    public int getBluetoothState(Context context) {
        return UtilsSDM.getBluetoothState(context);
    }

    @Override
    public SearchableList<SioDevice> getKnownDeviceList() {
        DeviceListSingleton dls = DeviceListSingleton.getInstance();
        SearchableList<SioDevice> list = new SearchableList<>();
        // A new list is built, so callers can change it without touching DeviceListSingleton. It
        // holds the same SioDevice objects, though.
        for (int i = 0; i < dls.size(); i++) {
            list.add(dls.getDevice(i));
        }
        return list;
    }

    @Override
    public SearchableList<SioDevice> getActiveDeviceList() {
        SearchableList<SioDevice> list = new SearchableList<>();
        DeviceListSingleton.getInstance().FillActiveList(list);
        return list;
    }

    @Override
    public SearchableList<SioDevice> getConnectedDeviceList() {
        SearchableList<SioDevice> list = new SearchableList<>();
        list.addAll(DeviceListSingleton.getInstance().getConnectedList());
        return list;
    }

    // the devices that were connected when the SDM last ran or connected (to reconnect them)
    @Override
    public SearchableList<SioDevice> getListLastConnected() {
        SearchableList<SioDevice> list = new SearchableList<>();
        // The devices come in stored order, most recent first, and addresses that
        // DeviceListSingleton no longer knows are skipped.
        for (String addr : lastConnected().split(",")) {
            SioDevice dev = DeviceListSingleton.getInstance().getDevice(addr);
            if (dev != null) {
                list.add(dev);
            }
        }
        return list;
    }

    @Override
    public SearchableList<SioDevice> getLastConnectedDeviceInCurSession() {
        // The live session list is returned, not a copy.
        return mSessionConnected;
    }

    private String lastConnected() {
        return mContext == null ? "" : PreferenceManager.getDefaultSharedPreferences(mContext).getString(PREF_LAST_CONNECTED, "");
    }

    private void setLastConnected(String address, boolean add) {
        // The given address is put first (or left out when removing), and empty entries and copies
        // of it are dropped. For example, with "B,A" stored, adding A gives "A,B", and then
        // removing B gives "A".
        StringBuilder sb = new StringBuilder(add ? address : "");
        for (String addr : lastConnected().split(",")) {
            if (addr.length() > 0 && !addr.equals(address)) {
                sb.append(sb.length() > 0 ? "," : "").append(addr);
            }
        }
        // apply() writes the preference asynchronously, but the in-memory value that lastConnected
        // reads changes at once.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString(PREF_LAST_CONNECTED, sb.toString()).apply();
    }

    // --- connection ---

    @Override
    public int connect(String address, String name, int deviceType) {
        gLogger.putt("SdmHandler.connect [%s] %s type=%d\n", address, name, deviceType);
        // Nothing can connect until DeviceHandler reports ready, which BtCmdProcData signals with
        // message 100.
        if (mDeviceHandler == null || !mDeviceHandler.isReady()) {
            return SdmError.SDM_ERROR_SERVICE_NOT_READY;
        }
        DeviceListSingleton dls = DeviceListSingleton.getInstance();
        SioDevice dev = dls.getDevice(address);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Type 0 asks connect to work out the type. A known device keeps its stored type, a valid
        // bonded classic address becomes type 1, and anything else is not found.
        if (deviceType == 0) {
            if (dev != null) {
                deviceType = dev.getDeviceType();
            } else if (adapter != null && BluetoothAdapter.checkBluetoothAddress(address)
                    && adapter.getBondedDevices().contains(adapter.getRemoteDevice(address))) {
                deviceType = 1;
            } else {
                return SdmError.SDM_ERROR_DEVICE_NOT_FOUND;
            }
        }
        // A USB device (type 4) skips the Bluetooth checks and address validation; connectUsb
        // needs it to be known already.
        if (deviceType == 4) {
            return connectUsb(dev);
        }
        // Only types 1, 2 and 5 get this far.
        if (deviceType != 1 && deviceType != 2 && deviceType != 5) {
            return SdmError.SDM_ERROR_DEVICE_NOT_FOUND;
        }
        // An LLRP reader (type 5) needs no Bluetooth adapter, so both adapter checks skip it.
        if (deviceType != 5 && adapter == null) {
            return SdmError.SDM_ERROR_BLUETOOTH_NOT_PRESENT;
        }
        if (deviceType != 5 && !adapter.isEnabled()) {
            return SdmError.SDM_ERROR_BLUETOOTH_OFF;
        }
        // an LLRP reader (5) by its IPv4 address
        if (deviceType != 5 ? !BluetoothAdapter.checkBluetoothAddress(address) : !UtilsSDM.validateIP(address)) {
            return SdmError.SDM_ERROR_DEVICE_NOT_FOUND;
        }
        // An unknown address is stored as a new active device with the given name and type. A
        // known device already in state 3 is refused, and an inactive known device is made active.
        if (dev == null) {
            dev = new SioDevice(name, address, "", deviceType, 0, true, -1);
            dls.addDevice(dev);
        } else if (dev.getDeviceState() == 3) {
            return SdmError.SDM_ERROR_ALREADY_CONNECTED;
        } else if (!dev.getActive()) {
            dls.setActiveDevice(address, true);
        }
        // The progress is shown before the connect result is known.
        CallbacksSender.getInstance().ShowProgress(address, 0, "Connecting to " + dev.getDeviceName(), "Connection");
        // A BLE device goes through connectBle. For the other types, a false from DeviceHandler is
        // reported as SDM_ERROR_SERVICE_NOT_READY.
        if (deviceType == 2) {
            return connectBle(dev);
        }
        return mDeviceHandler.connect(dev, true) ? SdmError.SDM_OK : SdmError.SDM_ERROR_SERVICE_NOT_READY;
    }

    public void connect(String address, String name) {
        // Type 0 makes connect infer the type from the stored device or from the bonded devices.
        connect(address, name, 0);
    }

    // mode 1 connects, 0 disconnects
    public int connectDisconnect(int mode, SioDevice dev) {
        // Any mode above 0 connects and any other mode disconnects. A disconnect always reports
        // SDM_OK.
        if (mode > 0) {
            return connect(dev.getDeviceAddr(), dev.getDeviceName(), dev.getDeviceType());
        }
        disconnect(dev.getDeviceAddr());
        return SdmError.SDM_OK;
    }

    public int connectDisconnect(int mode, SioDevice dev, Activity activity) {
        // The activity is not used.
        return connectDisconnect(mode, dev);
    }

    @Override
    public void disconnect(String address) {
        gLogger.putt("SdmHandler.disconnect [%s]\n", address);
        SioDevice dev = DeviceListSingleton.getInstance().getDevice(address);
        // An unknown address, or a call before init, does nothing and leaves the last-connected
        // list as it is. Otherwise the address leaves that list first, so reconnectLastConnected
        // will not pick it.
        if (dev != null && mDeviceHandler != null) {
            setLastConnected(address, false);
            mDeviceHandler.connect(dev, false);
            // A BLE link is dropped in blelib too, besides in DeviceHandler.
            if (dev.getDeviceType() == 2 && mLib != null) {
                mLib.disconnect(address, false);
            }
        }
    }

    @Override
    public void reconnectLastConnected(boolean bAll, Context context) {
        // Devices are tried in stored order, and those in state 3 are skipped. With bAll false,
        // the loop stops after the first attempt, whatever its result; context is not used.
        for (SioDevice dev : getListLastConnected()) {
            if (dev.getDeviceState() != 3) {
                connect(dev.getDeviceAddr(), dev.getDeviceName(), dev.getDeviceType());
                if (!bAll) {
                    break;
                }
            }
        }
    }

    // after ms, connects the device connected last (when on)
    public void connectLastDeviceTimer(boolean on, int ms) {
        if (on) {
            // With on false, nothing is scheduled.
            mMainHandler.postDelayed(() -> reconnectLastConnected(false, mContext), ms);
        }
    }

    @Override
    public void stopProcessConnection() {
        if (mDeviceHandler == null) {
            return;
        }
        // Every known device in state 2 is disconnected, and then DeviceHandler closes its
        // connection progress.
        for (int i = 0; i < DeviceListSingleton.getInstance().size(); i++) {
            SioDevice dev = DeviceListSingleton.getInstance().getDevice(i);
            if (dev.getDeviceState() == 2) {
                mDeviceHandler.connect(dev, false);
            }
        }
        mDeviceHandler.CloseProgressConnBT();
    }

    @Override
    public int startWaitConnection() {
        if (mDeviceHandler == null || !mDeviceHandler.isReady()) {
            return SdmError.SDM_ERROR_SERVICE_NOT_READY;
        }
        // A device that connects to the waiting SDM arrives in BtCmdProcData as message 1113.
        mDeviceHandler.waitForConnection(true);
        return SdmError.SDM_OK;
    }

    // --- commands to a connected device ---

    private int command(int what, int arg2, String address, Bundle b) {
        // A device that is unknown or not in state 3 gets SDM_ERROR_NOT_CONNECTED. Otherwise the
        // message goes to DeviceHandler with arg1 0, and a false result becomes
        // SDM_ERROR_SEND_FAILED.
        SioDevice dev = DeviceListSingleton.getInstance().getDevice(address);
        if (dev == null || dev.getDeviceState() != 3) {
            return SdmError.SDM_ERROR_NOT_CONNECTED;
        }
        return mDeviceHandler.command(what, 0, arg2, address, b) ? SdmError.SDM_OK : SdmError.SDM_ERROR_SEND_FAILED;
    }

    @Override
    public int sendCommand(String address, byte[] data) {
        Bundle b = new Bundle();
        b.putByteArray("data", data);
        // The DEX download sends its bytes through here, so they go out only while the device is
        // in state 3.
        return command(103, 0, address, b);
    }

    @Override
    public int sendScanCommand(String address) {
        return command(122, 0, address, null);
    }

    @Override
    public int sendConstReadMode(String address, boolean enable) {
        SioDevice dev = DeviceListSingleton.getInstance().getDevice(address);
        Bundle b = new Bundle();
        // The beep option comes from the device's scanner params. rfid_constant_read is changed
        // and saved only when the command was sent, with arg2 as 1 to enable and 0 to disable.
        b.putBoolean("beep", dev != null && dev.getScannerParams().bBeep);
        int ret = command(145, enable ? 1 : 0, address, b);
        if (ret == SdmError.SDM_OK) {
            dev.getScannerParams().rfid_constant_read = enable;
            DeviceListSingleton.getInstance().UpdateScannerParameters(address, dev.getScannerParams());
        }
        return ret;
    }

    @Override
    public void setRawMode(String address, boolean on) {
        Bundle b = new Bundle();
        b.putBoolean("rawmode", on);
        // setRawMode, stopWriteEPC and the RTS and iTag commands drop command's result.
        command(152, 0, address, b);
    }

    @Override
    public int writeEPC(String address, String tag) {
        Bundle b = new Bundle();
        b.putString("tag", tag);
        return command(126, 0, address, b);
    }

    @Override
    public void stopWriteEPC(String address) {
        command(157, 0, address, null);
    }

    @Override
    public int writeUserData(String address, int offset, String id, String data) {
        Bundle b = new Bundle();
        b.putString("tag", id);
        b.putString("user_data", data);
        b.putInt("offset", offset);
        return command(128, 0, address, b);
    }

    @Override
    public int readUserData(String address, int offset, int length, String tag) {
        Bundle b = new Bundle();
        b.putString("tag", tag);
        b.putInt("offset", offset);
        b.putInt("length", length);
        return command(148, 0, address, b);
    }

    // BlueSnap RTS line: cmd 1 on, 0 off, 2 pulse of ms
    public void setRTS(String address, boolean on) {
        Bundle b = new Bundle();
        b.putInt("cmd", on ? 1 : 0);
        command(182, 0, address, b);
    }

    /**
     * cmd 2 sends a pulse whose length is given under "ms".
     */
    public void setRTSpulse(String address, int ms) {
        Bundle b = new Bundle();
        b.putInt("cmd", 2);
        b.putInt("ms", ms);
        command(182, 0, address, b);
    }

    public void sendITagCmd(String address, int cmd, int param) {
        Bundle b = new Bundle();
        b.putInt("cmd", cmd);
        b.putInt("param", param);
        command(183, 0, address, b);
    }

    // --- settings ---

    @Override
    public ScannerCommonParams getScannerCommonSettings() {
        return DeviceListSingleton.getInstance().getCommonScanParams();
    }

    @Override
    public void setScannerCommonSettings(ScannerCommonParams params) {
        DeviceListSingleton.getInstance().setCommonScanParams(params);
    }

    public ScannerParams getScannerSettings(String address) {
        SioDevice dev = DeviceListSingleton.getInstance().getDevice(address);
        // Null for an unknown address.
        return dev != null ? dev.getScannerParams() : null;
    }

    @Override
    public void setScannerSettings(String address, ScannerParams params) {
        DeviceListSingleton.getInstance().UpdateScannerParameters(address, params);
    }

    @Override
    public void reconfigScanner(String address) {
        if (mDeviceHandler != null) {
            // Before init, or after deinit, there is no DeviceHandler, and nothing is sent.
            mDeviceHandler.setScannerSettings(address);
        }
    }

    // --- data filter ---

    @Override
    public boolean isScanFiltered(String scan) {
        // onData calls this for every String scan, and true drops the scan after a
        // MESSAGE_DATA_FILTERED broadcast.
        return DataFilterSingleton.getInstance(mContext).isScanFiltered(scan, 0);
    }

    @Override
    public int getFilterSize() {
        return DataFilterSingleton.getInstance(mContext).getFilterSize();
    }

    public void clearDataInDataFilterEngine() {
        DataFilterSingleton.getInstance(mContext).clearDataInDataFilterEngine();
    }

    public void reopenDataFilter() {
        DataFilterSingleton.getInstance(mContext).reopenDataFilter();
    }

    // --- screens ---

    private void startActivity(String className, Intent intent) {
        // The class name is resolved inside the com.garrobex.serialdevicemanager package.
        // FLAG_ACTIVITY_NEW_TASK is required because mContext is the application context, not an
        // activity.
        intent.setClassName(mContext, "com.garrobex.serialdevicemanager." + className);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    @Override
    public void showDeviceManager() {
        startActivity("DeviceManagerActivity", new Intent());
    }

    @Override
    public void showDiscoverListActivity(int reason, String title) {
        startActivity("DeviceListActivity", new Intent().putExtra("reason", reason).putExtra("title", title));
    }

    @Override
    public void showScannerSettings(String address) {
        startActivity("DeviceSettingsActivity", new Intent().putExtra("address", address));
    }

    public void showAutoDismissNotification(String title, String text, boolean bSound, String soundUri, boolean bVibrate, String channelId) {
        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created on demand, from API 26 only, so any channel id can be used.
        if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(channelId) == null) {
            nm.createNotificationChannel(new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder nb = new NotificationCompat.Builder(mContext, channelId)
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentTitle(title).setContentText(text)
                .setAutoCancel(true).setTimeoutAfter(5000);
        // The sound is used only when asked for and when a non-empty URI is given.
        if (bSound && soundUri != null && soundUri.length() > 0) {
            nb.setSound(Uri.parse(soundUri));
        }
        if (bVibrate) {
            // The vibration pattern is no delay, then a 250 ms vibration.
            nb.setVibrate(new long[]{0, 250});
        }
        // The id is the channel id's hash, so a new notification on the same channel replaces the
        // previous one.
        nm.notify(channelId.hashCode(), nb.build());
    }

    // --- Bluetooth discovery ---

    @Override
    public int startDiscoverBluetooth(Context context, iSdmCallbackDiscoverBluetooth callback) {
        // Mode 0 runs classic discovery together with a BLE scan.
        return startDiscoverBluetooth(context, 0, callback);
    }

    // mode 0: all devices, 3: BLE only
    public int startDiscoverBluetooth(Context context, int mode, final iSdmCallbackDiscoverBluetooth callback) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Both failures are reported to the callback and also returned.
        if (adapter == null) {
            callback.onErrorBluetoothDiscover(SdmError.getErrorString(SdmError.SDM_ERROR_BLUETOOTH_NOT_PRESENT));
            return SdmError.SDM_ERROR_BLUETOOTH_NOT_PRESENT;
        }
        if (!adapter.isEnabled()) {
            callback.onErrorBluetoothDiscover(SdmError.getErrorString(SdmError.SDM_ERROR_BLUETOOTH_OFF));
            return SdmError.SDM_ERROR_BLUETOOTH_OFF;
        }
        // Any previous discovery is stopped first, which also clears the old BLE callback, so only
        // the new callback gets results.
        stopDiscoverBluetooth();
        // BLE devices come from blelib's scan: alone (3) for BLE_SCAN_PERIOD, or beside the
        // classic discovery (0) until that ends
        mBleDiscoverCallback = callback;
        if (mLib != null) {
            mLib.startBLEScan(mode == 3 ? BLE_SCAN_PERIOD : 0);
        }
        // Mode 3 returns before any classic receiver is registered; every other mode also runs
        // classic discovery.
        if (mode == 3) {
            return mLib != null ? SdmError.SDM_OK : SdmError.SDM_ERROR_BLUETOOTH_NOT_PRESENT;
        }
        final Context appContext = context.getApplicationContext();
        // The receiver passes each found device with its RSSI, or Short.MIN_VALUE when the RSSI is
        // absent. Any other action, which can only be DISCOVERY_FINISHED, stops both scans and
        // reports that the discovery finished.
        mDiscoverReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    callback.onFoundBluetoothDevice(device, intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE));
                } else {
                    stopDiscoverBluetooth();
                    callback.onScanBluetoothFinished();
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // The receiver is registered on the application context, so it outlives the screen that
        // started the discovery.
        appContext.registerReceiver(mDiscoverReceiver, filter);
        mDiscoverContext = appContext;
        try {
            // If discovery does not start, everything is undone and the call returns
            // SDM_ERROR_BLUETOOTH_OFF. A SecurityException means a missing Bluetooth permission,
            // so it is undone and returns SDM_ERROR_NO_PERMISSION.
            if (!adapter.startDiscovery()) {
                stopDiscoverBluetooth();
                callback.onErrorBluetoothDiscover("Bluetooth discovery did not start");
                return SdmError.SDM_ERROR_BLUETOOTH_OFF;
            }
        } catch (SecurityException e) {
            stopDiscoverBluetooth();
            callback.onErrorBluetoothDiscover(e.getMessage());
            return SdmError.SDM_ERROR_NO_PERMISSION;
        }
        return SdmError.SDM_OK;
    }

    @Override
    public void stopDiscoverBluetooth() {
        // The callback is cleared first, so BLE results that arrive after the stop are not
        // reported.
        mBleDiscoverCallback = null;
        if (mLib != null && mLib.isScanning()) {
            mLib.stopBLEScan();
        }
        // The classic part is undone only when its receiver is registered. cancelDiscovery can
        // throw a SecurityException without the permission, and that is only logged.
        if (mDiscoverReceiver != null) {
            mDiscoverContext.unregisterReceiver(mDiscoverReceiver);
            mDiscoverReceiver = null;
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            try {
                adapter.cancelDiscovery();
            } catch (SecurityException e) {
                gLogger.putt("SdmHandler.stopDiscoverBluetooth: %s\n", e.getMessage());
            }
        }
    }

    @Override
    public boolean isScanningBluetooth() {
        // True only during a classic discovery; a BLE-only scan shows in isScanningBLE instead.
        return mDiscoverReceiver != null;
    }

    // --- from BluetoothService (through DeviceHandler, on the main thread) ---

    @Override
    public void BtCmdProcData(Message msg) {
        Bundle b = msg.getData();
        // A missing address reads as "". dev is null for an address that DeviceListSingleton does
        // not know, so each case checks for null before using it.
        String address = b.getString("address", "");
        String str = b.getString("string");
        SioDevice dev = DeviceListSingleton.getInstance().getDevice(address);
        CallbacksSender cs = CallbacksSender.getInstance();
        switch (msg.what) {
            case 100:
                // BluetoothService has taken the SDM as its client: the SDM can connect devices now
                CallbacksSender.getInstance().sendInitFinished();
                break;
            case 1113:
                // a device connected to the waiting SDM: known from then on
                if (msg.arg1 == 3 && dev == null) {
                    dev = new SioDevice(str, address, "", 1, 0, true, -1);
                    DeviceListSingleton.getInstance().addDevice(dev);
                }
                // fall through
            case 113:
                onConnectionStatus(dev, address, msg.arg1);
                break;
            case 112: {
                // The bytes are decoded with the platform default charset; missing bytes become an
                // empty scan.
                byte[] data = b.getByteArray("data");
                onData(address, 1, data != null ? new String(data) : "");
                break;
            }
            case 12:
                onData(address, 1, str);
                break;
            case 115:
                // Bytes from the address of the running DEX download go to it; any other device's
                // bytes are posted as type 2 data.
                if (mDex != null && address.equals(mDex.addr)) {
                    mDex.onDataReceived(b.getByteArray("data"));
                } else {
                    onData(address, 2, b.getByteArray("data"));
                }
                break;
            case 184:
                // for an EM module: BluetoothService hands its writes back
                if (mWelvavexEM != null) mWelvavexEM.writeWelvavex(address, b.getByteArray("data"));
                break;
            case 109:
                // The serial number and firmware are stored on a known device and broadcast even
                // when the device is unknown.
                if (dev != null) dev.setDeviceSN(str);
                cs.send(PKG + "MESSAGE_DEVICE_SN", address, EXTRA_MESSAGE, str);
                break;
            case 111:
                if (dev != null) dev.setFirmware(str);
                cs.send(PKG + "MESSAGE_DEVICE_FW", address, EXTRA_MESSAGE, str);
                break;
            case 116:
                cs.send(PKG + "MESSAGE_TEXT_INFO", address, EXTRA_MESSAGE, str, EXTRA_VALUE, msg.arg2);
                break;
            case 118:
                // arg2 1 becomes 0 and anything else becomes 2 in the progress call. The device
                // name falls back to the address.
                cs.ProgressMessage(address, 0, msg.arg2 == 1 ? 0 : 2, str, dev != null ? dev.getDeviceName() : address);
                break;
            case 125:
                // The battery level is kept on the device, so later screens can read the last
                // value.
                if (dev != null) dev.setLastBattLevel(msg.arg2);
                cs.send(PKG + "MESSAGE_BATTERY_LEVEL", address, EXTRA_VALUE, msg.arg2);
                break;
            case 123:
                cs.send(PKG + "MESSAGE_ERROR", address, EXTRA_ID, 28);
                break;
            case 127:
                cs.send(PKG + "WRITEEPC_RESPONSE", address, EXTRA_STATE, msg.arg1);
                break;
            case 129:
                cs.send(PKG + "action.WRITETAG_RESPONSE", address, EXTRA_STATE, msg.arg1);
                break;
            case 130:
                cs.send(PKG + "action.READTAG_RESPONSE", address, EXTRA_RESULT, msg.arg1, EXTRA_MESSAGE, str);
                break;
            case 143:
                // BluetoothService's write for a BLE device is split into blocks by writeBle.
                writeBle(dev, b.getByteArray("data"));
                break;
            case 183:
                // an iTag's alert level (arg2) to the alert service named (its alert level
                // characteristic has the same UUID in both services)
                if (mLib != null) mLib.writeData(address, str, ConstBleLib.iTagDev.IMMEDIATE_ALERT_LEVEL, ByteBuffer.wrap(new byte[]{(byte) msg.arg2}));
                break;
            default:
                // Codes that are not handled are only logged.
                gLogger.putt("SdmHandler.BtCmdProcData [%s]: message %d\n", address, msg.what);
        }
    }

    @Override
    public void BtCmdProcDataObj(String strAddr, int msg, Object object) {
        // Object messages are only logged.
        gLogger.putt("SdmHandler.BtCmdProcDataObj [%s]: message %d\n", strAddr, msg);
    }

    private void onConnectionStatus(SioDevice dev, String address, int state) {
        gLogger.putt("SdmHandler.onConnectionStatus [%s]: %s\n", address, SioDevice.getStateString(state));
        // A state for an unknown device is dropped, and neither the host nor the screens hear
        // about it.
        if (dev == null) {
            return;
        }
        // The state is stored before watchStream runs, because the watchdog is armed only for
        // devices in state 3 and is cancelled for any other state.
        dev.setDeviceState(state);
        watchStream(address);
        // Each connect moves the device to the front of the session list and of the stored
        // last-connected list. A device whose name isDeviceDEX accepts starts its audit download.
        if (state == 3) {
            mSessionConnected.remove(address);
            mSessionConnected.add(0, dev);
            setLastConnected(address, true);
            if (ScannerHandler.isDeviceDEX(dev.getDeviceName())) {
                startDexDownload(address);
            }
        }
        // The host is told before the broadcast to the screens.
        if (mCallbacks != null) {
            mCallbacks.onConnectionStatus(address, state);
        }
        CallbacksSender.getInstance().sendConnectionState(address, state);
    }

    private void onData(String address, int type, Object data) {
        onData(address, type, 0, data);
    }

    private void onData(String address, int type, int builtInType, Object data) {
        // Any data, even data that is later filtered, counts as stream activity, triggers a
        // pending tag write and reaches the scan event. Only after that does the filter decide
        // whether the data is posted.
        watchStream(address);
        writePendingTag(address, data);
        sendScanEvent(address, data);
        // Only String scans are filtered; byte data passes untouched.
        if (data instanceof String && isScanFiltered((String) data)) {
            CallbacksSender.getInstance().send(PKG + "MESSAGE_DATA_FILTERED", address, EXTRA_DATA, data);
            return;
        }
        if ((data = shapeScan(address, type, builtInType, data)) == null) {
            return; // collected: posted with the others when the collect time has run out
        }
        postData(address, type, builtInType, data);
    }

    private void postData(String address, int type, int builtInType, Object data) {
        // The host receives the data itself, with 0 as its fourth argument, but the broadcast
        // carries only the address.
        if (mCallbacks != null) {
            mCallbacks.onReceiveData(address, type, builtInType, 0, data);
        }
        CallbacksSender.getInstance().send(PKG + "action.MSG_ON_RECEIVE_DATA", address);
    }

    // --- scan modification (ScanModificationSettingsActivitySDM) ---

    private StringBuilder mCollected;

    // A scan as it is posted now: clipped of the text set for its start and end (before its line
    // end). With collecting on, null: the scans of pref_collect_time seconds are posted together
    // once that time has run out.
    private Object shapeScan(String address, int type, int builtInType, Object data) {
        // Byte data is posted untouched, without clipping or collecting.
        if (!(data instanceof String)) {
            return data;
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        String scan = (String) data;
        if (sp.getBoolean("pref_clip_scan_data_btn", false)) {
            String start = sp.getString("clip_at_start_sdm", ""), end = sp.getString("clip_at_end_sdm", "");
            // The clip works on the text before its trailing CR/LF run and keeps that line end.
            // For example, "AB123\r\n" with start "AB" and end "3" gives line "AB123" and lineEnd
            // "\r\n", then "123", then "12", and is posted as "12\r\n".
            String line = scan.replaceAll("[\r\n]+$", ""), lineEnd = scan.substring(line.length());
            if (line.startsWith(start)) line = line.substring(start.length());
            if (line.endsWith(end)) line = line.substring(0, line.length() - end.length());
            scan = line + lineEnd;
        }
        if (!sp.getBoolean("collect_scan_data_sdm", false)) {
            return scan;
        }
        // The first scan opens the window. When the timer fires, every scan collected in the
        // window, from any device, is posted under the first scan's address, type and builtInType.
        if (mCollected == null) {
            mCollected = new StringBuilder();
            mMainHandler.postDelayed(() -> {
                String scans = mCollected.toString();
                mCollected = null;
                postData(address, type, builtInType, scans);
            }, sp.getInt("pref_collect_time", 10) * 1000L);
        }
        // Scans are joined with no separator; each keeps its own line end.
        mCollected.append(scan);
        return null;
    }

    // a tag from a device with a pending tag ID (Write EPC in its settings) gets that ID written
    private void writePendingTag(String address, Object tag) {
        // Any non-empty String from a device with a non-empty pending tag ID triggers writeEPC.
        // The ID is then cleared, so it is written once, whatever the write's result.
        SioDevice dev = DeviceListSingleton.getInstance().getDevice(address);
        if (dev != null && dev.getTagID() != null && dev.getTagID().length() > 0
                && tag instanceof String && ((String) tag).length() > 0) {
            writeEPC(address, dev.getTagID());
            dev.setTagID("");
        }
    }

    // the data stream monitor: a connected device silent for its stream monitor time (steps of
    // 5 s, 0 off) is reported stopped (state 0), and started again (1) by its next data
    private void watchStream(String address) {
        // Any activity cancels the pending silence timer before anything else.
        Runnable silent = mStreamWatch.remove(address);
        if (silent != null) {
            mMainHandler.removeCallbacks(silent);
        }
        SioDevice dev = DeviceListSingleton.getInstance().getDevice(address);
        // For a device that is unknown, not in state 3, or has monitoring off, the stopped mark is
        // forgotten and no timer is posted.
        if (dev == null || dev.getDeviceState() != 3 || dev.getScannerParams().stream_monitor_time <= 0) {
            mStreamStopped.remove(address);
            return;
        }
        // A device that had been reported stopped is reported as started again (state 1) by this
        // activity.
        if (mStreamStopped.remove(address)) {
            CallbacksSender.getInstance().send(PKG + "MESSAGE_STREAM_MONITOR_STATE", address, EXTRA_STATE, 1);
        }
        silent = () -> {
            mStreamWatch.remove(address);
            mStreamStopped.add(address);
            CallbacksSender.getInstance().send(PKG + "MESSAGE_STREAM_MONITOR_STATE", address, EXTRA_STATE, 0);
        };
        mStreamWatch.put(address, silent);
        // The time counts in 5 s steps, so a stream_monitor_time of 3 reports silence after 15000
        // ms without data.
        mMainHandler.postDelayed(silent, dev.getScannerParams().stream_monitor_time * 5000L);
    }

    // each scan also goes to the screen that asked for it, as "scan_data_event": the tag as the
    // data filter compares it, without its line end
    private void sendScanEvent(String address, Object data) {
        // Scan events go out only while a screen has asked for them, and only for String scans.
        if (!bScanEventRequested || !(data instanceof String)) {
            return;
        }
        SioDevice dev = DeviceListSingleton.getInstance().getDevice(address);
        // The trailing CR/LF run is stripped. The device name falls back to the address for an
        // unknown device.
        CallbacksSender.getInstance().send("scan_data_event", address, "scan_data", ((String) data).replaceAll("[\r\n]+$", ""),
                "device_address", address, "device_name", dev != null ? dev.getDeviceName() : address);
    }

    // --- BLE devices (blelib): BluetoothService holds them as type 2 and parses their data ---

    // a BLE device by its address alone (QR code, NFC), named as Bluetooth knows it
    public void connectBLE(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        String name = null;
        // The name is read only for a valid address, and a missing name becomes "".
        if (adapter != null && BluetoothAdapter.checkBluetoothAddress(address)) {
            name = adapter.getRemoteDevice(address).getName();
        }
        // Type 2 makes connect take the BLE path whatever type is stored.
        int ret = connect(address, name != null ? name : "", 2);
        gLogger.putt("SdmHandler.connectBLE [%s]: %s\n", address, SdmError.getErrorString(ret));
    }

    public boolean isScanningBLE() {
        return mLib != null && mLib.isScanning();
    }

    // blelib takes commands only once registered in its service
    private int connectBle(SioDevice dev) {
        // Until blelib reports RegistredInService, no BLE connect is attempted.
        if (!bBleRegistered) {
            return SdmError.SDM_ERROR_SERVICE_NOT_READY;
        }
        // DeviceHandler is told first, so BluetoothService holds the device before blelib connects
        // it with the device's auto-reconnect setting. Any non-zero blelib result becomes
        // SDM_ERROR_ALREADY_CONNECTED.
        mDeviceHandler.connect(dev, true);
        return mLib.connect(dev.getDeviceAddr(), dev.getScannerParams().bAutoReconnect) == 0 ? SdmError.SDM_OK : SdmError.SDM_ERROR_ALREADY_CONNECTED;
    }

    // BluetoothService hands BLE writes back (143): to the device's data characteristic, in blocks
    // of PACKET_SIZE_MAX (setWriteTimeout spaces them)
    private void writeBle(SioDevice dev, byte[] data) {
        LeDevice leDevice = dev != null ? SioDeviceAccessorSettings.getDevice().getBleDevice(dev) : null;
        String[] chars = leDevice != null ? leDevice.getDataCharacteristics() : null;
        // The write needs the characteristics stored by onCharacteristics, data, and blelib;
        // without any of them, the write is only logged.
        if (chars == null || data == null || mLib == null) {
            gLogger.putt("SdmHandler.writeBle: no data characteristic to write to\n");
            return;
        }
        // Each block is written to service chars[0] and characteristic chars[2]. With a block size
        // of 20, for example, 45 bytes go out as 20, 20 and 5.
        for (int i = 0; i < data.length; i += ConstBleLib.PACKET_SIZE_MAX) {
            byte[] block = Arrays.copyOfRange(data, i, Math.min(data.length, i + ConstBleLib.PACKET_SIZE_MAX));
            mLib.writeData(dev.getDeviceAddr(), chars[0], chars[2], ByteBuffer.wrap(block));
        }
    }

    private final LIBCallbacks mBleCallbacks = new LIBCallbacks() {
        @Override
        public void onBLEServiceConnected() {
        }

        @Override
        public void onBLEServiceDisConnected() {
            // Losing blelib's service blocks BLE connects again until it registers.
            bBleRegistered = false;
        }

        @Override
        public void RegistredInService() {
            bBleRegistered = true;
        }

        // to BluetoothService like an SPP link's state: it builds the scanner on 3 and reports back
        @Override
        public void onConnectionStatus(String address, String name, Integer status) {
            gLogger.putt("SdmHandler.BLE onConnectionStatus [%s] %s: %d\n", address, name, status);
            // blelib's status goes to BluetoothService as the arg1 of message 113.
            mDeviceHandler.command(113, status, 0, address, null);
        }

        // the data characteristic is turned on; a TruConnect module goes to stream mode, after its
        // name is read when it is needed
        @Override
        public void onCharacteristics(String address, ArrayList<ServiceCharacteristic> characteristics) {
            SioDevice dev = DeviceListSingleton.getInstance().getDevice(address);
            // Characteristics for an unknown device are ignored.
            if (dev == null) {
                return;
            }
            LeDevice leDevice = new LeDevice(characteristics);
            // The LeDevice is stored, because writeBle later finds the data characteristics
            // through it.
            SioDeviceAccessorSettings.getDevice().setBleDevice(dev, leDevice);
            String[] chars = leDevice.getDataCharacteristics();
            if (chars == null) {
                gLogger.putt("SdmHandler.BLE [%s]: no data characteristic\n", address);
                return;
            }
            // Notifications are turned on for chars[1] of service chars[0]. The write timeout
            // comes from the device's delay_ble_block.
            mLib.setNotify(address, chars[0], chars[1], true);
            mLib.setWriteTimeout(address, dev.getScannerParams().delay_ble_block);
            // For the SERVICE_TRUCONNECT_UUID service, the device's name is read first when
            // getNeedBleName is above 0; otherwise it is switched to STREAM_MODE.
            if (ConstBleLib.TruConnDev.SERVICE_TRUCONNECT_UUID.equals(chars[0])) {
                if (dev.getNeedBleName() > 0) {
                    mLib.getTruBleName(address);
                } else {
                    mLib.writeMode(address, ConstBleLib.TruConnDev.STREAM_MODE);
                }
            }
        }

        // to the device's scanner through BluetoothService, tagged with the characteristic
        @Override
        public void onDataRead(String address, String characteristic, byte[] data) {
            Bundle b = new Bundle();
            b.putByteArray("data", data);
            b.putString("characteristic", characteristic);
            // The data length goes in arg1 and the characteristic under "characteristic"; empty
            // data gives length 0.
            mDeviceHandler.command(212, data != null ? data.length : 0, 0, address, b);
        }

        @Override
        public void onDataWrite(String address, String characteristic) {
        }

        // 8 GATT error, 9 connection error
        @Override
        public void onError(String address, Integer code, String message) {
            gLogger.putt("SdmHandler.BLE onError [%s] %d: %s\n", address, code, message);
            // blelib's code and message are broadcast to the screens as they are.
            CallbacksSender.getInstance().send(PKG + "MESSAGE_ERROR", address, EXTRA_ID, code, EXTRA_MESSAGE, message);
        }

        @Override
        public void onTruBleName(String address, Integer state, String name) {
            SioDevice dev = DeviceListSingleton.getInstance().getDevice(address);
            // Only a received name for a known device is used. It is stored, the need-name flag is
            // cleared in the database, the name goes to BluetoothService as message 144, and it is
            // broadcast.
            if (state != LIBHandler.BLENAME_RECEIVED || dev == null) {
                return;
            }
            dev.setBleName(name);
            DeviceListSingleton.getInstance().updateNeedToReadBleNameInDB(address, 0);
            Bundle b = new Bundle();
            b.putString("ble_name", name);
            mDeviceHandler.command(144, 0, 0, address, b);
            CallbacksSender.getInstance().send(PKG + "action.MSG_UPDATE_BLE_NAME", address, EXTRA_NAME, name);
        }

        @Override
        public void onNotification(String address, Integer status, ArrayList<com.garrobex.blelib.BLEDevice> connectedDevices) {
        }

        @Override
        public void onResultOfCommand(String address, Integer status, BLECommand command) {
            gLogger.putt("SdmHandler.BLE command not done [%s]: %d\n", address, status);
        }
    };

    private final LIBCallbacksScanner mBleScanCallbacks = new LIBCallbacksScanner() {
        @Override
        public void onFoundBLEDevice(BluetoothDevice device, int rssi, BLEDeviceList devices) {
            // BLE devices are reported only while a discovery callback is set.
            if (mBleDiscoverCallback != null) {
                mBleDiscoverCallback.onFoundBluetoothDevice(device, rssi);
            }
        }

        @Override
        public void onFoundBLEDevice(ScanResult result, BLEDeviceList devices) {
        }

        // only a BLE-only discovery ends with the BLE scan
        @Override
        public void onScanFinished() {
            // The callback is taken and cleared before it is called. A callback that starts a new
            // discovery can then set its own callback without it being cleared afterwards.
            iSdmCallbackDiscoverBluetooth callback = mBleDiscoverCallback;
            mBleDiscoverCallback = null;
            if (callback != null) {
                callback.onScanBluetoothFinished();
            }
        }

        @Override
        public void onErrorScanner(String message) {
            // Scanner errors go only to a discovery that is still running.
            if (mBleDiscoverCallback != null) {
                mBleDiscoverCallback.onErrorBluetoothDiscover(message);
            }
        }
    };

    // --- USB readers (SioUSB) ---

    // the attached USB devices, to the callbacks set by setCallbacksDiscoverUSB
    public void postListOfAttachedUSBDevices() {
        SioUSB.getInstance(mContext).postListOfAttachedUSBDevices();
    }

    public void setCallbacksDiscoverUSB(iSDMCallbackDiscoverUSB callbacks) {
        SioUSB.getInstance(mContext).setCallbacksDiscoverUSB(callbacks);
    }

    // a known USB reader (from the picker) is opened by SioUSB through its USB name (bleName)
    private int connectUsb(SioDevice dev) {
        // A USB device must already be known, since its record carries what SioUSB needs to open
        // it. No Bluetooth checks apply to it.
        if (dev == null) {
            return SdmError.SDM_ERROR_DEVICE_NOT_FOUND;
        }
        if (dev.getDeviceState() == 3) {
            return SdmError.SDM_ERROR_ALREADY_CONNECTED;
        }
        if (!dev.getActive()) {
            DeviceListSingleton.getInstance().setActiveDevice(dev.getDeviceAddr(), true);
        }
        CallbacksSender.getInstance().ShowProgress(dev.getDeviceAddr(), 0, "Connecting to " + dev.getDeviceName(), "Connection");
        return mDeviceHandler.connect(dev, true) ? SdmError.SDM_OK : SdmError.SDM_ERROR_SERVICE_NOT_READY;
    }

    // a known active USB reader plugged in again is connected again
    public void tryReconnectUsbDevice(UsbDevice usbDevice) {
        // Only a known, active device that is not in state 3 is reconnected. Its UsbDevice and USB
        // name are refreshed first, so that SioUSB opens the device as it is attached now.
        SioDevice dev = DeviceListSingleton.getInstance().getDevice(SioUSBUtils.getUSBDeviceAddress(usbDevice));
        if (dev != null && dev.getActive() && dev.getDeviceState() != 3) {
            updateUsbAdress(usbDevice);
            connect(dev.getDeviceAddr(), dev.getDeviceName(), 4);
        }
    }

    // the known reader of this address is attached as usbDevice now (its USB name changes with
    // each plug-in)
    public void updateUsbAdress(UsbDevice usbDevice) {
        SioDevice dev = DeviceListSingleton.getInstance().getDevice(SioUSBUtils.getUSBDeviceAddress(usbDevice));
        if (dev != null) {
            dev.setUsbDevice(usbDevice);
            dev.setBleName(SioUSBUtils.getUSBDeviceName(usbDevice));
        }
    }

    public void ConnectLLRP(String ip, String alias) {
        gLogger.putt("SdmHandler.ConnectLLRP [%s] %s\n", ip, alias);
        // connect checks the address as IPv4 for type 5; the result is only logged there.
        connect(ip, alias, 5);
    }

    // the built-in EM modules (idChamp EM-RS3, RS4, NF2, NF3/OEM200, NF4) of a Nomad 5
    public boolean isWelvavexDevice(String address) {
        return mWelvavexEM != null && mWelvavexEM.isWelvavexDevice(address);
    }

    public boolean openWelvavexUsbEM(Handler handler, String bleName, String address, String name) {
        return mWelvavexEM != null && mWelvavexEM.openWelvavexUsbEM(handler, bleName, address, name);
    }

    // a DEX vending machine (behind a BlueSnap named DEX...): once it connects its audit is
    // downloaded, its bytes taken raw; the stages and the audit go to onDexDataResult
    private void startDexDownload(String address) {
        // Raw mode is set before the download, so the device's bytes come back as message 115 and
        // are routed to mDex. Results are posted to the main looper, and the requests go out
        // through sendCommand, so they need the device in state 3.
        setRawMode(address, true);
        mDex = DEXDB9AuditDownloadHandler.getInstance(address, null,
                (addr, status, text, bytes) -> mMainHandler.post(() -> {
                    if (mCallbacks != null) mCallbacks.onDexDataResult(addr, status, text, bytes);
                }),
                (addr, bytes) -> sendCommand(addr, bytes));
        mDex.startGetDex();
    }

    // --- built-in readers ---

    public BuiltInReaderManager getBuildInReaderManager() {
        return mBuiltInReaderManager;
    }

    @Override
    public boolean isCurrentDeviceHasBuiltInScanner() {
        // False before init and after deinit.
        return mBuiltInReaderManager != null && mBuiltInReaderManager.CountBuildInReaderPresent() > 0;
    }

    @Override
    public SearchableList<BuiltInScannerSettings> getBuiltInScannersSettingsList() {
        // Without a reader manager, the list is a new empty list.
        return mBuiltInReaderManager != null ? mBuiltInReaderManager.getSettingsList() : new SearchableList<>();
    }

    @Override
    public BuiltInScannerSettings getBuiltInSettings(int builtInType) {
        // The first settings entry with the type wins; null when there is none.
        for (BuiltInScannerSettings settings : getBuiltInScannersSettingsList()) {
            if (settings.builtin_type == builtInType) {
                return settings;
            }
        }
        return null;
    }

    @Override
    public int sendScanCommandBuiltIn(int builtInType) {
        gLogger.putt("SdmHandler.sendScanCommandBuiltIn [%d]\n", builtInType);
        // A missing manager and a scan that fails both give SDM_ERROR_DEVICE_NOT_FOUND.
        return mBuiltInReaderManager != null && mBuiltInReaderManager.scan(builtInType) ? SdmError.SDM_OK : SdmError.SDM_ERROR_DEVICE_NOT_FOUND;
    }

    @Override
    public int sendConstReadModeBuiltIn(int builtInType, boolean enable) {
        // The reader is found by the position of its settings in the list. A type with no settings
        // gives index -1 and SDM_ERROR_DEVICE_NOT_FOUND.
        int index = getBuiltInScannersSettingsList().indexOf(getBuiltInSettings(builtInType));
        if (index < 0) {
            return SdmError.SDM_ERROR_DEVICE_NOT_FOUND;
        }
        mBuiltInReaderManager.CModeCommand(index, enable);
        return SdmError.SDM_OK;
    }

    // the settings screen saved reader index's settings
    public void updateBuiltInSettings(int index) {
        mBuiltInReaderManager.updateSettings(index);
    }
}
