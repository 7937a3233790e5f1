/*
 * Declares what a host app can ask of the device manager: setup and logging, registration checks,
 * Bluetooth adapter access, the device lists, connecting, sending commands, tag writes and reads,
 * scanner settings, the SDM's own screens and the built-in readers. Readers reached through a
 * connection are named by their address string, the same key a SearchableList uses for SioDevice.
 * Built-in readers are named by a builtInType number instead.
 */
package com.garrobex.serialdevicemanager.devicemanager;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.garrobex.loggerlib.Logger;
import com.garrobex.scanners.ScannerParams;
import com.garrobex.serialdevicemanager.utilssio.SearchableList;

/**
 * The device manager as the host app sees it. Calls that return int return 0 or an SdmError code;
 * results come back through iSdmCallbacks and the SDM's local broadcasts.
 */
public interface iSdmHandler {
    int init(Context context, iSdmCallbacks callbacks, String oldDir);
    void deinit();
    void setLogger(Logger logger);
    void setLogging(Context context, boolean on, String logPath);
    String getSDMVersionInfo();

    // registration: 0 unregistered, 1 common, 2 power
    void setMD5(int keyFlag, int k1, int k2, int k3, int k4);
    int checkRegistrationCode(String regCode);
    boolean isGenuine(String address, String name, int deviceType);
    boolean isRooted();

    BluetoothAdapter getBluetoothAdapter(Context context);
    int getBluetoothState(Context context);

    /**
     * Each list holds SioDevice entries keyed by address.
     */
    SearchableList<SioDevice> getKnownDeviceList();
    SearchableList<SioDevice> getActiveDeviceList();
    SearchableList<SioDevice> getConnectedDeviceList();
    SearchableList<SioDevice> getListLastConnected();
    SearchableList<SioDevice> getLastConnectedDeviceInCurSession();

    /**
     * deviceType takes the same codes that SioDevice.getDeviceTypeString names, for example 2 for
     * BLE.
     */
    int connect(String address, String name, int deviceType);
    void disconnect(String address);
    void reconnectLastConnected(boolean bAll, Context context);
    void stopProcessConnection();
    int startWaitConnection();

    int sendCommand(String address, byte[] data);
    int sendScanCommand(String address);
    int sendConstReadMode(String address, boolean enable);
    void setRawMode(String address, boolean on);
    int writeEPC(String address, String tag);
    void stopWriteEPC(String address);
    int writeUserData(String address, int offset, String id, String data);
    int readUserData(String address, int offset, int length, String tag);

    ScannerCommonParams getScannerCommonSettings();
    void setScannerCommonSettings(ScannerCommonParams params);
    void setScannerSettings(String address, ScannerParams params);
    void reconfigScanner(String address);
    boolean isScanFiltered(String scan);

    void showDeviceManager();
    void showDiscoverListActivity(int reason, String title);
    void showScannerSettings(String address);

    // built-in readers
    boolean isCurrentDeviceHasBuiltInScanner();
    SearchableList<BuiltInScannerSettings> getBuiltInScannersSettingsList();
    BuiltInScannerSettings getBuiltInSettings(int builtInType);
    /**
     * Like sendScanCommand and sendConstReadMode, but the reader is chosen by builtInType, the
     * same kind of number iSdmCallbacks.onReceiveData carries as iBuiltInType.
     */
    int sendScanCommandBuiltIn(int builtInType);
    int sendConstReadModeBuiltIn(int builtInType, boolean enable);
}
