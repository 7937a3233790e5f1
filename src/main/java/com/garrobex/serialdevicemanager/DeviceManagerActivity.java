/*
 * Runs the device manager screen. It shows the sorted list of active devices, up to two built-in
 * reader rows, and menu actions that add a device from a device list, a QR code, an NFC tag or an
 * LLRP network search. Most work is handed to shared singletons (SdmHandler, DeviceHandler,
 * DeviceListSingleton, SioLLRP), and the activity reacts to their local broadcasts through
 * SdmBcastReceiver and llrpReceiver by refreshing the list, progress dialogs and battery labels.
 * Child screens are started through one resultLauncher with a callback per call, and built-in
 * reader settings travel both ways through default SharedPreferences. Once a device picked here
 * reports state 3, a draggable overlay counts down and broadcasts a done message, which the
 * receiver turns into closing the activity.
 */
package com.garrobex.serialdevicemanager;

import static com.garrobex.serialdevicemanager.devicemanager.SdmHandler.gLogger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.garrobex.loggerlib.Logger;
import com.garrobex.scanners.ScannerHandler;
import com.garrobex.serialdevicemanager.bluetoothspp.DeviceHandler;
import com.garrobex.serialdevicemanager.builtinreaders.BuiltInReader;
import com.garrobex.serialdevicemanager.builtinreaders.BuiltInReaderManager;
import com.garrobex.serialdevicemanager.devicemanager.BlueSnapSetup;
import com.garrobex.serialdevicemanager.devicemanager.BuiltInScannerSettings;
import com.garrobex.serialdevicemanager.devicemanager.CallbacksSender;
import com.garrobex.serialdevicemanager.devicemanager.ConnectionComparator;
import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;
import com.garrobex.serialdevicemanager.devicemanager.ScannerCommonParams;
import com.garrobex.serialdevicemanager.devicemanager.SdmCommonParams;
import com.garrobex.serialdevicemanager.devicemanager.SdmError;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.llrp.LLRP_OCTANE_TYPE;
import com.garrobex.serialdevicemanager.llrp.LLRP_TYPE;
import com.garrobex.serialdevicemanager.llrp.LlrpParams;
import com.garrobex.serialdevicemanager.settings.CommonSettingsActivitySDM;
import com.garrobex.serialdevicemanager.settings.CommonSettingsFragmentSDM;
import com.garrobex.serialdevicemanager.settings.ITagSettingActivitySDM;
import com.garrobex.serialdevicemanager.utilssio.BetterActivityResult;
import com.garrobex.serialdevicemanager.utilssio.SearchableList;
import com.garrobex.serialdevicemanager.utilssio.ToastSdm;
import com.garrobex.serialdevicemanager.utilssio.UtilsSDM;
import com.garrobex.serialmagic.gears.MainBroadcastActivity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceManagerActivity extends
        MainBroadcastActivity implements
        ActiveDeviceAdapter.DeviceManagerInterface {

    /**
     * Static handle to the live screen. It is set in onCreate, cleared in onDestroy and restored
     * by SdmBcastReceiver if found null, so static callers can reach the current activity between
     * those points.
     */
    public static DeviceManagerActivity instance;
    /**
     * Wraps activeDevices; every refresh path refills that list, re-sorts it and then calls
     * notifyDataSetChanged on this adapter.
     */
    public ArrayAdapter<SioDevice> deviceAdapter;
    ListView deviceListView;
    DeviceListSingleton deviceList;
    DeviceHandler deviceHandler;
    /**
     * The same list object is kept for the whole life of the adapter and only refilled in place by
     * FillActiveList, so the adapter always sees the current contents without being recreated.
     */
    private SearchableList<SioDevice> activeDevices;
    public FloatingWindow floatingWindow;
    SdmCommonParams commonParams;
    /**
     * Set true in onResume and cleared only in onDestroy, so it stays true while the activity is
     * merely paused; isActivityResumed reports it.
     */
    static boolean resumed;
    /**
     * Cleared in onPause and onDestroy; startIdleTimer and its tick both check it, so no "Stay"
     * overlay is created while the screen is hidden.
     */
    static boolean visible;
    /**
     * Static and checked before any "Another" overlay is opened; while it is showing,
     * setConnectionState defers the overlay via pendingAnother instead.
     */
    public static AlertDialog anotherDialog;
    /**
     * Holds the device address only while the user is asked to enable Bluetooth; setConnected
     * clears it and sets it again after launching the enable request, and
     * enableBluetoothAndConnect reads it back.
     */
    String connectingAddress = "";
    /**
     * True while showWarningDialog's dialog is up; setConnectionState uses it to postpone the
     * "Another" overlay rather than stack it over the warning.
     */
    boolean dialogShowing = false;
    /**
     * Records that an "Another" overlay was due while a dialog blocked it; each way the warning
     * dialog ends clears this first and then shows the overlay, so it appears once.
     */
    boolean pendingAnother = false;
    /**
     * Progress dialog identifiers carried in the MSG_PROGRESS broadcast's EXTRA_ID;
     * updateProgressDialog maps 0, 2 and 3 to the connect, search and wait dialogs.
     */
    public static final int PROGRESS_DIALOG_CONNECT = 0;
    public static final int PROGRESS_DIALOG_WAIT_RECONNECT = 3;
    public static final int PROGRESS_DIALOG_SEARCH = 2;
    /**
     * Actions carried in EXTRA_TYPE of MSG_PROGRESS; they are a separate axis from the dialog ids
     * above even though both sets start at 0.
     */
    public static final int PROGRESS_SHOW = 0;
    public static final int PROGRESS_UPDATE = 1;
    public static final int PROGRESS_HIDE = 2;
    ProgressDialog searchProgress;
    ProgressDialog connectProgress ;
    ProgressDialog waitProgress;
    TextView connectTitle;
    TextView searchTitle;
    TextView waitTitle;
    /**
     * These four arrays are allocated with length 2 in onCreate and indexed by built-in reader
     * position, so at most two reader rows can be driven.
     */
    RelativeLayout[] builtInLayouts;
    ImageView[] connectButtons;
    ImageView[] settingsButtons;
    TextView[] builtInNameViews;
    /**
     * Filled with 0 and 1 in onCreate; each listener copies its row's value into its own
     * readerIndex field when it is created.
     */
    int[] readerIndexes;
    Menu optionsMenu = null;
    BuiltInReaderManager builtInReaderManager;
    SearchableList<BuiltInScannerSettings> builtInScanners;
    SdmHandler sdmHandler;
    BlueSnapSetup blueSnapSetup;
    /**
     * Address of the device whose settings screen was opened last; used to report
     * settingsOpened(false) when the result carries no address of its own.
     */
    String lastSettingsAddress = "";
    SdmBcastReceiver bcastReceiver = null;

    /**
     * Created while the activity is constructed; every launch in this class reuses this one
     * launcher and passes its own lambda to handle that screen's result.
     */
    protected final BetterActivityResult<Intent, ActivityResult> resultLauncher = BetterActivityResult.registerActivityForResult(this);

    /**
     * Opens the device picker with reason 0; its result goes through onDeviceListResult, where a
     * reason of 0 means "connect an existing device".
     */
    private void openDeviceList() {
        Intent intent = new Intent(this, DeviceListActivity.class);
        intent.putExtra(DeviceListActivity.extraReason,0);
        resultLauncher.launch(intent,result -> {onDeviceListResult(result);});

        // The overlay is closed once the picker is launched, so it does not float over the picker
        // screen.
        if (floatingWindow != null) {
            floatingWindow.close();
        }
    }

    /**
     * Reads a Bluetooth address from an NFC tag via NFCBLEConnect and hands it to connectBLE after
     * normalising its format.
     */
    private void openNfcConnect() {
        Intent intent = new Intent(this, NFCBLEConnect.class);
        resultLauncher.launch(intent,result -> {
            int resultCode = result.getResultCode();
            Intent data = result.getData();
            gLogger.putt("DeviceManagerActivity.onActivityResult - REQUEST_NFC_CONNECT\n");
            if (resultCode == Activity.RESULT_OK) {
                // A missing extra becomes an empty string, which fails both length checks below
                // and ends in the format toast.
                String REQUEST_NFC_result = data.getStringExtra("NFC_RESULT");
                if (REQUEST_NFC_result == null) {
                    REQUEST_NFC_result = "";
                }
                gLogger.putt("have NFC scan: %s\n", REQUEST_NFC_result);
                StringBuilder strConnectExt = new StringBuilder();
                // Twelve bare hex digits are split into pairs. For example "AABBCCDDEEFF" appends
                // "AA:", "BB:", "CC:", "DD:" and "EE:" for i = 0 to 8, then "FF", giving
                // "AA:BB:CC:DD:EE:FF".
                if (REQUEST_NFC_result.length() == 12) {
                    // add ":" delimiters
                    for (int i = 0; i < 10; i += 2) {
                        strConnectExt.append(REQUEST_NFC_result.substring(i, i + 2)).append(":");
                    }
                    strConnectExt.append(REQUEST_NFC_result.substring(10, 12));
                } else if (REQUEST_NFC_result.length() == 17) {
                    // A 17-character value is taken as already colon-separated and passed on as it
                    // stands, without further checks on this path.
                    strConnectExt = new StringBuilder(REQUEST_NFC_result);
                } else {
                    // Any other length stops here with a toast, so connectBLE is never reached.
                    ToastSdm.toastInfo(this,
                           "Please use NFC data like\n'AABBCCDDEEFF' or 'AA:BB:CC:DD:EE:FF'", Toast.LENGTH_LONG);
                    return;
                }
                sdmHandler.connectBLE(strConnectExt.toString());
            } else if (resultCode == Activity.RESULT_CANCELED) {
                gLogger.putt("NFC scan canceled\n");
            }

        });
    }

    private void openNfcSetup() {
        Intent intent = new Intent(this, NFCBLEConnectSetup.class);
        startActivity(intent);
    }

    /**
     * Binds the two built-in reader rows from the layout and, for each reader that
     * builtInReaderManager reports present, wires its connect and settings buttons, shows the row
     * and sets its name. Rows beyond the reported count keep their layout visibility and get no
     * listeners.
     */
    private void initBuiltInReaderViews() {

        if (builtInReaderManager != null) {
            int iConnectedReader, i;
            // The loop below indexes the length-2 arrays with this count, so the manager must
            // report no more than two readers.
            iConnectedReader = builtInReaderManager.CountBuildInReaderPresent();
            gLogger.putt("DeviceManagerActivity.initBuiltInReaderViews, count readers: %d\n", iConnectedReader);
            i = 0;
            builtInLayouts[i] = findViewById(R.id.build_in_readers);
            connectButtons[i] = findViewById(R.id.btnConnectDisconnect);
            settingsButtons[i] = findViewById(R.id.btnSettings);
            builtInNameViews[i] = findViewById(R.id.device_type_name);

            // Both rows get the disconnect icon before the count is checked, so the second row is
            // set up visually even when only one reader is present.
            connectButtons[i].setImageResource(R.drawable.ic_menu_disconnect_vector);

            i = 1;
            builtInLayouts[i] = findViewById(R.id.build_in_readers2);
            connectButtons[i] = findViewById(R.id.btnConnectDisconnect2);
            settingsButtons[i] = findViewById(R.id.btnSettings2);
            builtInNameViews[i]= findViewById(R.id.device_type_name2);

            connectButtons[i].setImageResource(R.drawable.ic_menu_disconnect_vector);

            // strN is the row index as text, used as the suffix of every preference key written
            // for that row, for example "builtin_type0" or "pref_buildin_reader_power1".
            for (i = 0; i < iConnectedReader;i++) {
                final String strN = String.valueOf(i);

                final int finali = i;
                connectButtons[i].setOnClickListener(new View.OnClickListener() {
                    // Captured when the listener is built, so each button keeps its own row index
                    // even though the loop variable keeps changing.
                    final int readerIndex = readerIndexes[finali];

                    @Override
                    public void onClick(View v) {
                        if (floatingWindow != null) {
                            floatingWindow.close();
                        }
                        // Both the click and long click close the overlay first, so it does not
                        // stay over the screen while the scan runs.
                        gLogger.putt("builtInConnectBtn.OnClick[%d]\n", readerIndex);
                        sdmHandler.sendScanCommandBuiltIn(builtInReaderManager.getBuiltInReaderType(0));
                    }
                });

                connectButtons[i].setOnLongClickListener(new View.OnLongClickListener() {
                    final int readerIndex = readerIndexes[finali];

                    @Override
                    public boolean onLongClick (View v) {
                        if (floatingWindow != null) {
                            floatingWindow.close();
                        }
                        gLogger.putt("builtInConnectBtn.OnLongClick[%d]\n", readerIndex);
                        sdmHandler.sendScanCommandBuiltIn(builtInReaderManager.getBuiltInReaderType(1));
                        return true;
                    }
                });


                settingsButtons[i].setOnClickListener(new View.OnClickListener() {
                    final int readerIndex = readerIndexes[finali];

                    @Override
                    public void onClick(View v) {
                    if (floatingWindow != null) {
                        floatingWindow.close();
                    }

                    // Copies the reader's current values into default SharedPreferences under keys
                    // suffixed with the row index; BuildInReaderSettingsActivity edits them there,
                    // and onBuiltInSettingsResult reads the same keys back.
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putInt("builtin_type"+strN,builtInReaderManager.getBuiltInReaderType(readerIndex));
                    editor.putInt("pref_buildin_reader_power"+strN,builtInReaderManager.getPower(readerIndex));
                    gLogger.putt("initBuiltInReaderViews.strN=%s iloc=%d BuiltInReaderType=%d power=%d\n",strN,readerIndex,
                            builtInReaderManager.getBuiltInReaderType(readerIndex),
                            builtInReaderManager.getPower(readerIndex)
                            );
                    editor.putBoolean("pref_buildin_constant_read_mode"+strN,builtInReaderManager.getConstantRead(readerIndex));
                    // The trigger key code is stored as text, converted by
                    // BuiltInScannerSettings.IntKeyToStringKey, so the settings screen works with
                    // a string value.
                    String strTriggerScanKey = BuiltInScannerSettings.IntKeyToStringKey(DeviceManagerActivity.this,builtInReaderManager.getTriggerScanKeyCode(readerIndex));
                    editor.putString("pref_trigger_scan_key_sdm"+strN,strTriggerScanKey);
                    editor.putString("pref_buildin_region" + strN, builtInReaderManager.getRegion(readerIndex));
                    editor.putString("pref_buildin_temperature" + strN, builtInReaderManager.getTemperature(readerIndex));

                    editor.putString("pref_buildin_firmware" + strN, builtInReaderManager.getFirmwareVersion(readerIndex));
                    gLogger.putt("builtInSettings.OnClick[%d]  constant_read_mode=%B TriggerScanKeyCode=%s \n", readerIndex, builtInReaderManager.getConstantRead(readerIndex), strTriggerScanKey);

                    // commit() writes synchronously, so the values are already stored when the
                    // settings activity starts and reads them.
                    editor.commit();

                    Intent intent = new Intent(DeviceManagerActivity.this, BuildInReaderSettingsActivity.class);
                    // The row index travels with the intent and is expected back as
                    // "scanner_index" in the result, which onBuiltInSettingsResult uses to pick
                    // the preference keys.
                    intent.putExtra("scanner_index",readerIndex);
                    resultLauncher.launch(intent,result -> {
                        // Only RESULT_OK applies settings; cancelling the settings screen leaves
                        // the reader untouched.
                        if (result.getResultCode() == Activity.RESULT_OK){
                            Intent data = result.getData();
                            onBuiltInSettingsResult(data);
                        }});

                }});
                builtInLayouts[i].setVisibility(View.VISIBLE);
                int iBultInType = builtInReaderManager.getBuiltInReaderType(i);
                // The label comes from the reader type, not from the row index, so the same row
                // can show different names on different devices.
                builtInNameViews[i].setText(BuiltInReader.builtInTypeToName(this, iBultInType));
                // The reader type decides whether the settings button is shown: types 0, 1, 8, 10,
                // 12, 13, 15 and 17 hide it, and types 2 to 7, 9, 11, 14, 16 and 18 show it.
                switch (iBultInType) {
                    case 0:
                    case 1:
                    case 8:
                    case 10:
                    case 12:
                    case 13:
                    case 15:
                    case 17:
                        settingsButtons[i].setVisibility(View.GONE);
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 9:
                    case 11:
                    case 14:
                    case 16:
                    case 18:
                        settingsButtons[i].setVisibility(View.VISIBLE);
                        break;
                    // Any other type leaves the button's visibility as the layout defined it.
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Creates a fresh activeDevices list, fills it from deviceList and binds it through an
     * ActiveDeviceAdapter that calls back into this activity through DeviceManagerInterface.
     */
    private void initDeviceList() {
        activeDevices = new SearchableList<>();
        deviceList.FillActiveList(activeDevices);

        ActiveDeviceAdapter adapter = new ActiveDeviceAdapter(this, activeDevices);
        deviceAdapter = adapter;

        // Registers this activity as the callback target, which is how selectDevice, setConnected,
        // openSettings, removeDevice and disconnectDevice are reached from list rows.
        adapter.setDeviceManager(this);

        deviceListView.setAdapter(deviceAdapter);
    }

    // Not named isResumed: Activity has a final isResumed() of its own.
    public static boolean isActivityResumed() {
        return resumed;
    }

    /**
     * Settings are gated only when the switch is on and a non-empty phrase is stored; with the
     * switch on but no phrase, settings open without a prompt.
     */
    private boolean isPasswordEnabled() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        boolean bEnabled = sp.getBoolean("sdm_settings_password_enabled", false);
        String strPassword = sp.getString("sdm_settings_phrase", null);
        return bEnabled && (strPassword != null && strPassword.length()>0);
    }

    /**
     * Opens the common settings screen, then reloads both parameter sets from SharedPreferences
     * when it returns, whatever the result code.
     */
    private void openCommonSettings() {
        gLogger.putt("DeviceManagerActivity.openCommonSettingsActivitySDM.\n");
            Intent intent = new Intent(this, CommonSettingsActivitySDM.class);
            resultLauncher.launch(intent, result->{
                            gLogger.putt("DeviceManagerActivity.onActivityResult. REQUEST_COMMON_SCANNERS_SETTINGS\n");
                            loadCommonPreferences();

                            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                            // These defaults match the ones loadCommonPreferences uses for the
                            // same keys, so a missing key compares equal on both sides.
                            boolean bShowBatteryLevel = sp.getBoolean("pref_enable_batt", true);
                            boolean bVibrateOnScan = sp.getBoolean("pref_vibrate_on_scan", true);
                            String strOnScad = sp.getString("pref_sound_file_on_scan_sdm", "");
                            boolean bs_on_scan = sp.getBoolean(CommonSettingsFragmentSDM.soundOnScanKey, false);
                            boolean bScanConnectLastDevice = sp.getBoolean("pref_scan_and_connect_last_device", false);

                            // The scanner parameters held in deviceList are compared field by
                            // field with the freshly read preferences, and written back only when
                            // something differs.
                            ScannerCommonParams tmpParams = deviceList.getCommonScanParams();

                            // Tracks separately whether the battery display setting changed,
                            // because only that change needs a command sent to the connected
                            // scanfobs.
                            boolean  bShowBSBatteryLevel = false;
                            if(tmpParams.bSowBatt != bShowBatteryLevel)
                                bShowBSBatteryLevel = true;
                            // An active auto-reconnect flag alone also counts as a change, so it
                            // is always switched off here, together with the handler's own
                            // auto-reconnect.
                            boolean bChanged = tmpParams.bAutoReconnect || (tmpParams.bSowBatt != bShowBatteryLevel) ||
                                    (tmpParams.bVibrateOnScan != bVibrateOnScan) ||
                                    (tmpParams.bSound_on_scan != bs_on_scan) ||
                                    (!tmpParams.strSoundOnScan.equals(strOnScad)) ||
                                    (tmpParams.bScanConnectLastDevice != bScanConnectLastDevice);
                            if (bChanged) {
                                tmpParams.bAutoReconnect = false;
                                tmpParams.bSowBatt = bShowBatteryLevel;
                                tmpParams.bVibrateOnScan = bVibrateOnScan;
                                tmpParams.bSound_on_scan = bs_on_scan;
                                tmpParams.strSoundOnScan = strOnScad;
                                tmpParams.bScanConnectLastDevice = bScanConnectLastDevice;
                                gLogger.putt("CommonScanParams WERE CHANGED\n");
                                deviceList.setCommonScanParams(tmpParams);
                                // Runs after setCommonScanParams so the devices are told to show
                                // battery with the new setting already stored.
                                if(bShowBSBatteryLevel) updateShowBattery();
                                deviceHandler.setAutoReConnect(false);
                            }
            });
    }


    /**
     * Resumes a connection that was waiting for Bluetooth. It is called from the enable-Bluetooth
     * result when the user accepted, and it uses connectingAddress saved by setConnected.
     */
    private void enableBluetoothAndConnect() {
        int iBT_enable = UtilsSDM.getBluetoothState(this);

        // Proceeds only when the Bluetooth state helper returns 1 and an address is waiting;
        // otherwise nothing is shown or connected.
        if (iBT_enable == 1 && connectingAddress.length()>0) {
            String message = String.format("Connection: %s", connectingAddress);
            // ShowProgress and ProgressMessage with PROGRESS_SHOW both go through CallbacksSender;
            // the activity's own connect dialog is driven by the MSG_PROGRESS broadcast path.
            CallbacksSender.getInstance().ShowProgress(connectingAddress, PROGRESS_DIALOG_CONNECT, message,"Waiting for Bluetooth");
            CallbacksSender.getInstance().ProgressMessage(connectingAddress, PROGRESS_DIALOG_CONNECT, PROGRESS_SHOW, message,"Waiting for Bluetooth");
            gLogger.putt("DeviceManagerActivity.REQUEST_ENABLE_BT\n");
             // The connection is started 500 ms later on a Handler of the current thread, after
             // the adapter has had time to come up.
             new Handler().postDelayed(() -> {
                gLogger.putt("DeviceHandler. postDelayed 200ms\n");
                SioDevice dev = null;
                if (deviceList != null) dev = deviceList.getDevice(connectingAddress);
                if (dev != null && sdmHandler != null) {
                    gLogger.putt("DeviceManagerActivity.REQUEST_ENABLE_BT[%s]%s Connect=%d DeviceType=%d blename=%s\n", connectingAddress, dev.getDeviceName(), 1, dev.getDeviceType(), dev.getNeedBleName());
                  // Argument 1 requests a connect; a non-zero return is turned into a short toast
                  // with SdmError's text for that code.
                  int iResult =  sdmHandler.connectDisconnect(1, dev);
                    if(iResult != 0)
                        ToastSdm.toastInfo(this,"SDM error:\n"+ SdmError.getErrorString(iResult), Toast.LENGTH_SHORT);
                }
            }, 500);
        }
    }

    private void openMonitorEpc() {
        Intent intent = new Intent(this, MonitorEPCActivity.class);
        startActivity(intent);
    }

    /**
     * Starts the BlueSnap setup screen; on RESULT_OK its extras are copied into the shared
     * blueSnapSetup object before the user is asked to power the unit up.
     */
    private void showSetupBluesnap() {
        gLogger.putt("showSetupBluesnap\n");
        Intent intent = new Intent(this, SetupBluesnapActivity.class);
        resultLauncher.launch(intent,result -> {
            Intent data = result.getData();
            if (result.getResultCode() == Activity.RESULT_OK) {
                gLogger.putt("DeviceManagerActivity.onActivityResult - REQUEST_SETUP_BLUESNAP\n");

                // 157 is the same value that askForPowerOnBluesnap later passes as the device list
                // reason, so both sides agree on this setup mode.
                blueSnapSetup.mBSmode = 157;
                blueSnapSetup.m_strBsRemoteAddr = data.getStringExtra(SetupBluesnapActivity.EXTRA_DEVICE_ADDRESS);
                blueSnapSetup.m_strBsPin = data.getStringExtra(SetupBluesnapActivity.EXTRA_DEVICE_PIN);
                blueSnapSetup.m_bBsAutoConnect = data.getBooleanExtra(SetupBluesnapActivity.EXTRA_AUTO_CONNECT, false);
                blueSnapSetup.m_bBsAuthen = data.getBooleanExtra(SetupBluesnapActivity.EXTRA_AUTHEN, false);
                // An empty address with bTapBluesnap true makes the dialog's OK open the device
                // picker rather than connect directly.
                askForPowerOnBluesnap("", true, getString(R.string.step_2_power_up_bluesnap_to_setup));
            }});
    }
    /**
     * At most one idle timer exists at a time: startIdleTimer returns early while idleTimer is
     * non-null, and stopIdleTimer cancels and nulls both fields.
     */
    TimerTask idleTask = null;
    Timer  idleTimer = null;
    /**
     * Cancelling the task and the Timer both matters: the task stops further runs and the Timer's
     * thread is released; nulling idleTimer lets startIdleTimer schedule again.
     */
    protected  void stopIdleTimer() {
        ScannerHandler.gLogger.putt("stopNoInteractionTimer\n");
        if (idleTask != null) {
            idleTask.cancel();
            idleTask = null;
        }
        if (idleTimer != null) {
            idleTimer.cancel();
            idleTimer = null;
        }
    }
    /**
     * The empty-list hint is hidden in landscape, shown in portrait only when activeDevices is
     * empty, and left unchanged for any other orientation value.
     */
    void updateEmptyView() {
        int orientation = getResources().getConfiguration().orientation;
        TextView tv = findViewById(android.R.id.empty);
         if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
             // landscape: hide the empty-list hint
             tv.setVisibility(View.GONE);
        } else if(orientation == Configuration.ORIENTATION_PORTRAIT) {
            // portrait
             if(activeDevices.size()==0) {
                 tv.setVisibility(View.VISIBLE);
             } else {
                 tv.setVisibility(View.GONE);
             }
        }
    }
    /**
     * Installs the layout toolbar as the action bar with a back arrow; its home item is handled in
     * onOptionsItemSelected as finish with RESULT_OK.
     */
    void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setCollapsible(true);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator (R.drawable.ic_arrow_back_sdm);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 49374 is the request code set on the IntentIntegrator in startQrScan, so only that scan
        // is handled here.
        if (requestCode == 49374) {
            gLogger.putt("DeviceManagerActivity.onActivityResult - REQUEST_BARCODE_SCAN_CONNECT\n");
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if (result != null) {
                String strScanContents = "";
                // A cancelled scan has null contents, which leaves the empty string and leads to
                // the not-a-MAC toast below.
                if(result.getContents() != null) {
                    ToastSdm.toastInfo(this, "Scanned: " + result.getContents(), Toast.LENGTH_LONG);
                    strScanContents = result.getContents();
                }

                if (strScanContents == null)
                    strScanContents = "";

                // force upper case
                strScanContents = strScanContents.toUpperCase();
                gLogger.putt("have Barcode scan: %s\n", strScanContents);
                // format to valid bluetooth address
                strScanContents = strScanContents.replace("O", "0");
                StringBuilder strConnectExt = new StringBuilder();
                // Same pairing as the NFC path: twelve characters become five "XX:" groups plus
                // the last pair, giving a 17-character address.
                if (strScanContents.length() == 12) {
                    // add ":" delimiters
                    for (int i = 0; i < 10; i += 2) {
                        strConnectExt.append(strScanContents.substring(i, i + 2)).append(":");
                    }
                    strConnectExt.append(strScanContents.substring(10, 12));
                } else if (strScanContents.length() == 17) {
                    strConnectExt = new StringBuilder(strScanContents);
                } else{
                    ToastSdm.toastInfo(this, "Barcode is not MAC address.\nPlease use code like 'AABBCCDDEEFF' or 'AA:BB:CC:DD:EE:FF'", Toast.LENGTH_LONG);
                }
                // Unlike the NFC path, the built string is also checked with validateMAC before
                // connectBLE is called; a failed check shows the original scan text in a toast.
                if (UtilsSDM.validateMAC(strConnectExt.toString())) {
                    sdmHandler.connectBLE(strConnectExt.toString());
                } else {
                    ToastSdm.toastInfo(this, String.format("Address %s is not a valid\nBluetooth address", strScanContents), Toast.LENGTH_LONG);
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                gLogger.putt("camera scan canceled\n");
            }
        }
    }

    @Override
    public void onBackPressed() {
        gLogger.putt("DeviceManagerActivity.onBackPressed\n");
        finishWithResult();
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateEmptyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shared logger can be null if this activity starts before SdmHandler has set it, so a
        // new Logger is created to keep every putt call below from failing.
        if (gLogger == null) {
            gLogger = new Logger();
            gLogger.putt("DeviceManagerActivity. new Logger()!?!??!\n");
        }

        gLogger.putt("DeviceManagerActivity.onCreate\n");
        setContentView(R.layout.device_manager_list_sdm);

        setupToolbar();
        TextView tv = findViewById(android.R.id.empty);
            tv.setText(R.string.tap_plus_to_add_device_sdm);
        deviceListView = (ListView) findViewById(R.id.list_devices);
        deviceListView.setEmptyView(tv);

        // The arrays must be allocated before initBuiltInReaderViews writes into them; their
        // length of 2 caps the number of built-in rows.
        builtInLayouts = new RelativeLayout[2];
        connectButtons = new ImageButton[2];
        settingsButtons = new ImageButton[2];
        builtInNameViews = new TextView[2];

        readerIndexes = new int[2];
        for (int i = 0; i < 2; i++)
            readerIndexes[i] = i;

        // builtInReaderManager and builtInScanners are read from the handler singleton before the
        // reader rows are wired, since the listeners call into them.
        sdmHandler = SdmSingleton.getInstance();
        builtInReaderManager= sdmHandler.getBuildInReaderManager();
        builtInScanners = sdmHandler.getBuiltInScannersSettingsList();

        initBuiltInReaderViews();

        FloatingActionButton addDeviceButton = (FloatingActionButton) findViewById(R.id.add_device);
        addDeviceButton.setOnClickListener(v -> {
                openDeviceList();
        });
        addDeviceButton.setAlpha(0.5f);
        instance = this;
        // The result stays RESULT_CANCELED until finishWithResult replaces it with RESULT_OK on
        // back, home or the overlay's done path.
        setResult(Activity.RESULT_CANCELED);

        deviceHandler = SdmSingleton.getInstance().getDeviceHandler();
        blueSnapSetup   = SdmSingleton.getInstance().getBSSutupClass();

        deviceList = DeviceListSingleton.getInstance();
        // initDeviceList already fills the list once; filling again and sorting with
        // connectionComparator puts it in display order before the first notify.
        initDeviceList();
        deviceList.FillActiveList(activeDevices);
        Collections.sort(activeDevices, connectionComparator);
        deviceAdapter.notifyDataSetChanged();

        searchProgress = new ProgressDialog(this); searchProgress.setCanceledOnTouchOutside(false);
        connectProgress = new ProgressDialog(this); connectProgress.setCanceledOnTouchOutside(false);
        // Cancelling the connect progress dialog tells DeviceHandler to close its own connection
        // progress, so both sides stop waiting together.
        connectProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                deviceHandler.CloseProgressConnBT();
            }
        });
        waitProgress = new ProgressDialog(this); waitProgress.setCanceledOnTouchOutside(false);
        // Each progress dialog gets its own bold custom title view; updateProgressDialog sets the
        // text on the matching one before showing.
        connectTitle = new TextView(this);
        connectTitle.setTypeface(Typeface.DEFAULT_BOLD);
        connectTitle.setTextSize(18);
        connectTitle.setPadding(12,12,12,12);
        waitTitle = new TextView(this);
        waitTitle.setTypeface(Typeface.DEFAULT_BOLD);
        waitTitle.setTextSize(18);
        waitTitle.setPadding(12,12,12,12);
        searchTitle = new TextView(this);
        searchTitle.setTypeface(Typeface.DEFAULT_BOLD);
        searchTitle.setTextSize(18);
        searchTitle.setPadding(12,12,12,12);

        // Paired with onShowActivity(1,0) in onDestroy, so listeners of CallbacksSender know when
        // this screen is alive.
        CallbacksSender.getInstance().onShowActivity(1,1);

        commonParams = deviceList.getCommonParams();

        llrpService    = SioLLRP.getInstance();

        // The LLRP search and reader-state events go to llrpReceiver, separate from the SDM
        // messages that SdmBcastReceiver handles.
        IntentFilter sdk_llrp_mesages = new IntentFilter("llrp_scan_progress_event");
        sdk_llrp_mesages.addAction("llrp_scan_finished_event");
        sdk_llrp_mesages.addAction("llrp_reader_state_event");
        LocalBroadcastManager.getInstance(this).registerReceiver(llrpReceiver,sdk_llrp_mesages);

        // register message from SDM
        messageFilter = new IntentFilter("com.garrobex.serialdevicemanager.action.SDM_MESSAGE_CONNECTION_STATE");
        messageFilter.addAction("com.garrobex.serialdevicemanager.action.MSG_FLOATING_WINDOW_DONE");
        messageFilter.addAction("com.garrobex.serialdevicemanager.action.MSG_FLOATING_WINDOW_ANOTHER");
        messageFilter.addAction("com.garrobex.serialdevicemanager.action.MSG_PROGRESS");
        messageFilter.addAction("com.garrobex.serialdevicemanager.action.MSG_UPDATE_DEVICE_LIST");
        messageFilter.addAction("com.garrobex.serialdevicemanager.action.MSG_SHOW_WARNING");
        messageFilter.addAction("com.garrobex.serialdevicemanager.action.MSG_ON_RECEIVE_DATA");
        messageFilter.addAction("com.garrobex.serialdevicemanager.action.MSG_UPDATE_BUILTIN_LEVEL");
        messageFilter.addAction("com.garrobex.serialdevicemanager.action.MSG_UPDATE_BLE_NAME");

            // A single receiver is created per activity and registered locally; onDestroy
            // unregisters the same object, so registration and removal stay paired.
            bcastReceiver = new SdmBcastReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(bcastReceiver,messageFilter);
        // The title is the device manager string with a fixed version suffix appended.
        setTitle(getString(R.string.device_manager_sdm)+"1.8.96");

        gLogger.putt("DeviceManagerActivity.onCreate2\n");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.device_manager_menu, menu);
        optionsMenu = menu;

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(llrpService!= null)
            llrpService.clearDirectionLit();
        resumed = false;
        visible = false;
        gLogger.putt("DeviceManagerActivity.onDestroy\n");
        // Dismissing before nulling keeps a showing ProgressDialog from outliving its window; the
        // null checks make a second pass harmless.
        if(searchProgress != null){
            searchProgress.dismiss();
            searchProgress = null;
        }
        if(connectProgress != null){
            connectProgress.dismiss();
            connectProgress = null;
        }
        if(waitProgress != null){
            waitProgress.dismiss();
            waitProgress = null;
        }
        if (floatingWindow != null) floatingWindow.close();

        // Cleared before unregistering, so a broadcast already in delivery can still restore it in
        // SdmBcastReceiver.
        instance = null;

        LocalBroadcastManager.getInstance(this).unregisterReceiver(llrpReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bcastReceiver );
        CallbacksSender.getInstance().onShowActivity(1,0);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        gLogger.putt("DeviceManagerActivity.onNewIntent\n");
    }

    /**
     * Tells requestSettingsAccess which settings screen to open once the password matches; only
     * COMMON and BT_SCANNER open a screen there.
     */
    enum SettingType {
        COMMON,
        BUILT_IN_SCANNER,
        BT_SCANNER
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Any menu interaction stops the idle timer, so the "Stay" overlay does not appear while
        // the user is using the menu.
        stopIdleTimer();

        if (id == android.R.id.home) {
            if (floatingWindow != null) {
                floatingWindow.close();
            }
            finishWithResult();
            finish();
            return true;
        } else if(id == R.id.common_option) {
            if (isPasswordEnabled()) {
                requestSettingsAccess(SettingType.COMMON, null);
            } else {
                if (floatingWindow != null) {
                    floatingWindow.close();
                }
                  openCommonSettings();
            }
        } else if(id == R.id.action_wait_for_commection) {
            gLogger.putt("DeviceManagerActivity.action_wait_for_commection\n");
            // The flag lives in the shared SdmCommonParams, so the toggle persists in memory
            // beyond this activity, and the handler is told the new value right away.
            commonParams.bWaitForConnection =!commonParams.bWaitForConnection;
            updateWaitForConnectionMenu(commonParams.bWaitForConnection);
            deviceHandler.waitForConnection(commonParams.bWaitForConnection);
        } else if(id == R.id.action_bluesnap_setup) {
            gLogger.putt("DeviceManagerActivity.action_bluesnap_setup\n");
            showSetupBluesnap();
        } else if(id == R.id.action_monitor_epc) {
        gLogger.putt("DeviceManagerActivity.action_bluesnap_setup\n");
        openMonitorEpc();
    } else if(id == R.id.action_connect_via_qr) {
            gLogger.putt("DeviceManagerActivity.action_connect_via_qr\n");
            startQrScan();
    } else if(id == R.id.action_connect_via_nfc) {
        gLogger.putt("DeviceManagerActivity.action_connect_via_nfc\n");
        openNfcConnect();
    } else if(id == R.id.action_connect_via_nfc_setup) {
            gLogger.putt("DeviceManagerActivity.action_connect_via_nfc_setup\n");
            openNfcSetup();
    }   else if(id == R.id.action_llrp) {
            // The LLRP dialog is shown first; then the soft keyboard is hidden for whatever view
            // has focus.
            addLlrpReader();
             View view = this.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        return true;
        }


        // Unhandled ids, and the ids above that do not return, go to the superclass, which returns
        // false for items it does not know.
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onPause() {
        super.onPause();
        visible = false;
        if (floatingWindow != null) floatingWindow.close();

        gLogger.putt("DeviceManagerActivity.onPause\n");

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_wait_for_commection);
        if (commonParams.bWaitForConnection) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        gLogger.putt("DeviceManagerActivity.onResume\n");
        super.onResume();
        resumed = true;
        visible = true;

        updateEmptyView();
    }
    /**
     * Copies every common preference into the shared SdmCommonParams object in place, then
     * restarts the last-device timer only if that one option changed.
     */
    public void loadCommonPreferences() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        SdmCommonParams tmpParams = deviceList.getCommonParams();
        // The old value is kept before the reads so the comparison below can detect a change in
        // "scan and connect last device".
        boolean bBScanConnectLastDevice = tmpParams.bScanConnectLastDevice;

         tmpParams.bSound_on_scan = sp.getBoolean("pref_sound_on_scan", false);

        tmpParams.bSound_on_scan_present = sp.getBoolean(CommonSettingsFragmentSDM.soundOnScanPresentKey, false);
        tmpParams.strSoundOnScanPresent      = sp.getString(CommonSettingsFragmentSDM.soundFileOnScanPresentKey, "");
        // Auto-reconnect is always forced off here, matching openCommonSettings, which also clears
        // it on ScannerCommonParams.
        tmpParams.bAutoReconnect = false;
        tmpParams.bSowBatt = sp.getBoolean("pref_enable_batt", true);
        tmpParams.bVibrateOnScan = sp.getBoolean("pref_vibrate_on_scan", true);
        tmpParams.bOutOfRangeAlarm = sp.getBoolean("pref_alarm_out_of_range", false);
        tmpParams.strSoundOnScan = sp.getString("pref_sound_file_on_scan_sdm", "");
        tmpParams.bSoundOnOutOfRange = sp.getBoolean("pref_alarm_out_of_range_sound_enable", false);
        tmpParams.strSoundOnOutOfRange = sp.getString("pref_alarm_out_of_range_sound", "");
        tmpParams.bOutOfRangeAlarmVibrate = sp.getBoolean("pref_alarm_out_of_range_vibrate", false);
        tmpParams.bLaunchAppWithScanData = sp.getBoolean("pref_launch_app_for_scan_data", true);
        tmpParams.bScanConnectLastDevice= sp.getBoolean("pref_scan_and_connect_last_device", false);

        gLogger.putt("SdmHandler.loadPreferencesOfDevices: bSound_on_scan=%B\n", deviceList.getCommonParams().bSound_on_scan);
        if(bBScanConnectLastDevice != tmpParams.bScanConnectLastDevice){
            // The new setting is handed to the handler along with a 1000 ms value, both when the
            // option is turned on and when it is turned off.
            sdmHandler.connectLastDeviceTimer(tmpParams.bScanConnectLastDevice, 1000);
        }
    }

    /**
     * Stops the idle timer and overlay and sets RESULT_OK with an empty intent; the callers then
     * call finish themselves.
     */
    void finishWithResult() {
        stopIdleTimer();
        if (floatingWindow != null) floatingWindow.close();

        Intent intent = new Intent();
        setResult(Activity.RESULT_OK, intent);
    }

    /**
     * Returns the application's label, or the literal "this application" when the package lookup
     * fails, for use in the overlay permission prompt.
     */
    String getAppLabel() {
        PackageManager pm = getApplicationContext().getPackageManager();
        ApplicationInfo applicationInfo = null ;
        try {
            applicationInfo = pm.getApplicationInfo(getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException ignored) {
        }
        String strLabel = (String) ((applicationInfo != null) ? pm.getApplicationLabel(applicationInfo) : "this application");

        return strLabel;
    }


    /**
     * Sends the user to the system overlay permission page for this package. On RESULT_OK, if the
     * permission is now granted and anotherDialog is not showing, the current overlay is replaced
     * with an "Another" one.
     */
    void requestOverlayPermission() {
        ToastSdm.toastInfo(this, R.string.permission_denied_sdm, Toast.LENGTH_LONG);
        Intent intent2 = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
        resultLauncher.launch(intent2,result -> {
            if (result.getResultCode() == Activity.RESULT_OK){
                Intent data = result.getData();
            int sdkVersion = Build.VERSION.SDK_INT;
            // Settings.canDrawOverlays exists only from API 23, so on older versions the callback
            // does nothing more.
            if (sdkVersion >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(this)) {
                    gLogger.putt("DeviceManagerActivity.SYSTEM_ALERT_WINDOW permission granted\n");
                    if (floatingWindow != null) floatingWindow.close();
                    if (anotherDialog == null || (anotherDialog != null && !anotherDialog.isShowing()))
                        floatingWindow = new FloatingWindow(this, "Another");
                } else {
                    gLogger.putt("DeviceManagerActivity.SYSTEM_ALERT_WINDOW permission not granted\n");
                }
            }
        }});

    }

    /**
     * Starts a repeating 6 s check that shows the "Stay" overlay once interactionIdle has been
     * set. It is called on every MSG_ON_RECEIVE_DATA, so the early returns keep a single timer
     * running.
     */
    protected  void startIdleTimer() {

        if(!visible)
            return;
        if (idleTimer != null)
            return;
        ScannerHandler.gLogger.putt("startNoInteractionTimer\n");
        idleTask = new TimerTask() {
            @Override
            public void run() {
                // Post the code in the Handler attached to the main thread
                new Handler(Looper.getMainLooper()).post(() -> {
                    // Both conditions must hold: interactionIdle is set by a state-3 connection
                    // change, and checkOverlayPermission may instead show the permission prompt
                    // and return false.
                    if(interactionIdle && checkOverlayPermission()) {
                        if (visible) {
                            // Clearing the flag means one idle period produces one overlay; a
                            // later state-3 change has to set it again.
                            interactionIdle = false;
                            if (floatingWindow != null) floatingWindow.close();
                            floatingWindow = new FloatingWindow(DeviceManagerActivity.this, "Stay");
                        }
                    }
                });
            }
        };
        idleTimer = new Timer();
        // The first run is after 6000 ms and then every 6000 ms until stopIdleTimer cancels it.
        int time = 6  *1000;
        idleTimer.schedule(idleTask,time,time);

    }

    /**
     * An overlay panel with Done and a second button that closes itself after a short countdown.
     * Done and the countdown both broadcast MSG_FLOATING_WINDOW_DONE, and the second button
     * broadcasts MSG_FLOATING_WINDOW_ANOTHER.
     */
    public class FloatingWindow {

        WindowManager windowManager = null;
        LinearLayout panelLayout = null;
        private Handler handler;
        private Runnable tickRunnable;
        /**
         * Countdown start value, decremented once per second by tickRunnable; the window closes
         * when it reaches 0.
         */
        int i_time = 4;
        /**
         * Set by close(); a tick already queued or running checks it and stops, so no tick runs
         * after the window is gone.
         */
        boolean bStop = false;
        public FloatingWindow(Context context, String anotherName) {
            gLogger.putt("FloatingWindow.Create\n");
            // Uses the outer activity's window manager, so the panel is added as a window of this
            // process rather than inside the activity layout.
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            // first initialize the panel
            panelLayout = new LinearLayout(context);
            LinearLayout.LayoutParams paneParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            panelLayout.setLayoutParams(paneParams);
            panelLayout.setOrientation(LinearLayout.VERTICAL);

            WindowManager.LayoutParams btnParams;
            // From Android 8.0 app overlays must use TYPE_APPLICATION_OVERLAY, while older
            // versions use TYPE_PHONE. FLAG_NOT_FOCUSABLE leaves key input with the window
            // underneath.
            if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O)
                btnParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_PHONE,WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);
            else
                btnParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);

            // The panel starts centred and shifted 200 px along y; the drag handler below moves it
            // from these values.
            btnParams.gravity = Gravity.CENTER;
            btnParams.x= 0;
            btnParams.y= 200;

            // Inflating with attachToRoot true puts floating_panel_sdm inside panelLayout, so
            // itemA is panelLayout itself and the lookups search the inflated panel.
            View itemA= getLayoutInflater().inflate(R.layout.floating_panel_sdm,panelLayout,true);
            timerText = (TextView) itemA.findViewById(R.id.txTimer);
            Button doneBtn = (Button) itemA.findViewById(R.id.button_done);
            Button anotherBtn = (Button) itemA.findViewById(R.id.button_another);
            // The caller's text labels the second button: "Another" after a picked device
            // connects, or "Stay" from the idle timer.
            anotherBtn.setText(anotherName);
            doneBtn.setOnClickListener(doneBtn1ClickListener);
            anotherBtn.setOnClickListener(anotherBtnClickListener);
            // Adding the view needs the overlay permission on Android 6.0 and later, which is why
            // every creation path first checks checkOverlayPermission or canDrawOverlays.
            windowManager.addView(panelLayout, btnParams);

            final WindowManager.LayoutParams params = btnParams;
            // drag the panel around the screen
            panelLayout.setOnTouchListener(new View.OnTouchListener() {

                 // Window position and finger position captured at ACTION_DOWN; each move applies
                 // the finger's raw displacement to the captured start.
                 double startX,touchX,touchY,startY;
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            startX = params.x;
                            startY = params.y;
                            touchX = event.getRawX();
                            touchY = event.getRawY();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // Example: the window starts at x 0, y 200 and the finger goes down at
                            // 500, 800 and moves to 540, 760, giving x 40 and y 160.
                            params.x = (int)(startX +(event.getRawX() - touchX));
                            params.y = (int)(startY + (event.getRawY() - touchY));
                            if (windowManager != null && panelLayout != null)
                                windowManager.updateViewLayout(panelLayout, params);
                    }
                    return false;
                }
            });

            // The Handler is bound to the thread that creates the window, which is the main thread
            // on every path in this class, so ticks run there.
            handler = new Handler();
            // Defines a task to run every second
            tickRunnable = () -> {
                if(bStop) {
                    gLogger.putt("FloatingWindow.Timer.bStop\n");
                    return;
                }
                // Trace from 4: the first tick after 1 s makes 3 and shows 3, then 2 and 1; the
                // fourth tick reaches 0, closes the window and broadcasts done, about 4 seconds
                // after creation.
                if (--i_time > 0) {
                    final int secondsLeft = i_time;
                    // The next tick is queued before the label is updated, so the 1 s rhythm does
                    // not depend on the label code.
                    if (handler != null)
                        handler.postDelayed(tickRunnable, 1000);
                      runOnUiThread(()-> {
                        if (timerText != null) {
                            gLogger.putt("FloatingWindow.Timer = %d sec\n", secondsLeft);
                            timerText.setText(String.format(getString(R.string.window_will_be_closed_sdm), secondsLeft));
                        }
                    });
                } else {
                    close();
                    gLogger.putt("FloatingWindow.Timer finished\n");
                    // The done broadcast reaches SdmBcastReceiver, which calls closeActivity, so a
                    // countdown that runs out finishes the whole screen.
                    CallbacksSender.getInstance().sendLocalBroadcastMessage("com.garrobex.serialdevicemanager.action.MSG_FLOATING_WINDOW_DONE");
                }
            };
            // The initial delay of 1 s means the label keeps its layout text until the first tick
            // runs.
            if (handler != null)
                handler.postDelayed(tickRunnable, 1000); // Initial delay 1 second
        }
        /**
         * Close is safe to repeat: bStop and removeCallbacks stop the countdown, and nulling
         * panelLayout makes later calls skip removeView.
         */
        public void close() {
            bStop = true;
            if (handler != null) {
                handler.removeCallbacks(tickRunnable);
             }

            if (windowManager != null && panelLayout != null) {
                gLogger.putt("FloatingWindow.Close()\n");
                windowManager.removeView(panelLayout);
                panelLayout = null;
            }
        }
        TextView timerText;
        /**
         * Done behaves like an expired countdown: close the panel, then broadcast done, which
         * closes the activity.
         */
        View.OnClickListener doneBtn1ClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gLogger.putt("FloatingWindow.button_done\n");

                close();
                CallbacksSender.getInstance().sendLocalBroadcastMessage("com.garrobex.serialdevicemanager.action.MSG_FLOATING_WINDOW_DONE");
             }
        };
        /**
         * After closing, interactionIdle is cleared so the idle timer does not immediately bring
         * up a "Stay" overlay again.
         */
        View.OnClickListener anotherBtnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                gLogger.putt("FloatingWindow.button_another\n");

                close();
                CallbacksSender.getInstance().sendLocalBroadcastMessage("com.garrobex.serialdevicemanager.action.MSG_FLOATING_WINDOW_ANOTHER");
                interactionIdle = false;
              }
        };
        }

    /**
     * Starts the embedded barcode scanner for a Bluetooth address only when camera permission is
     * already granted; otherwise it requests permission, and the user must choose the menu item
     * again afterwards.
     */
    private void startQrScan() {
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            IntentIntegrator integrator = new IntentIntegrator(this);
            // This request code is what onActivityResult checks for to pick up the scan result.
            integrator.setRequestCode(49374);
            integrator.setOrientationLocked(false);
            integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
            integrator.setPrompt("SDM: Connect BLE via QR code");
            integrator.setCameraId(0);
            integrator.setBeepEnabled(true);
            integrator.setBarcodeImageEnabled(true);
            integrator.initiateScan();
           }   else {
               requestCameraPermission(this);
        }



    }

    /**
     * Called by SdmBcastReceiver on the done broadcast; it sets RESULT_OK through finishWithResult
     * before finishing.
     */
    public void closeActivity() {
        finishWithResult();
        finish();
    }

    /**
     * Replaces any current overlay with a new one labelled with the given text, but only when
     * overlay permission is already held; otherwise checkOverlayPermission starts the permission
     * flow and no window appears.
     */
    public void showAnotherFloatingWindow(String another) {
      if(checkOverlayPermission()) {
          if (floatingWindow != null) floatingWindow.close();
          floatingWindow = new FloatingWindow(this, another);
      }
    }

    /**
     * Opens the iTag settings screen for one address and marks that device's settings as open in
     * DeviceHandler until the screen returns.
     */
    private void openITagSettings(String address) {
        if (floatingWindow != null) floatingWindow.close();
        Intent intentSettings = null;
        intentSettings = new Intent(this, ITagSettingActivitySDM.class);
        intentSettings.putExtra("address", address);
        lastSettingsAddress = address;
        gLogger.putt("DeviceManagerActivity.openiTagSettings [%s]\n", address);
        DeviceHandler deviceHandler1 = deviceHandler;
        // The handler is told settings are open before the launch; it is told they closed only
        // when the screen returns RESULT_OK.
        if (deviceHandler1 != null) deviceHandler1.settingsOpened(address, true);
        resultLauncher.launch(intentSettings,result -> {
                            if (result.getResultCode() == Activity.RESULT_OK) {
                                Intent data = result.getData();
                                // lastSettingsAddress is used rather than the returned address,
                                // because the same field is set before every settings launch.
                                if(deviceHandler != null)
                                    deviceHandler.settingsOpened(lastSettingsAddress,false);
                                String selectedAddress = data.getExtras().getString(DeviceListActivity.extraDeviceAddress);
                                gLogger.putt("DeviceManagerActivity.onActivityResult. REQUEST_ITAG_SETTINGS [%s]\n", selectedAddress);
                                deviceAdapter.notifyDataSetChanged();
                            }});

    }

    /**
     * Asks for the settings password in a masked text field; a matching password opens common or
     * Bluetooth scanner settings, depending on type.
     */
    private void requestSettingsAccess(SettingType type, String address) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final EditText txtUrl = new EditText(this);
        txtUrl.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.setMessage("Please enter password to access settings");
        builder.setView(txtUrl);

        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            // An empty field is reported separately and never reaches checkPassword.
            if (!TextUtils.isEmpty(txtUrl.getText().toString())) {
                if( checkPassword( txtUrl.getText().toString()) ) {

                    if( type == SettingType.COMMON ){
                        if (floatingWindow != null) {
                            floatingWindow.close();
                        }
                        openCommonSettings();
                    } else if( type == SettingType.BT_SCANNER){
                        openScannerSettings(address);

                    }else if( type == SettingType.BUILT_IN_SCANNER){
                    }
                } else {
                    ToastSdm.toastInfo(this,"Password is wrong",Toast.LENGTH_LONG);
                }
            } else {
                ToastSdm.toastInfo(this,"Password field is empty",Toast.LENGTH_LONG);
            }
        });

        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    @Override
    public void selectDevice(String address) {
        SioDevice dev = deviceList.getDevice(address);
        if(dev!= null) {
            String info = dev.getReaderInfo();
            if(info.length()>0){
                info = String.format("%s[%s]\n\n%s", dev.getDeviceName(), address, info);
                showLongSnackbar(info);
            }

        }
    }

    /**
     * Compares the entry with the stored phrase, which is kept Base64-encoded; when no phrase is
     * stored it returns true. Through requestSettingsAccess it is reached only after
     * isPasswordEnabled has found a non-empty phrase.
     */
    private boolean checkPassword(String password) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        String strPasswrd = sp.getString("sdm_settings_phrase", null);
        if(strPasswrd != null) {
            // Flag 0 is Base64.DEFAULT; the decoded bytes are read as UTF-8, and the comparison is
            // exact and case-sensitive.
            byte[] decoded_bytes = Base64.decode(strPasswrd, 0);
            String decoded_string = new String(decoded_bytes, StandardCharsets.UTF_8);
            if(decoded_string.equals(password))
                return true;
            else
                return false;
        } else
            return true;
    }

    /**
     * Opens the general device settings screen for one address and marks that device's settings as
     * open in DeviceHandler while the screen runs.
     */
    private void openScannerSettings(String address) {
        if (floatingWindow != null) floatingWindow.close();

        Intent intentSettings = new Intent(this, DeviceSettingsActivity.class);
        intentSettings.putExtra("address", address);
        lastSettingsAddress = address;
        gLogger.putt("DeviceManagerActivity.openScannersSettings [%s]\n", address);
        DeviceHandler deviceHandler1 = deviceHandler;
        if (deviceHandler1 != null) deviceHandler1.settingsOpened(address, true);
        resultLauncher.launch(intentSettings,result -> {
        // On RESULT_OK the settings-closed notice uses the address the screen returned; on any
        // other result it falls back to lastSettingsAddress, so the open mark is always cleared.
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            String selectedAddress = data.getExtras().getString(DeviceListActivity.extraDeviceAddress);
            boolean isBLEDevice = data.getExtras().getBoolean(DeviceListActivity.extraStatus);
            if(deviceHandler != null)
                deviceHandler.settingsOpened(selectedAddress,false);
            gLogger.putt("DeviceManagerActivity.onActivityResult. REQUEST_DEVICE_SETTINGS [%s]\n", selectedAddress);
        }else {
            if(deviceHandler != null)
                deviceHandler.settingsOpened(lastSettingsAddress,false);
        }
        // The list is redrawn on every return, since the settings screen may have changed names or
        // state shown in the rows.
        deviceAdapter.notifyDataSetChanged();
            });
    }




    /**
     * Reacts to a connection state broadcast by refreshing the sorted list and, if the device is
     * the one picked from the device list, deciding whether to show the "Another" overlay now or
     * defer it.
     */
    private void setConnectionState(String address, int state) {
        gLogger.putt("DeviceManagerActivity.setConnectionState[%s] [state=%d] [FloatingAddress=%s]\n", address, state,floatingAddress);
        deviceList.FillActiveList(activeDevices);
        Collections.sort(activeDevices, connectionComparator);
        deviceAdapter.notifyDataSetChanged();
        // Any earlier deferred overlay is dropped first; only the decision made below for this
        // state change can set it again.
        pendingAnother = false;
        // State 3 also arms the idle overlay through interactionIdle and scrolls the list to its
        // first row.
        if (state == 3) {
            interactionIdle = true;
            deviceListView.smoothScrollToPosition(0);
        }

            // floatingAddress is set only in onDeviceListResult, so only a device connected from
            // the picker can trigger this overlay; it is cleared once the overlay is shown or
            // state 1 arrives.
            if (floatingAddress.equals(address)) {
                if (state == 3) {
                    // With a warning dialog or anotherDialog on screen the overlay waits in
                    // pendingAnother, and showWarningDialog's closing paths show it later.
                    if (!dialogShowing && (anotherDialog == null || (anotherDialog != null && !anotherDialog.isShowing()))) {
                        floatingAddress  = "";
                        showAnotherFloatingWindow("Another");
                    } else {
                        pendingAnother = true;
                    }
                } else if (state == 1) {
                    floatingAddress = "";
                }
        }
    }

    /**
     * Opens the LLRP settings screen that fits the reader's stored type, defaulting to plain LLRP
     * with the Direction octane type when the service has no parameters for the address.
     */
    private void openLlrpSettings(String sAddress) {
        LlrpParams tmp = llrpService.addrToLlrpParams(sAddress);
        LLRP_TYPE reader_type = LLRP_TYPE.LLRP;
        LLRP_OCTANE_TYPE octane_type = LLRP_OCTANE_TYPE.Direction;
        if(tmp != null) {
           reader_type = tmp.llrpType;
            octane_type = tmp.octaneLlrpType;
        }

        Intent intentSettings;
        gLogger.putt("openLlrpSettings: %s, Reader type:%s Octane type:%s\n", sAddress,reader_type.name(), octane_type.name());
             // XARRAY and XSPAN readers use the Octane settings screen; every other LLRP type uses
             // the RSSI threshold screen.
             if(reader_type == LLRP_TYPE.XARRAY ||reader_type == LLRP_TYPE.XSPAN )
                intentSettings = new Intent(this, OctaneLlrpSettingsActivity.class);
            else
                intentSettings = new Intent(this, ThresholdLlrpRSSI.class);

        intentSettings.putExtra("address", sAddress);
        // The enums are sent as ordinals, so the receiving screen must map them back with the same
        // enum order.
        intentSettings.putExtra("llrptype",reader_type.ordinal());
        intentSettings.putExtra("octanetype",octane_type.ordinal());
        resultLauncher.launch(intentSettings,result ->{
            if(result.getResultCode()==Activity.RESULT_OK){
                gLogger.putt("openLlrpSettings.response\n");
                // After a successful save the direction engine reloads its preferences; if no
                // engine exists the reload is skipped.
                if(llrpService != null) {
                    if(llrpService.directionEngine!=null)
                        llrpService.directionEngine.updatePreferences();
                }
            }
        });
    }

    AlertDialog reconnectDialog = null;


    /**
     * Asks whether to reconnect a device; the dialog closes itself after 6000 ms if left alone.
     * Unknown addresses return at once without a dialog.
     */
    public void showReconnectDialog(String strAddress) {
        SioDevice dev = deviceList.getDevice(strAddress);
        if (dev == null)
            return;
        String strMessage = String.format("Do You want to reconnect %s ?", dev.getDeviceName());

        gLogger.putt(String.format("DeviceManagerActivity.showDialogReconnectToReadBattery [%d]\n%s\n", 6000, strMessage));
        // Only one reconnect dialog is kept: a previous one still showing is dismissed before the
        // new one replaces the field.
        if (reconnectDialog != null && reconnectDialog.isShowing() )
            reconnectDialog.dismiss();
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this).setMessage(strMessage);
        alertDialogBuilder.setTitle("Autodissmissed dialog");

        // Reconnect means disconnect with 0, then connect with 1 after 1200 ms on a Handler of the
        // current thread.
        alertDialogBuilder.setPositiveButton("Reconnect", (dialog, which) -> {
            if (dev != null) {
                sdmHandler.connectDisconnect(0, dev);
                new Handler().postDelayed(() -> {
                    if (dev != null && sdmHandler != null)
                        sdmHandler.connectDisconnect(1, dev);
                }, 1200);
            }
        });

        reconnectDialog = alertDialogBuilder.create();
        reconnectDialog.show();
        Handler handler = new Handler();

        // The timeout closes whichever dialog the field holds when it runs; exceptions during
        // dismissal are only logged.
        final Runnable runnable2 = () -> {
            try {
                if (reconnectDialog.isShowing()) reconnectDialog.dismiss();
            } catch (Exception e) {
                gLogger.putt(String.format("DeviceManagerActivity.SDM_MESSAGE_SHOW_DIALOG. Exception: %s\n", e.getMessage().toString()));
            }
        };
        // Dismissing by hand removes the pending timeout, so it cannot act on a later dialog
        // stored in the same field.
        reconnectDialog.setOnDismissListener(dialog -> handler.removeCallbacks(runnable2));
        handler.postDelayed(runnable2, 6000);
        return;

     }

    /**
     * Shows a battery percentage on the built-in reader row whose type and address marker match,
     * and turns it red with a notification when the level is below 25. Negative levels change
     * nothing.
     */
    void updateBatteryLevel(String strAddress, int intValue) {
        gLogger.putt("onBatteryLevel (updateBuiltInBattery %s, level:%d\n",  strAddress, intValue);
        int iLocation = 0;
        String strName ="";
        if (intValue >= 0) {

            // Levels above 100 are capped, so 130 is shown as "100%".
            if (intValue > 100) intValue = 100;
            int iTypeFirst = builtInReaderManager.CountBuildInReaderPresent();

            for (int i = 0; i < iTypeFirst;i++)
            {
                int iBultyntype = builtInReaderManager.getBuiltInReaderType(i);
                // Only types 6 and 12 show a level, and only when the address contains the
                // matching marker; iLocation is set only for the row whose marker matches.
                switch (iBultyntype) {

                    case 6:{
                        if(strAddress.contains("A9-UHF")) {
                            strName = String.format("%s %d%%", getResources().getString(R.string.a9_uhf_sdm), intValue);
                            iLocation = i;
                        }
                        break;
                    }
                    case 12:{
                        if(strAddress.contains("LFR1115")) {
                            strName = String.format("%s %d%%", getResources().getString(R.string.r1115_barcode_sdm), intValue);
                            iLocation = i;
                        }
                        break;
                    }
                    default:
                        break;
                }

            }
            // strName stays empty when no present reader matched, so no row is touched; if both
            // rows matched, the later row wins.
            if(strName.length()>0) {
                // Example: level 20 on an "A9-UHF" address turns that row's text red and raises a
                // notification with the address followed by "20%", using the out-of-range alarm
                // sound.
                if(intValue < 25) {
                   builtInNameViews[iLocation].setTextColor(Color.RED);
                   sdmHandler.showAutoDismissNotification("Battery", strAddress+intValue+"%",true,deviceList.getCommonParams().strSoundOnOutOfRange,false,"SDM_Channel_low_battery");
                }
                builtInNameViews[iLocation].setText(strName);
            }
        }
    }

     /**
      * Refills and re-sorts the list and redraws it; the address is used only in the log.
      */
     public void updateDeviceList(String address) {
        gLogger.putt("DeviceManagerActivity.UpdateDeviceList[%s]]\n",address);
        deviceList.FillActiveList(activeDevices);
        Collections.sort(activeDevices, connectionComparator);
        deviceAdapter.notifyDataSetChanged();
    }

    /**
     * Shows a titled warning that closes itself after delay ms. While it is up, dialogShowing
     * holds back the "Another" overlay, which is shown once as soon as the dialog ends by OK,
     * timeout or dismissal.
     */
    public void showWarningDialog(String message, int delay) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("Serial Device Manager").setMessage(message);
        dialogShowing = true;
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            dialogShowing = false;
            // OK also dismisses the dialog, so the dismiss listener runs afterwards; clearing
            // pendingAnother here keeps that second path from opening another overlay.
            if (pendingAnother) {
                pendingAnother = false;
                floatingAddress = "";
                showAnotherFloatingWindow("Another");
            }
        });
        AlertDialog warningDialog = builder.create();
        warningDialog.show();
        Handler handler = new Handler();
        // The timeout dismisses only while the activity is not finishing and the dialog is still
        // up; a dialog already closed by hand is left alone.
        final Runnable runnable2 = () -> {
            if (!isFinishing() && warningDialog != null && warningDialog.isShowing()) {
                warningDialog.dismiss();
                dialogShowing = false;
                if (pendingAnother) {
                    pendingAnother = false;
                    floatingAddress = "";
                    showAnotherFloatingWindow("Another");
                }
            }
        };
        // Every way of closing ends here, so this listener also removes the pending timeout.
        warningDialog.setOnDismissListener(dialog -> {
            dialogShowing = false;
            handler.removeCallbacks(runnable2);
            if (pendingAnother) {
                pendingAnother = false;
                floatingAddress = "";
                showAnotherFloatingWindow("Another");
            }
        });
        // The delay comes from EXTRA_VALUE and defaults to 0, so a message without it is dismissed
        // on the next pass of the main thread.
        handler.postDelayed(runnable2, delay);
    }

    /**
     * Sends the show-battery setting to each connected device whose name ScannerHandler recognises
     * as a scanfob, waiting 500 ms between devices.
     */
    void updateShowBattery() {
        gLogger.putt("UpdateShowBattery\n");
        ArrayList<?> connectedList = deviceList.getConnectedList();
        int count = 0;
        for (int i = 0; i < connectedList.size(); i++) {
            SioDevice dev = (SioDevice) connectedList.get(i);
            if (dev != null && ScannerHandler.isDeviceScanfob(dev.getDeviceName())) {
                gLogger.putt("UpdateShowBattery. %d  [%s]%s\n", i, dev.getDeviceAddr(), dev.getDeviceName());
                // space out the commands to several scanfobs
                if (count > 0)
                    SystemClock.sleep(500);
                // SystemClock.sleep blocks the calling thread; with three scanfobs there are two
                // pauses, about one second in all.
                deviceHandler.setShowBattery(dev.getDeviceAddr());
                count++;
            }
        }
    }

    /**
     * Lists the SDM actions that SdmBcastReceiver can receive; it is built in onCreate before the
     * receiver is registered.
     */
    IntentFilter messageFilter;
    /**
     * Address of the device just picked from the device list, waiting for state 3 to show the
     * "Another" overlay; empty means none is waiting.
     */
    String floatingAddress = "";
    /**
     * Set by a state-3 connection change and cleared when an overlay appears or the "Another"
     * button is pressed; the idle timer shows the "Stay" overlay only while it is true.
     */
    boolean interactionIdle = false;

    /**
     * Orders activeDevices every time the list is refilled, so row order always follows
     * ConnectionComparator.
     */
    ConnectionComparator connectionComparator = new ConnectionComparator();

    /**
     * Routes SDM local broadcasts to the matching activity method by action name;
     * MSG_FLOATING_WINDOW_ANOTHER is in the filter but falls to the default branch and does
     * nothing.
     */
    class SdmBcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String strAddr = intent.getStringExtra("com.garrobex.serialdevicemanager.EXTRA_ADDRESS");
                   // A missing address becomes "---", so the log line and the handlers below never
                   // receive null.
                   if (strAddr == null) strAddr = "---";
            Logger lgr = gLogger;
            if(lgr != null) lgr.putt("DeviceManagerActivity.SdmBcastReceiver. [addr:%s] Action:%s\n", strAddr, action);
            // The enclosing activity is never null, so a cleared instance is always restored here
            // before dispatch.
            if (instance == null) {
                if (DeviceManagerActivity.this != null) {
                    instance = DeviceManagerActivity.this;
                    if(gLogger != null) gLogger.putt("DeviceManagerActivity.SdmBcastReceiver. got  DeviceManagerActivity.this !!!\n");
                } else if(gLogger != null) gLogger.putt("DeviceManagerActivity.SdmBcastReceiver. DeviceManagerActivity.this really is null\n");
            }
            if(instance != null) {
                switch (action) {
                    case "com.garrobex.serialdevicemanager.action.MSG_SHOW_WARNING": {
                        String msg = intent.getStringExtra("com.garrobex.serialdevicemanager.EXTRA_MESSAGE");
                        int tmpI = intent.getIntExtra("com.garrobex.serialdevicemanager.EXTRA_VALUE", 0);
                        instance.showWarningDialog(msg, tmpI);
                        break;
                    }
                    case "com.garrobex.serialdevicemanager.action.MSG_UPDATE_DEVICE_LIST":
                        instance.updateDeviceList(strAddr);
                        break;
                    // Closing on done covers both the overlay's Done button and its expired
                    // countdown, since both send this action.
                    case "com.garrobex.serialdevicemanager.action.MSG_FLOATING_WINDOW_DONE":
                        instance.closeActivity();
                        break;
                    case "com.garrobex.serialdevicemanager.action.MSG_UPDATE_BUILTIN_LEVEL": {
                        int iLevel = intent.getIntExtra("com.garrobex.serialdevicemanager.EXTRA_VALUE", 0);
                        instance.updateBatteryLevel(strAddr, iLevel);
                        break;
                    }
                    case "com.garrobex.serialdevicemanager.action.SDM_MESSAGE_CONNECTION_STATE": {
                        int iStatus = intent.getIntExtra("com.garrobex.serialdevicemanager.EXTRA_STATE", 0);
                        // Called on the enclosing activity directly rather than through instance;
                        // EXTRA_STATE defaults to 0 when missing.
                        setConnectionState(strAddr, iStatus);
                        break;
                    }
                    case "com.garrobex.serialdevicemanager.action.MSG_UPDATE_BLE_NAME": {
                        String strName = intent.getStringExtra("com.garrobex.serialdevicemanager.EXTRA_NAME");
                        gLogger.putt("DeviceManagerActivity.SdmBcastReceiver.MSG_UPDATE_BLE_NAME [%s]: %s\n", strAddr, strName);
                        deviceAdapter.notifyDataSetChanged();
                        break;
                    }
                    // Incoming scan data starts the idle timer; startIdleTimer ignores repeats
                    // while a timer is already running.
                    case "com.garrobex.serialdevicemanager.action.MSG_ON_RECEIVE_DATA":
                        instance.startIdleTimer();
                        break;
                    // id chooses the dialog and show the action, with both extras defaulting to 0,
                    // which means the connect dialog and PROGRESS_SHOW.
                    case "com.garrobex.serialdevicemanager.action.MSG_PROGRESS": {
                        int id = intent.getIntExtra("com.garrobex.serialdevicemanager.EXTRA_ID", 0);
                        int show = intent.getIntExtra("com.garrobex.serialdevicemanager.EXTRA_TYPE", 0);
                        String strTitle = intent.getStringExtra("com.garrobex.serialdevicemanager.EXTRA_TITLE");
                        String strMessage = intent.getStringExtra("com.garrobex.serialdevicemanager.EXTRA_MESSAGE");
                        instance.updateProgressDialog(strAddr, id, show, strTitle, strMessage);
                        break;
                    }
                    default:
                        break;
                }
            } else {
                if(gLogger != null) gLogger.putt("DeviceManagerActivity.SdmBcastReceiver. m_instance = null\n");
          }

        }
    }

    /**
     * Returns true when overlays may be drawn, either below API 23 or when permission is held.
     * Otherwise it starts the permission flow and returns false, so callers create no window on
     * this pass.
     */
    public  boolean checkOverlayPermission() {
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            if (sdkVersion >= Build.VERSION_CODES.R) {
                // From Android 11 an explanation dialog is shown first; if one is already up,
                // nothing new is shown, so repeated idle ticks do not stack dialogs.
                if (overlayDialog != null && overlayDialog.isShowing()){
                  gLogger.putt("checkManageOverlayPermission dialog. Return\n");
                  return false;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                gLogger.putt("checkManageOverlayPermission dialog\n");
                      // create alert dialog
                builder.setTitle("Overlay permission");
                String str = String.format("Tap OK, then scroll down in the \"Appear on top\" view and enable \"%s\" app",getAppLabel());
                gLogger.putt("%s\n",str);
                builder.setMessage(str);
                builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                          requestOverlayPermission();
                });
                // show alert dialog
                overlayDialog = builder.create();
                overlayDialog.show();
            } else {
                // On Android 6 to 10 the settings page is opened straight away.
                requestOverlayPermission();
            }
            return false;
        } else if (sdkVersion >= Build.VERSION_CODES.M && Settings.canDrawOverlays(this)){
                            return true;
        }
          return true;
    }

    @Override
    public void disconnectDevice(String address) {
        showReconnectDialog(address);
    }

    AlertDialog messageDialog = null;


    /**
     * Shows a plain message with OK, replacing any earlier one. A delay above 0 closes it
     * automatically; 0 or less leaves it up until OK is pressed.
     */
    public  void showMessageDialog(String message, int delay) {
        gLogger.putt(String.format("DeviceManagerActivity.SDM_MESSAGE_SHOW_DIALOG [%d]\n%s\n", delay, message));
        if(messageDialog != null && messageDialog.isShowing() )
            messageDialog.dismiss();
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this).setMessage(message);
        alertDialogBuilder.setPositiveButton("OK", null);
        messageDialog = alertDialogBuilder.create();
        messageDialog .show();

        Handler handler = new Handler();
        final Runnable runnable2 = () -> {
            try {
                if (messageDialog.isShowing())
                    messageDialog.dismiss();
            } catch (Exception e) {
                gLogger.putt(String.format("DeviceManagerActivity.SDM_MESSAGE_SHOW_DIALOG. Exception: %s\n", e.getMessage().toString()));
            }
        };
        messageDialog.setOnDismissListener(dialog -> handler.removeCallbacks(runnable2));
        if (delay>0) handler.postDelayed(runnable2, delay);
        return;
    }

    /**
     * Applies the same rule as onPrepareOptionsMenu, reading the flag from commonParams; before
     * the menu exists the call does nothing.
     */
    public void updateWaitForConnectionMenu(boolean bCheck) {
        if(optionsMenu != null) {
            MenuItem item = optionsMenu.findItem(R.id.action_wait_for_commection);
            if (commonParams.bWaitForConnection) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            } else {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
        }
    }

     @Override
    public void removeDevice(String strAddress, boolean bRemove) {
        stopIdleTimer();
        if (bRemove)
            deviceList.deleteDevice(strAddress);
        else  deviceList.setActiveDevice(strAddress,false);

        deviceList.FillActiveList(activeDevices);
        Collections.sort(activeDevices, connectionComparator);

         deviceAdapter.notifyDataSetChanged();
                        updateEmptyView();
    }

    /**
     * The LLRP service and the views of the add-LLRP dialog are kept in fields so llrpReceiver can
     * update the progress bar, scan button and address field while the dialog is open.
     */
    SioLLRP llrpService;
    AlertDialog.Builder dialogBuilder2;
    EditText aliasEdit;
    EditText ipEdit;
    AlertDialog llrpDialog;
    Button scanButton;
    Spinner octaneSpinner;
    TextView octaneLabel;
    ProgressBar pb;

    /**
     * Builds the add-LLRP-reader dialog, pre-filled from the service's last alias, address and
     * types. It offers a network search and an Add button that connects to the entered address.
     */
    private void addLlrpReader() {
        ScannerHandler.gLogger.putt("addLlrpReader\n");
        dialogBuilder2 = new AlertDialog.Builder(this);
        dialogBuilder2.setTitle("Add LLRP reader");
        // Not cancelable, so it closes only through its buttons or a reader state 3 event in
        // llrpReceiver, and every close stops the search through the dismiss listener.
        dialogBuilder2.setCancelable(false);

        LinearLayout layout = (LinearLayout)  this.getLayoutInflater().inflate(R.layout.dialog_llrp_sdm,null);

        // Preferences are loaded before the fields are filled, so the last saved alias, address
        // and types appear in the dialog.
        llrpService.loadLlrpPreferences();

        octaneLabel = (TextView)layout.findViewById(R.id.tvOctaneType);
        aliasEdit = (EditText)layout.findViewById(R.id.etAlias);
        ipEdit   = (EditText)layout.findViewById(R.id.etIP);

        aliasEdit.setText(llrpService.lastLllrpAlias);
        ipEdit.setText(llrpService.lastLllrpAddress);

        ArrayAdapter spinnerArrayAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item,  llrpService.listLlrpType);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner reader_spinnerd = (Spinner) layout.findViewById(R.id.spinnerd_reader_type);
        reader_spinnerd.setAdapter(spinnerArrayAdapter);
        reader_spinnerd.setPrompt("Connect type");
        reader_spinnerd.setSelection(llrpService.listLlrpType.indexOf(llrpService.lastLllrpType));
        reader_spinnerd.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                llrpService.lastLllrpType = llrpService.listLlrpType.get(position);
                // Position 0 hides the octane type controls; any later type shows them.
                setSpinnersVisible(position > 0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ArrayAdapter spinnerArrayAdapter2 = new ArrayAdapter(this, android.R.layout.simple_spinner_item,  llrpService.listOctaneType);
        spinnerArrayAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        octaneSpinner = (Spinner) layout.findViewById(R.id.spinner_octane_type);
        octaneSpinner.setAdapter(spinnerArrayAdapter2);
        octaneSpinner.setPrompt("Octane type");
        octaneSpinner.setSelection(llrpService.listOctaneType.indexOf(llrpService.lastOctaneType));
        octaneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                llrpService.lastOctaneType = llrpService.listOctaneType.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Applies the same visibility rule to the initial selection, before any selection event
        // has arrived.
        setSpinnersVisible( llrpService.listLlrpType.indexOf(llrpService.lastLllrpType)>0 );

            scanButton = (Button) layout.findViewById(R.id.buttonScanllrpReader);
            pb = (ProgressBar)  layout.findViewById(R.id.ProgressBarScanllrpReader);

        // The scan button toggles: while no search runs it validates the address and starts one;
        // during a search it stops it and resets its own label.
        scanButton.setOnClickListener(v -> {
            if(!llrpService.isSearchingReader()) {
                llrpService.lastLllrpAlias = aliasEdit.getText().toString();
                llrpService.lastLllrpAddress = ipEdit.getText().toString();
                // The typed address is saved to preferences only after it passes validateIP; an
                // invalid one shows a toast and starts nothing.
                if(UtilsSDM.validateIP(llrpService.lastLllrpAddress)) {
                    llrpService.saveLlrpPreferences();
                    scanButton.setText("Stop scan LLRP readers");
                    // The search parameters come from the spinners' last chosen text, turned back
                    // into enum values by the service.
                    LlrpParams tmp = new LlrpParams(llrpService.lastLllrpAddress ,
                            llrpService.textToLlrpType(llrpService.lastLllrpType),
                            llrpService.textToOctaneType(llrpService.lastOctaneType));
                    startLlrpScan(ipEdit.getText().toString(), aliasEdit.getText().toString(),tmp);
                } else{
                    ToastSdm.toastInfo(this,"Please enter correct start IP address",Toast.LENGTH_SHORT);
                }
            } else{
                scanButton.setText("Start scan LLRP readers");
                llrpService.stopSearchReader();
            }
        });

        dialogBuilder2.setView(layout);
        // Add validates, saves and connects, and the dialog closes either way; an invalid address
        // only shows a toast.
        dialogBuilder2.setPositiveButton("Add", (dialog, whichButton) -> {
            if(UtilsSDM.validateIP(ipEdit.getText().toString())) {
                llrpService.lastLllrpAlias = aliasEdit.getText().toString();
                llrpService.lastLllrpAddress = ipEdit.getText().toString();
                llrpService.saveLlrpPreferences();
                gLogger.putt("DeviceManagerActivity.addLlrpReader. Addr:%s Name:%s\n", llrpService.lastLllrpAddress, llrpService.lastLllrpAlias);
                sdmHandler.ConnectLLRP(llrpService.lastLllrpAddress, llrpService.lastLllrpAlias);
            } else {
                ToastSdm.toastInfo(this,"Please enter correct IP address",Toast.LENGTH_LONG);
            }
        });

        dialogBuilder2.setNegativeButton(android.R.string.cancel, (dialog, whichButton) -> {
        });
        // Builder.setOnDismissListener exists only from API 17, so on older versions a running
        // search is not stopped when the dialog closes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            dialogBuilder2.setOnDismissListener(dialog -> llrpService.stopSearchReader());
        }
        llrpDialog = dialogBuilder2.create();
        llrpDialog.show();
    }

    /**
     * Shows or hides the octane spinner and its label together; it does nothing if the dialog
     * views are not yet bound.
     */
    private void setSpinnersVisible(boolean bVisible) {
        if(octaneSpinner != null && octaneLabel != null) {
            if (!bVisible) {
                octaneSpinner.setVisibility(View.GONE);
                octaneLabel.setVisibility(View.GONE);
            } else {
                octaneSpinner.setVisibility(View.VISIBLE);
                octaneLabel.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void setConnected(String strAddr, int iConnected) {
        stopIdleTimer();

            // Cleared for every call, so a stale address from an earlier Bluetooth request is
            // never reused by enableBluetoothAndConnect.
            connectingAddress = "";
            SioDevice dev = deviceList.getDevice(strAddr);
            if (dev != null) {
            gLogger.putt("handleMessage.MESSAGE_CONNECT[%s]%s Connect=%d DeviceType=%d blename=%s\n", strAddr,dev.getDeviceName(),iConnected,dev.getDeviceType(),dev.getBleName());
            // This overload also passes the activity to the handler, unlike the two-argument calls
            // used after the Bluetooth prompt and in the reconnect dialog.
            int iResult = sdmHandler.connectDisconnect(iConnected, dev, this);

                    // 22: Bluetooth is off, ask the user to enable it
                    if(iResult == 22) {
                    try {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        resultLauncher.launch(enableBtIntent,result -> {
                            if (result.getResultCode() == Activity.RESULT_OK){
                                enableBluetoothAndConnect();
                            }});
                        // Stored after the launch so that, once the user enables Bluetooth,
                        // enableBluetoothAndConnect can retry this same device.
                        connectingAddress = strAddr;
                    } catch (ActivityNotFoundException ex) {
                        gLogger.putt("unable to enable bluetooth: %s\n", ex.toString());
                        ToastSdm.toastInfo(this, R.string.unable_to_yurn_bl_on_sdm, Toast.LENGTH_LONG);
                    }

                }else if(iResult != 0) {
                    ToastSdm.toastInfo(this, "SDM error:\n" + SdmError.getErrorString(iResult), Toast.LENGTH_SHORT);
                }

            }
    }


    @Override
    public void openSettings(String address) {
        stopIdleTimer();
        if (isPasswordEnabled()) {
            requestSettingsAccess(SettingType.BT_SCANNER, address);
        } else {
            SioDevice dev = deviceList.getDevice(address);
            int deviceType = 0;
            if (dev != null) {
                deviceType = dev.getDeviceType();
                // Device type 2 is passed as the BLE flag to scanner type detection, together with
                // the name and BLE service type.
                boolean isBLEScanfob = ( dev.getDeviceType() == 2 );
                int type = ScannerHandler.detectScannerType(dev.getDeviceName(), isBLEScanfob, dev.getBleServiceType());
                if(type == 35) {
                    openITagSettings(address);
                    return;
                }
            }
            // An unknown address keeps deviceType 0 and opens the general settings screen.
            if(deviceType == 5) {
                openLlrpSettings(address);
            } else
                openScannerSettings(address);
        }
    }

        /**
         * Handles the device list result for both the add button and the BlueSnap setup path; the
         * list is refilled and redrawn whatever the result code.
         */
        void onDeviceListResult(ActivityResult result){
            Intent data = result.getData();
            if (result.getResultCode() == Activity.RESULT_OK) {
                String strAddress = data.getExtras()
                        .getString(DeviceListActivity.extraDeviceAddress);
                String strName = data.getExtras()
                        .getString(DeviceListActivity.extraDeviceName);
                int iReason = data.getExtras().getInt(DeviceListActivity.extraReason);
                gLogger.putt("DeviceManagerActivity.responceDeviceListAactivity. Selected device:%s  iReason=%d\n",strAddress,iReason);
                // A positive reason, such as the 157 used by BlueSnap setup, sends the address and
                // name to sdmHandler.connect; reason 0 connects a device already in deviceList.
                if (iReason > 0){
                    sdmHandler.connect(strAddress,strName);
                } else {
                    SioDevice device = deviceList.getDevice(strAddress);
                    if(device != null) {
                        deviceList.updateCommonScanParams(strAddress);
                        gLogger.putt("DeviceManagerActivity.onActivityResult. Selected[%s] Nmane=%s DeviceType=%d mRssi=%d strBle_name=%s\n", strAddress, device.getDeviceName(), device.getDeviceType(), device.getRSSI(), device.getBleName());
                        // The device's common scan parameters are refreshed before the connect, so
                        // it starts with the current shared settings.
                        setConnected(device.getDeviceAddr(), 1);
                        // Remembering the address makes the later state-3 broadcast for this
                        // device show the "Another" overlay.
                        floatingAddress = device.getDeviceAddr();
                   }
                }
            }
            deviceList.FillActiveList(activeDevices);
            Collections.sort(activeDevices, connectionComparator);
            deviceAdapter.notifyDataSetChanged();
            return;
        }



    /**
     * Shows, updates or hides one of the three progress dialogs named by id. An unknown id leaves
     * the freshly built dialog and title view, which are used only for this call.
     */
    private void updateProgressDialog(String address, int id, int show, String title, String message) {
        ProgressDialog dlg = new ProgressDialog(DeviceManagerActivity.this);
        TextView tv = new TextView(DeviceManagerActivity.this);

            if (id == PROGRESS_DIALOG_CONNECT) {
            dlg = connectProgress;
            tv = connectTitle;
        } else if (id == PROGRESS_DIALOG_SEARCH) {
            dlg = searchProgress;
            tv = searchTitle;
        } else if (id == PROGRESS_DIALOG_WAIT_RECONNECT) {
            dlg = waitProgress;
            tv = waitTitle;
            // SHOW on a wait dialog already on screen becomes UPDATE, so the dialog keeps its
            // title and is not dismissed and reopened.
            if (dlg.isShowing() && show==PROGRESS_SHOW) show = PROGRESS_UPDATE;
        }
        if(dlg == null)
            return;

        switch (show) {
            case PROGRESS_SHOW:

                // SHOW always dismisses and reopens, so a new title and message replace a dialog
                // that is already visible.
                if (dlg.isShowing()) dlg.dismiss();

                tv.setText(title);
                dlg.setCustomTitle(tv);
                dlg.setMessage(message);
                dlg.show();
                break;
            case PROGRESS_UPDATE:
                // UPDATE changes the message only on a dialog already showing; a hidden dialog
                // stays hidden.
                if (dlg.isShowing()) {
                    dlg.setMessage(message);
                }
                break;
            case PROGRESS_HIDE:
                if (dlg.isShowing()) dlg.dismiss();
               // Hiding the connect dialog (id 0) also redraws the list, since the connect attempt
               // has finished.
               if (id == 0) deviceAdapter.notifyDataSetChanged();
            default:
                break;
        }
    }


    /**
     * The snackbar stays until OK is pressed and allows up to 20 text lines, which the multi-line
     * reader info needs.
     */
    private void showLongSnackbar(String message) {
        View view = findViewById(R.id.add_device);

        Snackbar snackbar= Snackbar.make(view, message, Snackbar.LENGTH_INDEFINITE)
                .setAction("OK", v->{});

        TextView tv = (TextView) snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        tv.setMaxLines(20);
        snackbar.show();

    }

    /**
     * Applies the built-in reader settings saved by BuildInReaderSettingsActivity for the returned
     * row, reading the same index-suffixed keys that the settings button wrote before launch.
     */
    private void onBuiltInSettingsResult(Intent data) {
        int index = data.getExtras().getInt("scanner_index");
        gLogger.putt("DeviceManagerActivity.onActivityResult. REQUEST_BULT_IN_DEVICE_SETTINGS [%d]\n", index);
        // Indexes at or above the present reader count are ignored, which also keeps
        // builtInScanners.get within the rows that exist.
        if (index < builtInReaderManager.CountBuildInReaderPresent()) {
            String strN = String.valueOf(index);
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Missing keys fall back to power 15, constant read mode off, region "FCC" and an
            // empty trigger key; the wake-up key has no index suffix, so it is shared by both
            // rows.
            int iPower = sp.getInt("pref_buildin_reader_power"+strN, 15);

            boolean b = sp.getBoolean("pref_buildin_constant_read_mode"+strN,false);
            String region = sp.getString("pref_buildin_region"+strN,"FCC");
            String strTriggerScanKey = sp.getString("pref_trigger_scan_key_sdm"+strN,"");
            boolean bWakeup = sp.getBoolean("pref_buildin_trigger_wake_up_mode",false);

            gLogger.putt("DeviceManagerActivity.REQUEST_BULT_IN_DEVICE_SETTINGS[%d] power=%d  constant_read_mode=%B strTriggerScanKey=%s wakeup =%b\n", index, iPower, b,strTriggerScanKey,bWakeup);
            if(builtInReaderManager != null && index >=0){
                // The constant read command is sent only when the saved mode differs from the
                // value held in builtInScanners for that index.
                if (builtInScanners.get(index).constant_read_mode != b) {
                    builtInReaderManager.CModeCommand(index, b); // set constant read mode on the built-in reader
                }
                sdmHandler.updateBuiltInSettings(index);
                CallbacksSender.getInstance().onBuilInSettings(builtInScanners.get(index).builtin_type);
            }
        }

    }

    /**
     * Asks the user to power up a BlueSnap unit. With bTapBluesnap the OK button opens the device
     * picker in setup mode; without it, OK connects the given address directly.
     */
    protected void askForPowerOnBluesnap(final String  strAddress, boolean bTapBluesnap, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        gLogger.putt("askForPowerOnBluesnap\n");
        builder.setTitle(getString(R.string.bluesnap_setup));
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            if (bTapBluesnap) {
                showSelectDevice(157, getString(R.string.bluesnap_setup_tap_bluesnap));
            } else {
                   setConnected(strAddress, 1);
            }
        });
        builder.show();
    }
    /**
     * Opens the device picker with a reason, a title and the BlueSnap remote address; its result
     * goes through onDeviceListResult, where a positive reason leads to sdmHandler.connect.
     */
    private void showSelectDevice(int reason, String strTitle) {
        gLogger.putt("DeviceManagerActivity.showSelectDevice:%s  iReason=%d\n",strTitle,reason);
        if (floatingWindow != null) floatingWindow.close();
        Intent intent = new Intent(this, DeviceListActivity.class);
        intent.putExtra(DeviceListActivity.extraReason, reason);
        intent.putExtra(DeviceListActivity.extraTitle,strTitle);

        intent.putExtra(DeviceListActivity.extraBlueSnapRemoteAddress, blueSnapSetup.m_strBsRemoteAddr);
        resultLauncher.launch(intent,result -> {onDeviceListResult(result);});

    }
    /**
     * Requests camera permission with request code 1. When the platform says a rationale should be
     * shown, a dialog explains it first and requests on "Allow"; otherwise it requests at once.
     */
    private static void requestCameraPermission(Context context) {
        if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, android.Manifest.permission.CAMERA )
        ) {
            new androidx.appcompat.app.AlertDialog.Builder(context) .setMessage("This app needs permission to use The phone Camera in order to activate the Scanner")
                    .setPositiveButton("Allow", (dialog, which) -> ActivityCompat.requestPermissions(
                            (Activity) context,
                            new String[]{android.Manifest.permission.CAMERA},
                            1
                    )).show();
        }
        else {
            ActivityCompat.requestPermissions( (Activity) context, new String[]{ android.Manifest.permission.CAMERA }, 1 );
        }
    }
    /**
     * Starts a search for LLRP readers from the given address.
     */
    private void startLlrpScan(String strAddress, String strAlias, LlrpParams params) {
        gLogger.putt("StartScanLLRP. sAddress=%s sAlias=%s Reader:%s, Octane type:%s  \n", strAddress, strAlias,params.llrpType.toString(),params.octaneLlrpType.toString());
        // pb is bound in addLlrpReader, so a search can only start from the open LLRP dialog; the
        // bar is reset to 0 before the service starts.
        pb.setVisibility(View.VISIBLE);
        pb.setProgress(0);
        llrpService.startSearchReader(strAddress,params);
    }
    /**
     * Updates the add-LLRP dialog from the LLRP service's broadcasts: search progress, search end
     * and reader state.
     */
    private BroadcastReceiver llrpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            gLogger.putt("DeviceManagerActivity.LlrpReceiver: %s\n",intent.getAction());
          if(intent.getAction().equals("llrp_scan_progress_event")) {
              int current = intent.getIntExtra("current", 0);
              int max = intent.getIntExtra("max", 1);
              gLogger.putt(String.format("scanProgress.  max:%d current:%d\n", max,current));
              pb.setVisibility(View.VISIBLE);
              // The maximum is set only at the start of a search (current 0 or 1), so with max 50
              // the first event sets 50 and later ones move the bar.
              if(current <= 1)
                 pb.setMax(max);
              pb.setProgress(current);
            } else if(intent.getAction().equals("llrp_scan_finished_event")) {
              scanButton.setText("Start scan LLRP readers");
              String address = intent.getStringExtra("address");
              int iResult = intent.getIntExtra("state", 0);
              gLogger.putt(String.format("scanFinished.  iResult:%d addr:%s\n", iResult,address));
              if(pb != null)
                  pb.setVisibility(View.GONE);
              // State 0 means the search found a reader: its address goes into the IP field so Add
              // can connect to it, and a toast confirms.
              if(iResult == 0) {
                  if(ipEdit!= null)
                      ipEdit.setText(address);
                  ToastSdm.toastInfo(DeviceManagerActivity.this,String.format("Connected to the LLRP reader: %s", address), Toast.LENGTH_LONG);
              }
          } else if(intent.getAction().equals("llrp_reader_state_event")) {
              String address = intent.getStringExtra("address");
              int iState = intent.getIntExtra("state",-1);
              // A reader reaching state 3 closes the LLRP dialog if it is open and refreshes the
              // list so the new reader appears.
              if(iState == 3) {
                  if (llrpDialog!= null &&llrpDialog.isShowing()) {
                      gLogger.putt("DeviceManagerActivity.LlrpReceiver.dismiss llrpDialog\n");
                      llrpDialog.dismiss();
                      updateDeviceList(address);
                  }
              }

          }
        }
    };
    /**
     * Kept so checkOverlayPermission can tell if its explanation dialog is already on screen and
     * avoid showing a second one.
     */
    AlertDialog overlayDialog = null;
}
