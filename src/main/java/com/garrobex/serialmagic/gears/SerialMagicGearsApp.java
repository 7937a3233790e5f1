/*
 * The application object wires startup, scan delivery and connection timing together. onCreate
 * records the platform exception handler, sets the file paths in Constants, registers a local
 * receiver for the service's status, data and callback broadcasts and a system receiver for NFC
 * scans, binds the foreground service when permissions allow, and signals the keyboard side by
 * broadcast. Scans from either receiver go through postSMK, which runs prepareScan and broadcasts
 * the result to the input method. Connection events drive a one-minute Timer whose count is shown
 * as hours:minutes on the main activity through the main looper. Trigger key mappings live as one
 * JSON object string under "trigger_map" in the default shared preferences.
 */
package com.garrobex.serialmagic.gears;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.garrobex.serialdevicemanager.GlobalExceptionHandler;
import com.garrobex.loggerlib.Logger;
import com.garrobex.loggerlib.LoggerSinglton;
import com.garrobex.scanners.ScannerHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.devicemanager.iSdmHandler;
import com.garrobex.serialmagic.gears.utils.Convert;
import com.garrobex.serialmagic.gears.utils.ToastApp;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class SerialMagicGearsApp extends MultiDexApplication {

    String TAG = "SerialMagicGearsApp";
    public static Context MainContext = null;

    /**
     * Set in onCreate and returned by getInstance; the static openKeyboardLog and closeKeyboardLog
     * and the preference read in prepareScan go through it, so it is null until onCreate has run.
     */
    private static SerialMagicGearsApp singleton;
    public static Context appContext;

    /**
     * Set through setMainActivity; each use checks it for null, and its m_bIsActive flag decides
     * in postSMK whether a scan is sent to the keyboard.
     */
    public SerialMagicGears mainActivity;

    /**
     * Reset to zero in onCreate and incremented once for each scan postSMK sends to the keyboard.
     */
    public static int iSMKpost = 0;

    public static Logger gLogger = LoggerSinglton.getInstance();
    /**
     * Filled by fillVerInfo; stays empty if the package lookup fails.
     */
    public static String VER_INFO = "";
    public static String SDM_VER_INFO = "";
    /**
     * Holds the "HH:MM" text built by setConnectionTime from the minute counter.
     */
    public String sConnectionTime = "00:00";
    /**
     * A non-null timerConnectionTime marks the connection timer as running; startConnectionTimer
     * checks it and stopConnectionTimer nulls it.
     */
    TimerTask taskConnectionTime = null;
    Timer timerConnectionTime = null;
    /**
     * Minutes counted by the timer task, reset by stopConnectionTimer and when the first device
     * connects.
     */
    long m_lConnectionTimeMins = 0;
    /**
     * Cleared in onCreate and deinit, set when the service reports that SDM init is finished.
     */
    public boolean bSDMInitFinished;
    /**
     * Copied from the bound service in onServiceConnected; stays null while the service is
     * unbound.
     */
    public iSdmHandler sdmHandler = null;

    /**
     * Counts replacement toasts; above 3 the alert can replace the toast, and above 15
     * resetAlertToDisableReplacementMessage sets it back to zero.
     */
    public int countReplacementMessages = 0;
    /**
     * Mirrors the preference of the same name, re-read by isSubstituteMessageActive and set by
     * showAlertToDisableReplacementMessage.
     */
    public boolean bshowAlertToDisableReplacementMessage = false;

    /**
     * The platform default handler as it was before onCreate replaced it.
     */
    public Thread.UncaughtExceptionHandler m_androidUEH;

    /**
     * The three folder constants end up the same, so the database, preference text file and log
     * all land directly in the app-specific external files directory; this must run before
     * anything reads those Constants, which is why onCreate calls it early.
     */
    public void makeFolderPathes() {
        Constants.INTERNAL_FILES_PATH = getExternalFilesDir(null).getAbsolutePath();
        Constants.SDCARD_PATH = Constants.INTERNAL_FILES_PATH;
        Constants.FOLDER_PATH = Constants.SDCARD_PATH;
        Constants.DEVICE_DB = Constants.FOLDER_PATH + "/devices.sql";
        Constants.SHARED_PREF_FILE = Constants.FOLDER_PATH + "/SMGSharedPreferences.txt";
        Constants.LOG_FULLPATH = Constants.FOLDER_PATH + "/SMGearsLog.txt";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        fillVerInfo();

        // The original handler is read before the replacement is installed so SdmHandler can keep
        // a reference to the platform one; after this line the global default is the
        // GlobalExceptionHandler for this app.
        m_androidUEH = Thread.getDefaultUncaughtExceptionHandler();
        com.garrobex.serialdevicemanager.devicemanager.SdmHandler.androidDefaultUEH = m_androidUEH;
        Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(this));

        MultiDex.install(this);

        makeFolderPathes();

        // Both statics are assigned before openKeyboardLog below, which sends its broadcast
        // through singleton.
        appContext = this;
        singleton = this;

        bSDMInitFinished = false;

        iSMKpost = 0;

        Log.d(TAG, "=== onCreate() ===");

        // The three actions match the three branches in mMessageReceiver; any other local action
        // is not delivered to it.
        IntentFilter localfilter = new IntentFilter("sdm_connection_status_from_service");
        localfilter.addAction("sdm_data_from_service");
        localfilter.addAction("sdm_callbacks");

        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, localfilter);

        IntentFilter filter = new IntentFilter("com.garrobex.nfccontact.action.SCAN");
        // RECEIVER_EXPORTED lets broadcasts from other packages reach the NFC scan receiver; the
        // instance is kept in broadcastreceiver so onTerminate can unregister it.
        registerReceiver(broadcastreceiver = new GlobalBroadcastReceiver(), filter, Context.RECEIVER_EXPORTED);

        // Binding happens here only when every permission is granted; otherwise mService and
        // sdmHandler stay null until bindSmgService is called.
        if (CheckPermissions.isHasAllPermissions(this, CheckPermissions.premissions)) {
            bindSmgService();
        }

        // The keyboard is asked to open its log before it is told the app has started.
        openKeyboardLog();
        startKeyboard();
    }

    /**
     * Formats versionCode and versionName into the version string resource; on
     * NameNotFoundException VER_INFO keeps its previous value.
     */
    void fillVerInfo() {
        PackageManager manager = getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(
                    this.getPackageName(), 0);
            VER_INFO = String.format(getString(R.string.smg_ver_s_s), info.versionCode, info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    /**
     * Undoes the registrations made in onCreate and clears the default uncaught-exception handler.
     */
    @Override
    public void onTerminate() {
        Log.d(TAG, "onTerminate");
        super.onTerminate();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        unregisterReceiver(broadcastreceiver);
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /**
     * Reverses the keyboard startup done in onCreate, then writes a closing line and closes the
     * shared logger.
     */
    public void deinit() {
        bSDMInitFinished = false;

        Log.d(TAG, "deinit");
        stopKeyboard();
        closeKeyboardLog();

        gLogger.putt("=== End log ===\n");
        gLogger.close();

    }


    /**
     * Returns the context stored in onCreate, or null before that.
     */
    public static Context getContext() {
        return appContext;
    }

    /**
     * True only when no "trigger_map" entry exists at all; a stored empty object "{}" counts as
     * not empty.
     */
    public boolean isTriggerKeyMapEmpty() {
        String triggerMapJson = null;
        SharedPreferences pSharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        triggerMapJson = pSharedPref.getString("trigger_map", null);
        gLogger.putt("isTriggerKeyMapEmpty: %s\n", triggerMapJson);
        return triggerMapJson == null;
    }

    /**
     * Serializes the whole map as one JSON object, so a map {"24" -> "scan"} is stored as
     * {"24":"scan"} and fully replaces the previous mapping.
     */
    public void saveTriggerKeyMap(Map<String, String> inputTriggerKeyMap) {
        SharedPreferences pSharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        if (pSharedPref != null) {
            JSONObject jsonObject = new JSONObject(inputTriggerKeyMap);
            String jsonString = jsonObject.toString();
            SharedPreferences.Editor editor = pSharedPref.edit();
            editor.remove("trigger_map").commit();
            editor.putString("trigger_map", jsonString);
            editor.commit();
        }
    }

    /**
     * A missing entry defaults to "{}" and yields an empty map; a value that is not a JSON string
     * makes the cast throw, and the catch returns only the entries read before it.
     */
    public HashMap<String, String> loadTriggerKeyMap() {
        HashMap<String, String> outputMap = new HashMap<String, String>();
        SharedPreferences pSharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        if (pSharedPref != null) {
            try {
                String jsonString = pSharedPref.getString("trigger_map", new JSONObject().toString());
                JSONObject jsonObject = new JSONObject(jsonString);
                Iterator<String> keysItr = jsonObject.keys();
                while (keysItr.hasNext()) {
                    String key = keysItr.next();
                    String value = (String) jsonObject.get(key);
                    outputMap.put(key, value);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return outputMap;
    }

    /**
     * Compares the decimal text of keyCode with each stored key, so 24 matches key "24" but not
     * "024"; a match returns at once, so the log line is reached only for a false result.
     */
    public boolean isTriggerKeysHasKeyCode(int keyCode) {
        boolean rslt = false;
        SharedPreferences pSharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        if (pSharedPref != null) {
            try {

                String jsonString = pSharedPref.getString("trigger_map", new JSONObject().toString());
                JSONObject jsonObject = new JSONObject(jsonString);
                Iterator<String> keysItr = jsonObject.keys();
                while (keysItr.hasNext()) {
                    String key = keysItr.next();
                    if (key.equals(String.valueOf(keyCode))) {
                        return true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        gLogger.putt("SerialMagicGearsApp.isTriggerKeysHasKeyCode[key: %d]: %B\n", keyCode, rslt);
        return rslt;
    }

    /**
     * Removes the key and writes the whole object back; returns true only after that write, and
     * false when the key is absent or the stored text fails to parse.
     */
    public boolean removeTriggerKey(String keyCode) {
        SharedPreferences pSharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        if (pSharedPref != null) {
            try {

                String jsonString = pSharedPref.getString("trigger_map", new JSONObject().toString());
                JSONObject jsonObject = new JSONObject(jsonString);
                Iterator<String> keysItr = jsonObject.keys();
                while (keysItr.hasNext()) {
                    String key = keysItr.next();
                    if (key.equals(keyCode)) {
                        jsonObject.remove(keyCode);

                        SharedPreferences.Editor edit = pSharedPref.edit().putString("trigger_map", jsonObject.toString());
                        edit.commit();

                        return true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    public void setMainActivity(SerialMagicGears act) {
        mainActivity = act;
    }

    /**
     * Returns null until onCreate has assigned singleton.
     */
    public static SerialMagicGearsApp getInstance() {
        return singleton;
    }

    /* SMG Service Events */

    void startSmgService() {
        // ContextCompat uses startForegroundService on API 26 and later and startService before
        // that, under the STARTFOREGROUND_ACTION action.
        Intent startIntent = new Intent(this, SmgForegroundService.class);
        startIntent.setAction(Constants.ACTION.STARTFOREGROUND_ACTION);
        ContextCompat.startForegroundService(this, startIntent);
    }

    void stopSmgService() {
        Intent stopIntent = new Intent(this, SmgForegroundService.class);
        stopService(stopIntent);
    }

    /* SMG Service Connection
     */

    public static SmgForegroundService mService;
    /**
     * True from onServiceConnected until onServiceDisconnected or unbindSmgService.
     */
    public boolean mBound = false;

    GlobalBroadcastReceiver broadcastreceiver = null;
    /*
     * The GlobalBroadcastReceiver responds to NFC implicit broadcasts
     */

    class GlobalBroadcastReceiver extends BroadcastReceiver {
        /**
         * Only the NFC scan action is acted on; its "scan" extra is posted with the literal
         * address "NFC", which prepareScan looks up in the connected-device map like any other
         * address.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Log.e("SMG", "GlobalBroadcastReceiver.onReceive(): " + action);
            if (gLogger != null)
                gLogger.putt("GlobalBroadcastReceiver: Broadcast message: %s\n", action);

            if ("com.garrobex.nfccontact.action.SCAN".equals(action)) {
                String strScan = intent.getStringExtra("scan");

                if (gLogger != null)
                    gLogger.putt("SerialMagicGearsApp.SM_BCAST_NFC_SCAN[NFC]: %s\n", strScan);
                postSMK("NFC", strScan);
            }
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d("UltraTestGrid", "ServiceConnection.onServiceConnected");
            gLogger.putt("SerialMagicGearsApp.onServiceConnected\n");

            // The cast holds only when the bound service returns its LocalBinder, as an in-process
            // service does.
            SmgForegroundService.LocalBinder binder = (SmgForegroundService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
            sdmHandler = mService.sdmHandler;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.d("UltraTestGrid", "ServiceConnection.onServiceDisconnected");
            gLogger.putt("SerialMagicGearsApp.onServiceDisconnected\n");
            mBound = false;
            stopSmgService();
        }
    };

    /**
     * BIND_AUTO_CREATE creates the service if it is not running; the connection result arrives
     * later through mConnection.
     */
    public void bindSmgService() {
        gLogger.putt("SerialMagicGearsApp.bindSmgService()\n");

        // Bind to SmgForegroundService
        Intent intent = new Intent(this, SmgForegroundService.class);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Guarded by mBound because unbinding a connection that is not bound throws
     * IllegalArgumentException.
     */
    public void unbindSmgService() {
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
    }

    /*
     * START SMK Communication
     */

    public void startKeyboard() {
        Intent mBroadcastStartedIntent = new Intent("com.garrobex.serialmagickeys.action.IME_BROADCAST_STARTED");
        sendBroadcast(mBroadcastStartedIntent);
    }

    public void stopKeyboard() {
        Intent mBroadcastStoppedIntent = new Intent("com.garrobex.serialmagickeys.action.IME_BROADCAST_STOPPED");
        sendBroadcast(mBroadcastStoppedIntent);
    }

    /**
     * Preference flag for sending scans to the keyboard, off by default.
     */
    private boolean isSMKActivatedinSMGSettings() {
        return PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("use_alternate_keyboard", false);
    }

    /**
     * True only when an enabled input method is also the current default and its id equals the
     * listed keyboard component; the secure setting is re-read for each entry.
     */
    public boolean checkIfKeysIsEnabled() {
        InputMethodManager imm = (InputMethodManager) getApplicationContext()
                .getSystemService(INPUT_METHOD_SERVICE);
        List<InputMethodInfo> mInputMethodProperties = imm
                .getEnabledInputMethodList();

        final int N = mInputMethodProperties.size();
        for (int i = 0; i < N; i++) {
            InputMethodInfo imi = mInputMethodProperties.get(i);
            if (imi.getId().equals(
                    android.provider.Settings.Secure.getString(getContentResolver(),
                            android.provider.Settings.Secure.DEFAULT_INPUT_METHOD))) {

                if (imi.getId().equals("com.garrobex.serialmagic.gears/com.garrobex.serialmagickeys.SoftKeyboard")) {
                    return true;
                }
            }
        }

        return false;

    }

    /**
     * When the keyboard is not the default input method, the string is not sent; the user gets a
     * toast and possibly the enable-keyboard screen.
     */
    private void sendToKeyboard(String string) {
        Log.d(TAG, "sendToKeyboard: " + string);
        gLogger.putt("SerialMagicGears.sendToKeyboard\n");
        if (checkIfKeysIsEnabled()) {

            Intent mBroadcastKeyEventIntent = new Intent("com.garrobex.serialmagickeys.action.IME_BROADCAST_SEND_STRING");
            mBroadcastKeyEventIntent.putExtra("com.garrobex.serialmagickeys.action.EVENT_KEY_EXTRA",string);
            sendBroadcast(mBroadcastKeyEventIntent);
        } else {
            ToastApp.toastInfo(this, R.string.to_post_scanner_data_select_smk, Toast.LENGTH_LONG);
            showEnableSMKInSettings();
        }
    }

    /**
     * Static but sends through singleton, so it needs onCreate to have run first.
     */
    public static void closeKeyboardLog() {
        if (gLogger != null)
            gLogger.putt("SerialMagicGears.closeKeyboardLog\n");
        Intent mBroadcastKeyEventIntent = new Intent("com.garrobex.serialmagickeys.action.CLOSE_LOG");
        singleton.sendBroadcast(mBroadcastKeyEventIntent);
    }

    /**
     * Static but sends through singleton, so it needs onCreate to have run first.
     */
    public static void openKeyboardLog() {
        if (gLogger != null)
            gLogger.putt("SerialMagicGears.openKeyboardLog\n");
        Intent mBroadcastKeyEventIntent = new Intent("com.garrobex.serialmagickeys.action.START_LOG");

        singleton.sendBroadcast(mBroadcastKeyEventIntent);
    }

    public void toggleSMKKeyboard() {
        gLogger.putt("SerialMagicGears.toggleSMKKeyboard\n");

        Intent mBroadcastKeyEventIntent = new Intent("com.garrobex.serialmagickeys.action.IME_BROADCAST_TOGGLE_KEYBOARD");

        sendBroadcast(mBroadcastKeyEventIntent);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required to start an activity from the application context, and
     * SINGLE_TOP keeps a second copy off the top of the stack; the "dont_show_enable_key_settings"
     * preference suppresses it.
     */
    public void showEnableSMKInSettings() {
        boolean isNotShowEnableKeySettingsPrompt = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("dont_show_enable_key_settings", false);

        if (!isNotShowEnableKeySettingsPrompt) {
            Intent intent = new Intent(this, EnableKeyboardActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }

    /**
     * Substitution is on only when this flag is set and the "from" character is not the "None"
     * default.
     */
    public boolean isSustituteCharsActive() {
        return PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("sustitute_chars", false);
    }

    public String getSustituteCharFrom() {
        return PreferenceManager.getDefaultSharedPreferences(this)
                .getString("sustitute_char_from", "None");
    }

    /**
     * Besides returning the message flag, refreshes bshowAlertToDisableReplacementMessage from
     * preferences, which prepareScan reads right after.
     */
    public boolean isSubstituteMessageActive() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        bshowAlertToDisableReplacementMessage =
                pref.getBoolean("bshowAlertToDisableReplacementMessage", false);
        return pref.getBoolean("chb_show_replacement_message", false);
    }

    public String getSustituteCharTo() {
        return PreferenceManager.getDefaultSharedPreferences(this)
                .getString("sustitute_char_to", "None");
    }

    /**
     * Keeps whitespace and graphic characters as they are and writes every other byte as two hex
     * digits in angle brackets; bytes {0x41, 0x02, 0x20} become "A<02> ", and a negative byte such
     * as -1 prints as "<FF>".
     */
    public static String convertRawData(byte[] data) {
        String strData = "";
        for (byte ch : data) {
            if (Character.isSpace((char) ch) || TextUtils.isGraphic((char) ch)) {
                strData += (char) ch;
            } else {
                strData += String.format("<%02X>", ch);
            }
        }
        return strData;
    }

    /**
     * Null or empty input returns "" after a log line; otherwise the scan passes, in order,
     * through NFC conversion, raw-mode escaping and character substitution.
     */
    public String prepareScan(String address, String in_scan) {
        String scan = "";

        if (in_scan != null && !(in_scan.length() < 1 )) {
            scan = in_scan;
            SioDevice dev = null;
            String strName = "";

            // Any failure in the device lookup is ignored, leaving dev null so the raw-mode step
            // is skipped and the device name stays "".
            if (mService != null) {
                if (mService.mConnectedDevices !=null && mService.mConnectedDevices.size() > 0) {
                    try {dev = mService.mConnectedDevices.get(address);}
                    catch (Exception e){}
                }
                if (dev != null) {
                    strName = dev.getDeviceName();
                }
            }

            String postingFormat = PreferenceManager.getDefaultSharedPreferences(singleton)
                    .getString("nfc_posting_format", "");

            // NFC conversion applies only when the posting format preference contains "Android"
            // and ScannerHandler accepts the device name as one of its two scanfob types.
            if (postingFormat.contains("Android") && (ScannerHandler.isDeviceScanfobUHF(strName) || ScannerHandler.isDeviceScanfobHF(strName))) {
                scan = Convert.convertNFC(scan);
            }

            // RawMode
            if (dev != null && dev.getScannerParams().bRawMode) {
                // getBytes uses the platform default charset, so a character that encodes to
                // several bytes is checked byte by byte.
                scan = convertRawData(scan.getBytes());
            }

            if (this.isSustituteCharsActive() && !this.getSustituteCharFrom().equals("None")) {
                String charFrom = this.getSustituteCharFrom();
                // The preference stores the word "Space" for a blank and "None" on the target side
                // for deletion.
                if( charFrom.equals("Space") ) charFrom=" ";

                String charTo = this.getSustituteCharTo();
                if( charTo.equals("Space") ) charTo=" ";
                else if( charTo.equals("None") ) charTo="";

                gLogger.putt("We want to replace scan data char from %s, to %s\n" , charFrom, charTo);

                if (scan.indexOf(charFrom) > -1) {
                    if (isSubstituteMessageActive()) {

                        gLogger.putt("app:countReplacementMessages=%d,showedDialog: %B\n",countReplacementMessages,bshowAlertToDisableReplacementMessage);

                        // With count 0 to 3 each replacement shows a toast and counts up; from
                        // count 4, if the alert was never shown and the activity is active, the
                        // alert is posted instead and the count stays; while the alert is not
                        // shown, toasts go on counting until count 16 resets both.
                        if( !bshowAlertToDisableReplacementMessage &&
                            countReplacementMessages > 3 &&
                            mainActivity != null && mainActivity.m_bIsActive ) {

                            final Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(() -> showAlertToDisableReplacementMessage(mainActivity));
                        }
                        else {
                            ToastApp.toastInfo(mService, "Character '" + charFrom + "' replaced with '" + charTo,
                                    Toast.LENGTH_SHORT);

                            countReplacementMessages++;
                        }
                        if( countReplacementMessages > 15 )
                            resetAlertToDisableReplacementMessage();
                    }

                    // Pattern.quote and quoteReplacement make both sides literal, so charFrom "."
                    // and charTo "-" turn "1.2.3" into "1-2-3".
                    scan = scan.replaceAll(java.util.regex.Pattern.quote(charFrom), java.util.regex.Matcher.quoteReplacement(charTo));
                }
            }
        }
        else {
            gLogger.putt("SerialMagicGears.doMsgPost: Data is Empty. return\n");
        }

        return scan;
    }

    /**
     * A second call while the timer is running only logs; the first tick comes after 60 seconds
     * and then every 60 seconds on the Timer's own thread.
     */
    void startConnectionTimer() {
        gLogger.putt("startConnectionTimer\n");
        if( timerConnectionTime == null ) {
            m_lConnectionTimeMins = 0;
            taskConnectionTime = new TimerTask() {
                public void run() {
                    m_lConnectionTimeMins++;
                    gLogger.putt("ConnectionTime.run(): %d\n", m_lConnectionTimeMins);

                    try {
                        setConnectionTime(m_lConnectionTimeMins);
                    }
                    catch (Exception e) {
                        gLogger.putt("update connection time exceeption: %s\n", e.toString());
                        gLogger.putt("stack: %s\n", Log.getStackTraceString(e));
                    }
                }
            };
            timerConnectionTime = new Timer();
            timerConnectionTime.schedule(taskConnectionTime, 60000, 60000);
        }
        else
            gLogger.putt("startConnectionTimer. Already started. ConnectionTimeMins=%d\n", m_lConnectionTimeMins);
    }

    /**
     * The counter is zeroed before cancelling, so a setConnectionTime call right after it shows
     * "00:00".
     */
    void stopConnectionTimer() {
        gLogger.putt("stopConnectionTimer\n");
        m_lConnectionTimeMins = 0;
        if( taskConnectionTime != null ) {
            taskConnectionTime.cancel();
            taskConnectionTime = null;
        }
        if( timerConnectionTime != null ) {
            timerConnectionTime.cancel();
            timerConnectionTime = null;
        }
    }

    /**
     * Splits minutes into hours and minutes, so 125 gives "02:05"; the hours are not capped, so
     * 6000 gives "100:00".
     */
    private void setConnectionTime(long mins) {
        long lHr = mins / 60;
        long lMin = mins % 60;
        String strTime = String.format("%02d:%02d", lHr, lMin);
        gLogger.putt("setConnectionTime[%d]: %s\n",mins,strTime);
        sConnectionTime = strTime;

        // The update is posted to the main looper because the Timer thread also calls this method,
        // and mainActivity is checked when the post runs.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            if (mainActivity != null) {
                mainActivity.setConnectionTime(mins);
            }
        });
    }

    /**
     * A scan is sent only when the keyboard setting is on and the activity is absent or inactive;
     * with the setting off and an inactive activity the enable prompt is shown, and in every other
     * case nothing happens here.
     */
    void postSMK(String address, String scan) {

        if( isSMKActivatedinSMGSettings() && ( mainActivity == null || !mainActivity.m_bIsActive ) ) {
            sendToKeyboard(prepareScan(address, scan));
            iSMKpost++;
            return;
        }

        if( !isSMKActivatedinSMGSettings() ) {
            if (mainActivity != null && !mainActivity.m_bIsActive)
                showEnableSMKInSettings();
        }

    }

    /**
     * The flag and its preference are set before the dialog appears, so prepareScan does not post
     * it again until the flag is reset; the context must be an activity, since an AlertDialog
     * needs its window.
     */
    public void showAlertToDisableReplacementMessage(Context ctx) {
        if(gLogger!=null)
            gLogger.putt("showAlertToDisableReplacementMessage\n");

        bshowAlertToDisableReplacementMessage=true;

        SharedPreferences mySharedPrefs1 = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor1 = mySharedPrefs1.edit();
        editor1.putBoolean("bshowAlertToDisableReplacementMessage", true);
        editor1.commit();

        AlertDialog.Builder alertDlg = new AlertDialog.Builder(ctx);

        alertDlg.setTitle("Replacement option");
        alertDlg.setMessage("'Settings->Substitute scan data characters->Show replacement message' is enabled.\n"+
                            "Do not display the message 'character x replaced with y' anymore?");
        alertDlg.setPositiveButton(android.R.string.ok,
                (dialog, which) -> {

                    // OK turns off the replacement message preference, which
                    // isSubstituteMessageActive reads, so the toasts stop; Cancel changes nothing.
                    SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                    SharedPreferences.Editor editor = mySharedPrefs.edit();
                    editor.putBoolean("chb_show_replacement_message", false);
                    editor.commit();
                }
        );
        alertDlg.setNegativeButton(android.R.string.cancel,
                (dialog, which) -> {

                }
        );

        alertDlg.show();
    }

    /**
     * Zeroes the toast count and clears the shown flag so the alert can come up again after more
     * replacements.
     */
    public void resetAlertToDisableReplacementMessage() {
        countReplacementMessages = 0;
        SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = mySharedPrefs.edit();
        editor.putBoolean("bshowAlertToDisableReplacementMessage", false);
        editor.commit();
    }

    /**
     * Builds a multi-line text of device and app details; the version strings are literals, and
     * the build date is formatted from a fixed epoch-millisecond constant in the default locale.
     */
    public static String logAppInfo() {
        String sInfo = "\n  Device Info:";
        sInfo += String.format("\nDevice Model: %s", Build.MODEL);
        sInfo += String.format("\nSDK: %d", Build.VERSION.SDK_INT);
        sInfo += "\nOS Version: " + System.getProperty("os.version") + "(" + android.os.Build.VERSION.INCREMENTAL + ")";
        sInfo += "\nModel (and Product): " + Build.MODEL + " (" + android.os.Build.PRODUCT + ")" + "\n";

        sInfo += "\n    Application Info:";
        sInfo += String.format("\nSerialMagicGears ver: %s", "1.33.64");
        sInfo += String.format("\nSDM lib: %s", SdmSingleton.getInstance().getSDMVersionInfo());
        sInfo += String.format("\nBLE lib: %s", "4.68");

        String buildDate =
                new SimpleDateFormat("yyyy/MM/dd hh:mm:ss.SSS", Locale.getDefault()).format(1683989999655L);

        sInfo += String.format("\nBuild date: %s\n",buildDate);

        return sInfo;
    }

    /* Notifications Broadcast Messages */

    /*
     * The mMessageReceiver handles connection, data and callback events
     * broadcast locally by the SDM service
     */

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Log.d(TAG, "SerialMagicGearsApp.BroadcastReceiver: " + action);
            gLogger.putt("SerialMagicGearsApp.BroadcastReceiver: %s\n", action);

            // When no device remains connected and the timer is running, the timer is stopped and
            // "00:00" is pushed to the activity; state 3 with exactly one connected device
            // restarts the count at zero, and a second device does not restart it.
            if ("sdm_connection_status_from_service".equals(action)) {

                String address = intent.getStringExtra("address");
                String devName = intent.getStringExtra("name");
                int newState = intent.getIntExtra("state", 0);
                int cntConnected = intent.getIntExtra("cnt_connected", 0);

                gLogger.putt("SerialMagicGearsApp.SDM_CONNECTION_EVENT[%s]: %s\n", address, SioDevice.getStateString(newState));
                Log.d(TAG, "SDM_CONNECTION_EVENT");

                if( cntConnected == 0 ) {
                    if( timerConnectionTime != null ) {
                        stopConnectionTimer();
                        setConnectionTime(m_lConnectionTimeMins);
                    }
                }

                switch (newState) {
                    case 3:
                        if( cntConnected == 1 ) {
                            m_lConnectionTimeMins = 0;
                            startConnectionTimer();
                        }
                        break;
                }

            } else if ("sdm_data_from_service".equals(action)) {
                String address = intent.getStringExtra("address");
                String devName = intent.getStringExtra("name");
                String scan = intent.getStringExtra("scan");

                gLogger.putt("SerialMagicGearsApp.SDM_DATA_EVENT[%s]: %s\n", address, scan);

                // Data events take the same path as NFC scans, with the device address used for
                // the lookup in prepareScan.
                postSMK(address, scan);
            }
            else if ("sdm_callbacks".equals(action)) {
                String address = intent.getStringExtra("address");
                String sdmAction = intent.getStringExtra("action");

                Log.d(TAG, "SDM_CONNECTION_EVENT: " + sdmAction);
                gLogger.putt("SerialMagicGearsApp.SDM_CALLBACK_EVENT[%s]: %s\n", address, sdmAction);

                // The init-finished callback sets the flag and calls the activity directly, and
                // the activity calls are skipped when it is not yet set.
                if( sdmAction.equals("com.garrobex.serialdevicemanager.MESSAGE_INIT_IS_FINISHED") ) {
                    bSDMInitFinished = true;

                    if (mainActivity != null) {
                        mainActivity.completionInit();
                        mainActivity.SDMInitFinished();
                    }
                    else {
                        gLogger.putt("SerialMagicGearsApp.SDM_CALLBACK_EVEN. mainActivity = null\n");
                        Log.d(TAG, "SDM_CONNECTION_EVENT: mainActivity = null");
                    }
                }
                else if( sdmAction.equals("com.garrobex.serialdevicemanager.MESSAGE_PROGRESS")) {
                    int iId = intent.getIntExtra("com.garrobex.serialdevicemanager.EXTRA_ID", 0);
                    final int iType = intent.getIntExtra("com.garrobex.serialdevicemanager.EXTRA_TYPE", 0);
                    final String sTitle = intent.getStringExtra("com.garrobex.serialdevicemanager.EXTRA_TITLE");
                    final String sMessage = intent.getStringExtra("com.garrobex.serialdevicemanager.EXTRA_MESSAGE");

                    // Progress and dialog requests are posted to the main looper, and mainActivity
                    // is checked only when the post runs.
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {
                            if (mainActivity != null) {
                                mainActivity.showProgress(address, iType, sTitle, sMessage);
                            }
                        }
                    });
                }
                if( sdmAction.equals("com.garrobex.serialdevicemanager.MESSAGE_SHOW_DIALOG")) {
                    final String sMessage = intent.getStringExtra("com.garrobex.serialdevicemanager.EXTRA_MESSAGE");
                    final int iDurationInMS = intent.getIntExtra("com.garrobex.serialdevicemanager.EXTRA_VALUE", 0);

                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {
                            if (mainActivity != null) {
                                mainActivity.showDialog(sMessage, iDurationInMS);
                            }
                        }
                    });
                }
            }
        }

    };

}
