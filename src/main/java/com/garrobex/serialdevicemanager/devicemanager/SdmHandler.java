package com.garrobex.serialdevicemanager.devicemanager;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.garrobex.genuine.SioGenuine;
import com.garrobex.loggerlib.Logger;
import com.garrobex.loggerlib.LoggerSinglton;
import com.garrobex.scanners.ScannerParams;
import com.garrobex.serialdevicemanager.bluetoothspp.BtServiceCmdHandlerInterface;
import com.garrobex.serialdevicemanager.bluetoothspp.DeviceHandler;
import com.garrobex.serialdevicemanager.utilssio.SearchableList;
import com.garrobex.serialdevicemanager.utilssio.UtilsSDM;

import java.io.File;

import static com.garrobex.serialdevicemanager.devicemanager.CallbacksSender.*;

/**
 * The device manager: connects devices by address through BluetoothService (DeviceHandler),
 * sends them commands, and reports their states and data to the host (iSdmCallbacks) and to the
 * SDM screens (CallbacksSender broadcasts).
 */
public class SdmHandler extends SdmSingleton implements iSdmHandler, iSdmHandlerDiscoverBluetooth, BtServiceCmdHandlerInterface {
    public static Logger gLogger = LoggerSinglton.getInstance();
    public static Thread.UncaughtExceptionHandler androidDefaultUEH;

    /** In-app purchase of a scanner licence: none in this build. */
    public interface IapManager {
        String getProductId(String deviceName);
    }
    public IapManager iapManager = null;

    private static final String PREF_LAST_CONNECTED = "sdm_last_connected";

    private Context mContext;
    private iSdmCallbacks mCallbacks;
    private DeviceHandler mDeviceHandler;
    private String mLogPath;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final SioGenuine mGenuine = new SioGenuine(gLogger, 1);
    private final BlueSnapSetup mBlueSnapSetup = new BlueSnapSetup();
    private final SearchableList<SioDevice> mSessionConnected = new SearchableList<>();
    private BroadcastReceiver mDiscoverReceiver;
    private Context mDiscoverContext;

    // --- set-up ---

    @Override
    public int init(Context context, iSdmCallbacks callbacks, String oldDir) {
        gLogger.putt("SdmHandler.init [old dir: %s]\n", oldDir);
        mContext = context.getApplicationContext();
        mCallbacks = callbacks;
        CallbacksSender.getInstance().setContext(mContext);
        if (mLogPath != null && new File(mLogPath).getParent() != null) {
            // the SDM's files live beside the host's log
            ConstantsSdm.setFolder(new File(mLogPath).getParent());
        }
        DeviceListSingleton.getInstance().loadDevices();
        if (mDeviceHandler == null) {
            mDeviceHandler = new DeviceHandler(mContext, this);
        }
        CallbacksSender.getInstance().send(PKG + "MESSAGE_INIT_IS_FINISHED", null);
        return SdmError.SDM_OK;
    }

    @Override
    public void deinit() {
        gLogger.putt("SdmHandler.deinit\n");
        stopDiscoverBluetooth();
        if (mDeviceHandler != null) {
            for (SioDevice dev : DeviceListSingleton.getInstance().getConnectedList()) {
                mDeviceHandler.connect(dev, false);
            }
            mDeviceHandler.release();
            mDeviceHandler = null;
        }
    }

    @Override
    public void setLogger(Logger logger) {
        gLogger = logger;
    }

    @Override
    public void setLogging(Context context, boolean on, String logPath) {
        mLogPath = logPath;
        ConstantsSdm.bLogging = on;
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
        return mSessionConnected;
    }

    private String lastConnected() {
        return mContext == null ? "" : PreferenceManager.getDefaultSharedPreferences(mContext).getString(PREF_LAST_CONNECTED, "");
    }

    private void setLastConnected(String address, boolean add) {
        StringBuilder sb = new StringBuilder(add ? address : "");
        for (String addr : lastConnected().split(",")) {
            if (addr.length() > 0 && !addr.equals(address)) {
                sb.append(sb.length() > 0 ? "," : "").append(addr);
            }
        }
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString(PREF_LAST_CONNECTED, sb.toString()).apply();
    }

    // --- connection ---

    @Override
    public int connect(String address, String name, int deviceType) {
        gLogger.putt("SdmHandler.connect [%s] %s type=%d\n", address, name, deviceType);
        if (mDeviceHandler == null || !mDeviceHandler.isReady()) {
            return SdmError.SDM_ERROR_SERVICE_NOT_READY;
        }
        DeviceListSingleton dls = DeviceListSingleton.getInstance();
        SioDevice dev = dls.getDevice(address);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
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
        if (deviceType != 1) {
            // BLE (2), USB (4) and LLRP (5) devices are joined by issues 12, 13 and 14
            return SdmError.SDM_ERROR_DEVICE_NOT_FOUND;
        }
        if (adapter == null) {
            return SdmError.SDM_ERROR_BLUETOOTH_NOT_PRESENT;
        }
        if (!adapter.isEnabled()) {
            return SdmError.SDM_ERROR_BLUETOOTH_OFF;
        }
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            return SdmError.SDM_ERROR_DEVICE_NOT_FOUND;
        }
        if (dev == null) {
            dev = new SioDevice(name, address, "", deviceType, 0, true, -1);
            dls.addDevice(dev);
        } else if (dev.getDeviceState() == 3) {
            return SdmError.SDM_ERROR_ALREADY_CONNECTED;
        } else if (!dev.getActive()) {
            dls.setActiveDevice(address, true);
        }
        CallbacksSender.getInstance().ShowProgress(address, 0, "Connecting to " + dev.getDeviceName(), "Connection");
        return mDeviceHandler.connect(dev, true) ? SdmError.SDM_OK : SdmError.SDM_ERROR_SERVICE_NOT_READY;
    }

    public void connect(String address, String name) {
        connect(address, name, 0);
    }

    // mode 1 connects, 0 disconnects
    public int connectDisconnect(int mode, SioDevice dev) {
        if (mode > 0) {
            return connect(dev.getDeviceAddr(), dev.getDeviceName(), dev.getDeviceType());
        }
        disconnect(dev.getDeviceAddr());
        return SdmError.SDM_OK;
    }

    public int connectDisconnect(int mode, SioDevice dev, Activity activity) {
        return connectDisconnect(mode, dev);
    }

    @Override
    public void disconnect(String address) {
        gLogger.putt("SdmHandler.disconnect [%s]\n", address);
        SioDevice dev = DeviceListSingleton.getInstance().getDevice(address);
        if (dev != null && mDeviceHandler != null) {
            setLastConnected(address, false);
            mDeviceHandler.connect(dev, false);
        }
    }

    @Override
    public void reconnectLastConnected(boolean bAll, Context context) {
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
            mMainHandler.postDelayed(() -> reconnectLastConnected(false, mContext), ms);
        }
    }

    @Override
    public void stopProcessConnection() {
        if (mDeviceHandler == null) {
            return;
        }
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
        mDeviceHandler.waitForConnection(true);
        return SdmError.SDM_OK;
    }

    // --- commands to a connected device ---

    private int command(int what, int arg2, String address, Bundle b) {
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
        return dev != null ? dev.getScannerParams() : null;
    }

    @Override
    public void setScannerSettings(String address, ScannerParams params) {
        DeviceListSingleton.getInstance().UpdateScannerParameters(address, params);
    }

    @Override
    public void reconfigScanner(String address) {
        if (mDeviceHandler != null) {
            mDeviceHandler.setScannerSettings(address);
        }
    }

    // --- data filter ---

    @Override
    public boolean isScanFiltered(String scan) {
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
        if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(channelId) == null) {
            nm.createNotificationChannel(new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder nb = new NotificationCompat.Builder(mContext, channelId)
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentTitle(title).setContentText(text)
                .setAutoCancel(true).setTimeoutAfter(5000);
        if (bSound && soundUri != null && soundUri.length() > 0) {
            nb.setSound(Uri.parse(soundUri));
        }
        if (bVibrate) {
            nb.setVibrate(new long[]{0, 250});
        }
        nm.notify(channelId.hashCode(), nb.build());
    }

    // --- Bluetooth discovery ---

    @Override
    public int startDiscoverBluetooth(Context context, iSdmCallbackDiscoverBluetooth callback) {
        return startDiscoverBluetooth(context, 0, callback);
    }

    // mode 0: all devices, 3: BLE only (BLE discovery is joined by issue 12)
    public int startDiscoverBluetooth(Context context, int mode, final iSdmCallbackDiscoverBluetooth callback) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            callback.onErrorBluetoothDiscover(SdmError.getErrorString(SdmError.SDM_ERROR_BLUETOOTH_NOT_PRESENT));
            return SdmError.SDM_ERROR_BLUETOOTH_NOT_PRESENT;
        }
        if (!adapter.isEnabled()) {
            callback.onErrorBluetoothDiscover(SdmError.getErrorString(SdmError.SDM_ERROR_BLUETOOTH_OFF));
            return SdmError.SDM_ERROR_BLUETOOTH_OFF;
        }
        if (mode == 3) {
            return SdmError.SDM_ERROR_DEVICE_NOT_FOUND;
        }
        stopDiscoverBluetooth();
        final Context appContext = context.getApplicationContext();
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
        appContext.registerReceiver(mDiscoverReceiver, filter);
        mDiscoverContext = appContext;
        try {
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
        return mDiscoverReceiver != null;
    }

    // --- from BluetoothService (through DeviceHandler, on the main thread) ---

    @Override
    public void BtCmdProcData(Message msg) {
        Bundle b = msg.getData();
        String address = b.getString("address", "");
        String str = b.getString("string");
        SioDevice dev = DeviceListSingleton.getInstance().getDevice(address);
        CallbacksSender cs = CallbacksSender.getInstance();
        switch (msg.what) {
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
                byte[] data = b.getByteArray("data");
                onData(address, 1, data != null ? new String(data) : "");
                break;
            }
            case 12:
                onData(address, 1, str);
                break;
            case 115:
                onData(address, 2, b.getByteArray("data"));
                break;
            case 109:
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
                cs.ProgressMessage(address, 0, msg.arg2 == 1 ? 0 : 2, str, dev != null ? dev.getDeviceName() : address);
                break;
            case 125:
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
            default:
                // 143 (BLE write) and 184 (EM module write) are joined by issues 12 and 15
                gLogger.putt("SdmHandler.BtCmdProcData [%s]: message %d\n", address, msg.what);
        }
    }

    @Override
    public void BtCmdProcDataObj(String strAddr, int msg, Object object) {
        gLogger.putt("SdmHandler.BtCmdProcDataObj [%s]: message %d\n", strAddr, msg);
    }

    private void onConnectionStatus(SioDevice dev, String address, int state) {
        gLogger.putt("SdmHandler.onConnectionStatus [%s]: %s\n", address, SioDevice.getStateString(state));
        if (dev == null) {
            return;
        }
        dev.setDeviceState(state);
        if (state == 3) {
            mSessionConnected.remove(address);
            mSessionConnected.add(0, dev);
            setLastConnected(address, true);
        }
        if (mCallbacks != null) {
            mCallbacks.onConnectionStatus(address, state);
        }
        CallbacksSender.getInstance().sendConnectionState(address, state);
    }

    private void onData(String address, int type, Object data) {
        if (mCallbacks != null) {
            mCallbacks.onReceiveData(address, type, 0, 0, data);
        }
        CallbacksSender.getInstance().send(PKG + "action.MSG_ON_RECEIVE_DATA", address);
    }

    // --- joined by other issues ---

    public void connectBLE(String address) {
        gLogger.putt("SdmHandler.connectBLE [%s]: BLE is joined by issue 12\n", address);
    }

    public boolean isScanningBLE() {
        return false; // BLE discovery: issue 12
    }

    public void postListOfAttachedUSBDevices() {
        // USB devices: issue 13
    }

    public void tryReconnectUsbDevice(UsbDevice usbDevice) {
        // USB devices: issues 13 and 15
    }

    public void updateUsbAdress(UsbDevice usbDevice) {
        // USB devices: issues 13 and 15
    }

    public void ConnectLLRP(String ip, String alias) {
        gLogger.putt("SdmHandler.ConnectLLRP [%s]: LLRP is joined by issue 14\n", ip);
    }

    public boolean isWelvavexDevice(String address) {
        return false; // EM modules: issue 15
    }

    public boolean openWelvavexUsbEM(Handler handler, String bleName, String address, String name) {
        return false; // EM modules: issue 15
    }

    @Override
    public boolean isCurrentDeviceHasBuiltInScanner() {
        return false; // built-in readers: issue 15
    }

    @Override
    public SearchableList<BuiltInScannerSettings> getBuiltInScannersSettingsList() {
        return new SearchableList<>(); // built-in readers: issue 15
    }

    @Override
    public BuiltInScannerSettings getBuiltInSettings(int builtInType) {
        return null; // built-in readers: issue 15
    }

    @Override
    public int sendScanCommandBuiltIn(int builtInType) {
        return SdmError.SDM_ERROR_DEVICE_NOT_FOUND; // built-in readers: issue 15
    }

    @Override
    public int sendConstReadModeBuiltIn(int builtInType, boolean enable) {
        return SdmError.SDM_ERROR_DEVICE_NOT_FOUND; // built-in readers: issue 15
    }

    public void updateBuiltInSettings(int index) {
        // built-in readers: issue 15
    }
}
