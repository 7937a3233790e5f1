/*
 * Shows a device picker that lists known and bonded Bluetooth devices, discovers nearby Bluetooth
 * and attached USB devices, and returns the chosen device's address, name and reason code as the
 * activity result. onCreate loads the persisted ignore list and type filter, builds the paired
 * list from the shared device database plus the system's bonded set, and starts a scan when
 * permissions are in place and Bluetooth reports state 1. doDiscovery2 toggles scanning. Discovery
 * callbacks feed handleFoundBluetoothDevice and onFoundUSBDevice, which fill the SearchableList
 * instances behind the two DeviceAdapter views, while timers refresh the lists, offer a scan-all
 * hint and restore the filter icon. A tapped row goes through onDeviceItemClick, which may first
 * ask for a BLE or USB device type before writing the device into the shared database and
 * finishing.
 */
package com.garrobex.serialdevicemanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garrobex.scanners.ScannerHandler;
import com.garrobex.serialdevicemanager.devicemanager.CallbacksSender;
import com.garrobex.serialdevicemanager.devicemanager.ConstantsSdm;
import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;
import com.garrobex.serialdevicemanager.devicemanager.DiscoveringComparator;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.devicemanager.iSdmCallbackDiscoverBluetooth;
import com.garrobex.serialdevicemanager.utilssio.CheckPermissionsBluetooth;
import com.garrobex.serialdevicemanager.utilssio.SearchableList;
import com.garrobex.serialdevicemanager.utilssio.ToastSdm;
import com.garrobex.serialdevicemanager.utilssio.UtilsSDM;
import com.garrobex.siousblib.ConstantsUSB;
import com.garrobex.siousblib.SioUSBUtils;
import com.garrobex.siousblib.iSDMCallbackDiscoverUSB;
import com.garrobex.serialmagic.gears.MainBroadcastActivity;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceListActivity extends MainBroadcastActivity implements AdapterView.OnItemLongClickListener, iSDMCallbackDiscoverUSB, iSdmCallbackDiscoverBluetooth, CheckPermissionsBluetooth.iCheckPermission {

    /**
     * Intent extra keys. The address, name and reason are written into the result intent by every
     * selection path (onDeviceItemClick, showBleTypeChoice, showUsbChoice), and reason and title
     * are read from the launching intent in onCreate.
     */
    public static String extraDeviceAddress = "device_address";
    public static String extraDeviceName = "device_name";
    public static String extraReason = "reason";
    public static String extraStatus = "status";
    public static String extraTitle = "title";
    /**
     * Address read from the launching intent; a row whose address matches it is drawn in blue by
     * DeviceAdapter. onCreate replaces a missing value with an empty string, so contentEquals is
     * never handed null.
     */
    public static String extraBlueSnapRemoteAddress = "bluesnap_remote_address";
    /**
     * Request code routed through onActivityResult; like ENABLE_PERMISSION_REQUEST_CODE it starts
     * discovery when Bluetooth reports state 1 and otherwise marks a scan as pending.
     */
    private final static int PERMISSION_REQUEST_CODE = 157157;

    private static final String TAG = DeviceListActivity.class.getSimpleName();
    private AlertDialog multiChoiceDialog;
    private static final int REQUEST_ENABLE_BT = 30;
    private static final int IGNORE_REQUEST_CODE = 4;
    private static final int UNPAIR_REQUEST_CODE = 3;
    private static final int ENABLE_PERMISSION_REQUEST_CODE = 1;

    /**
     * Milliseconds the filter icon stays in mode 2 after a newly filtered device is found, before
     * scheduleDelayedTask restores mode 1 or 0.
     */
    private static final int DELAY_INTERVAL = 1500;
    /**
     * Checked state of each entry in filterNames, indexed the same way. onCreate allocates it with
     * filterNames.length (46) entries and loadFilterSettings fills it. The multi-choice dialog
     * edits it in place, and saveFilterSettings persists it as filter_item0 to filter_item45.
     */
    private boolean[] deviceFilterItems;

    private BluetoothAdapter bluetoothAdapter = null;
    /**
     * Accessor through which this activity makes its writes to SioDevice objects (RSSI, names,
     * types, active flag, serial number). onCreate obtains it before fillPairedDevices, which
     * reads it while logging.
     */
    SioDeviceAccessorMain deviceAccessor;

    private ArrayAdapter<SioDevice> newDevicesAdapter;
    private ArrayAdapter<SioDevice> pairedAdapter;

    SdmHandler sdmHandler;

    /**
     * Shared device database. fillPairedDevices copies from it, DeviceAdapter prefers its entry
     * over the list entry when drawing a row, and a confirmed selection adds or updates an entry.
     */
    DeviceListSingleton deviceList = null;
    /**
     * Row last picked in onDeviceItemClick. The type-choice dialogs act on it, and onDestroy
     * reports its address and name when reason is non-negative.
     */
    SioDevice selectedDevice = null;

    DiscoveringComparator comparator  = new DiscoveringComparator();
    /**
     * Per-address time of the latest discovery report in the current scan.
     * handleFoundBluetoothDevice uses it to drop repeats within 500 ms and DeviceAdapter uses it
     * to colour rows green. It is cleared when a scan starts or finishes.
     */
    private SearchableList<SioDeviceExt> extDevices = new SearchableList<>();
    /**
     * Backing list of pairedAdapter and the list handed to deviceList.setPairedAndKnownList.
     * fillPairedDevices clears and refills this same instance, so the adapter and the database
     * keep pointing at it.
     */
    private SearchableList<SioDevice> pairedDevices = new SearchableList<>();
    /**
     * Backing list of newDevicesAdapter: discovered Bluetooth devices and attached USB devices
     * that are not in the paired list.
     */
    private SearchableList<SioDevice> newDevices = new SearchableList<>();

    Button scanButton = null;
    TextView emptyView = null;
    TextView newDevicesTitle;
    TextView pairedTitle;
    CheckBox scanAllCheckBox = null;

    /**
     * Saved scan-all checkbox state. loadFilterSettings reads it from scan_all, and
     * onConfigurationChanged uses it to carry the checkbox across the layout rebuild.
     */
    boolean scanAll = false;
    /**
     * MAC addresses the user chose to hide. They are removed from the paired list, and discovery
     * reports for them are dropped. saveIgnoredDevices persists the list.
     */
    ArrayList<String> ignoredAddresses;
    /**
     * Incremented in doDiscovery2 only when the call is made while scanning, that is on the stop
     * path. doDiscovery2 and showNoPairedState use it to decide whether the new-devices section is
     * visible.
     */
    int discoveryAttempts = 0;
    /**
     * Number of discovery reports that carried both an address and a name. The no-devices timer
     * checks it for zero.
     */
    int foundCount = 0;
    /**
     * Cleared by the first doDiscovery2 call, so the 15 s no-devices timer starts at most once per
     * activity instance.
     */
    boolean firstScan = true;
    TimerTask noDevicesTask = null;
    Timer noDevicesTimer = null;
    /**
     * 0 while idle and 1 while a Bluetooth scan runs. doDiscovery2 toggles it and
     * onScanBluetoothFinished resets it to 0.
     */
    int discoveryState = 0;
    /**
     * Labels for the type filter dialog. The index of each label is the filter index used by
     * isDeviceAllowedByFilter and mapScannerType, and the array's length sizes deviceFilterItems.
     */
    String[] filterNames = new String[46];
    /**
     * Holds the MAC addresses of devices the filter rejected during the current scan. Its size is
     * shown on the filter badge, and onDiscoveryFinished clears it.
     */
    ArrayList<String> filterDeviceNames;
    boolean filterEnabled = false;
    /**
     * 0 shows the filter-off icon and 1 the filter icon. addToFilterList sets 2 briefly when a
     * device is filtered out; any non-zero value shows the filter icon and allows the badge.
     */
    int filterMode = 0;
    /**
     * Set when a scan was requested while Bluetooth was off. An accepted REQUEST_ENABLE_BT result
     * then starts the scan.
     */
    boolean bluetoothPending;
    /**
     * Set when the user stops a scan, so onScanBluetoothFinished ends the scan loop instead of
     * restarting discovery. onDiscoveryFinished clears it.
     */
    boolean discoveryCancelled = false;
    Timer delayTimer = null;
    /**
     * Created during construction on the main thread, so runnables posted to it from the delay
     * timer run on the UI thread.
     */
    final Handler mainHandler = new Handler();
    /**
     * True from scheduling until the delayed task runs or is cancelled. addToFilterList checks it
     * so that only one delay timer is started at a time.
     */
    boolean delayedTaskPending = false;
    TimerTask delayedTask;
    /**
     * Reason code from the launching intent, -1 when absent. Values <= 0 get the full selection
     * handling in onDeviceItemClick, values > 0 return the tapped row as it is, and values >= 0
     * are reported through CallbacksSender in onDestroy.
     */
    int reason = -1;
    String title = "";
    String blueSnapRemoteAddress = "";
    /**
     * Set once a selection is made or the activity is destroyed; onScanBluetoothFinished then
     * stops instead of restarting discovery.
     */
    boolean finishing = false;
    SdmBcastReceiver connectionReceiver = null;
    IntentFilter messageFilter;
    TimerTask discoverTask = null;
    Timer discoverTimer = null;
    TextView ignoredDevicesView;
    /**
     * Working value of the BLE type dialog. It holds the tapped list position, which the OK
     * handler converts back into a stored BLE type.
     */
    int singleChoiceIndex;
    /**
     * Position tapped in the USB type dialog. The OK handler takes the new device name from
     * ConstantsUSB.ASSIGNED_USB_DEVICE_NAMES at this index.
     */
    int usbChoiceIndex;
    TextView filteredBadge;
    ImageView filterIcon;
    ProgressBar progressSpinner;
    CheckPermissionsBluetooth permissionChecker;

    /**
     * Paired-list rows pass type 0 and new-list rows pass type 1. onDeviceItemClick offers the BLE
     * type choice only for type 1.
     */
    private AdapterView.OnItemClickListener pairedClickListener = (parent, view, position, id) -> onDeviceItemClick(parent, view, position, id, 0);

    private AdapterView.OnItemClickListener newDevicesClickListener = (parent, view, position, id) -> onDeviceItemClick(parent, view, position, id, 1);

    /**
     * Handler created without an explicit looper during construction, so it is bound to the main
     * thread and runs animateFilterLabel there. startUpdateThread posts to it from a worker
     * thread.
     */
    Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message m) {
            animateFilterLabel();
        }
    };

    /**
     * Posts one message to updateHandler from a short-lived thread, so the filter label animation
     * runs on the UI thread after the current click handling returns. Every caller does this right
     * before a doDiscovery2 call that starts a scan.
     */
    private void startUpdateThread() {
        Runnable runnable = () -> {
            Message msg = updateHandler.obtainMessage();
            updateHandler.sendMessage(msg);
        };
        new Thread(runnable).start();
    }

    /**
     * Refreshes the adapter and asks the user to turn Bluetooth on when it is off. Devices with a
     * built-in scanner first get a confirmation dialog; others go straight to the system enable
     * request. The answer returns through onActivityResult with REQUEST_ENABLE_BT.
     */
    private void checkBluetoothEnabled() {
        bluetoothAdapter = UtilsSDM.getBluetoothAdapter(this);
        if (bluetoothAdapter == null) {
            ToastSdm.toastInfo(this, R.string.bluetooth_is_not_available_sdm, Toast.LENGTH_SHORT);
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            if(sdmHandler.isCurrentDeviceHasBuiltInScanner()) {
                showEnableBluetoothDialog();
            } else {
                requestEnableBluetooth();
            }
        }
    }

    /**
     * Toggles Bluetooth discovery. From state 0 it clears last-seen data and the new list, starts
     * discovery in mode 0 or 3 depending on the scan-all checkbox, asks for attached USB devices
     * and starts the 1 s refresh timer. From state 1 it marks the scan cancelled and stops it, and
     * the finish callback then resets the UI. onScanBluetoothFinished calls it again after each
     * uncancelled run, so scanning continues until the user stops it.
     */
    private void doDiscovery2() {
        Log.d(TAG, "doDiscovery(): m_iDiscoveryNum" + discoveryAttempts);

        if (discoveryAttempts == 0) {
            View vg = findViewById(R.id.lt_new_devices);
            if (vg != null) vg.setVisibility(View.VISIBLE);
        }

        if (firstScan) {
            firstScan = false;
            startNoDevicesFoundTimer();
        }
        if (discoveryState == 1) { // we're scanning, building bt-info list
            discoveryAttempts++;
        }
        SdmHandler.gLogger.putt("doDiscovery[Status %d]: %d\n", discoveryState, discoveryAttempts);

        // show check permissions
        if (!CheckPermissionsBluetooth.hasBluetoothPermissions(this)) {
            SdmHandler.gLogger.putt("No Permissions to discovering BLE devices\n");
            ToastSdm.toastInfo(getApplicationContext(), R.string.no_permission_to_discovering_ble_dev_sdm, Toast.LENGTH_LONG);
        }

        // A missing permission is only reported above with a toast; the scan is still attempted
        // whenever an adapter exists.
        if (bluetoothAdapter != null) {
            if (discoveryState == 0) { // not scanning, start scanning
                extDevices.clear();
                SdmHandler.gLogger.putt("DeviceListActivity.chBoxScanAll: %B\n", scanAllCheckBox.isChecked());
                if(scanAllCheckBox.isChecked()) {
                    sdmHandler.startDiscoverBluetooth(this, 0, this); // 0: all device types, 3: BLE only
                } else {
                    sdmHandler.startDiscoverBluetooth(this, 3, this);
                }
                // ArrayAdapter.clear empties the newDevices list it wraps, so the title built next
                // shows a count of 0.
                newDevicesAdapter.clear();
                newDevicesAdapter.notifyDataSetChanged();
                newDevicesTitle.setText(String.format("%s (%d)", getResources().getString(R.string.title_other_devices_sdm), newDevices.size()));
                discoveryState = 1;
                if(!scanAllCheckBox.isChecked()) {
                    setTitle(getResources().getString(R.string.scanning_ble_sdm));
                } else {
                    setTitle(getResources().getString(R.string.scanning_sdm));
                }

                scanButton.setText(getResources().getString(R.string.stop_scanning_sdm));
                sdmHandler.postListOfAttachedUSBDevices();
                // Starts the 1 s timer that re-sorts the paired list and redraws both lists while
                // scanning. The stop path and onDestroy stop it again.
                startDiscoverTimer();
            } else if (discoveryState == 1) {
                stopDiscoverTimer();
                // Tells onScanBluetoothFinished to end the run instead of starting another one.
                discoveryCancelled = true;
                discoveryState = 0;
                sdmHandler.stopDiscoverBluetooth();
            }
            // The new-devices title is shown only once the system reports an active classic
            // discovery or BLE scan and scan permission is held.
            if (CheckPermissionsBluetooth.hasBluetoothScanPermissions(this) && (bluetoothAdapter.isDiscovering() || sdmHandler.isScanningBLE())) {
                findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
            }
        }
        if (discoveryState == 1) {
            progressSpinner.setVisibility(View.VISIBLE);
        } else {
            progressSpinner.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Resets the empty-list text and the title: the default label when no reason was passed,
     * otherwise the intent's title. The new-devices section is shown only after at least one scan
     * has been stopped.
     */
    private void showNoPairedState() {
        emptyView.setText(R.string.none_paired_sdm);
        if (reason == -1) {
            setTitle(getResources().getString(R.string.select_device_sdm));
        } else {
            setTitle(title);
        }

        if (discoveryAttempts > 0) {
            View vg = findViewById(R.id.lt_new_devices);
            if (vg != null) vg.setVisibility(View.VISIBLE);
        } else {
            View vg = findViewById(R.id.lt_new_devices);
            if (vg != null) vg.setVisibility(View.GONE);
        }
    }


    /**
     * Rebuilds pairedDevices in place from three sources, in this order: clones of each non-null
     * database entry, then bonded system devices whose address is in neither the database nor the
     * list, then removal of ignored addresses. The bonded set is read only when an adapter exists
     * and connect permission is held; otherwise only database entries appear. Sorting and the
     * adapter refresh happen only when something was added and the adapter exists, which is not
     * yet the case on the first call from onCreate. The counts are always updated.
     */
    @SuppressWarnings("MissingPermission")
    private void fillPairedDevices() {
        Set<BluetoothDevice> pairedBTDevices = null;
        boolean fListChanged = false;

        pairedDevices.clear();

        // check permissions
        if (bluetoothAdapter != null && CheckPermissionsBluetooth.hasBluetoothConnectPermissions(this)) {
            pairedBTDevices = bluetoothAdapter.getBondedDevices();
        }
        // Bluetooth devices that is bonded
        if (pairedBTDevices != null) {
            BluetoothDevice device;
            BluetoothClass btClass;
            int deviceClass;
            int j = 0;
            SdmHandler.gLogger.putt("BT getBondedDevices:\n");
            // This pass only logs the bonded devices; they are added further down.
            for (BluetoothDevice value : pairedBTDevices) {
                device = value;
                btClass = device.getBluetoothClass();
                deviceClass = -1;
                if (btClass != null) {
                    deviceClass = btClass.getDeviceClass();
                }
                SdmHandler.gLogger.putt("DeviceListActivity: BluetoothDeviceClass: %d\n", deviceClass);
                SdmHandler.gLogger.putt("#%d  deviceType = %d %s  %s BluetoothDeviceClass: %d\n", j, UtilsSDM.isBLEDevice(device), device.getAddress(), device.getName(), deviceClass);
                j++;
            }
        }

        // Devices from the internal database
        SdmHandler.gLogger.putt("db main:\n");
        for (int i = 0; i < deviceList.size(); i++) {
            SioDevice device = deviceList.getDevice(i);
            if (device != null) {
                // The address check keeps a second database entry with the same address out of the
                // list.
                if (pairedDevices.get(device.getDeviceAddr()) == null) {
                    fListChanged = true;
                    SdmHandler.gLogger.putt("#%d  addr:%s  active:%B bt_type:%d type:%d  ble_type:%d  state:%d  sn:%s  name:%s  ble_name:%s\n", i, device.getDeviceAddr(), deviceAccessor.getActive(device), device.getBtDeviceType(), device.getDeviceType(), device.getBLEtype(), device.getDeviceState(), device.getDeviceSN(), device.getDeviceName(), device.getBleName());
                    try {
                        SioDevice sioDeviceClone = device.clone();
                        pairedDevices.add(sioDeviceClone);
                    } catch (CloneNotSupportedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Bluetooth devices that are bonded but not in the internal database
        if (pairedBTDevices != null && pairedBTDevices.size() > 0) {
            for (BluetoothDevice device : pairedBTDevices) {
                BluetoothClass btClass = device.getBluetoothClass();
                int majorDeviceClass = -1;
                if (btClass != null) {
                    majorDeviceClass = btClass.getMajorDeviceClass();
                }
                String strDeviceType = getMajorClassName(majorDeviceClass);
                SdmHandler.gLogger.putt("########PairedDevice. [%s] DeviceType =%s #########\n", device.getAddress(), strDeviceType);
                String strMAC = device.getAddress();
                SioDevice deviceMainDB = deviceList.getDevice(strMAC);
                SioDevice deviceExist = pairedDevices.get(strMAC);
                // Bonded devices already added from the database are skipped, so the database copy
                // is the one shown.
                if (deviceMainDB == null && deviceExist == null) {
                    int bBleType = UtilsSDM.isBLEDevice(device);
                    int majorType = -1;
                    SioDevice sioDevice = new SioDevice(device.getName(), strMAC, "", bBleType, majorType, true, -1);
                    pairedDevices.add(sioDevice);
                    fListChanged = true;
                }
            }
        }

        // if ignore list is updated - remove from paired list
        for (int i = 0; i < ignoredAddresses.size(); i++) {
            String mac = ignoredAddresses.get(i);
            SioDevice sioDevice = pairedDevices.get(mac);
            if (sioDevice != null) {
                pairedDevices.remove(sioDevice);
            }
        }
        if (fListChanged && pairedAdapter != null) {
            SdmHandler.gLogger.putt("fillPairedBtDevices.ListChanged\n");
            Collections.sort(pairedDevices, this.comparator);
            pairedAdapter.notifyDataSetChanged();
        }
        updateCounts();
    }

    /**
     * Opens the ignore list editor. On return, IGNORE_REQUEST_CODE reloads the ignore list and
     * rebuilds the paired list.
     */
    private void showIgnoredDevices() {
        Intent intent = new Intent(this, IgnoredDevicesListActivity.class);
        startActivityForResult(intent, IGNORE_REQUEST_CODE);
    }

    private void setupNewDevicesList() {
        ListView newDevicesListView = findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(newDevicesAdapter);
        newDevicesListView.setOnItemClickListener(newDevicesClickListener);
    }

    /**
     * Reads the ignore list stored as ignore_size plus ignore_addr_0 to ignore_addr_(n-1); keys
     * beyond ignore_size are not read. A missing entry comes back as an empty string.
     */
    private void loadIgnoredDevices() {
        Context context = getApplicationContext();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        int size = settings.getInt("ignore_size", 0);
        ignoredAddresses.clear();
        for (int i = 0; i < size; i++) {
            String mac = settings.getString("ignore_addr_" + i, "");
            ignoredAddresses.add(mac);
        }
    }

    /**
     * Writes the list in the layout loadIgnoredDevices reads. For example, two addresses give
     * ignore_size 2, ignore_addr_0 and ignore_addr_1. When the list shrinks, older higher-numbered
     * keys stay in storage but fall outside ignore_size.
     */
    private void saveIgnoredDevices() {
        Context context = getApplicationContext();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("ignore_size", ignoredAddresses.size());

        for (int i = 0; i < ignoredAddresses.size(); i++) {
            editor.remove("ignore_addr_" + i);
            editor.putString("ignore_addr_" + i, ignoredAddresses.get(i));
        }
        editor.apply();
    }

    /**
     * Persists the filter switch, one boolean per filter entry and the scan-all checkbox. It is
     * called from onPause and before each finish that follows a confirmed selection.
     */
    private void saveFilterSettings() {
        Context context = getApplicationContext();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        int size = deviceFilterItems.length;

        editor.putBoolean("enable_device_filter", filterEnabled);
        editor.putInt("device_filter_count", size);
        for (int i = 0; i < size; i++) {
            editor.putBoolean(String.format("filter_item%d", i), deviceFilterItems[i]);
        }
        editor.putBoolean("scan_all", scanAllCheckBox.isChecked());
        editor.apply();
    }

    /**
     * If no system activity handles the enable request, the exception is caught and reported with
     * a toast.
     */
    private void requestEnableBluetooth() {
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        try {
            startActivityForResult(intent, REQUEST_ENABLE_BT);
        } catch(ActivityNotFoundException e) {
            SdmHandler.gLogger.putt("unable to enable bluetooth: %s\n", e.toString());
            ToastSdm.toastInfo(this, R.string.unable_to_turn_bluetooth_on_sdm, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Routes returning activities. The two permission codes start a scan when Bluetooth reports
     * state 1, or mark it pending. An accepted enable request reloads the adapter and starts any
     * pending scan. The unpair and ignore screens trigger a rebuild of the paired list; for the
     * ignore screen the ignore list is reloaded first so the rebuild removes the current
     * addresses.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ENABLE_PERMISSION_REQUEST_CODE:
                SdmHandler.gLogger.putt("DeviceListActivity.onActivityResult.PERMISSION_REQUEST_CODE\n");
                if (UtilsSDM.getBluetoothState(getApplicationContext()) == 1) {
                    doDiscovery2();
                } else {
                    bluetoothPending = true;
                }
                break;
            case REQUEST_ENABLE_BT:
                if (resultCode == RESULT_OK) {
                    SdmHandler.gLogger.putt("DeviceListActivity.REQUEST_ENABLE_BT\n");
                    bluetoothAdapter = UtilsSDM.getBluetoothAdapter(this);
                    // With Bluetooth now on, this also refreshes the empty-list text, title and
                    // section visibility through showNoPairedState.
                    registerPairedContextMenu();
                    if (bluetoothPending) {
                        // The label animation is started only when the following doDiscovery2 call
                        // will start a scan rather than stop one.
                        if (discoveryState == 0) {
                            startUpdateThread();
                        }
                        doDiscovery2();
                    }
                }
                break;
            case PERMISSION_REQUEST_CODE:
                if(SdmHandler.gLogger != null)
                    SdmHandler.gLogger.putt("onActivityResult.CheckPermissionsBluetooth.PERMISSION_REQUEST_CODE\n");
                if (UtilsSDM.getBluetoothState(getApplicationContext()) == 1) {
                    doDiscovery2();
                } else {
                    bluetoothPending = true;
                }
                break;
            case UNPAIR_REQUEST_CODE:
                // paired devices has been updated
                SdmHandler.gLogger.putt("DeviceListActivity.onActivityResult.UNPAIR_REQUEST_CODE\n");
                fillPairedDevices();
                break;
            case IGNORE_REQUEST_CODE:
                // ignore list has been updated
                SdmHandler.gLogger.putt("DeviceListActivity.onActivityResult.IGNORE_REQUEST_CODE\n");
                loadIgnoredDevices();
                fillPairedDevices();

                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Hides the badge while the mode is 0 or nothing has been filtered; otherwise it shows how
     * many addresses were rejected. It does nothing before onCreateOptionsMenu has bound the badge
     * view.
     */
    private void updateFilterBadge() {
        if (filteredBadge != null) {
            if ((filterMode == 0) || filterDeviceNames.size() == 0) {
                if(filteredBadge.getVisibility() != View.GONE) {
                    filteredBadge.setVisibility(View.GONE);
                }
            } else {
                filteredBadge.setText(String.valueOf(filterDeviceNames.size()));
                if(filteredBadge.getVisibility() != View.VISIBLE) {
                    filteredBadge.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Shown by the no-devices timer. Accepting only ticks the scan-all checkbox, which
     * doDiscovery2 reads when the next discovery run starts.
     */
    private void showAlternateDiscoveryDialog() {
        ScannerHandler.gLogger.putt("DeviceListActivity.showDialogAlternateDiscovering\n");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("No devices found");
        builder.setMessage("Confirm the desired Bluetooth device is on and in range.\nTry alternate discovering method: \"BLE+SPP+HID\".");
        builder.setPositiveButton("Enable", (dialog, which) -> {
            ScannerHandler.gLogger.putt("DeviceListActivity.showDialogAlternateDiscovering.True\n");
            scanAllCheckBox.setChecked(true);
            dialog.dismiss();
        });
        builder.setNegativeButton("Close", (dialog, which) -> {
        });
        builder.show();
    }

    /**
     * Opens the system app details screen for the Bluetooth package, where the user can clear its
     * storage as the dialog text explains.
     */
    private void showBluetoothSettingsDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle("Bluetooth System App Next");
        builder.setMessage("Bluetooth system app will display when OK tapped.\n1) Tap \"Storage\"\n2) Tap \"Clear data\"\nWhen Bluetooth device is showing in wrong mode e.g. shows as HID instead of BLE, this option should fix the issue.");
        builder.setPositiveButton("OK", (dialog, id) -> {
            Intent intentBTsetings = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intentBTsetings.setData(Uri.parse("package:com.android.bluetooth"));
            startActivity(intentBTsetings);
        });
        builder.setNegativeButton("Cancel", null);
        androidx.appcompat.app.AlertDialog dlg = builder.create();
        dlg.show();
    }

    /**
     * The dialog cannot be cancelled by touching outside it; only the positive button leads to the
     * system enable request.
     */
    private void showEnableBluetoothDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage("Device has built-in scanner. Do you want to enable Bluetooth to connect another Bluetooth scanner?");
        builder.setPositiveButton("Enable bluetooth", (dialog, which) -> {
            requestEnableBluetooth();
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        androidx.appcompat.app.AlertDialog dlg = builder.create();
        dlg.show();
    }

    /**
     * Flies the filter on/off label from its own position towards the screen centre and back. The
     * target is computed in screen pixels and then turned into an offset from the label's current
     * on-screen position, because TranslateAnimation with type 0 takes absolute pixels. Example: a
     * 1080x2000 screen, a 1080x1800 layout, a 60 px status bar and a 200 px wide label give
     * statusXOffset (2000-1800-60)/2 = 70, statusXOffsetNew 2000-1800-70 = 130 and desiredX
     * 540-0-100 = 440 before the label position is subtracted.
     */
    private void animateFilterLabel() {
        TextView textView = (TextView) findViewById(R.id.title_filter_on);
        if (filterEnabled) {
            textView.setText(R.string.filtering_on_sdm);
        } else {
            textView.setText(R.string.filtering_off_sdm);
        }
        // The label stays hidden until the animation starts and is hidden again when it ends, so
        // it is visible only while it animates.
        textView.setVisibility(View.INVISIBLE);

        FrameLayout mainLayout = (FrameLayout) findViewById(R.id.parent_frame_layout);

        // get screen width, etc
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int statusBarHeight = getStatusBarHeight(); // height of statusbar

        int statusXOffset = (metrics.heightPixels - mainLayout.getMeasuredHeight() - statusBarHeight) / 2;
        int statusXOffsetNew = metrics.heightPixels - mainLayout.getMeasuredHeight() - statusXOffset;
        int desiredX = metrics.widthPixels / 2 - (metrics.widthPixels - mainLayout.getMeasuredWidth()) / 2 - textView.getMeasuredWidth() / 2;
        int desiredY = metrics.heightPixels / 2 - textView.getMeasuredHeight() / 2 + statusXOffsetNew;

        // current on-screen position of the label
        int buttonLocation[] = new int[2];
        textView.getLocationOnScreen(buttonLocation);

        int buttonWidth = textView.getWidth();

        // offset from the label's current position
        desiredX = desiredX - buttonLocation[0];
        desiredY = desiredY - buttonLocation[1];
        TranslateAnimation fadeIn = new TranslateAnimation(0, 0.00f, 0, desiredX, 0, (float) 0.00, 0,
                desiredY);
        TranslateAnimation fadeOut = new TranslateAnimation(0, 0.00f, 0, -desiredX, 0,
                (float) 0.00, 0, -desiredY);

        ScaleAnimation scaleIn = new ScaleAnimation(0.1f, 1.0f, 0.1f, 1.0f);
        ScaleAnimation scaleOut = new ScaleAnimation(1.0f, 0.1f, 1.0f, 0.1f);

        // The grow-in runs for 700 ms. The reverse move and the shrink start 3000 ms after the set
        // begins and last another 700 ms, so the whole set takes about 3.7 s.
        AnimationSet set = new AnimationSet(true);
        fadeIn.setDuration(700);
        scaleIn.setDuration(700);
        fadeOut.setStartOffset(3000);
        scaleOut.setStartOffset(3000);
        fadeOut.setDuration(700);
        scaleOut.setDuration(700);
        set.addAnimation(fadeIn);
        fadeIn.setFillAfter(true);
        set.addAnimation(scaleIn);
        scaleIn.setFillAfter(true);
        set.addAnimation(fadeOut);
        fadeOut.setFillAfter(true);
        set.addAnimation(scaleOut);
        fadeOut.setFillAfter(true);
        set.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                textView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                textView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        textView.startAnimation(set);
    }

    /**
     * Started by the first doDiscovery2 call. After 15 s the task cancels its own timer, so it
     * runs only once. If scan-all is unticked and no named device has been reported, it posts the
     * alternate-discovery dialog to the main looper, because a TimerTask runs on the timer's own
     * thread.
     */
    protected void startNoDevicesFoundTimer() {
        if (noDevicesTimer == null) {
            ScannerHandler.gLogger.putt("DeviceListActivity.startNoDevicesFoundTimer\n");
            noDevicesTask = new TimerTask() {
                @Override
                public void run() {
                    Log.d(TAG, String.format("startNoDevicesFoundTimer.run() [checkBox:%b, CountFound:%d]", scanAllCheckBox.isChecked(), foundCount));
                    ScannerHandler.gLogger.putt("DeviceListActivity.startNoDevicesFoundTimer.run() [checkBox:%b, CountFound:%d]\n", scanAllCheckBox.isChecked(), foundCount);
                    stopNoDevicesFoundTimer2();
                    if(!scanAllCheckBox.isChecked()) {
                        if (foundCount == 0) {
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(() -> {
                                showAlternateDiscoveryDialog();
                            });
                        }
                    }
                }
            };

            noDevicesTimer = new Timer();

            noDevicesTimer.schedule(noDevicesTask, 15000, 15000);
        }
    }

    /**
     * Called by CheckPermissionsBluetooth once permissions are granted. It follows the same rule
     * as the permission request codes in onActivityResult.
     */
    @Override
    public void BluetoothPermissionsGranted() {
        SdmHandler.gLogger.putt("DeviceListActivity.CheckPermissionsBluetooth.BluetoothPermissionsGranted\n");
        if (UtilsSDM.getBluetoothState(getApplicationContext()) == 1) {
            doDiscovery2();
        } else {
            bluetoothPending = true;
        }
    }

    /**
     * Nulls both references, so a repeated call does nothing and startDiscoverTimer can create a
     * fresh timer afterwards.
     */
    protected void stopDiscoverTimer() {
        ScannerHandler.gLogger.putt("DeviceListActivity.stopDiscoverTimer\n");
        if (discoverTask != null) {
            discoverTask.cancel();
            discoverTask = null;
        }
        if (discoverTimer != null) {
            discoverTimer.cancel();
            discoverTimer = null;
        }
    }

    /**
     * Cancels and forgets the no-devices timer. It is called from the timer's own task and from
     * onDestroy.
     */
    protected void stopNoDevicesFoundTimer2() {
        Log.d(TAG, "stopNoDevicesFoundTimer()");

        if (noDevicesTask != null) {
            noDevicesTask.cancel();
            noDevicesTask = null;
        }
        if (noDevicesTimer != null) {
            noDevicesTimer.cancel();
            noDevicesTimer = null;
        }
    }

    /**
     * Leaves delayTimer running. Callers that need the timer stopped cancel it separately, as
     * onPause and the delayed task do.
     */
    public void cancelDelayedTask() {
        delayedTaskPending = false;
        if (delayedTask != null) {
            delayedTask.cancel();
        }
    }

    /**
     * Writes the paired and ignored counts into their headers. The header views must be bound
     * before the first call, which onCreate does before fillPairedDevices.
     */
    void updateCounts() {
        int numPaired = pairedDevices.size();
        int numIgnored = ignoredAddresses.size();

        pairedTitle.setText(String.format("%s [%d]", getResources().getString(R.string.title_paired_devices_sdm), numPaired));
        String strIgnored = String.format("%s: %d", getResources().getString(R.string.title_ignored_devices_list_sdm), numIgnored);
        ignoredDevicesView.setText(strIgnored);

    }

    void updateFilterIcon() {
        if (filterIcon != null) {
            if (filterMode == 0) {
                filterIcon.setImageResource(R.drawable.ic_filter_off);
            } else {
                filterIcon.setImageResource(R.drawable.ic_filter);
            }
        }
    }

    /**
     * Installs the toolbar as the action bar with a back arrow and binds the progress spinner.
     * onConfigurationChanged runs it again because replacing the layout drops the old views.
     */
    void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setCollapsible(true);

        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_sdm);
        progressSpinner = (ProgressBar) findViewById(R.id.progress_spinner);
    }

    /**
     * Schedules a one-off restore of the filter mode after DELAY_INTERVAL ms. delayTimer must
     * already exist; addToFilterList creates it just before the call. The 1 ms period would repeat
     * the task, so the posted runnable cancels the task and the timer on its first run. A
     * scheduling failure, such as the IllegalStateException a cancelled Timer throws, is only
     * logged.
     */
    public void scheduleDelayedTask() {
        delayedTaskPending = true;
        delayedTask = new TimerTask() {
            @Override
            public void run() {
                mainHandler.post(() -> {
                    setFilterMode(filterEnabled ? 1 : 0);
                    cancelDelayedTask();
                    delayTimer.cancel();
                    delayTimer.purge();
                });
            }
        };
        try {
            SdmHandler.gLogger.putt("DeviceListActivity schedule timer\n");
            delayTimer.schedule(delayedTask, DELAY_INTERVAL, 1);
        } catch (Exception e) {
            SdmHandler.gLogger.putt("doTimerTask_check: Exception: %s\n", e.getMessage());
        }
    }

    /**
     * Looks up the platform dimension status_bar_height by name and returns 0 when the resource
     * does not exist.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Handles configuration changes without recreating the activity. The layout is inflated again,
     * so every view reference is rebound, and the scan button text, title and scan-all checkbox
     * are copied from the old views first. Lists, adapters and scan state live in fields and are
     * reattached unchanged.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        String strButton = scanButton.getText().toString();
        String title = (String) getTitle();

        scanAll = scanAllCheckBox.isChecked();
        setContentView(R.layout.device_list_sdm);
        setupToolbar();
        // false skips adding emptyView again. It still has a parent from the first layout, and a
        // view can have only one parent.
        setupPairedList(false);
        setupNewDevicesList();
        pairedTitle = (TextView) findViewById(R.id.title_paired_devices);
        newDevicesTitle = (TextView) findViewById(R.id.title_new_devices);

        scanButton = findViewById(R.id.button_scan);
        scanButton.setText(strButton);
        // Unlike the listener set in onCreate, this one shows a toast when the adapter cannot be
        // obtained (state -1). For other states it only marks the scan pending and does not ask to
        // enable Bluetooth.
        scanButton.setOnClickListener(v -> {
            int btState = UtilsSDM.getBluetoothState(getApplicationContext());
            if (btState == 1) {
                if (discoveryState == 0) {
                    startUpdateThread();
                }
                doDiscovery2();
            } else if (btState == -1) {
                SdmHandler.gLogger.putt("DeviceListActivity.scanButton.unable to get default bluetooth adapter\n");
                ToastSdm.toastInfo(getApplicationContext(), getResources().getString(R.string.unable_to_get_default_bluetooth_adapter_sdm), Toast.LENGTH_SHORT);
            } else {
                bluetoothPending = true;
            }
        });
        scanAllCheckBox = (CheckBox) findViewById(R.id.chBoxScanAll);
        scanAllCheckBox.setChecked(scanAll);
        registerPairedContextMenu();


        ignoredDevicesView = (TextView) findViewById(R.id.ignored_devices);
        ignoredDevicesView.setOnClickListener(v -> showIgnoredDevices());
        updateCounts();
        if (discoveryAttempts >= 0) {
            View vg = findViewById(R.id.lt_new_devices);
            if (vg != null) vg.setVisibility(View.VISIBLE);
        }

        setTitle(title);
        invalidateOptionsMenu();
        if (discoveryState == 1) {
            progressSpinner.setVisibility(View.VISIBLE);
        } else {
            progressSpinner.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Context menu actions on the paired list. Ignoring a device appends its address, persists the
     * list and rebuilds pairedDevices, which drops the device from view.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int itemId = item.getItemId();
        if (itemId == R.id.delete) {
            // confirm deletion of paired device, remove from paired adapter -- forget it.
            confirmRemoveDevice(info.position);
            // Counts are refreshed now, and again by the dialog once the removal is confirmed.
            updateCounts();
        } else if (itemId == R.id.addtoignore) {
            // add to ignore list
            SioDevice device = pairedAdapter.getItem(info.position);
            String strMAC = device.getDeviceAddr();
            ignoredAddresses.add(strMAC);
            saveIgnoredDevices();
            fillPairedDevices();
        } else if (itemId == R.id.showignorelist) {
            // display ignore list
            showIgnoredDevices();
        }
        return true;
    }

    /**
     * The order of steps matters. Intent extras, the accessor and the filter arrays are set up
     * before anything reads them, and deviceFilterItems is sized from filterNames after
     * initDeviceNames. ignoredAddresses, emptyView and the header views exist before
     * registerPairedContextMenu and fillPairedDevices use them, and the adapters wrap the already
     * filled pairedDevices. The result defaults to RESULT_CANCELED, so backing out returns no
     * device. A scan starts here only when the permission list is complete and Bluetooth reports
     * state 1; otherwise it waits for a permission callback or a tap.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        SdmHandler.gLogger.putt("DeviceListActivity.onCreate1\n");
        setContentView(R.layout.device_list_sdm);
        Intent intent = getIntent();
        reason = intent.getIntExtra(extraReason, -1);
        blueSnapRemoteAddress = intent.getStringExtra(extraBlueSnapRemoteAddress);
        title = intent.getStringExtra(extraTitle);
        if (title == null || title.length() == 0) {
            title = getResources().getString(R.string.select_device_sdm);
        }
        if (blueSnapRemoteAddress == null) {
            blueSnapRemoteAddress = "";
        }
        SdmHandler.gLogger.putt("DeviceListActivity.Intent: iReason=%d sTitle=%s BlueSnapRemoteAddr=%s\n", reason, title, blueSnapRemoteAddress);
        setupToolbar();
        deviceAccessor = SioDeviceAccessorMain.getDevice();

        filterDeviceNames = new ArrayList<>();
        initDeviceNames();
        deviceFilterItems = new boolean[filterNames.length];
        loadFilterSettings(true);
        deviceList = DeviceListSingleton.getInstance();
        sdmHandler = SdmSingleton.getInstance();
        sdmHandler.setCallbacksDiscoverUSB(this);
        // When no adapter can be obtained, a toast is shown below, and doDiscovery2 skips the scan
        // because it requires a non-null adapter.
        if (bluetoothAdapter == null && UtilsSDM.isBluetoothPresent()) {
            bluetoothAdapter = UtilsSDM.getBluetoothAdapter(this);
        }
        // Missing BLE support is only logged; nothing is disabled.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            SdmHandler.gLogger.putt("DeviceListActivity.BLE is not supported\n");
            SdmHandler.gLogger.putt("Toast: %s\n", getResources().getString(R.string.ble_not_supported_sdm));
        }
        intent.putExtra(extraReason, reason);
        setResult(Activity.RESULT_CANCELED);
        if (bluetoothAdapter == null) {
            SdmHandler.gLogger.putt("DeviceListActivity.unable to get default bluetooth adapter\n");
            ToastSdm.toastInfo(getApplicationContext(), getResources().getString(R.string.unable_to_get_default_bluetooth_adapter_sdm), Toast.LENGTH_SHORT);
        }

        emptyView = new TextView(this);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setVisibility(View.GONE);

        pairedTitle = (TextView) findViewById(R.id.title_paired_devices);
        newDevicesTitle = (TextView) findViewById(R.id.title_new_devices);
        ignoredDevicesView = (TextView) findViewById(R.id.ignored_devices);
        ignoredDevicesView.setOnClickListener(v -> showIgnoredDevices());
        ignoredAddresses = new ArrayList<>();

        loadIgnoredDevices();
        registerPairedContextMenu();

        fillPairedDevices();


        // Mode 0 for the paired list and mode 1 for the new list select the green highlight window
        // and the bold and red rules in DeviceAdapter.
        pairedAdapter = new DeviceAdapter(this, pairedDevices, 0);
        newDevicesAdapter = new DeviceAdapter(this, newDevices, 1);
        deviceList.setPairedAndKnownList(pairedDevices);
        setupPairedList(true);
        setupNewDevicesList();
        // Connection state changes arrive as local broadcasts. The receiver is unregistered in
        // onDestroy.
        messageFilter = new IntentFilter("com.garrobex.serialdevicemanager.action.SDM_MESSAGE_CONNECTION_STATE");
        connectionReceiver = new SdmBcastReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(connectionReceiver, messageFilter);


        scanButton = findViewById(R.id.button_scan);
        // When Bluetooth is not in state 1, the tap marks the scan pending and asks to enable
        // Bluetooth; the enable result then starts the scan.
        scanButton.setOnClickListener(v -> {
            SdmHandler.gLogger.putt("TAP on button_scan\n");
            if (UtilsSDM.getBluetoothState(getApplicationContext()) == 1) {
                if (discoveryState == 0) {
                    startUpdateThread();
                }
                doDiscovery2();
            } else {
                bluetoothPending = true;
                checkBluetoothEnabled();
            }
        });
        scanAllCheckBox = (CheckBox) findViewById(R.id.chBoxScanAll);
        scanAllCheckBox.setChecked(scanAll);


        boolean fListOfPermissions = true;
        // Android M Permission check
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            View vg = findViewById(R.id.paired_devices);
            permissionChecker = new CheckPermissionsBluetooth(this, vg, this);
            if (!permissionChecker.checkListOfPermissions()) {
                fListOfPermissions = false;
            }
        }
        UtilsSDM.bShowLocationDialog = false;
        UtilsSDM.checkisLocationEnabled(this, true);

        if (fListOfPermissions) {
            if (UtilsSDM.getBluetoothState(getApplicationContext()) == 1) {
                doDiscovery2();
            } else {
                bluetoothPending = true;
            }

        }
        // Paired with onShowActivity(2, 0) in onDestroy.
        CallbacksSender.getInstance().onShowActivity(2, 1);
        SdmHandler.gLogger.putt("DeviceListActivity.onCreate2\n");
    }


    /**
     * The menu is inflated only for rows whose address is in the device database. Bonded devices
     * that exist only in the system list get no context menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        String strName = pairedAdapter.getItem(info.position).getDeviceName();
        String strMAC = pairedAdapter.getItem(info.position).getDeviceAddr();
        SioDevice devInfo = deviceList.getDevice(strMAC);
        if (devInfo != null) {
            MenuInflater inflater = getMenuInflater();

            inflater.inflate(R.menu.device_list_context_sdm, menu);
            menu.setHeaderTitle(pairedAdapter.getItem(info.position).getDeviceName());
        }
    }

    /**
     * The filter item uses a custom action view, so its badge and icon are bound here and a click
     * on the view is forwarded to onOptionsItemSelected by hand. Each invalidateOptionsMenu call
     * elsewhere rebuilds the menu and runs this method again, which is how the icon and badge are
     * refreshed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.device_list_menu_sdm, menu);

        final MenuItem item = menu.findItem(R.id.action_filter);

        View actionView = item.getActionView();

        filteredBadge = (TextView) actionView.findViewById(R.id.filtered_badge);
        filterIcon = (ImageView) actionView.findViewById(R.id.icon_filter);
        updateFilterIcon();
        updateFilterBadge();
        actionView.setOnClickListener(v -> onOptionsItemSelected(item));

        return true;
    }

    /**
     * When a reason was passed, reports the selected device to CallbacksSender, using empty
     * strings when nothing was picked. It then stops scanning and all three timers and unregisters
     * the receiver. finishing is set so that a late scan-finished callback does not restart
     * discovery.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        finishing = true;
        String strMac = "";
        String strName = "";
        if (selectedDevice != null) {
            strMac = selectedDevice.getDeviceAddr();
            strName = selectedDevice.getDeviceName();
        }

        if (reason >= 0) {
            SdmHandler.gLogger.putt("DeviceListActivity.onDestroy. reason=%d address=%s name=%s\n", reason, strMac, strName);
            CallbacksSender.getInstance().onDiscoverListActivity(strMac, strName, reason);
        }

        SdmHandler.gLogger.putt("DeviceListActivity.onDestroy1\n");
        unregisterForContextMenu(findViewById(R.id.paired_devices));
        if (sdmHandler != null) {
            sdmHandler.stopDiscoverBluetooth();
        }
        cancelDelayedTask();
        stopNoDevicesFoundTimer2();
        stopDiscoverTimer();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionReceiver);

        CallbacksSender.getInstance().onShowActivity(2, 0);


        SdmHandler.gLogger.putt("DeviceListActivity.onDestroy2\n");
    }

    @Override
    public void onErrorBluetoothDiscover(String errorMessage) { }

    @Override
    public void onFoundBluetoothDevice(BluetoothDevice bd, int nrssi) {
        handleFoundBluetoothDevice(bd, nrssi);
    }

    /**
     * Adds an attached USB device to the new list unless its address is already in the paired
     * list. The serial number is read only on API 21 and above, and on API 29 and above only with
     * USB permission. If the database already knows the address and stores a different BLE name,
     * that name is replaced with the current USB name.
     */
    @Override
    public void onFoundUSBDevice(UsbDevice usbDevice) {
        String usbName;
        String usbNameDevice;
        String usbSerialNumber = "";
        SioDevice sDevice;

        if(pairedDevices.get(SioUSBUtils.getUSBDeviceAddress(usbDevice)) != null) {
            SdmHandler.gLogger.putt("USB Device already in paired list: (%s)\n", usbDevice.getDeviceName());
            return;
        }
        if(usbDevice != null) {
            usbNameDevice = SioUSBUtils.getUSBDeviceName(usbDevice);
            usbName = SioUSBUtils.getUSBDeviceAddress(usbDevice);
            SdmHandler.gLogger.putt("Add USB device to new device list: (%s)\n", usbNameDevice);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                boolean hasPermission = true;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);
                    hasPermission = (manager != null && manager.hasPermission(usbDevice));
                }
                if (hasPermission) {
                    usbSerialNumber = usbDevice.getSerialNumber();
                }
            }
            // On Nomad 5 models, devices that isWelvavexDevice matches are not offered.
            if (Build.MODEL.contains("Nomad 5")) {
                if (sdmHandler.isWelvavexDevice(usbName)) {
                    String stringBuilder = usbNameDevice +
                            "\n" +
                            usbNameDevice;
                    SdmHandler.gLogger.putt("***** Found device %s. return *****\n", stringBuilder);
                    return;
                }
            }

            // Type 4 is what DeviceAdapter labels USB and what onDeviceItemClick routes to the USB
            // type dialog.
            sDevice = new SioDevice(usbNameDevice, usbName, usbSerialNumber, 4, -1, true, -1);
            sDevice.setUsbDevice(usbDevice);
            newDevices.add(sDevice);
            newDevicesAdapter.notifyDataSetChanged();
            newDevicesTitle.setText(String.format("%s (%d)", getResources().getString(R.string.title_other_devices_sdm), newDevices.size()));


            SioDevice dev = deviceList.getDevice(usbName);
            if (dev != null) {
                String dev_old_name = dev.getBleName();

                if (!dev_old_name.equals(usbNameDevice)) {
                    SdmHandler.gLogger.putt("DeviceList.Update device UsbName[%s]:\nold:%s\nnew:%s \n", usbName, dev_old_name, usbNameDevice);
                    deviceAccessor.setBleName(dev, usbNameDevice);
                }
            }
        }
    }

    @Override
    public void onLostUSBDevice(UsbDevice usbDevice) { }

    /**
     * Returns true when the position is within the paired list, which consumes the long click.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> list, View v, int position, long id) {
        return confirmRemoveDevice(position);
    }

    /**
     * Switching the filter on also opens the type dialog. Devices already listed are re-filtered
     * only when that dialog is confirmed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }
        if (item.getItemId() == R.id.action_filter) {
            filterEnabled = !filterEnabled;
            setFilterMode(filterEnabled ? 1 : 0);
            if (filterEnabled) {
                showDeviceTypeFilter();
            }
            updateFilterBadge();
            // refresh filter icon in the menu
            invalidateOptionsMenu();
            return true;
        } else if (item.getItemId() == R.id.unpair_devices) {
            SdmHandler.gLogger.putt("DeviceListActivity. unpair_devices\n");
            startUnpairActivity();
            return true;
        } else if (item.getItemId() == R.id.open_bluetoot_info) {
            SdmHandler.gLogger.putt("DeviceScanActivity. open_bluetooth_info\n");
            showBluetoothSettingsDialog();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Persists the filter state and stops any pending filter-mode restore. The icon keeps its
     * current mode until onResume calls loadFilterSettings, which sets the mode from the stored
     * switch.
     */
    @Override
    public void onPause() {
        SdmHandler.gLogger.putt("DeviceListActivity onPause\n");
        saveFilterSettings();
        cancelDelayedTask();
        if (delayTimer != null) {
            delayTimer.cancel();
            delayTimer.purge();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        permissionChecker.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        SdmHandler.gLogger.putt("DeviceListActivity onResume\n");
        loadFilterSettings(false);
        super.onResume();
    }

    /**
     * Replaces any running refresh timer with one that fires every second after a 1 s delay. Each
     * tick re-sorts the paired list and redraws both lists on the UI thread, which also lets the
     * green last-seen highlights expire.
     */
    protected void startDiscoverTimer() {
        ScannerHandler.gLogger.putt("DeviceListActivity.startDiscoverTimer\n");
        stopDiscoverTimer();
        discoverTask = new TimerTask() {
            @Override
            public void run() {
                DeviceListActivity.this.runOnUiThread(() -> {
                    Collections.sort(pairedDevices, comparator);
                    pairedAdapter.notifyDataSetChanged();
                    newDevicesAdapter.notifyDataSetChanged();
                });
            }
        };
        discoverTimer = new Timer();
        discoverTimer.scheduleAtFixedRate(discoverTask, 1000, 1000);
    }

    /**
     * Called when a discovery run ends. Unless the activity is finishing or the user stopped the
     * scan, doDiscovery2 starts discovery again at once, so scanning continues in back-to-back
     * runs. Otherwise the title and button are reset.
     */
    @Override
    public void onScanBluetoothFinished() {
        discoveryState = 0;
        if(finishing || discoveryCancelled) {
            if (reason == -1) {
                setTitle(getResources().getString(R.string.select_device_sdm));
            } else {
                setTitle(title);
            }
            scanButton.setText(getResources().getString(R.string.button_scan_sdm));
            onDiscoveryFinished(true);
        } else {
            doDiscovery2();
        }
    }

    /**
     * Clears per-scan data: the filtered-address list (which hides the badge), last-seen times and
     * the cancelled flag. It then redraws both lists and hides the spinner.
     */
    private void onDiscoveryFinished(boolean finished) {
        SdmHandler.gLogger.putt("Discovery finished, number of discovery attempts: %d\n", discoveryAttempts);
        filterDeviceNames.clear();
        updateFilterBadge();
        scanButton.setText(R.string.button_scan_sdm);
        discoveryCancelled = false;
        extDevices.clear();
        pairedAdapter.notifyDataSetChanged();
        newDevicesAdapter.notifyDataSetChanged();
        newDevicesTitle.setText(String.format("%s (%d)", getResources().getString(R.string.title_other_devices_sdm), newDevices.size()));
        progressSpinner.setVisibility(View.INVISIBLE);
    }

    /**
     * Handles one Bluetooth discovery report. Reports are ignored while idle, for ignored
     * addresses, and when no name can be found even through the adapter. For a paired device, its
     * sighting count, RSSI, missing database name and changed type and name are updated in both
     * the list entry and the database entry. Any other device is added to the new list if it is
     * not listed yet, its major class is not 1024 and the type filter allows it; a listed one only
     * gets its time and RSSI refreshed.
     */
    @SuppressWarnings("MissingPermission")
    private void handleFoundBluetoothDevice(BluetoothDevice bd, int nrssi) {
        String strMAC = bd.getAddress();
        if (discoveryState == 0) {
            SdmHandler.gLogger.putt("--- We are in Stop. Not need the device: %s ---\n", strMAC);
            return;
        }
        if (ignoredAddresses.indexOf(strMAC) != -1) {
            SdmHandler.gLogger.putt("--- Device in ignore list: %s ---\n", strMAC);
            return;
        }
        String strName = bd.getName();
        BluetoothClass btClass = bd.getBluetoothClass();
        String strDeviceType = getMajorClassName(btClass != null ? btClass.getMajorDeviceClass() : -1);
        SdmHandler.gLogger.putt("########FoundBluetoothDevice. DeviceType =%s #########\n", strDeviceType);
        // try to get the name from the adapter when the discovered device has none
        if (strMAC != null && strName == null) {
            if (bluetoothAdapter != null) {
                // The adapter's device object for the same address can carry a name the system
                // already knows.
                strName = bluetoothAdapter.getRemoteDevice(strMAC).getName();
                if (strName != null && strName.length() > 0) {
                    SdmHandler.gLogger.putt("Oh eee! we have found name of device[%s]: %s\n", strMAC, strName);
                }
            }
        }
        long now = System.currentTimeMillis();
        if (strMAC != null && strMAC.length() > 0 && strName != null && strName.length() > 0) {
            // Counted before throttling, so repeated reports of one device each raise the count.
            foundCount++;
            SioDevice pairedDevice = pairedDevices.get(strMAC);
            if (pairedDevice != null) {
                // On the first sighting for this list entry, the discovery time is stored and the
                // paired list is re-sorted with it.
                if (pairedDevice.getNumFound() == 0) {
                    deviceAccessor.setDiscoverTime(pairedDevice, now);
                    deviceList.updateDiscoverTime(strMAC, now);
                    Collections.sort(pairedDevices, comparator);
                }
                pairedDevice.IncrementNumFound();
            }
            SioDeviceExt extInfo = extDevices.get(strMAC);
            if (extInfo == null) {
                if (pairedDevice != null) {
                    extDevices.add(new SioDeviceExt(pairedDevice, now));
                    SdmHandler.gLogger.putt("Update mPairedDeviceList with discovered device\n");
                } else {
                    extDevices.add(new SioDeviceExt(new SioDevice(bd.getName(), bd.getAddress(), "", -1, -1, true, nrssi), now));
                }
            } else {
                // skip repeated reports within 500 ms
                if (now < extInfo.lastSeen + 500) {
                    extInfo.lastSeen = now;
                    return;
                }
                extInfo.lastSeen = now;
            }
            if (pairedDevice != null) {
                SdmHandler.gLogger.putt("Device already in paired list: (%s)%s rssi:%d\n", strName, strMAC, nrssi);
                SioDevice dbDevice = deviceList.getDevice(strMAC);
                // -1 means the report carried no RSSI, so the stored value is kept.
                if (nrssi != -1) {
                    deviceAccessor.setRSSI(pairedDevice, nrssi);
                    if (dbDevice != null) {
                        deviceAccessor.setRSSI(dbDevice, nrssi);
                    }
                }
                if (dbDevice != null && (dbDevice.getDeviceName() == null || dbDevice.getDeviceName().length() == 0)) {
                    SdmHandler.gLogger.putt("DeviceList.Update device BleName[%s]: %s\n", strMAC, strName);
                    deviceAccessor.setBleName(dbDevice, strName);
                }
                int newType = UtilsSDM.isBLEDevice(bd);
                int oldType = pairedDevice.getDeviceType();
                // Names are compared only when the type changed; a rename alone does not update a
                // paired entry here.
                if (newType != oldType) {
                    SdmHandler.gLogger.putt("DeviceList.Update device type[%s]: %d -> %d\n", strMAC, oldType, newType);
                    deviceAccessor.setDeviceType(pairedDevice, newType);
                    if (dbDevice != null) {
                        deviceAccessor.setDeviceType(dbDevice, newType);
                    }
                    String newName = strName;
                    String oldName = pairedDevice.getDeviceName();
                    if (!newName.equals(oldName)) {
                        SdmHandler.gLogger.putt("DeviceList.Update device name[%s]: %s -> %s\n", strMAC, oldName, newName);
                        deviceAccessor.setDeviceName(pairedDevice, newName);
                        if (dbDevice != null) {
                            deviceAccessor.setDeviceName(dbDevice, newName);
                        }
                    }
                }
                // A paired device is never added to the new list; handling ends after the redraw.
                pairedAdapter.notifyDataSetChanged();
                return;
            }
            BluetoothClass btClassCurrent = bd.getBluetoothClass();
            int deviceClass;
            int majorDeviceClass;
            if (btClass != null) {
                majorDeviceClass = btClassCurrent.getMajorDeviceClass();
                deviceClass = btClassCurrent.getDeviceClass();
            } else {
                majorDeviceClass = -1;
                deviceClass = -1;
            }
            int deviceType = UtilsSDM.isBLEDevice(bd);
            // Device class 1344 is stored as type 11, which DeviceAdapter labels HID.
            // onDeviceItemClick checks the same class again at selection time.
            if (deviceClass == 1344) {
                deviceType = 11;
            }
            boolean fListChanged;
            // isDeviceDiscovered also fills in a missing name on an existing entry. A device the
            // filter rejects is recorded by address for the badge and is not listed.
            if (!isDeviceDiscovered(newDevices, strMAC, strName) && majorDeviceClass != 1024) {
                SdmHandler.gLogger.putt("Discovered device: (%s)%s DeviceType=%d [device class: %d]\n", strName, strMAC, deviceType, deviceClass);
                if (!isDeviceAllowedByFilter(strName, deviceType)) {
                    SdmHandler.gLogger.putt("--- Filter return ---\n");
                    addToFilterList(strMAC);
                    return;
                }
                SioDevice sioDevice = new SioDevice(bd.getName(), bd.getAddress(), "", deviceType, -1, true, nrssi);
                deviceAccessor.setDiscoverTime(sioDevice, now);
                newDevices.add(sioDevice);
                fListChanged = true;
            } else if (nrssi != -1) {
                SioDevice sioDevice = newDevices.get(strMAC);
                if (sioDevice != null) {
                    deviceAccessor.setDiscoverTime(sioDevice, now);
                    deviceAccessor.setRSSI(sioDevice, nrssi);
                    fListChanged = true;
                } else {
                    fListChanged = false;
                }
            } else {
                fListChanged = false;
            }
            if (fListChanged) {
                newDevicesAdapter.notifyDataSetChanged();
                newDevicesTitle.setText(String.format("%s [%d]", getResources().getString(R.string.title_other_devices_sdm), newDevices.size()));
            }
        } else {
            String name = strName == null ? "null" : strName;
            String mac = strMAC != null ? strMAC : "null";
            SdmHandler.gLogger.putt("***** DeviceListActivity:found device without Name or Address: Addr:%s  Name:%s  *****\n", mac, name);
        }
    }

    /**
     * Attaches the paired adapter, click listener and context menu to the current layout's list.
     * The empty view is added only for the first layout.
     */
    private void setupPairedList(boolean bInitEmptyView) {
        ListView pairedListView = (ListView) findViewById(R.id.paired_devices);

        pairedListView.setAdapter(pairedAdapter);
        pairedListView.setOnItemClickListener(pairedClickListener);
        if (bInitEmptyView) {
            ((ViewGroup) pairedListView.getParent()).addView(emptyView);
            pairedListView.setEmptyView(emptyView);
        }
        registerForContextMenu(pairedListView);

    }

    /**
     * Registers the context menu. When Bluetooth reports state 0 it asks to enable it; any other
     * state only refreshes the empty-list text, title and section visibility.
     */
    private void registerPairedContextMenu() {
        ListView pairedListView = (ListView) findViewById(R.id.paired_devices);

        registerForContextMenu(pairedListView);
        if (UtilsSDM.getBluetoothState(getApplicationContext()) == 0) {
            checkBluetoothEnabled();
        } else {
            showNoPairedState();
        }
    }

    /**
     * Derives a BLE type from the device name. The index of the first matching prefix in
     * ConstantsSdm.BlE_DEVICE_NAME_READ is taken first, but a name that also matches one of the
     * fixed prefixes below gets that value instead, whatever the loop found. Null, empty or
     * unmatched names return -1, which makes onDeviceItemClick ask the user.
     */
    public int detectDeviceType(String name) {
        int retType = -1;

        if (name != null && name.length() > 0) {
            int i;
            for (i = 0; i < ConstantsSdm.BlE_DEVICE_NAME_READ.length; ++i) {
                if (name.startsWith(ConstantsSdm.BlE_DEVICE_NAME_READ[i])) {
                    retType = i;
                    break;
                }
            }

            if (name.startsWith("OPN2006")) {

                retType = 5;
            } else if (name.startsWith("1862ULE") || name.startsWith("idChamp-1862") || name.startsWith("idC-1862")) {

                retType = 8;
            } else if (name.startsWith("EUB")) {

                retType = 16;
            } else if (name.startsWith("WiEx") || name.startsWith("PosiTector")) {

                retType = 20;
            } else if ((name.indexOf("BUL") == 0)) {
                retType = 1;
            } else if ((name.indexOf("BBN") == 0)) {
                retType = 0;
            }
        }
        return retType;
    }

    /**
     * The unpair screen returns through UNPAIR_REQUEST_CODE, which rebuilds the paired list.
     */
    private void startUnpairActivity() {
        Intent intent = new Intent(this, UnpairActivity.class);
        startActivityForResult(intent, UNPAIR_REQUEST_CODE);
    }

    /**
     * Sends the message through CallbacksSender with 3000 and also shows it in a local dialog
     * whose OK opens the Bluetooth settings dialog.
     */
    private void showHidModeDialog(String device) {
        String sMessage = String.format("%s is in HID (keyboard) mode.\nBluetooth stack on this device may need to be reset, please restart this device.", device);
        CallbacksSender.getInstance().onShowDialog(sMessage, 3000);
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle("HID mode");
        builder.setMessage(sMessage + "\n\nDo you want to clear Bluetooth cache?");
        builder.setPositiveButton("OK", (dialog, id) -> {
            showBluetoothSettingsDialog();
        });
        builder.setNegativeButton("Cancel", null);
        androidx.appcompat.app.AlertDialog dlg = builder.create();
        dlg.show();
    }

    /**
     * Returns true whenever the position lies within the paired list, even when removal is refused
     * for state 2 or 3 or the user later cancels. It returns false only for positions past the
     * end. On OK the device is removed from the paired list by position, from the new list by
     * address, and from the database.
     */
    boolean confirmRemoveDevice(int position) {
        if (position < pairedDevices.size()) {
            SioDevice device = pairedDevices.get(position);
            String strMAC = device.getDeviceAddr();
            String strName = device.getDeviceName();
            SioDevice dev = deviceList.getDevice(strMAC);
            // check for device connected or connecting before forget
            if (dev != null && (dev.getDeviceState() == 3 || dev.getDeviceState() == 2)) {
                ToastSdm.toastInfo(this, R.string.please_disc_dev_to_remove_it_from_list_sdm, Toast.LENGTH_LONG);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.remove_device_from_db_sdm);
                final String message = String.format(getString(R.string.forget_this_device_sdm), strName, strMAC);

                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.ok, (dialog, id) -> {
                    SdmHandler.gLogger.putt("DeviceListActivity. %s = %B\n", message, true);
                    String strAddr = device.getDeviceAddr();
                    pairedDevices.remove(position);
                    newDevices.remove(strAddr);
                    deviceList.deleteDevice(strAddr);
                    pairedAdapter.notifyDataSetChanged();
                    newDevicesAdapter.notifyDataSetChanged();
                    updateCounts();
                });
                builder.setNegativeButton(android.R.string.no, (dialog, id) -> {
                    SdmHandler.gLogger.putt("DeviceListActivity. %s = %B\n", message, false);
                });
                builder.show();
            }
            return true;
        }
        return false;
    }

    /**
     * Used only for log output.
     */
    private String getMajorClassName(int majorClassName) {
        String strDeviceType;
        switch (majorClassName) {
            case BluetoothClass.Device.Major.MISC:
                strDeviceType = "MISC";
                break;
            case BluetoothClass.Device.Major.COMPUTER:
                strDeviceType = "COMPUTER";
                break;
            case BluetoothClass.Device.Major.PHONE:
                strDeviceType = "PHONE";
                break;
            case BluetoothClass.Device.Major.NETWORKING:
                strDeviceType = "NETWORKING";
                break;
            case BluetoothClass.Device.Major.AUDIO_VIDEO:
                strDeviceType = "AUDIO_VIDEO";
                break;
            case BluetoothClass.Device.Major.PERIPHERAL:
                strDeviceType = "PERIPHERAL";
                break;
            case BluetoothClass.Device.Major.IMAGING:
                strDeviceType = "IMAGING";
                break;
            case BluetoothClass.Device.Major.WEARABLE:
                strDeviceType = "AUDIO_VIDEO";
                break;
            case BluetoothClass.Device.Major.TOY:
                strDeviceType = "TOY";
                break;
            case BluetoothClass.Device.Major.HEALTH:
                strDeviceType = "HEALTH";
                break;
            case BluetoothClass.Device.Major.UNCATEGORIZED:
                strDeviceType = "UNCATEGORIZED";
                break;
            default:
                strDeviceType = "unknown!";
                break;
        }
        return strDeviceType;
    }

    /**
     * Handles a row tap; type is 0 for the paired list and 1 for the new list. A running scan is
     * stopped first by calling doDiscovery2 in state 1. With reason > 0 the row is returned
     * without further checks. Otherwise the selection may end early as already active, be rejected
     * as HID, or wait for a BLE or USB type dialog that finishes the activity itself. The
     * remaining cases are marked active, written to the database and returned with RESULT_OK.
     */
    @SuppressWarnings("MissingPermission")
    public void onDeviceItemClick(AdapterView<?> adapter, View view, int position, long id, int type) {
        // stop discovery before selecting the device
        if (bluetoothAdapter != null && discoveryState == 1) {
            SdmHandler.gLogger.putt("Stop Discovering.\n");
            doDiscovery2();
        }

        // Get the device bt_info from the view
        SdmHandler.gLogger.putt("Device item click.\n");
        selectedDevice = (SioDevice) adapter.getItemAtPosition(position);

        Intent intent = new Intent();
        if (reason <= 0) {
            String strMAC = selectedDevice.getDeviceAddr();
            int deviceType = selectedDevice.getDeviceType();
            BluetoothDevice bluetoothDevice = null;
            // Only types 2, 1 and 11 (labelled BLE, SPP and HID in the rows) are looked up as
            // remote Bluetooth devices.
            if (deviceType == 2 || deviceType == 1 || deviceType == 11) {
                bluetoothDevice = UtilsSDM.getBluetoothAdapter(this).getRemoteDevice(strMAC);
            }

            // update stored bluetooth device type from the system
            if ((bluetoothDevice != null) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                int type_new = bluetoothDevice.getType();
                // BluetoothDevice.getType returns 0 for an unknown type, so the stored value is
                // kept in that case.
                if (type_new > 0) {
                    SdmHandler.gLogger.putt("DeviceListActivity.onItemClick_custom. UpdateBluetoth Device Type: %d->%d\n", selectedDevice.getBtDeviceType(), type_new);
                    deviceAccessor.setBtDeviceType(selectedDevice, type_new);
                }
            }

            // An address that is already active in the database is returned as it is, without type
            // prompts or database updates.
            if (deviceList.isDeviceActive(strMAC)) {
                ToastSdm.toastInfo(this, getResources().getString(R.string.device_is_already_in_list_sdm), Toast.LENGTH_SHORT);
                // Set result and finish this Activity
                intent.putExtra(extraDeviceAddress, selectedDevice.getDeviceAddr());
                intent.putExtra(extraDeviceName, selectedDevice.getDeviceName());
                intent.putExtra(extraReason, reason);
                setResult(Activity.RESULT_OK, intent);
                finish();
                return;
            }

            // USB rows get their serial number refreshed before the type dialog, under the same
            // API and permission rules as onFoundUSBDevice.
            if (selectedDevice.getDeviceType() == 4) {
                SdmHandler.gLogger.putt("Device onItemClick_custom USB\n");
                boolean hasPermission = true;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    UsbDevice usbDevice = selectedDevice.getUsbDevice();
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                        UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);
                        hasPermission = (manager != null && manager.hasPermission(usbDevice));
                    }
                    if (hasPermission) {
                        deviceAccessor.setDeviceSN(selectedDevice, usbDevice.getSerialNumber());
                    }
                }
            } else if (bluetoothDevice != null) {
                // detect HID mode via device class
                BluetoothClass bc = bluetoothDevice.getBluetoothClass();
                int deviceClass = -1;
                if (bc != null) {
                    deviceClass = bc.getDeviceClass();
                }
                SdmHandler.gLogger.putt("DeviceListActivity: BluetoothDeviceClass: %d\n", deviceClass);
                // Class 1344 blocks the selection and offers the HID dialog, unless the name
                // passes either of the two ScannerHandler name checks.
                if (deviceClass == 1344) {
                    boolean iTag = ScannerHandler.isDeviceITAG(bluetoothDevice.getName());
                    boolean scanfob2Di = ScannerHandler.isDeviceScanfob2Di(bluetoothDevice.getName());
                    if (!iTag && !scanfob2Di) {
                        ToastSdm.toastInfo(this, String.format(getString(R.string._is_in_hid_mode_please_change_bluetooth_mode_to_connect_to_sdm), bluetoothDevice.getName()), Toast.LENGTH_LONG);
                        showHidModeDialog(bluetoothDevice.getName());
                        return;
                    }
                }
            }
            // The BLE type is asked for only for BLE rows from the new list. Automatic detection
            // raises the need-BLE-name counter in the accessor and the database; the dialog does
            // so only when the choice changes the type.
            if (selectedDevice.getDeviceType() == 2 && type == 1) {
                int Type = detectDeviceType(selectedDevice.getDeviceName());
                if (Type == -1) {
                    chooseBleType(selectedDevice);
                    return;
                } else {
                    // Type is detected automatically
                    int curNum = deviceAccessor.getNeedBleName(selectedDevice);
                    curNum++;
                    deviceAccessor.setNeedBleName(selectedDevice, curNum);
                    deviceList.updateNeedToReadBleNameInDB(strMAC, curNum);
                    deviceAccessor.setBLEtype(selectedDevice, Type);
                }
            } else if (selectedDevice.getDeviceType() == 4) {
                showUsbTypeChoice(selectedDevice);
                return;
            }

            // Set before finish so the scan-finished callback does not restart discovery.
            finishing = true;
            SdmHandler.gLogger.putt("user selected device '%s' with MAC: %s\n", selectedDevice.getDeviceName(), selectedDevice.getDeviceAddr());
            saveFilterSettings();
            deviceAccessor.setActive(selectedDevice, true);
            if (null == deviceList.getDevice(strMAC)) {
                deviceList.addDevice(selectedDevice);
            } else {
                deviceList.updateDeviceMainValue(selectedDevice);
            }
        } else {
            SdmHandler.gLogger.putt("Device onItemClick_custom reason=%d\n", reason);
        }
        // Reached for reason > 0 and for selections that passed every check; the caller receives
        // address, name and reason.
        intent.putExtra(extraDeviceAddress, selectedDevice.getDeviceAddr());
        intent.putExtra(extraDeviceName, selectedDevice.getDeviceName());
        intent.putExtra(extraReason, reason);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    protected void showUsbTypeChoice(SioDevice device) {
        String title = getString(R.string.select_the_type_of_usb_device_sdm);
        showUsbChoice(title, ConstantsUSB.ASSIGNED_USB_DEVICE_NAMES, device);
    }

    protected void showDeviceTypeFilter() {
        String title = getString(R.string.device_type_filter_sdm);
        showMultiChoice(title, filterNames);
    }

    /**
     * Each mode change rebuilds the options menu, so onCreateOptionsMenu redraws the icon and
     * badge.
     */
    void setFilterMode(int mode) {
        filterMode = mode;
        // refresh filter icon in the menu
        invalidateOptionsMenu();
    }

    /**
     * Returns true when filtering is off. Otherwise the name and type are mapped to an index into
     * deviceFilterItems. BLE names (type 2) go through ScannerHandler name checks, and one SPP
     * name check covers type 1. Everything else goes through detectScannerType and mapScannerType.
     * The result is that entry's checked state; an index of -1 or one past the array is rejected.
     * Example: scanner type 0 maps to 45, the unknown-types entry, which is unchecked by default.
     */
    boolean isDeviceAllowedByFilter(String name, int type) {
        boolean retVal = true;
        if (filterEnabled) {
            int deviceType = -1;
            boolean[] filterItems = deviceFilterItems;
            int scannerType = -1;
            if (type == 2) {
                if (ScannerHandler.isDeviceSUH(name)) {
                    deviceType = 0;
                } else if (ScannerHandler.isDeviceSNF(name)) {
                    deviceType = 1;
                } else if (ScannerHandler.isDeviceRS4(name)) {
                    deviceType = 13;
                } else if (ScannerHandler.isDeviceRS3(name)) {
                    deviceType = 14;
                } else if (ScannerHandler.isDeviceEUA(name)) {
                    deviceType = 16;
                } else if (ScannerHandler.isDeviceEUB4(name)) {
                    deviceType = 17;
                } else if (ScannerHandler.isDeviceDB9(name)) {
                    // listed under the DB9 entry; RSA and BlueSnap RTS have their own (22, 23) below
                    deviceType = 18;
                } else if (ScannerHandler.isDeviceNF2(name)) {
                    deviceType = 20;
                } else if (ScannerHandler.isDeviceDX1(name)) {
                    deviceType = 21;
                } else if (ScannerHandler.isDeviceCfRu5103(name)) {
                    deviceType = 22;
                } else if (ScannerHandler.isDeviceBlueSnapRTS(name)) {
                    deviceType = 23;
                } else if (ScannerHandler.isDeviceITAG(name)) {
                    deviceType = 24;
                } else if (ScannerHandler.isDeviceCfRu5106(name)) {
                    deviceType = 36;
                } else if (ScannerHandler.isDeviceCfRu5109(name)) {
                    deviceType = 37;
                } else if (ScannerHandler.isDeviceCfRu5000(name)) {
                    deviceType = 38;
                } else if (ScannerHandler.isDeviceCfRu5102(name)) {
                    deviceType = 39;
                } else if (ScannerHandler.isDeviceCfRu5202(name)) {
                    deviceType = 40;
                } else if (ScannerHandler.isDeviceNF4(name)) {
                    deviceType = 41;
                }
            } else if ((type == 1) && ScannerHandler.isDeviceRS3_SPP(name)) {
                deviceType = 15;
            }

            if (deviceType == -1) {
                // The second argument tells detectScannerType whether the report had type 2.
                scannerType = ScannerHandler.detectScannerType(name, type == 2);
                deviceType = mapScannerType(scannerType);
            }

            if (deviceType >= 0) {
                retVal = (deviceType < filterItems.length) ? filterItems[deviceType] : false;
            } else {
                retVal = false; // "unknown" type
            }
            SdmHandler.gLogger.putt("CheckDeviceFilter.[%s] detectScannerType:%d ListType:%d result:%B\n", name, scannerType, deviceType, retVal);
        }
        return retVal;
    }

    /**
     * Records a filtered address once. Only a newly recorded address switches the icon to mode 2
     * and, if no restore is pending, starts a fresh delay timer; after 1.5 s the delay timer sets
     * the mode back to 1 or 0.
     */
    private void addToFilterList(String strMac) {
        int retVal = filterDeviceNames.indexOf(strMac);
        boolean needStartDelay = false;
        if (retVal == -1) {
            filterDeviceNames.add(strMac);
            SdmHandler.gLogger.putt("DeviceListActivity. Add device to filter(%d): %s\n", filterDeviceNames.size(), strMac);
            needStartDelay = true;
            updateFilterBadge();
        }
        // Start delay to show banner
        if (!delayedTaskPending && needStartDelay) {
            setFilterMode(2);
            delayTimer = new Timer();
            scheduleDelayedTask();
        }
    }

    /**
     * Restores the filter switch and mode, each entry's checked state and the scan-all flag.
     * Entries with no stored value default to checked for indices 0 to 10 and 12 to 17, and
     * unchecked for 11 and 18 to 45. deviceFilterItems must already be allocated.
     */
    private void loadFilterSettings(boolean needClearList) {
        Context context = getApplicationContext();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        filterEnabled = settings.getBoolean("enable_device_filter", false);
        if (filterEnabled) {
            filterMode = 1;
        } else {
            filterMode = 0;
        }

        setFilterMode(filterMode);
        int index;

        for (index = 0; index < deviceFilterItems.length; index++) {
            boolean defaultValue = false;

            // items 0..10 and 12..17 are checked by default
            if (index <= 10 || (index >= 12 && index <= 17)) {
                defaultValue = true;
            }
            deviceFilterItems[index] = settings.getBoolean(String.format("filter_item%d", index), defaultValue);
        }
        scanAll = settings.getBoolean("scan_all", false);
    }

    /**
     * Walks backwards so that removing index i does not shift entries still to be checked. Only
     * the new list is filtered; paired devices are never hidden by the filter.
     */
    void filterNewDevices() {
        SioDevice sioDevice;
        int count = newDevices.size();

        if (count > 0) {
            for (int i = count - 1; i >= 0; i--) {
                sioDevice = newDevices.get(i);
                String name = sioDevice.getDeviceName();
                boolean allow = isDeviceAllowedByFilter(name, sioDevice.getDeviceType());
                if (!allow) {
                    SdmHandler.gLogger.putt("ClearFilterDevice.Remove:%s\n", name);
                    newDevices.remove(i);
                }
            }
        }
        newDevicesAdapter.notifyDataSetChanged();
        newDevicesTitle.setText(String.format("%s (%d)", getResources().getString(R.string.title_other_devices_sdm), newDevices.size()));

    }

    /**
     * The order defines the filter indices used by isDeviceAllowedByFilter, mapScannerType, the
     * default-checked ranges and the stored filter_item keys. Inserting a label shifts all of
     * them, including saved preferences. Entry 45 is the catch-all for unknown types, and all 46
     * slots are filled.
     */
    void initDeviceNames() {
        filterNames[0] = ConstantsSdm.BlE_DEVICE_NAME[1];
        filterNames[1] = ConstantsSdm.BlE_DEVICE_NAME[0];
        filterNames[2] = "Scanfob\u00AE qid (aka qID-mini)";
        filterNames[3] = "Scanfob\u00AE 2006-LE";
        filterNames[4] = "Scanfob\u00AE 2006-SPP";
        filterNames[5] = "Scanfob\u00AE BB2 HF/Ni/UHF/Ui";
        filterNames[6] = "Scanfob\u00AE 4000i";
        filterNames[7] = "Scanfob\u00AE 2002i";
        filterNames[8] = "Scanfob\u00AE CS3070";
        filterNames[9] = "Scanfob\u00AE 3002i (OPN-3002i)";
        filterNames[10] = "idChamp\u00AE 1128";
        filterNames[11] = "idChamp\u00AE 1153";
        filterNames[12] = "idChamp\u00AE 1862";
        filterNames[13] = ConstantsSdm.BlE_DEVICE_NAME[6];
        filterNames[14] = ConstantsSdm.BlE_DEVICE_NAME[2];
        filterNames[15] = "idChamp\u00AE RS3 SPP";
        filterNames[16] = ConstantsSdm.BlE_DEVICE_NAME[5];
        filterNames[17] = ConstantsSdm.BlE_DEVICE_NAME[15];
        filterNames[18] = ConstantsSdm.BlE_DEVICE_NAME[3] + " or RTS or RSA";
        filterNames[19] = "Leica DISTO";
        filterNames[20] = "idChamp\u00AE NF2 BLE";
        filterNames[21] = "idChamp\u00AE DX1";
        filterNames[22] = "idChamp\u00AE Ultra-RSA";
        filterNames[23] = "BlueSnap BLE RTS";
        filterNames[24] = "iTag beacon";
        filterNames[25] = "BlueSnap GPS";
        filterNames[26] = "WiSnap bridge";
        filterNames[27] = "Remote BlueSnap bridge";
        filterNames[28] = "CHS7";
        filterNames[29] = "KDC200/KDC300";
        filterNames[30] = "Restock";
        filterNames[31] = "vWand";
        filterNames[32] = "IP30";
        filterNames[33] = "Digiweigh DWP 101";
        filterNames[34] = "Digiweigh DWP 102";
        filterNames[35] = "Prime Scales PS-IN101";
        filterNames[36] = "idChamp\u00AE IDC-U5106";
        filterNames[37] = "idChamp\u00AE IDC-U5109";
        filterNames[38] = "idChamp\u00AE IDC-U5000";
        filterNames[39] = "idChamp\u00AE IDC-U5102";
        filterNames[40] = "idChamp\u00AE IDC-U5202";
        filterNames[41] = "idChamp\u00AE NF4";
        filterNames[42] = "EziWeight Scales";
        filterNames[43] = "PosiTector";
        filterNames[44] = "Scanfob\u00AE PX-20";
        filterNames[45] = "Show unknown device types";
    }

    /**
     * Passes the address and state of connection-state broadcasts to onConnectionStateChanged;
     * other actions are ignored.
     */
    class SdmBcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.garrobex.serialdevicemanager.action.SDM_MESSAGE_CONNECTION_STATE")) {
                String strMAC = intent.getStringExtra("com.garrobex.serialdevicemanager.EXTRA_ADDRESS");
                int state = intent.getIntExtra("com.garrobex.serialdevicemanager.EXTRA_STATE", 0);
                onConnectionStateChanged(strMAC, state);
            }
        }
    }

    /**
     * Only redraws the paired list, so DeviceAdapter picks up the new state from the database
     * entry, for example the red colour for state 3.
     */
    private void onConnectionStateChanged(String strAddress, int state) {
        pairedAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the BLE type dialog with a copy of the type names and the device's current BLE type
     * preselected.
     */
    protected void chooseBleType(SioDevice device) {
        int type = device.getBLEtype();
        String[] names = new String[ConstantsSdm.BlE_DEVICE_NAME.length];
        System.arraycopy(ConstantsSdm.BlE_DEVICE_NAME, 0, names, 0, ConstantsSdm.BlE_DEVICE_NAME.length);
        showBleTypeChoice(getString(R.string.select_the_type_of_ble_device_sdm), names, type, device);
    }

    /**
     * The list preselects currentTypeInDb + 1, or nothing when it is -1. OK converts the position
     * back: a position other than the preselection counts as an update, and a position above the
     * stored type is lowered by one. Example with stored type 2: item 3 is preselected, and OK
     * without a tap stores 2 unchanged; tapping item 5 stores 4 and raises the need-BLE-name
     * counter. With stored type -1 the tapped position is stored as is. Either way the device is
     * activated, written to the database and returned.
     */
    private void showBleTypeChoice(String title, String[] items, final int currentTypeInDb, SioDevice device) {
        String[] chs = new String[items.length];
        int myITem = currentTypeInDb;
        if (myITem >= 0) {
            myITem++;
        }
        singleChoiceIndex = myITem;

        for (int i = 0; i < chs.length; ++i) {
            chs[i] = items[i];
        }
        SdmHandler.gLogger.putt("doshowchoice has %d records\n", items.length);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            SdmHandler.gLogger.putt("doshowchoice OK\n");
            boolean updated = false;

            if ((((singleChoiceIndex - 1) != currentTypeInDb) && singleChoiceIndex != -1) || currentTypeInDb == -1) {
                updated = true;
                if (((singleChoiceIndex) > currentTypeInDb) && (currentTypeInDb != -1)) {
                    singleChoiceIndex = singleChoiceIndex - 1;
                }
            } else {
                singleChoiceIndex = currentTypeInDb;
            }

            if (updated) {
                int curNum = deviceAccessor.getNeedBleName(selectedDevice);
                curNum++;
                deviceAccessor.setNeedBleName(selectedDevice, curNum);
                deviceList.updateNeedToReadBleNameInDB(selectedDevice.getDeviceAddr(), curNum);
            }
            // The BLE type is written even when it is unchanged.
            deviceAccessor.setBLEtype(selectedDevice, singleChoiceIndex);
            saveFilterSettings();
            deviceAccessor.setActive(selectedDevice, true);
            String mac = selectedDevice.getDeviceAddr();
            if (null == deviceList.getDevice(mac)) {
                deviceList.addDevice(selectedDevice);
            } else {
                deviceList.updateDeviceMainValue(selectedDevice);
            }
            Intent intent = new Intent();
            intent.putExtra(extraDeviceAddress, selectedDevice.getDeviceAddr());
            intent.putExtra(extraDeviceName, selectedDevice.getDeviceName());
            intent.putExtra(extraReason, reason);
            setResult(Activity.RESULT_OK, intent);
            finish();
        });
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> SdmHandler.gLogger.putt("doshowchoice Cancel\n"));
        try {
            builder.setTitle(new String(title.getBytes(StandardCharsets.UTF_8), "UTF8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        builder.setSingleChoiceItems(chs, myITem, (dialog, which) -> {
            SdmHandler.gLogger.putt("user BLE type: %s\n", ConstantsSdm.BlE_DEVICE_NAME[which]);
            singleChoiceIndex = which;
        });

        AlertDialog dlg = builder.create();
        dlg.show();
    }

    /**
     * Lists ConstantsUSB.ASSIGNED_USB_DEVICE_NAMES with the first entry preselected. On OK the
     * device keeps its previous name as its BLE name, is renamed to the chosen type label,
     * activated, added to or updated in the database and returned.
     */
    private void showUsbChoice(String title, final String[] items, final SioDevice device) {
        String[] chs = items.clone();

        SdmHandler.gLogger.putt("doshowchoice USB has %d records\n", items.length);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            SdmHandler.gLogger.putt("USB doshowchoice OK\n");
            finishing = true;
            saveFilterSettings();
            deviceAccessor.setActive(selectedDevice, true);
            deviceAccessor.setBleName(device, device.getDeviceName());
            deviceAccessor.setDeviceName(device, items[usbChoiceIndex]);
            String mac = device.getDeviceAddr();
            if (null == deviceList.getDevice(mac)) {
                deviceList.addDevice(device);
            } else {
                deviceList.updateDeviceMainValue(device);
            }
            Intent intent = new Intent();
            intent.putExtra(extraDeviceAddress, selectedDevice.getDeviceAddr());
            intent.putExtra(extraDeviceName, selectedDevice.getDeviceName());
            intent.putExtra(extraReason, reason);
            setResult(Activity.RESULT_OK, intent);
            finish();
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SdmHandler.gLogger.putt("USB doshowchoice Cancel\n");
            }
        });
        builder.setTitle(new String(title.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8));
        builder.setSingleChoiceItems(chs, 0, (dialog, which) -> {
            SdmHandler.gLogger.putt("user USB type: %s\n", items[which]);
            usbChoiceIndex = which;
        });
        AlertDialog dlg = builder.create();
        dlg.show();
    }


    /**
     * Linear search by address in devList. On a match, a missing stored name is filled in from
     * name. Returns true for any match, and false for a null or empty address, a null list, no
     * match, or any exception during the search.
     */
    boolean isDeviceDiscovered(ArrayList<SioDevice> devList, String mac, String name) {
        SioDevice devInfo;
        SdmHandler.gLogger.putt("isDeviceDiscovered. strMAC:%s Name:%s\n", mac, name);
        if (mac != null && mac.length() >= 1 && devList != null) {
            try {
                for (int i = 0; i < devList.size(); i++) {
                    if (devList.get(i).getDeviceAddr().contentEquals(mac)) {
                        if (name != null && name.length() != 0) {
                            String old_name = devList.get(i).getDeviceName();

                            if (old_name == null || old_name.length() == 0) {

                                SdmHandler.gLogger.putt("isDeviceDiscovered. Update device name:%s\n", name);
                                devInfo = devList.get(i);

                                deviceAccessor.setDeviceName(devInfo, name);

                                devList.set(i, devInfo);
                            }
                        }
                        return true;
                    }
                }
                return false;
            } catch (Exception e) {
                SdmHandler.gLogger.putt("isDeviceDiscovered. Exception:%s\n", e.getMessage());
                return false;
            }
        }
        return false;
    }

    /**
     * The listener writes straight into deviceFilterItems, the same array the dialog uses for its
     * initial ticks. Changes therefore take effect at once and are not undone by dismissing the
     * dialog. OK re-filters the new list when the list view's checked-position array is not empty.
     */
    private void showMultiChoice(String title, final String[] items) {
        String[] chs = items.clone();

        SdmHandler.gLogger.putt("doShowMultiChoice has %d records\n", items.length);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle(new String(title.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8));

        DialogInterface.OnMultiChoiceClickListener multiChoiceListener = (dialog, which, isChecked) -> {
            if (isChecked) {  // If the user checked the item, mark it as selected
                deviceFilterItems[which] = true;
            } else if (deviceFilterItems[which]) {  // Else, if the item is selected, clear it
                deviceFilterItems[which] = false;
            }
        };
        builder.setMultiChoiceItems(chs, deviceFilterItems, multiChoiceListener);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            AlertDialog dlg = (AlertDialog) dialog;
            SparseBooleanArray positions = dlg.getListView().getCheckedItemPositions();
            if (positions.size() > 0) {
                filterNewDevices();
            }
        });
        builder.setCancelable(true);
        multiChoiceDialog = builder.create();
        multiChoiceDialog.show();
    }

    // maps a ScannerHandler scanner type to an index in filterNames
    int mapScannerType(int deviceType) {
        // Scanner types with no case, such as 4, 5 or 9, return -1, which isDeviceAllowedByFilter
        // rejects. Types 6 and 7 share entry 5.
        int retVal = -1;
        switch (deviceType) {
            case 0:
                retVal = 45;
                break;
            case 1:
                retVal = 29;
                break;
            case 2:
                retVal = 30;
                break;
            case 3:
                retVal = 4;
                break;
            case 6:
            case 7:
                retVal = 5;
                break;
            case 8:
                retVal = 32;
                break;
            case 10:
                retVal = 33;
                break;
            case 11:
                retVal = 34;
                break;
            case 12:
                retVal = 35;
                break;
            case 15:
                retVal = 28;
                break;
            case 16:
                retVal = 9;
                break;
            case 17:
                retVal = 10;
                break;
            case 18:
                retVal = 11;
                break;
            case 19:
                retVal = 31;
                break;
            case 20:
                retVal = 2;
                break;
            case 21:
                retVal = 3;
                break;
            case 22:
                retVal = 12;
                break;
            case 25:
                retVal = 8;
                break;
            case 26:
                retVal = 6;
                break;
            case 27:
                retVal = 7;
                break;
            case 29:
                retVal = 19;
                break;
            case 30:
                retVal = 25;
                break;
            case 37:
                retVal = 41;
                break;
            case 39:
                retVal = 42;
                break;
            case 40:
                retVal = 43;
                break;
            case 41:
                retVal = 44;
                break;
            case 100:
                retVal = 26;
                break;
            case 101:
                retVal = 27;
                break;
            case 103:
                retVal = 36;
                break;
            case 105:
                retVal = 37;
                break;
            case 106:
                retVal = 38;
                break;
            case 107:
                retVal = 39;
                break;
            case 108:
                retVal = 40;
                break;
        }
        return retVal;
    }

    /**
     * Caches a row's views in the row tag, so recycled rows skip the findViewById lookups.
     */
    static class ViewHolderDL {
        TextView nameView;
        TextView addressView;
        TextView typeView;
        TextView rssiView;
        TextView serialView;
    }

    /**
     * Draws one device row. mode 0 (paired list) and mode 1 (new list) differ in their highlight
     * rules.
     */
    class DeviceAdapter extends ArrayAdapter<SioDevice> {
        SearchableList<SioDevice> items;
        Activity activity;
        int mode;

        DeviceAdapter(Activity activity, SearchableList<SioDevice> deviceList, int modeVal) {
            super(activity, R.layout.device_field_sdm, deviceList);
            items = deviceList;
            this.activity = activity;
            this.mode = modeVal;
        }

        @Override
        @SuppressLint("SetTextI18n")
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView;
            ViewHolderDL holder;

            if (convertView == null) {
                LayoutInflater inflater = activity.getLayoutInflater();

                holder = new ViewHolderDL();
                rowView = inflater.inflate(R.layout.device_field_sdm, null);

                holder.nameView = (TextView) rowView.findViewById(R.id.device_name);
                holder.addressView = (TextView) rowView.findViewById(R.id.device_addr);
                holder.typeView = (TextView) rowView.findViewById(R.id.device_type);
                holder.rssiView = (TextView) rowView.findViewById(R.id.device_rssi);
                holder.serialView = (TextView) rowView.findViewById(R.id.device_sn);
                rowView.setTag(holder);
            } else {
                rowView = convertView;
                holder = (ViewHolderDL) rowView.getTag();
            }
            SioDevice newDevice = items.get(position);
            String strMAC = newDevice.getDeviceAddr();
            SioDevice oldDevice = deviceList.getDevice(strMAC);
            SioDevice device;
            if (oldDevice != null) {
                device = oldDevice;
            } else {
                device = newDevice;
            }
            String strName = device.getDeviceName();
            String strSN = device.getDeviceSN();
            boolean isActive = deviceAccessor.getActive(device);
            int deviceState = device.getDeviceState();
            int type = device.getDeviceType();
            int rssi = device.getRSSI();
            if (type == 2) {
                holder.typeView.setText(R.string.ble_sdm);
            } else if (type == 1) {
                holder.typeView.setText(R.string.spp_sdm);
            } else if (type == 11) {
                holder.typeView.setText(R.string.hid_sdm);
            } else if (type == 4) {
                holder.typeView.setText(R.string.usb_sdm);
            } else if (type == 5) {
                holder.typeView.setText(R.string.llrp_sdm);
            } else {
                holder.typeView.setText("");
            }
            if (rssi != -1) {
                holder.rssiView.setText(String.format(DeviceListActivity.this.getString(R.string.rssi__db_sdm), rssi));
            }
            if (strName == null) {
                strName = DeviceListActivity.this.getResources().getString(R.string.name_not_detected_sdm);
                holder.nameView.setText(strName);
            } else {
                holder.nameView.setText(strName);
            }
            holder.addressView.setText(strMAC);
            boolean btEnabled = UtilsSDM.getBluetoothState(DeviceListActivity.this) > 0;

            SioDeviceExt extInfo = extDevices.get(strMAC);
            if (strMAC != null) {
                if (this.mode == 0) {
                    if (extInfo != null && btEnabled && System.currentTimeMillis() < (extInfo.lastSeen + 7000)) {
                        holder.nameView.setTextColor(Color.GREEN);
                        holder.typeView.setTextColor(Color.GREEN);
                    }
                    if (isActive) {
                        holder.nameView.setTypeface(null, Typeface.BOLD);
                        holder.typeView.setTypeface(null, Typeface.BOLD);
                    }
                    if (deviceState == 3 && btEnabled) {
                        holder.nameView.setTextColor(Color.RED);
                        holder.typeView.setTextColor(Color.RED);
                    }
                } else if (this.mode == 1) {
                    if (extInfo != null && btEnabled && System.currentTimeMillis() < (extInfo.lastSeen + 5000)) {
                        holder.nameView.setTextColor(Color.GREEN);
                        holder.typeView.setTextColor(Color.GREEN);
                    }
                }
                if (strMAC.contentEquals(blueSnapRemoteAddress)) {
                    holder.nameView.setTextColor(Color.BLUE);
                    holder.typeView.setTextColor(Color.BLUE);
                }
                holder.addressView.setText(strMAC);
            } else {
                holder.addressView.setText(DeviceListActivity.this.getResources().getString(R.string.address_not_detected_sdm));
            }
            if (strSN != null) {
                holder.serialView.setText(strSN);
            } else {
                holder.serialView.setText("");
            }
            holder.serialView.setText(items.get(position).getDeviceSN());
            return rowView;
        }
    }

    /**
     * Pairs a device with the time it was last reported in the current scan.
     * handleFoundBluetoothDevice updates lastSeen, and DeviceAdapter compares it with the
     * highlight windows.
     */
    class SioDeviceExt {
        public SioDevice device;
        public long lastSeen;

        SioDeviceExt(SioDevice stdi, long tm) {
            device = stdi;
            lastSeen = tm;
        }


        /**
         * Returns the device address, or an empty string.
         */
        @Override
        public String toString() {
            if (device != null) {
                return device.getDeviceAddr();
            }
            return "";
        }
    }
}
