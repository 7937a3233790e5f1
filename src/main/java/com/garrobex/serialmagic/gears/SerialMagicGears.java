/*
 * Acts as the app's main screen and dispatcher for scanner traffic. Scan data arrives from the
 * device service as Handler messages or from other apps as broadcasts; it is filtered, optionally
 * rewritten, written into a rolling grid and broadcast again as SCAN or RAWDATA intents. Hardware
 * keys, accessibility key events and key broadcasts are matched by name against the trigger
 * preferences to start single scans, toggle constant-read mode or send stored commands. Those go
 * to the first connected device or to a built-in reader. Startup is a chain: onCreate asks other
 * apps for their state, then initOtherApp, the splash and permission steps, MoveFiles and
 * permissInitApp lead to completionInit and SDMInitFinished, which take sdmHandler from the
 * service; most other methods assume that chain has finished. Reader settings live in fields
 * filled by loadPreferences, while device lists are read from SerialMagicGearsApp.mService, which
 * this class shares with the service.
 */
package com.garrobex.serialmagic.gears;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.garrobex.loggerlib.Logger;
import com.garrobex.scanners.ScannerHandler;
import com.garrobex.scanners.ScannerParams;
import com.garrobex.serialdevicemanager.builtinreaders.BuiltInReader;
import com.garrobex.serialdevicemanager.devicemanager.ScannerCommonParams;
import com.garrobex.serialdevicemanager.devicemanager.SdmError;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.devicemanager.iSdmHandler;
import com.garrobex.serialdevicemanager.settings.DataFilterSettingsActivitySDM;
import com.garrobex.serialdevicemanager.settings.ScanModificationSettingsActivitySDM;
import com.garrobex.serialdevicemanager.utilssio.UtilsSDM;
import com.garrobex.serialmagic.gears.settings.MainPreferenceActivity;
import com.garrobex.serialmagic.gears.utils.Convert;
import com.garrobex.serialmagic.gears.utils.ToastApp;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The Class SerialMagicGears.
 *
 * Main activity. It keeps the reader preferences in fields and handles constant-read mode for
 * built-in and connected serial readers. The static m_SMG points at the live instance until
 * releaseResource clears it.
 */

public class SerialMagicGears extends BaseActivity
		implements NavigationView.OnNavigationItemSelectedListener,KeyEventInterceptService.AccessibilityServiceCallbacks,CheckPermissions.iCheckPermission,MoveFiles.iMoveFiles {

	/** A built-in key: its type and key code. */
	class BuiltInKeyCode {
		int bi_type = 0;
		int bi_keyCode = 0;

		BuiltInKeyCode() {}
	}

	// Debugging
	private static final String TAG = "SMG.Main";
	private static final boolean D = true;

	public static final boolean AMAZON_BUILD=false;

	// Connect modes
	private static final int CONNECT_MODE_NORMAL = 0;
	private static final int CONNECT_MODE_BLUESNAP_1 = 1;
	private static final int CONNECT_MODE_BLUESNAP_2 = 2;
	
	// Message types sent from the Service Handler Thread

	/** The Constant MESSAGE_DEVICE_NAME. */
	public static final int MESSAGE_DEVICE_NAME = 4;
	
	/** The Constant MESSAGE_TOAST. */
	public static final int MESSAGE_TOAST = 5;
	
	/** The Constant MESSAGE_PROGRESS_START. */
	public static final int MESSAGE_PROGRESS_START = 6;
	
	/** The Constant MESSAGE_PROGRESS_STOP. */
	public static final int MESSAGE_PROGRESS_STOP = 7;
	
	/** The Constant MESSAGE_SCANNER_NO_RESPONSE. */
	public static final int MESSAGE_SCANNER_NO_RESPONSE = 11;
	
	/** The Constant MESSAGE_BAD_DATA_FORMAT. */
	public static final int MESSAGE_BAD_DATA_FORMAT = 12;

	/**
	 * Codes 14 to 17 match the literal case labels in handler (connection time refresh, validation
	 * result, alert box, connect request), so changing a value here means changing the case label
	 * there too.
	 */
	public static final int MESSAGE_UPDATE_CONNECTION_TIME = 14;
	public static final int MESSAGE_DEVICE_VALIDATION = 15;
	public static final int MESSAGE_DEVICE_APPROVE = 16;
	public static final int MESSAGE_CONNECT_TO = 17;

	// Key names received from the Service Handler Thread

	/** The Constant DEVICE_NAME. */
	public static final String DEVICE_NAME = "device_name";
	
	/** The Constant TOAST. */
	public static final String TOAST = "toast";

	/**
	 * These request codes only share values with the handler message codes by chance: 15 here is a
	 * startActivityForResult code, while MESSAGE_DEVICE_VALIDATION 15 is a Handler what value, and
	 * the two never reach the same switch.
	 */
	public static final int REQUEST_SETTING_TRIGGER = 15;

	/**
	 * onActivityResult switches on literal numbers (21 for the splash, 20 for the wizard, and so
	 * on) rather than on these names, so each value must stay equal to its literal there.
	 */
	public static final int REQUEST_SPLASH = 21;
	public static final int REQUEST_WIZARD = 20;
	public static final int REQUEST_WRITE_USERDATA = 19;
	public static final int REQUEST_WRITE_TAG = 18;

	/**
	 * A camera scan result arrives as request 27 and is posted as a scan from the source name
	 * "Camera".
	 */
	public static final int REQUEST_BARCODE_SCAN = 27;
	static final int DIALOG_NAG_SCREEN = 40;
	/**
	 * 42 is the dialog id that stopWriteIDTimer removes when a tag write stops or times out.
	 */
	static final int DIALOG_PROGRESS_WAIT_TAG = 42;
	static final int DIALOG_PROGRESS_WRITE_TAG = 43;

	static final int DIALOG_RECONNECT_BT = 7000;

	static final int MSG_TYPE_DIALOG_RECONNECT_BT = 3314;

	/** The Constant MSG_TYPE_DATA. */
	static final int MSG_TYPE_DATA = 3313;
	
	/** The Constant MSG_TYPE_DEBUG. */
	static final int MSG_TYPE_DEBUG = 3312 ;
	
	// Intent request codes

	/** The Constant REQUEST_SELECT_DEVICE. */

	public static final int REQUEST_SELECT_DEVICE = 1;

	

	/**
	 * Request 9 shares its handling with request 11 in onActivityResult: both reload the
	 * preferences after a one-second sleep.
	 */
	private static final int REQUEST_SETUP_GRID = 9;

	
	/** The Constant REQUEST_SET_OPTIONS. */
	public static final int REQUEST_SET_OPTIONS = 5;
	
	/** The Constant REQUEST_SET_ISL_OPTIONS. */
	public static final int REQUEST_SET_ISL_OPTIONS = 8;

	/** The Constant REQUEST_ISL_UPLOAD. */
	public static final int REQUEST_ISL_UPLOAD = 7;

	/** The Constant REQUEST_ISL_UPLOAD_FILE. */
	public static final int REQUEST_ISL_UPLOAD_FILE = 16;

	/** The Constant REQUEST_REGISTRATION. */
	public static final int REQUEST_REGISTRATION = 10;
	
	public static final int REQUEST_SHOW_SPLASH = 14;

	public static final int REQUEST_SET_COMMON_DEVICE_SETTINGS = 26;

	/**
	 * Request 12 returns from RegisterViaWebActivity, started by doRVW once a device is connected.
	 */
	private static final int REQUEST_RVW = 12;

	private static final int REQUEST_SETUP_BLUESNAP = 17;

    /**
     * A result for request 22 that is not RESULT_OK sends the task to the background.
     */
    public static final int REQUEST_MINIMIZE_ON_LAUNCH = 22;

    /**
     * Request 2 is the Bluetooth enable prompt started by enableBluetooth; its result opens the
     * device manager only while waitingForBluetooth is set.
     */
    private static final int REQUEST_ENABLE_BT = 2;


    /** The Member object for Bluetooth adapter*/
	private BluetoothAdapter m_BtAdapter = null; // bluetooth adapter

	private static final int REASON_CONNECT = 1;

	/**
	 * Reason 2 is passed to showSelectDevice by the make-connect-barcode menu item.
	 */
	public static final int REASON_MAKE_BARCODE = 2;

	/**
	 * Requests 11 (API settings screen), 4 (manual message) and 6 (reconnect prompt) appear as
	 * literals in startActivityForResult and onActivityResult, so these values must stay in step
	 * with them.
	 */
	private static final int REQUEST_API_GEARS = 11;
	private static final int REQUEST_SEND_MANUAL_MESSAGE = 4;
	private static final int REQUEST_ASK_BTRC = 6;
	
	// Transient variables

	/** The sdm handler. */
	public iSdmHandler sdmHandler = null;
	
	/** The Constant MGPREFS. */
	public static String MGPREFS = "MG-prefs";
	
	/** The m_str registation key. */
	static String m_strRegKey = "";
	
	/** The m_str device id. */
	static String m_strDeviceID = "";
	
	/** The m_str progress message. */
	static String m_strProgressMessage = "";
	
	/** The m_ uuid. */
	UUID m_UUID = UUID.randomUUID();
	
	/** The m_ scroll view. */
	FullScrollView mScrollView = null;
	
	/** The tv title bt. */
	TextView tvTitleBT;
	
	/** The m_ txt connection time. */
	TextView m_txtConnectionTime=null;

	/**
	 * Hidden at creation and again whenever a device reaches the connected, stopped or lost state.
	 */
	TextView m_txtWaitConnection=null;

	/**
	 * Connection-time strip: yellow when no device is connected, green when the first device
	 * connects or when a connection already exists at startup.
	 */
	RelativeLayout m_llConnectionTime=null;
	
	/** The connection_notify. */
	String connection_notify;

	/** The my r. */
	BroadcastReceiver myR = null;
	
	/** The mm player. */
	MediaPlayer mMediaPlayer=null;
	
	/** The scans. */
	long scans = 0;

	/** The info. */
	PackageInfo info = null;
	
	/** The task write id. */
	TimerTask taskWriteID = null;
	
	/** The timer write id. */
	Timer timerWriteID = null; 

	/** The task connection time. */
	TimerTask taskConnectionTime = null;
	
	/** The timer connection time. */
	Timer timerConnectionTime = null;

	MaterialAlertDialogBuilder builder = null;
	MaterialAlertDialogBuilder warningDialog = null;
	androidx.appcompat.app.AlertDialog warningDialogAd = null;
	/**
	 * Built by onCreateDialog for id 40; both of its buttons dismiss it through this field.
	 */
	Dialog nagDialog = null;
	
	/** The expectedbt disconnect. */
	Boolean expectedBtDisconnect = false;

	/**  The disconnection request flags */
	private boolean bRreleaseResource = false;

	/**  The waiting for bluetooth enable request flags */
	private boolean waitingForBluetooth = false;

	/**
	 * When true at startup, completionInit removes and re-adds the home shortcut; setupShortcut
	 * then clears it and savePreferences stores false, so the reinstall happens once until the
	 * preference is set again.
	 */
	private boolean install_shortcut = true;
	private boolean m_bPrefix0 = false;
	/**
	 * Only while this preference is on does a connected device that fails the isGenuine check go
	 * to online validation.
	 */
	private boolean m_bInternetLicense = false;
	/**
	 * Starts as the stored show_wizard preference, copied in initOtherApp, and is cleared when the
	 * wizard returns, so the wizard runs at most once for each activity instance.
	 */
	private boolean m_bShowWizard = true;
	private boolean m_bShowWizardFirst = true;

	/**  ISL Options */
	String m_strIslLogin = "";
	
	/** The m_k isl pass. */
	String m_strIslPass = "";
	
	/**  Scanner Information. */
	String m_strScannerSN = "Unknown";

	/**
	 * Filled from the handler's firmware response, message 111.
	 */
	String m_strScannerFW = "";
	
	/** The m_k scanner token. */
	String m_strScannerToken = "";
	
	/** The m_k nfc format. */
	String m_strNfcFormat = "";
	
	/**  Set to verified. */
	Boolean m_bValidDevice = false;
	
	/** The m_k count check dev valid. */
	int m_iCountCheckDevValid = 0;
	
	/** The isl upload pending flag. */
	Boolean isl_upload_pending = false;
	
	/** The first_scan_after_setup_grid. */
	Boolean first_scan_after_setup_grid = true;
	
	/** The send broadcast scans flag. */
	Boolean send_bcast_scans = true;
	
	/** The manual connect flag. */
	Boolean m_bManualConnect = false;
	
	/** The m_k exit. */
	Boolean m_bExit = false;
	
	/**  Logging Options. */
	public Boolean logging_on = true;

	/**  Logging Size. */
	long logging_size = 0L;

	/** The connection time in minutes. */
	long m_lConnectionTimeMins = 0; //in mins
	
	/** The m_i filter see as new. */
	int m_iFilterSeeAsNew = 0;
	
	/** The m_b rfid constant read. */
	Boolean m_bRfidConstantRead = false;
	
	/** The m_b beep. */
	Boolean m_bBeep = true;

	Boolean m_bVolumeDownPressed = false;
	
	/** The m_i scanning time. */
	int m_iScanningTime = 4;
	
	/** The m_i interval time. */
	int m_iIntervalTime = 4;

	/** The m_i power. */
	int m_iPower = 30;
	
	/** The check_for_NFC. */
	Boolean check_for_NFC = true;

	/**
	 * Header text for grid column 1, written by setupMG and saved with the preferences.
	 */
	String col1_name = "Scan";

	// Trigger settings
	String strTriggerCam = "";
	/**
	 * This and the other trigger fields hold display names from triggerKeyMap, such as "Volume
	 * Down", not key codes; the key handlers compare them with the name mapped to the pressed key.
	 */
	String strTriggerCMode = "";
	String strTriggerScan1 = "";
	String strTriggerScan2 = "";
	/**
	 * A scan type chooses between a built-in reader, given by one of the fixed reader type names,
	 * and "Bluetooth", which sends to the first connected device.
	 */
	String strTriggerScanType1 = "";
	String strTriggerScanType2 = "";
	/**
	 * strTrigger2, strTrigger3 and strTrigger4 send strCommand1, strCommand2 and strCommand3; the
	 * index shift follows the preference keys trigger2_command to trigger4_command.
	 */
	String strTrigger2 = "";
	String strTrigger3 = "";
	String strTrigger4 = "";
	/**
	 * When set, the paired command is parsed by commandAsHex as pairs of hex digits instead of
	 * being sent as text bytes.
	 */
	boolean bTrigger2Hex = false;
	boolean bTrigger3Hex = false;
	boolean bTrigger4Hex = false;
	String strCommand1 = "";
	String strCommand2 = "";
	String strCommand3 = "";
	int iCmdNum = 0;

	/**
	 * Set when a device connects; showWizard uses a non-empty value, together with
	 * connect_on_launch, to skip the wizard.
	 */
	String m_strLastConnectedAddr  = "";
	String m_strLastBlueSnapAddr  = "";
	/**
	 * Taken from the LAUNCHER extra of the launching intent; while it is non-null the activity
	 * hides itself after startup, after the wizard and on each connection.
	 */
	String m_strLauncherApp = "";

	/** The m_ configure popup.
	 * The popup that appears when the configuration button in the
	 * main window of the activity is clicked.
	**/
	PopupWindow m_ConfigurePopup = null;
	
	/** The m_ grid. */
	private GridMagic m_Grid = null;
	
	/** The connect_on_launch. */
	Boolean connect_on_launch = false; // Connect to last device if app is launched
	
	/** The bt_minimize_on_launch. */
	Boolean bt_minimize_on_launch = false; // Minimize after connected (by user selection)
	
	/** The launch_on_reboot. */
	Boolean launch_on_reboot = true;
	
	/** The save_scan. */
	Boolean save_scan = false;
	
	/**
	 * Cleared and saved by showSplash, so the splash opens by itself only on the first launch.
	 */
	Boolean m_bShowSplash = true;
	
	/** The start up launch. */
	boolean startup_launch  = false;
	
	/** The Constant BTRC. */
	public static final String OPTION_BTRC = "com.garrobex.serialmagic.gears.btrc";
	
	public static final String OPTION_START_BYTE = "com.garrobex.serialmagic.gears.start_byte";
	public static final String OPTION_ACTION_BYTE = "com.garrobex.serialmagic.gears.action_byte";
	public static final String OPTION_PACKET_MODE = "com.garrobex.serialmagic.gears.packet_mode";

	/**
	 * Gate for scan broadcasts from the companion NFC app, loaded from the data_from_NFCGears
	 * preference.
	 */
	boolean bDataFromNFCGears = true;
	/**
	 * Running scan count shown in column N; when scans are not saved, addScan takes it modulo 10
	 * to pick the row, and the clear button resets it to 0.
	 */
	int currentScanIndexRow = 0;
	/**
	 * Counts scans while the setup-help popup is open; the third scan closes it.
	 */
	int scannerScanIndexHelp = 0;

	/**
	 * addScan uses the literal 10 for the same row limit, so the two must be changed together.
	 */
	private static final int SCANS_LIMIT = 10;

	//** Registration screen
	Button btnReconnect = null;

	//Image
	ImageView imgConstant = null;

	/**
	 * Shared builder that showAlert, showAlertError and askForDeviceApprove each replace with a
	 * new one.
	 */
	MaterialAlertDialogBuilder alertDlg = null;

	Menu mgMenu = null;

	// Application object (singleton)
	SerialMagicGearsApp app;

	/** Whether the activity is active. */
	Boolean m_bIsActive = false;

	public BuiltInKeyCode[] BuiltInMass;
	Calendar Cal;
	/**
	 * Connection progress dialog driven by showProgress; cancelling it asks sdmHandler to stop the
	 * pending connection.
	 */
	ProgressDialog ProgressConnBT;
	AlertDialog alertDialog;
	/**
	 * Keeps showSelectDevice from opening a second discovery list; showMakeConnectBarcode clears
	 * it.
	 */
	boolean bDeviceListActivity;
	/**
	 * Set by the make-barcode menu item so that the next device picked from the list opens the
	 * barcode screen.
	 */
	boolean bMakeBarcodeStart;
	// Low level logger
	Logger gLogger;
	/**
	 * Created in completionInit; ManualReconnectLastConnected posts its staggered connect tasks on
	 * it.
	 */
	Handler handler_reconnect;
	NavigationView navigationView;
	/**
	 * Kept from onCreate because initOtherApp runs later, from the timer or the other-app dialog,
	 * and completionInit sets the column header only when it is null.
	 */
	Bundle savedInstanceStateLocal;
	Toolbar toolbar;

	DrawerLayout drawer;
	/**
	 * Its body is empty; onActivityResult posts it to the UI thread for requests 9 and 11.
	 */
	private Runnable returnRes =  new Runnable()
    	{
    		public void run()
    		{
    		}
    	};
	// Used for permission steps
	CheckPermissions mCheckPermissions;

	/**
	 * Day number, epoch milliseconds divided by 86400000, of the last validation check; it is
	 * saved with m_iCountCheckDevValid so the daily limit holds across restarts.
	 */
	long CurrentDay = 0;
	ArrayList<String> notify_list = new ArrayList<>();
	/**
	 * Floating reconnect button; CheckShowButonnReconnect decides whether it is visible.
	 */
	public FloatingActionButton recconectBtn = null;
	/**
	 * Time of the last data-stream report in milliseconds; DataStreamState measures its one-hour
	 * window from it, and it is kept in the preferences.
	 */
	long mLastAutoSendLogTime = 0;
	/**
	 * Last reported stream state: -1 until a report passes, then 0 after a stop report and 1 after
	 * a start report.
	 */
	int iStatusDataStreamState = -1;
	/**
	 * Set once permissInitApp has run; completionInit and SDMInitFinished return at once while it
	 * is false.
	 */
	boolean bInit = false;
	/**
	 * Makes initOtherApp run once, even when both the timer and the other-app dialog call it.
	 */
	boolean bInitOtherApp = false;
	/**
	 * Registered in completionInit only on two device models, and unregistered in releaseResource.
	 */
	private KeyReceiverR1102 keyReceiverR1102 = null;
	boolean bFirstonSatrt = false;
	/**
	 * True while constant-read mode is taken to be on; the key handlers then turn the next press
	 * into a cancel.
	 */
	boolean bShowConstantModeIcon = false;
	/**
	 * When true, constant mode lasts only while the trigger is held, because the key-up after a
	 * long press cancels it.
	 */
	boolean bDoWhilePressed = false;
	/**
	 * Fires initOtherApp 200 ms after the state query unless another app answers first.
	 */
	TimerTask taskOtherAppStart = null;
	Timer timerOtherAppStart = null;
	/**
	 * Set both when another app replies and when the timer starts initialization, so only one of
	 * those paths proceeds.
	 */
	boolean isOtherAppPresent = false;
	/**
	 * Registered in onCreate for the app's action list and released in releaseResource.
	 */
	SMGBroadcastReceiver broadcastreceiver = null;
	/**
	 * Final, so it must be assigned in every constructor before use.
	 *
	 * The message codes here are the ones the device service posts. The IDs are given in each
	 * case's comment or log text.
	 */
	public final Handler handler = new Handler() {
        // Runs on the looper of the thread that built this field, the main thread for an activity.
        // It stores identity replies from the scanner in fields, refreshes the screen on
        // connection status changes, turns received data into scans through doMsgRead, and carries
        // out connect, alert and validation requests posted by other components. Messages with
        // codes not listed are ignored.
        @Override
        public void handleMessage(Message msg) {

            switch ( msg.what )
            {

                // The minute count is kept in m_lConnectionTimeMins; this only redraws it.
                case 14: // refresh connection time
                    setConnectionTime(m_lConnectionTimeMins);
                    break;
                // The address in the bundle names the scanner that answered, but only the last
                // answer is kept, so with two devices the field shows whichever replied last.
                case 119:
                    gLogger.putt( "Handler.HandleMessage: MSG_GET_TOKEN_RESP\n");
                    Bundle bundleToken= msg.getData();
                    final String BluetoothAddr = bundleToken.getString("address");
                    m_strScannerToken = (String) msg.obj;
                    gLogger.putt( "scanner token[%s]: %s\n", BluetoothAddr, m_strScannerToken);
                    break;
                case 111:
                    gLogger.putt( "Handler.HandleMessage: MSG_GET_FW_RESP\n");
                    Bundle bundleFW = msg.getData();
                    final String strBTAddr = bundleFW.getString("address");
                    m_strScannerFW = (String) msg.obj;
                    gLogger.putt( "scanner FW[%s]: %s\n", strBTAddr, m_strScannerFW);
                    break;
                case 109:
                    gLogger.putt( "Handler.HandleMessage: MSG_GET_SN_RESP\n");

                    Bundle bundleSN = msg.getData();
                    final String strBTAddrSN = bundleSN.getString("address");
                    m_strScannerSN = (String) msg.obj;
                    gLogger.putt( "scanner SN [%s]: %s\n", strBTAddrSN, m_strScannerSN);
                    break;

                // Every status change refreshes the reconnect button, the constant-mode icon, the
                // title bar and the bottom reconnect button before the specific status is acted
                // on.
                case 113: /* handle connection status change messages */
                {
                    int iConnectionStatus = msg.arg1;

                    Bundle bundle = msg.getData();
                    final String Address = bundle.getString("address");

                    gLogger.putt( "Handler.HandleMessage:MSG_CONNECTION_STATUS[%s] status= %s \n", Address,  SioDevice.getStateString(iConnectionStatus));

                    // If the address is not in the active list, only the shared refresh above and
                    // the menu update below take place.
                    final SioDevice oSioDevice =  app.mService.mActiveDevices.get(Address);
                    CheckShowButonnReconnect();
                    showConstantModeIcon();

                    updateActionBarStatus();
                    updateReconnectButtonStatus();

                    // Yellow means nothing is connected; the connected branch turns it green only
                    // for the first device.
                    if(app.mService.mConnectedDevices.size() == 0)
                    {
                        m_llConnectionTime.setBackgroundColor(Color.YELLOW);
                    }

                    if (oSioDevice != null) {
                        String Name = oSioDevice.getDeviceName();
                        // A device without a name is reported by its address, so listeners never
                        // receive an empty name.
                        if (Name == null || Name.length()==0)
                        {
                            Name = Address;
                            gLogger.putt( "Handler.HandleMessage:MSG_CONNECTION_STATUS[%s] Null name \n", Address);
                        }
                        // Each status change is broadcast to other apps and to the home-screen
                        // widget through sendStatusMessage.
                        sendStatusMessage(Address, Name, SioDevice.getStateString(iConnectionStatus));
                        switch (iConnectionStatus) {
                            case 3: // CONNECTED
                            {
                                // Sound and vibration depend on the connection_notify preference,
                                // as worked out in doNotification.
                                doNotification(iConnectionStatus);
                                // The validation flag is cleared on each status change and set
                                // again only by a validation result, message 15.
                                m_bValidDevice = false;
                                m_txtWaitConnection.setVisibility(View.GONE);
                                // Exactly one connected device means this is the first, so the
                                // strip turns from yellow to green.
                                if(app.mService.mConnectedDevices.size() == 1)
                                {
                                    m_llConnectionTime.setBackgroundColor(Color.GREEN);
                                }

                                {
                                    // The serial number becomes the address with its colons
                                    // removed, so a six-octet address gives twelve hex digits; a
                                    // later serial-number reply, message 109, overwrites it.
                                    m_strScannerSN = Address.replace(":", "");
                                }
                                // Online validation runs only with the internet license on, for a
                                // device the handler does not report as genuine, and then only as
                                // often as isNeedCheckDeviceValidation allows.
                                boolean bGenuine = sdmHandler.isGenuine(Address, Name, oSioDevice.getDeviceType());
                                if (m_bInternetLicense && !bGenuine) {
                                    if (isNeedCheckDeviceValidation(Address))
                                        doCheckDeviceValidation(Address, Name);
                                }

                                gLogger.putt( "Connected device name:%s [blename:%s]\n", Name, oSioDevice.getBleName());
                                // Stored as the current device; showWizard reads it together with
                                // connect_on_launch.
                                m_strLastConnectedAddr = Address;  //save as current connected
                                String strLauncher = m_strLauncherApp;
                                // Only an app that launched this activity with the LAUNCHER extra
                                // gets it hidden, with a FOCUS broadcast, on each connection.
                                if (strLauncher != null) {
                                    moveTaskToBack(true);
                                    Intent intent = new Intent("com.garrobex.serialmagic.gears.action.FOCUS");
                                    sendBroadcast(intent);
                                }
                            }
                            break;
                            case 1: // connection fail
                            {
                                m_bValidDevice = false;
                                gLogger.putt("State: connection fail\n");
                            }
                            break;
                            case 0: // stopped
                            {
                                m_txtWaitConnection.setVisibility(View.GONE);
                                m_bValidDevice = false;
                                gLogger.putt("Connection is STOPPED\n");
                            }
                            break;
                            case 4: //connection lost
                            {
                                m_txtWaitConnection.setVisibility(View.GONE);
                                gLogger.putt( "State: connection lost\n");
                                m_bValidDevice = false;
                            }
                            break;
                            case 2: // connecting
                            {
                                gLogger.putt( "state changed to CONNECTING\n");
                                m_bValidDevice = false;
                            }
                            break;

                        }
                    }
                    // State 5 has no branch above but still refreshes the menu, like state 2.
                    if ( iConnectionStatus == 2 || iConnectionStatus == 5)
                    {
                        invalidateOptionsMenu();
                    }

                }
                break;
                // The bytes are decoded with the platform default charset, and data from an
                // address not in the connected list is dropped.
                case 112: // data read from a connected device
                {
                    gLogger.putt( "Handler.HandleMessage: MESSAGE_READ\n");
                    Log.d("SMG.Main", "SCAN" );
                    Bundle bundleAA = msg.getData();
                    String Address = bundleAA.getString("address");
                    byte[] data = bundleAA.getByteArray("data");

                    final SioDevice oSioDevice = app.mService.mConnectedDevices.get(Address);
                    if (oSioDevice == null) {
                        gLogger.putt( "Bad address\n");
                        break;
                    }
                    String s = new String(data);
                    doMsgRead(Address, s);
                }
                break;
                case 173: // built-in scanner data
                {
                    Bundle b = msg.getData();
                    String Address = b.getString("address");
                    byte[] data = b.getByteArray("data");
                    // Built-in readers deliver their text in msg.obj; the byte array read from the
                    // bundle is not used in this branch.
                    if(msg.obj == null)
                    {
                        gLogger.putt( "MSG_RECEIVE_BUILT_IN_SCANNER_DATA no data!!!\n");
                        break;
                    }

                    doMsgRead(Address, (String) msg.obj);
                }
                break;
                case 123: /* handle bad data format message */
                    gLogger.putt( "MESSAGE_BAD_DATA_FORMAT\n");
                    break;

                case 134: // toggle the keyboard
                    gLogger.putt( "Handler.HandleMessage: MSG_FBTA\n");
                    SerialMagicGearsApp.getInstance().toggleSMKKeyboard();
                    break;

                case 15: // device validation result
                {
                    gLogger.putt( "MESSAGE_DEVICE_VALIDATION\n");
                    Bundle bundle = msg.getData();
                    String strMessage = bundle.getString("message");
                    // An arg1 of 1 marks the device valid; any other value leaves it invalid.
                    m_bValidDevice = (msg.arg1 == 1);
                    // A message containing "not registered" leads to the registration prompt
                    // instead of a toast with the result.
                    if (strMessage.contains("not registered")) {
                        gLogger.putt( "device not registered on ISL.\n");
                        askForDeviceApprove();
                    } else {
                        ToastApp.toastInfo(getApplicationContext(), getString(R.string.device_validation) + strMessage, Toast.LENGTH_LONG);
                    }
                }
                break;

                case 16: // show alert box
                {
                    Bundle b = msg.getData();
                    String strText = b.getString("message");
                    showAlert(getString(R.string.title), strText);
                }
                break;

                case 17: // connect to device
                {
                    Bundle b = msg.getData();
                    String strAddr = b.getString("device_addr");
                    String strDeviceName = b.getString("device_name");
                    String strBleName = b.getString("ble_name");
                    int iDevType = b.getInt("device_type");
                    int iBleType = b.getInt("ble_type");
                    if (strBleName == null)
                        strBleName = "";

                    gLogger.putt( "MESSAGE_CONNECT_TO. address=%s name=%s ble_name=%sdevice_type=%d ble_type=%d\n",
                            strAddr, strDeviceName, strBleName, iDevType, iBleType);

                    // A connect request for a device that is already connected disconnects it, so
                    // repeating the message toggles the connection.
                    SioDevice oDev = app.mService.mConnectedDevices.get(strAddr);
                    if (oDev != null) //already connected so disconnect
                    {
                        connectDisconnect(strAddr, 0);
                        break;
                    }
                    if (sdmHandler != null) {
                        // A nonzero result is an SDM error code, shown by name in an error alert.
                        int iRet = sdmHandler.connect( strAddr, strDeviceName, iDevType);
                        if (iRet != 0) {
                            showAlertError("Connection", SdmError.getErrorString(iRet));
                        }
                    }
                }
                break;

                // Codes 3312 and 3313 both hand their text to debug().
                case 3312: // debug output
                    debug((String) msg.obj);
                    break;

                case 3313: // debug output
                    debug((String) msg.obj);
                    break;

            }
        }

        // Counts checks per day, where the day is epoch milliseconds divided by 86400000, so it
        // changes at midnight UTC, and a new day resets the count. The first three checks of a day
        // return true; after that only counts 13, 23, 33 and so on do, because (count - 4) % 10
        // equals 9 there. For example, the 12th connect of a day returns false and the 13th
        // returns true.
        private boolean isNeedCheckDeviceValidation(String m_strAddress)
        {
            boolean bRet = false;
            Cal = Calendar.getInstance();
            int loc_CyrrentDay = (int) (Cal.getTimeInMillis() / 86400000); /* 1 day */
            if(loc_CyrrentDay != CurrentDay) {
                m_iCountCheckDevValid = 0;
                CurrentDay = loc_CyrrentDay;
            }
            CurrentDay = loc_CyrrentDay;
            m_iCountCheckDevValid++;
            if(m_iCountCheckDevValid < 4)
                bRet = true;
            else if ((m_iCountCheckDevValid - 4) % 10 == 9)
                bRet = true;

            return bRet;
        }

    };
	/**
	 * Final, assigned once. A Messenger built on the handler routes messages through it.
	 *
	 * Other components send messages to this Messenger, so they are handled on the main thread by
	 * the handler above.
	 */
	final Messenger mMessenger = new Messenger(handler);
	/**
	 * Runs once, one second after a scan command, to clear the single-read logo; doMsgPost cancels
	 * it earlier when data arrives.
	 */
	TimerTask taskShowSingleRead = null;
	Timer timerShowSingleRead = null;
	/**
	 * Number of key-down broadcasts handled in KeyReceiverR1102 since the last key-up; only the
	 * first one starts the long-press timer.
	 */
	int cntKeyLong = 0;
	/**
	 * One-shot long-press timer for keys that arrive as broadcasts, which carry no long-press
	 * flag.
	 */
	TimerTask taskCustomKeyLongPress = null;
	Timer timerCustomKeyLongPress = null;
	/**
	 * In-memory copy of the stored counter that limits the registration warning to two showings.
	 */
	int iWrongDeviceIDdialog = 0;

	// Short press state used when there is no key event
	boolean bShortPressBuiltIn = true;
	/**
	 * Maps a decimal key code string such as "25" to a display name; the trigger preferences store
	 * those names. Filled by initTriggerKeyMap.
	 */
	HashMap<String,String> triggerKeyMap;
	/**
	 * Used for the version string, the NFC and BLE feature checks and the companion app lookup.
	 */
	PackageManager manager;

	/**
	 * Static references outlive any single activity instance, so they keep the last assigned
	 * activity and context reachable until they are reset.
	 *
	 * The constructor publishes the newest instance here. Code that reads it gets whichever
	 * activity was created last, even after that activity is destroyed.
	 */
	public static SerialMagicGears m_SMG = null;
	/**
	 * Application context set in onCreate; launchNFCGears and getDefaultFontSize return early
	 * while it is null.
	 */
	public static Context mContext = null;
	/**
	 * Set in completionInit from the FEATURE_NFC system feature.
	 */
	public static boolean bNFCPresent = false;

    /**
     * Runs before onCreate, which assigns m_SMG again; releaseResource is the only shown code that
     * sets it back to null.
     */
    public SerialMagicGears() {
        m_SMG = this;
    }

    /**
     * Accessibility key events are passed on only while the activity is not in the foreground; in
     * the foreground the activity's own key callbacks receive the keys.
     */
    @Override
    public boolean onAccessibilityServiceKeyDown(KeyEvent event) {
        if (!m_bIsActive)
        {
            gLogger.putt("onAccessibilityServiceKeyDown\n");
            return onKeyDown(event);
        }
        return false;
    }

    /**
     * Passes -100 as the key code, so onKeyUpLoc reads the code from the event.
     */
    @Override
    public boolean onAccessibilityServiceKeyUp(KeyEvent event) {
        if (!m_bIsActive)
        {
            gLogger.putt("onAccessibilityServiceKeyUp\n");
            return onKeyUpLoc(-100, event);
        }
        return false;
    }

    @Override
    public boolean onAccessibilityServiceKeyLong(KeyEvent event) {
        if (!m_bIsActive)
        {
            gLogger.putt("onAccessibilityServiceKeyLong\n");
            return onKeyLongPress(event);
        }
        return false;
    }

    /**
     * Waits 200 ms for an answer to the state query sent by getOtherAppState. The first run stops
     * the timer, so the fixed rate never repeats. If no other app has answered by then, the flag
     * is set and initOtherApp runs on the UI thread; an answer seen in SMGBroadcastReceiver stops
     * the timer and sets the same flag, so only one path starts initialization.
     */
    protected void startOtherAppStartTimer()
    {
        ScannerHandler.gLogger.putt("SMG.strtOtherAppStartTimer.\n");

        taskOtherAppStart = new TimerTask() {
            @Override
            public void run()
            {
                ScannerHandler.gLogger.putt("SMG.startOtherAppStartTimer.run()\n");
                stopOtherAppStartTimer();
                if(isOtherAppPresent == false) {
                    isOtherAppPresent = true;
                    runOnUiThread(new Runnable() {
                        public void run() { //run from app thread

                            initOtherApp(savedInstanceStateLocal);
                        }
                    });
                }
            }
        };
        //Declare the timer
        timerOtherAppStart = new Timer();
        //Set the schedule function and rate
        timerOtherAppStart.scheduleAtFixedRate(taskOtherAppStart,
                /*Set how long before to start calling the TimerTask (in milliseconds)*/
                200,
                /*Set the amount of time between each execution (in milliseconds)*/
                200);

    }

    /**
     * Each part is cancelled and set to null, so a second call finds nothing left to cancel.
     */
    protected void stopOtherAppStartTimer()
    {
        if(taskOtherAppStart!=null) {
            ScannerHandler.gLogger.putt("SMG.stopOtherAppStartTimer\n");
            taskOtherAppStart.cancel();
            taskOtherAppStart = null;
        }
        if(timerOtherAppStart!=null) {
            timerOtherAppStart.cancel();
            timerOtherAppStart = null;
        }
    }

    /**
     * Returns "" for a missing map or an unmapped key, never null, so callers can call
     * contentEquals on a trigger name without a null check. It follows that a trigger whose stored
     * name is "" matches every unmapped key.
     */
    String triggerKeyMap_get(String strKey)
    {
        String strRet = "";
        if(triggerKeyMap != null)
        {
            strRet = triggerKeyMap.get(strKey);
        }
        if(strRet == null)
            strRet = "";
        return strRet;
    }

    /**
     * Sets up the views, the app-wide references and the exported receiver for the app's actions,
     * then starts the other-app check. The rest of initialization waits for the timer or reply
     * from getOtherAppState. The version string stays unset if the package lookup fails.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedInstanceStateLocal = savedInstanceState;
        Log.i("SMG.Main", "++++ ON CREATE ++++");
        app = SerialMagicGearsApp.getInstance();

        // MainContext, m_SMG and the app's main activity all refer to this instance; onDestroy and
        // releaseResource clear the last two.
        SerialMagicGearsApp.MainContext = this;
        m_SMG = this;
        gLogger = SerialMagicGearsApp.gLogger;
        app.setMainActivity(this);
        manager = getPackageManager();

        try {
            info = manager.getPackageInfo(getPackageName(), 0);
            SerialMagicGearsApp.VER_INFO = String.format(getString(R.string.smg_ver_s_s), info.versionCode, info.versionName);
        } catch (PackageManager.NameNotFoundException err) {
        }

        setContentView(R.layout.main);
        // Announces initialization with action 1 to listeners of com.garrobex.init_deinit; Exit
        // sends 0.
        InitDeinitBroadcast(1);

        // Starts the key service; onResume registers this activity as its callback once the
        // service instance exists.
        Intent startKeyServiceIntent = new Intent(this, KeyEventInterceptService.class);
        startService(startKeyServiceIntent);

        triggerKeyMap = new HashMap<>();
        // The default is the first entry of notify_connection_list, which gives neither sound nor
        // vibration in doNotification.
        connection_notify = getResources().getStringArray(R.array.notify_connection_list)[0];

        mContext = getApplicationContext();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setIcon(R.drawable.icon);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_burger);
        m_llConnectionTime = (RelativeLayout) findViewById(R.id.RR2);
        m_txtConnectionTime = (TextView) findViewById(R.id.txtConnectionTime);
        m_txtWaitConnection = (TextView) findViewById(R.id.textWaitConnection);
        m_txtWaitConnection.setVisibility(View.GONE);
        imgConstant = (ImageView) findViewById(R.id.imageConstantRead);
        // m_bRfidConstantRead still holds its field default here; the options result updates this
        // icon once the preferences are loaded.
        imgConstant.setVisibility(m_bRfidConstantRead ? View.VISIBLE : View.GONE);
        mScrollView = (FullScrollView) findViewById(R.id.sv_fscroll);

        initNavigationView();
        // The receiver is exported so other apps can send these actions; the app's own queries and
        // replies arrive here as well.
        IntentFilter intentFilter = new IntentFilter("com.garrobex.serialmagic.gears.action.SCAN");
        intentFilter.addAction("com.garrobex.serialmagic.gears.action.SCANNER_STATE_QUERY");
        intentFilter.addAction("com.garrobex.serialmagic.gears.action.WAIT_CONNECTION");
        intentFilter.addAction("com.garrobex.serialmagic.gears.action.CONNECT_DISCONNECT");
        intentFilter.addAction("com.garrobex.serialmagic.gears.action.SENDDATA");
        intentFilter.addAction("com.garrobex.serialmagic.gears.action.WRITEEPC");
        intentFilter.addAction("com.garrobex.serialmagic.gears.action.WRITETAG");
        intentFilter.addAction("com.garrobex.serialmagic.gears.action.READTAG");
        intentFilter.addAction("com.garrobex.serialmagic.gears.action.AUTORECONNECT");
        intentFilter.addAction("com.garrobex.serialmagic.gears.action.DISCOVERING");
        intentFilter.addAction("com.garrobex.serialmagic.gears.action.GET_SCANNER_LIST");
        intentFilter.addAction("com.garrobex.serialmagic.gears.action.SETCONSTANTREAD");
        intentFilter.addAction("com.garrobex.serialmagic.gears.action.GETCONSTANTREAD");
        intentFilter.addAction("com.garrobex.serialmagic.gears.action.TRIGGERSCAN");

        intentFilter.addAction("com.garrobex.serialmagic.gears.action.STARTRAWSESSION");
        intentFilter.addAction("com.garrobex.serialmagic.gears.action.STOPRAWSESSION");

        intentFilter.addAction("com.garrobex.serialmagic.gears.action.STATEQUERY");
        intentFilter.addAction("com.garrobex.serialmagic.gears.action.STATEREPLY");
        intentFilter.addAction("com.garrobex.serialmagic.gears.action.EXITQUERY");

        intentFilter.addAction("com.garrobex.nfccontact.action.SCAN");
        intentFilter.addAction("com.garrobex.serialmagickeys.action.HOTKEY");

        intentFilter.addAction("com.garrobex.serialmagic.gears.action.HIDE");
        intentFilter.addAction("com.garrobex.serialmagickeys.action.IME_BROADCAST_SEND_COMMAND");
        intentFilter.addAction("com.garrobex.serialmagickeys.action.LOG_CLOSED");
        intentFilter.addAction("com.garrobex.serialmagickeys.action.IME_BUILDIN_TRIGGER_KEY_CODE");

        broadcastreceiver = new SMGBroadcastReceiver();
        registerReceiver(broadcastreceiver, intentFilter, Context.RECEIVER_EXPORTED);

        ProgressConnBT = new ProgressDialog(this);
        ProgressConnBT.setCanceledOnTouchOutside(false);
        ProgressConnBT.setOnCancelListener(new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel(DialogInterface arg0) {
                sdmHandler.stopProcessConnection();
            }
        });

        // Custom title view that showProgress reuses for each new progress title.
        tvTitleBT = new TextView(this);
        tvTitleBT.setTypeface(Typeface.DEFAULT_BOLD);
        tvTitleBT.setTextSize(18.0f);
        tvTitleBT.setPadding(12, 12, 12, 12);

        // Comes last because it starts the timer that can call initOtherApp, which needs the views
        // set up above.
        getOtherAppState();
    }


    /**
     * Second startup stage, reached from the other-app timer or from the other-app dialog. On the
     * first launch (splash still enabled and service not yet initialized) the splash opens and its
     * result goes on to the permission check; otherwise permissions are checked here. A check that
     * passes at once goes to InitMoveFiles, and a pending one continues in endCheckPermissions.
     */
    void initOtherApp(Bundle savedInstanceState) {
        gLogger.putt("initOtherApp: %B\n", bInitOtherApp);

        if (bInitOtherApp) return;
        bInitOtherApp = true;
        // Must come before loadPreferences, which reads triggerKeyMap for the trigger defaults.
        initTriggerKeyMap();
        loadPreferences();
        m_bShowWizard = m_bShowWizardFirst;

        // The version message is shown only when neither the wizard nor the splash will appear and
        // the service is not yet initialized.
        if (!m_bShowWizard && !m_bShowSplash && !app.bSDMInitFinished)
            CheckToShowRebrandingBuildMessage();

        if (m_bShowSplash && !app.bSDMInitFinished) {
            SharedPreferences mySharedPrefs = PreferenceManager
                    .getDefaultSharedPreferences(this);
            SharedPreferences.Editor e = mySharedPrefs.edit();
            // Marks the version message as seen, so a first install gets the splash instead of
            // that message.
            e.putBoolean("rebrandbuild", true);
            e.commit();
            showSplash();
        } else {
            View v = findViewById(R.id.LinearLayout01);
            mCheckPermissions = new CheckPermissions(this, v, this);
            // True means the permissions are already granted; otherwise the flow resumes later
            // through the iCheckPermission callback or request 1571.
            if (mCheckPermissions.checkListOfPermissions()) {
                gLogger.putt("CheckPermissions.initOtherApp\n");
                InitMoveFiles();
            }
        }
    }



    /**
     * Callback from CheckPermissions once the requested permissions are settled; it continues the
     * startup chain.
     */
    @Override
    public void endCheckPermissions() {
        gLogger.putt("init_app\n");
        InitMoveFiles();
    }

    /**
     * MoveFiles reports back through endMoveFiles, which continues with permissInitApp.
     */
    void InitMoveFiles() {
        gLogger.putt("InitMoveFiles -> callback:endMoveFiles() ->  permissInitApp();");
        new MoveFiles(mContext, this, false).preSetup();
    }
    @Override
    public void endMoveFiles() {
        permissInitApp();
    }


    /**
     * Hands the system result to CheckPermissions, which initOtherApp or the splash result created
     * before any request was made.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mCheckPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Third startup stage, run once. External storage must be mounted, since the log and data
     * folder are there; without it the activity finishes. It then opens the log and chooses among
     * a repeated launch, an already initialized service and a fresh one. A fresh one only binds
     * the service here, and completionInit is not called in that case.
     */
    void permissInitApp() {
        gLogger.putt("permissInitApp. bInit: %B\n", bInit);
        if (bInit) return;
        bInit = true;

        if (!isSdPresent()) {
            ToastApp.toastInfo(getApplicationContext(), R.string.sd_card_not_present, 1);
            finish();
            return;
        }
        UtilsSDM.createFolder(Constants.FOLDER_PATH);

        if (logging_on && !gLogger.isOpened()) {
            if (gLogger.open(Constants.LOG_FULLPATH, true)) {
                gLogger.putt("=== Start log ===\n");
                if (m_strLauncherApp != null)
                    gLogger.putt("launcher app: %s\n", m_strLauncherApp);
            } else {
                ToastApp.toastInfo(getApplicationContext(), R.string.error_log_not_created, 1);
            }
        }

        // The limit is set even while logging is off, so a later open uses it.
        gLogger.setFileLengthLimit(logging_size);
        // Removes zero-length .sql-journal files left in the data folder.
        deleteOldJournalFiles(Constants.FOLDER_PATH);

        Intent intent = getIntent();
        Log.i("SMG.Main", "LAUNCH intent " + intent.getAction());
        // A non-null LAUNCHER extra makes the activity hide itself at several points, leaving the
        // launching app in front.
        m_strLauncherApp = intent.getStringExtra("com.garrobex.serialmagic.gears.LAUNCHER");
        String strAction = intent.getAction();
        // A repeated OPEN after the service has finished initializing only hides the activity for
        // a launcher and returns, leaving m_bIsActive false and skipping the rest of setup.
        if (strAction != null && strAction.contentEquals("com.garrobex.serialmagic.gears.action.OPEN")) {
            if (app.bSDMInitFinished) {
                Log.i("SMG.Main", "second launch SMG. quit");
                if (m_strLauncherApp != null)
                    super.moveTaskToBack(true);
                return;
            }
        }
        m_bIsActive = true;

        gLogger.putt("SerialMagicGears.onCreate. bSDMInitFinished: %B\n", app.bSDMInitFinished);
        // When the service is already initialized, setup completes at once instead of waiting for
        // the binding.
        if (app.bSDMInitFinished) {
            completionInit();
            SDMInitFinished();
        } else {
            app.bindSmgService();
        }
    }

    /**
     * Fourth stage. Copies sdmHandler and the Bluetooth adapter from the service and points the
     * service's SDM at this activity's handler, so device messages reach handleMessage. It then
     * builds the scan grid, logs device details, checks NFC, wires the buttons, and chooses
     * between showing the wizard and hiding. Does nothing before permissInitApp has set bInit.
     */
    void completionInit() {
        if(!bInit) return;

        if (SerialMagicGearsApp.mService != null && SerialMagicGearsApp.mService.sdmHandler != null
                && SerialMagicGearsApp.mService.sdm != null) {
            sdmHandler = SerialMagicGearsApp.mService.sdmHandler;
            this.m_BtAdapter = SerialMagicGearsApp.mService.sdmHandler.getBluetoothAdapter(this);
            // From here on, the service's messages arrive on this activity's handler.
            SerialMagicGearsApp.mService.sdm.setHandler(handler);
        } else
            gLogger.putt("completionInit(). app.mService.sdmHandler = null\n");

        // create Grid
        m_Grid = new GridMagic(this, 1, 2);
        // The grid starts with one header row and two columns, scan number N and scan text;
        // 0xaaffffff is white with alpha 0xaa in ARGB.
        m_Grid.setBackgroundColor(0xaaffffff);

        // add column names
        m_Grid.setText(0, 0, "N");
        m_Grid.setText(0, 1, "Scan");
        m_Grid.setTextSize(getDefaultFontSize());
        String szDebugInfo = "Debug-infos:\n" + SerialMagicGearsApp.VER_INFO;

        szDebugInfo += "\n OS Version: " + System.getProperty("os.version") + "(" + android.os.Build.VERSION.INCREMENTAL + ")";
        szDebugInfo += "\n OS API Level: " + android.os.Build.VERSION.SDK;
        szDebugInfo += "\n Device: " + android.os.Build.DEVICE;
        szDebugInfo += "\n Model (and Product): " + android.os.Build.MODEL + " (" + android.os.Build.PRODUCT + ")\n";

        gLogger.putt(szDebugInfo);
        bNFCPresent = manager.hasSystemFeature(PackageManager.FEATURE_NFC);
        gLogger.putt("NFC supported: %s\n", bNFCPresent ? "yes" : "no");

        // Asks only while the prompt is not turned off, and only on a device with NFC but without
        // the companion package installed.
        if (check_for_NFC) {
            if (bNFCPresent) {
                try {
                    ApplicationInfo ai = manager.getApplicationInfo("com.garrobex.nfcgears", 0);
                    gLogger.putt("NFCG installed: %s\n", ai.name);
                } catch (PackageManager.NameNotFoundException err) {
                    gLogger.putt("NFCG not found, ask to download NFC Gears app\n");
                    launchNFCGears();
                }
            }
        }

        m_Grid.setColumnsAutosize(true);

        mScrollView.addView(m_Grid);
        mScrollView.setSmoothScrollingEnabled(true);
        mScrollView.setScrollbarFadingEnabled(true);

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
        btnReconnect = (Button) findViewById(R.id.btnReconnect);
        // updateReconnectButtonStatus enables it later, once the session has devices to reconnect.
        btnReconnect.setEnabled(false);
        btnReconnect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // State 0 from getBluetoothState is treated as Bluetooth off, so the enable prompt
                // replaces the reconnect.
                if (sdmHandler.getBluetoothState(mContext) == 0) {
                    gLogger.putt("btnReconnect. BT OFF\n");
                    enableBluetooth();
                } else
                    ManualReconnectLastConnected();
            }
        });

        Button btnClearScans = (Button) findViewById(R.id.btnClearScans);
        btnClearScans.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                gLogger.putt("CLEAR VIEW\n");
                // Clearing resets the row counter, shrinks the grid to its header and restores the
                // header text, so numbering starts again at 1.
                currentScanIndexRow = 0;
                m_Grid.clearGrid();
                m_Grid.updateGrid();
                mScrollView.requestLayout();
                m_Grid.scrollTo(0, 0);
                m_Grid.setColCount(2);
                m_Grid.setColumnsAutosize(true);
                setupMG();
            }
        });

        Button btnHide = (Button) findViewById(R.id.btnHide);
        btnHide.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                gLogger.putt("HIDE SMG\n");
                SerialMagicGears.this.moveTaskToBack(true);
            }
        });

        // Only on a fresh start is the column 1 header replaced by col1_name.
        if (savedInstanceStateLocal == null)
            setupMG();

        gLogger.putt("Current UUID: %s\n", m_UUID.toString());

        // Without BLE support the warning dialog appears only on API 18 or later; below that it is
        // only logged.
        if (!getPackageManager().hasSystemFeature(
                android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE)) {
            gLogger.putt("%s\n", getResources().getString(R.string.ble_not_supported));
            if (Build.VERSION.SDK_INT >= 18)
                showAlert(getResources().getString(R.string.title), getString(R.string.ble_not_work_properly));
        }

        // See install_shortcut: the shortcut is removed first and then added again.
        if (install_shortcut) {
            uninstallShortcut();
            setupShortcut();
        }

        // A service that already has a connected device means this is not a first start: the strip
        // shows green with the saved connection time, and the wizard is skipped.
        boolean bisFirstStart = true;
        if (app.bSDMInitFinished) {
            if(app.sdmHandler.getConnectedDeviceList().size()>0) {
                bisFirstStart = false;
                m_llConnectionTime.setBackgroundColor(Color.GREEN);
                m_txtConnectionTime.setText(app.sConnectionTime);
            }
        }
        // The wizard appears only when it is still enabled, on a device not excluded by model, and
        // with nothing connected; otherwise a launcher start hides the activity, and the minimize
        // preference hides it as well with a toast.
        if (m_bShowWizard && !isDoNotShowWizardDevice() && bisFirstStart) {
            showWizard();
        } else {
            if (m_strLauncherApp != null)
                super.moveTaskToBack(true);

            if (bt_minimize_on_launch) {
                showMinimizeOnLaunchConfirm(true);
            }
        }

        //Reconnect button
        recconectBtn = (FloatingActionButton) findViewById(R.id.fab);
        recconectBtn.setVisibility(View.GONE);
        handler_reconnect = new Handler();
        recconectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes true, while SDMInitFinished passes false for the automatic reconnect at
                // launch.
                sdmHandler.reconnectLastConnected(true, SerialMagicGears.this);
            }
        });

        updateActionBarStatus();


        // hardware trigger key receiver for SG7100 / SG8108 devices
        if (Build.MODEL.contains("SG7100") || Build.MODEL.contains("SG8108")) {
            // On these two models trigger keys arrive as FUN_KEY broadcasts, which
            // KeyReceiverR1102 turns into scan and long-press handling.
            keyReceiverR1102 = new KeyReceiverR1102();
            IntentFilter filter1 = new IntentFilter();
            filter1.addAction("android.rfid.FUN_KEY");
            filter1.addAction("android.intent.action.FUN_KEY");
            registerReceiver(keyReceiverR1102, filter1, Context.RECEIVER_EXPORTED);
        }

        SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = mySharedPrefs.edit();
        // Clears the startup_launch flag that loadPreferences logs, so it stays true only until
        // one start completes.
        editor.putBoolean("startup_launch", false);
        editor.commit();
    }

    /**
     * Shows the version message once: the rebrandbuild flag is set after it is shown, and the
     * splash path in initOtherApp sets it too, so a first install never sees this message.
     */
    void CheckToShowRebrandingBuildMessage() {
        SharedPreferences mySharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        boolean hasVisited = mySharedPrefs.getBoolean("rebrandbuild", false);
        if (!hasVisited)
        {
            showAlert(String.format("SerialMagic Gears %s", "1.33.64"),
                    getString(R.string.new_version_message1) +
                            getString(R.string.new_version_message2) +
                            getString(R.string.new_version_message3));
            if (gLogger != null)
                gLogger.putt("Main.Show rebrandbuild message'\n");
            SharedPreferences.Editor editor = mySharedPrefs.edit();
            editor.putBoolean("rebrandbuild", true);
            editor.commit();
        }
    }


    /**
     * The drawer listener re-evaluates the floating reconnect button on open and on close, since
     * that button is hidden while the drawer is open. The drawer opens at once on creation.
     */
    private void initNavigationView() {
        this.drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, drawer, (Toolbar) findViewById(R.id.toolbar), R.string.drawer_open, R.string.drawer_closed) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                CheckShowButonnReconnect();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                CheckShowButonnReconnect();
            }
        };
        drawer.setDrawerListener(mDrawerToggle);
        this.navigationView = (NavigationView) findViewById(R.id.nav_view);
        this.navigationView.setNavigationItemSelectedListener(this);
        this.drawer.openDrawer(GravityCompat.START);
    }


    /**
     * Settings opens in one of two modes from navigation_settings: index 0 for the settings item,
     * index 1 for trigger options. Every item closes the drawer and returns true.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        String[] settingOpenMode = getResources().getStringArray(R.array.navigation_settings);
        switch (menuItem.getItemId()) {
            case R.id.menu_device_manager: {
                gLogger.putt("start device_manager\n");
                if (sdmHandler != null) {
                    sdmHandler.showDeviceManager();
                }
            }
            break;
            case R.id.nav_settings: {
                doOpenSettings(settingOpenMode[0]);
            }
            break;
            case R.id.nav_trigger_option_menu: {
                doOpenSettings(settingOpenMode[1]);
            }
            break;
            case R.id.nav_about: {
                showSplash();
                break;
            }
            case R.id.nav_registration: {
                Intent regIntent = new Intent(this, RegisterActivity.class);
                // The registration screen receives the current check result and, when the handler
                // exists, whether the device is rooted; its result comes back as request 10.
                int reg_type = isRegistered();
                regIntent.putExtra("com.garrobex.serialmagic.gears.reg_type", reg_type);
                if (sdmHandler != null)
                    regIntent.putExtra("isRoot", sdmHandler.isRooted());
                startActivityForResult(regIntent, 10);
                break;
            }
            case R.id.nav_data_filter_option_menu: {
                doOpenScanFilterSDMSettings();
                break;
            }
            case R.id.nav_data_modification_option_menu: {
                doOpenScanModificationSDMSettings();
                break;
            }
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    private void doOpenScanFilterSDMSettings() {
        Intent i = new Intent(this, DataFilterSettingsActivitySDM.class);
        startActivity(i);
    }

    private void doOpenScanModificationSDMSettings() {
        Intent i = new Intent(this, ScanModificationSettingsActivitySDM.class);
        startActivity(i);
    }

    /**
     * The result comes back as request 5, which reloads the key map and preferences and then opens
     * or closes the log.
     */
    void doOpenSettings(String strSettingsOpenMode) {
        gLogger.putt("Options 1\n");
        Intent intent = new Intent(this, MainPreferenceActivity.class);
        intent.putExtra("settings_open_mode", strSettingsOpenMode);
        startActivityForResult(intent, 5);
        gLogger.putt("Options 2\n");
    }

	/**
	 * An empty address means the first connected device. The flag is stored in the common settings
	 * in every case; when a device is found, it also goes into that device's parameters, followed
	 * by a reconfigure so the change takes effect.
	 */
	void SetupReconnect(String Address, boolean bAutoReconnect) {
		SioDevice device;
		if (Address != null && Address.length() != 0) {
			device = SerialMagicGearsApp.mService.mActiveDevices.get(Address);
		} else {
			device = isDeviceConnected();
		}
		// store the reconnect option in the common settings
		ScannerCommonParams commonParam = sdmHandler.getScannerCommonSettings();
		commonParam.bAutoReconnect = bAutoReconnect;
		sdmHandler.setScannerCommonSettings(commonParam);
		if (device != null) {
			String strAddress = device.getDeviceAddr();
			ScannerParams sp = device.getScannerParams();
			sp.bAutoReconnect = bAutoReconnect;
			sdmHandler.setScannerSettings(strAddress, sp);
			sdmHandler.reconfigScanner(strAddress);
		}
	}

	/**
	 * The parameter hides the field of the same name, so only the device's parameters change, and
	 * the device is reconfigured to apply them. With no device found, the user gets a
	 * not-connected toast.
	 */
	void SetupConstantRead(String Address, boolean m_bRfidConstantRead) {
		SioDevice device;
		if (Address != null && Address.length() != 0) {
			device = SerialMagicGearsApp.mService.mActiveDevices.get(Address);
		} else {
			device = isDeviceConnected();
		}
		if (device != null) {
			String strAddress = device.getDeviceAddr();
			ScannerParams sp = device.getScannerParams();
			sp.rfid_constant_read = m_bRfidConstantRead;
			sdmHandler.setScannerSettings(strAddress, sp);
			sdmHandler.reconfigScanner(strAddress);
		} else {
			ToastApp.toastInfo(m_SMG, R.string.device_is_not_connected, Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Looks only at connected devices. A local failure, either no device or a nonzero SDM code,
	 * broadcasts a WRITEEPC_RESPONSE with result 0 at once; a write that starts sends no response
	 * from here.
	 */
	public void writeEPC(String Address, String strTag) {
		gLogger.putt("writeEPC: %s\n", strTag);
		SioDevice device;
		if (Address != null && Address.length() != 0) {
			device = SerialMagicGearsApp.mService.mConnectedDevices.get(Address);
		} else {
			device = isDeviceConnected();
		}
		if (device != null) {
			String strAddress = device.getDeviceAddr();
			int sdm_err = sdmHandler.writeEPC(strAddress, strTag);
			if (sdm_err != 0) {
				// The response carries the requested address, which may be empty, not the device's
				// own address.
				sendWriteEpcResponse(Address, 0);
				ToastApp.toastInfo(m_SMG, "writeEPC: " + SdmError.getErrorString(sdm_err), Toast.LENGTH_SHORT);
			}
		} else {
			ToastApp.toastInfo(m_SMG, R.string.device_is_not_connected, Toast.LENGTH_SHORT);
			sendWriteEpcResponse(Address, 0);
		}
	}

	/**
	 * Same flow as writeEPC, with iOffset and strId passed on to the handler; a local failure is
	 * answered with a WRITETAG_RESPONSE of result 0.
	 */
	public void writeTag(String Address, int iOffset, String strId, String strTag) {
		gLogger.putt("writeTag: %s, %s\n", strId, strTag);
		SioDevice device;
		if (Address != null && Address.length() != 0) {
			device = SerialMagicGearsApp.mService.mConnectedDevices.get(Address);
		} else {
			device = isDeviceConnected();
		}
		if (device != null) {
			String strAddress = device.getDeviceAddr();
			int sdm_err = sdmHandler.writeUserData(strAddress, iOffset, strId, strTag);
			if (sdm_err != 0) {
				sendWriteTagResponse(Address, 0);
				ToastApp.toastInfo(m_SMG, "writeTag: " + SdmError.getErrorString(sdm_err), Toast.LENGTH_SHORT);
			}
		} else {
			ToastApp.toastInfo(m_SMG, R.string.device_is_not_connected, Toast.LENGTH_SHORT);
			sendWriteTagResponse(Address, 0);
		}
	}

	/**
	 * Unlike the two write methods, a failure here only shows a toast; no READTAG_RESPONSE is
	 * sent.
	 */
	public void readTag(String Address, int iOffset, int iLength, String strTag) {
		gLogger.putt("readTag: %s\n", strTag);
		SioDevice device;
		if (Address != null && Address.length() != 0) {
			device = SerialMagicGearsApp.mService.mConnectedDevices.get(Address);
		} else {
			device = isDeviceConnected();
		}
		if (device != null) {
			String strAddress = device.getDeviceAddr();
			int sdm_err = sdmHandler.readUserData(strAddress, iOffset, iLength, strTag);
			if (sdm_err != 0) {
				ToastApp.toastInfo(m_SMG, "readTag: " + SdmError.getErrorString(sdm_err), Toast.LENGTH_SHORT);
			}
		} else {
			ToastApp.toastInfo(m_SMG, R.string.device_is_not_connected, Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Matches two device model substrings on which the wizard is never shown; both results are
	 * logged on every call.
	 */
	public static boolean isDoNotShowWizardDevice() {
		// do not show wizard for RS30 and Nomad 5
		boolean b = Build.MODEL.contains("CipherLab RS30");
		SerialMagicGearsApp.gLogger.putt("CipherLab RS30 = %B\n", b);
		boolean b1 = Build.MODEL.contains("Nomad 5");
		SerialMagicGearsApp.gLogger.putt("Nomad 5 = %B\n", b1);

		return b || b1;
	}

	/**
	 * Sets the registration icon in the drawer from isRegistered, which returns 0 while the
	 * service or handler is missing.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mgMenu = menu;
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.option_menu, menu);
		if (isRegistered() == 0) {
			navigationView.getMenu().findItem(R.id.nav_registration).setIcon(R.drawable.ic_menu_unregistered);
		} else {
			navigationView.getMenu().findItem(R.id.nav_registration).setIcon(R.drawable.ic_menu_registered);
		}

		return true;
	}

	/**
	 * Returns the first device in the service's connected list, or null when the service, the list
	 * or its contents are missing. The list is looked up both by position and by address in this
	 * file; here position 0 is used.
	 */
	SioDevice isDeviceConnected() {
		SioDevice device = null;
		if (SerialMagicGearsApp.mService != null) {
			if (SerialMagicGearsApp.mService.mConnectedDevices != null) {
				if (SerialMagicGearsApp.mService.mConnectedDevices.size() > 0) {
					device = SerialMagicGearsApp.mService.mConnectedDevices.get(0);
				}
			}
		}
		return device;
	}

	/**
	 * Enables the scanner configuration item only when the first connected device is one of the
	 * three ScannerHandler scanner types accepted by doConfigureScanner.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		String strName = "";
		SioDevice device = isDeviceConnected();
		if (device != null) {
			strName = device.getDeviceName();
		}

		if (isRegistered() == 0) {
			Menu m = navigationView.getMenu();
			m.findItem(R.id.nav_registration).setIcon(R.drawable.ic_menu_unregistered);
		} else {
			navigationView.getMenu().findItem(R.id.nav_registration).setIcon(R.drawable.ic_menu_registered);
		}
		if (device != null && (ScannerHandler.isDeviceScanfob(strName) || ScannerHandler.isDeviceScanfob2Di(strName)
				|| ScannerHandler.isDeviceScanfob4000i(strName))) {
			menu.findItem(R.id.btnConfigureScanner).setEnabled(true);
		} else {
			menu.findItem(R.id.btnConfigureScanner).setEnabled(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	// This hook is called whenever an item in your options menu is selected.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Request codes match onActivityResult: 11 reloads the preferences and 4 sends the typed
		// message, while the Bluetooth settings screen uses 0, which has no case there.
		if (item.getItemId() == android.R.id.home) {
			drawer.openDrawer(Gravity.START);
			return true;
		} else if (item.getItemId() == R.id.apigears) {
			Intent gserverIntent = new Intent(this, ApiGearsActivity.class);
			startActivityForResult(gserverIntent, 11);
			return true;
		} else if (item.getItemId() == R.id.btscan) {
			if (sdmHandler != null) {
				sdmHandler.showDeviceManager();
			}
			return true;
		} else if (item.getItemId() == R.id.btnMsg) {
			Intent sndMsgIntent = new Intent(this, SendMessageActivity.class);
			startActivityForResult(sndMsgIntent, 4);
			return true;
		} else if (item.getItemId() == R.id.btnSettings) {
			try {
				Intent serverIntent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
				startActivityForResult(serverIntent, 0);
			} catch (Exception e) {
				ToastApp.toastInfo(this, R.string.bluetooth_settins_are_not_present, Toast.LENGTH_LONG);
			}
			return true;
		} else if (item.getItemId() == R.id.btnExit) {
			askForExit();
			return true;
		} else if (item.getItemId() == R.id.btnMakeConnectBarcode) {
			// Just launch Device List Activity as an easy way to make connect barcode
			bMakeBarcodeStart = true;
			// Reason 2, with bMakeBarcodeStart set, makes the later showMakeConnectBarcode call
			// open the barcode screen.
			showSelectDevice(2, false, this.getString(R.string.select_device_to_make_barcode));
			return true;
		} else if (item.getItemId() == R.id.btnConfigureScanner) {
			// Launch Scanner configuration activity
			askForScannerSetup();
			return true;
		}
		return false;
	}

	/**
	 * Reconfigures connected device 0 from its stored parameters when it is one of the three
	 * supported scanner types, and shows a toast for any other type; with no device at index 0
	 * nothing happens.
	 */
	private void doConfigureScanner(Bundle bundle) {
		gLogger.putt("doConfigureScanner\n");
		// get device
		SioDevice device = SerialMagicGearsApp.mService.mConnectedDevices.get(0);
		if (device != null) {
			String strName = device.getDeviceName();
			if (ScannerHandler.isDeviceScanfob(strName) || ScannerHandler.isDeviceScanfob4000i(strName)
					|| ScannerHandler.isDeviceScanfob2Di(strName)) {
				sdmHandler.reconfigScanner(device.getDeviceAddr());
			} else {
				ToastApp.toastInfo(getApplicationContext(), R.string.ths_option_only_for_scanfob, Toast.LENGTH_LONG);
			}
		}
	}

	/**
	 * Writes the device's current parameters back and reconfigures it, so stored settings are
	 * applied again without being changed.
	 */
	private void doConfigureRfidScanner() {
		gLogger.putt("doConfigureRfidScanner\n");
		// get device
		SioDevice device = isDeviceConnected();
		if (device != null) {
			String strAddress = device.getDeviceAddr();
			ScannerParams sp = device.getScannerParams();
			// apply scanner settings
			sdmHandler.setScannerSettings(strAddress, sp);
			// reconfigure scanner using these settings
			sdmHandler.reconfigScanner(strAddress);
		}
	}

	/**
	 * Both buttons store the inverse of the don't-ask checkbox in check_for_NFC and save it, so
	 * ticking the box stops the prompt on later starts. Yes also opens an app-store search for the
	 * companion package; if no store app exists, a toast explains and nothing more happens.
	 */
	private void launchNFCGears() {

		if (mContext == null)
			return;
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.check_nfc, (ViewGroup) findViewById(R.id.layout_root_NFC));

		CheckBox checkDontAsk = (CheckBox) layout.findViewById(R.id.dontAskAgain);
		MaterialAlertDialogBuilder downloadDialog = new MaterialAlertDialogBuilder(this);
		downloadDialog.setIcon(R.drawable.icon);
		downloadDialog.setView(layout);
		downloadDialog.setTitle(getString(R.string.instal_nfc_gears_app));
		downloadDialog.setMessage(getString(R.string.would_you_like_install_nfcg));
		downloadDialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				check_for_NFC = !checkDontAsk.isChecked();
				gLogger.putt("prompt for NFC again: %d\n", check_for_NFC ? 1 : 0);
				savePreferences();
				Uri uri = Uri.parse("market://search?q=pname:com.garrobex.nfcgears");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException anfe) {
					gLogger.putt("SMG NFCG NOTE PLAY MAARKET NOT INSTALLED ON THIS DEVICE!!!\n");
					ToastApp.toastInfo(SerialMagicGears.this, "Can't install NFC Gears app\nDevice doesn't have Play Market", Toast.LENGTH_LONG);
					return;
				}
			}
		});
		downloadDialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				check_for_NFC = !checkDontAsk.isChecked();
				gLogger.putt("prompt for NFC again: %d\n", check_for_NFC ? 1 : 0);
				savePreferences();
			}
		});
		downloadDialog.show();
	}

	/**
	 * Skipped when connect_on_launch is on and a last address exists, since that start reconnects
	 * instead. The wizard gets this activity's handler, so it can post messages to it.
	 */
	private void showWizard() {
		gLogger.putt("showWizard\n");

		// do not show wizard if enabled connect on launch....
		if (connect_on_launch) {
			if (m_strLastConnectedAddr != null) {
				if (m_strLastConnectedAddr.length() > 0) {
					gLogger.putt("Do not showWizard. bt_connect_on_launch:%B\n", connect_on_launch);
					return;
				}
			}
		}
		Intent rvwIntent = new Intent(this, WizardActivity.class);
		startActivityForResult(rvwIntent, 20);
		// pass handler to the wizard
		WizardActivity.setParentHandler(handler);
	}

	/**
	 * Opens the discovery list at most once until showMakeConnectBarcode clears
	 * bDeviceListActivity.
	 */
	private void showSelectDevice(int iReason, boolean bMarkLastAddr, String strTitle) {
		gLogger.putt("showSelectDevice. %B\n", bDeviceListActivity);
		if (!bDeviceListActivity) {
			bDeviceListActivity = true;
			sdmHandler.showDiscoverListActivity(iReason, strTitle);
		}
	}

	/***********************************************************************************/
	/*
	 * Functionality that gets called to Exit
	 */
	protected void askForExit() {
		// Only Yes leads to Exit; No just closes the dialog.
		MaterialAlertDialogBuilder exitDialog = new MaterialAlertDialogBuilder(this);
		exitDialog.setTitle(R.string.app_name);
		exitDialog.setMessage(
				getString(R.string.do_you_want_to_quit) + getResources().getString(R.string.title) + "?");
		exitDialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Exit();
			}
		});
		exitDialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		exitDialog.show();
	}

	/************************************************************************************/

	@Override
	public void onStart() {
		super.onStart();
		gLogger.putt("SMG onStart\n");
	}

	// Request enabling Bluetooth if it is off.
	// Returns true when the enable request was started.
	private boolean enableBluetooth() {

		// The adapter comes from sdmHandler, so this needs completionInit to have run. Returns
		// false both when there is no adapter and when Bluetooth is already on; only a started
		// enable request returns true, and its result arrives as request 2.
		BluetoothAdapter bluetoothAdapter = sdmHandler.getBluetoothAdapter(this);
		m_BtAdapter = bluetoothAdapter;
		if (m_BtAdapter == null) {
			ToastApp.toastInfo(this, "Bluetooth is not available.\nTry to turn it off and on.", Toast.LENGTH_LONG);
			gLogger.putt("Bluetooth is not available. Try to turn it off and on.\n");
			return false;
		}
		// If BT is not on, request that it be enabled.
		if (!m_BtAdapter.isEnabled()) {
			// Tells the request 2 result to open the device manager once Bluetooth is on.
			waitingForBluetooth = true;

			try {
				Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableIntent, 2);
			} catch (ActivityNotFoundException e) {
				gLogger.putt("unable to enable bluetooth: %s\n", e.toString());
				ToastApp.toastInfo(this,
						"Unable to turn Bluetooth on.\nPlease go to Wireless settings and enable Bluetooth.",
						Toast.LENGTH_LONG);
			}

			// Returns true even when no enable screen exists, because the waiting flag is already
			// set.
			return true;
		}
		return false;
	}

	/**
	 * The preferences are saved on every pause, and m_bIsActive becomes false, so from here on
	 * accessibility key events are handled.
	 */
	@Override
	public void onPause() {
		gLogger.putt("SMG onPause\n");
		m_bIsActive = false;
		// Save our settings!
		savePreferences();
		super.onPause();
	}

	@Override
	public void onStop() {
		Log.e("SMG", "onStop() invoked...");
		gLogger.putt("SMG onStop\n");
		m_bIsActive = false;
		super.onStop();
	}

	/**
	 * The shared onKeyDown(KeyEvent) decides; keys it does not consume get the default behaviour.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		gLogger.putt("Activity.onKeyDown\n");
		if (onKeyDown(event)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * onKeyUpLoc receives the real key code here, not the -100 placeholder used by the
	 * accessibility path.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		gLogger.putt("Activity.onKeyUp\n");
		if (onKeyUpLoc(keyCode, event)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Reached only for keys that onKeyDown started tracking.
	 */
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		gLogger.putt("Activity.onKeyLongPress\n");
		if (onKeyLongPress(event)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/************************************************************************************/
	// Key down handling for the trigger keys
	public boolean onKeyDown(KeyEvent event) {
		// Trigger keys are consumed on key down and acted on at key up. A key counts for
		// long-press handling when it is 139 or when its mapped name equals a scan trigger name;
		// tracking such a key lets the system deliver onKeyLongPress and flag the key-up as a long
		// press. Example: with scan trigger 1 set to "Volume Down", key 25 maps to that name and
		// is tracked.
		Log.d("SMG.Main", "onKeyDown");
		// Device hw keycode
		int keyCode = event.getKeyCode();
		boolean bLongPressProc = false;
		if ((keyCode == 139) ||
				(strTriggerScan1.contentEquals(triggerKeyMap_get(String.valueOf(keyCode)))) || // scan
																								// button
																								// keycode
																								// 1
				(strTriggerScan2.contentEquals(triggerKeyMap_get(String.valueOf(keyCode))))) { // scan
																								// button
																								// keycode
																								// 2
			bLongPressProc = true;

		}

		gLogger.putt("onKeyDown key code= [%d]\n", keyCode);
		gLogger.putt("onKeyDown[%d]: LongPressProc=%B  ShowCModeIcon=%B bDoWhilePressed=%B TriggerScan1=%s TriggerScan2=%s\n", keyCode,
				bLongPressProc, bShowConstantModeIcon, bDoWhilePressed, strTriggerScan1, strTriggerScan2);

		if (bLongPressProc) { // track the key to get the long press event
			event.startTracking();
		}

		// Keys that are neither a configured trigger nor 139 fall through: in the foreground, Back
		// hides the app instead of closing it, and every other key gets default handling.
		if (!isKeyOurTrigger(keyCode) && keyCode != 139) {
			if (keyCode == KeyEvent.KEYCODE_HOME) {
				gLogger.putt("HOME button\n");
			} else if (m_bIsActive == true) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					gLogger.putt("onKeyDown - KEYCODE_BACK\n");
					// move SMG to the background instead of closing it
					moveTaskToBack(true);
					Intent i = new Intent("com.garrobex.serialmagic.gears.action.FOCUS");
					sendBroadcast(i);
					return true;
				}
			}
			return false;
		}

		return true;
	}

	/**
	 * While constant mode is shown, a long press turns it off, for trigger 2's reader if the key
	 * is scan trigger 2 and for trigger 1's otherwise. Without constant mode, a scan trigger key
	 * turns it on for its trigger, and if both triggers use the same key, both are enabled. Key
	 * 139 is consumed even when it matches no trigger.
	 */
	public boolean onKeyLongPress(KeyEvent event) {
		int keyCode = event.getKeyCode();

		gLogger.putt("onKeyLongPress: %d\n", keyCode);
		boolean bLongPressProc = false;
		if ((keyCode == 139) ||
				(strTriggerScan1.contentEquals(triggerKeyMap_get(String.valueOf(keyCode)))) || // scan
																								// button
																								// keycode
																								// 1
				(strTriggerScan2.contentEquals(triggerKeyMap_get(String.valueOf(keyCode))))) { // scan
																								// button
																								// keycode
																								// 2
			bLongPressProc = true;
		}
		if (bShowConstantModeIcon) {
			if (strTriggerScan2.contentEquals(triggerKeyMap_get(String.valueOf(keyCode)))) {
				doCModeCommand(false, 1);
			} else {
				doCModeCommand(false, 0);
			}
			return true;

		}
		if (bLongPressProc) {
			// if trigger1
			if (strTriggerScan1.contentEquals(triggerKeyMap_get(String.valueOf(keyCode)))) {
				doCModeCommand(true, 0);
			}
			// if trigger2
			if (strTriggerScan2.contentEquals(triggerKeyMap_get(String.valueOf(keyCode)))) {
				doCModeCommand(true, 1);
			}
			return true;
		}
		return false;
	}

	/**
	 * Key up handling: scan on short press, Constant Mode control on long press.
	 * 
	 * @param keyCode
	 * @param event
	 * @return true if the key was consumed
	 */
	public boolean onKeyUpLoc(int keyCode, KeyEvent event) {
		// Key-up side of the triggers. A real event is a short press unless the system flagged a
		// long press; a null event comes from KeyReceiverR1102, whose flag bShortPressBuiltIn is
		// read once and reset to true. A short press cancels constant mode if it is on, otherwise
		// it sends a single scan for the matching trigger or triggers. A long press in toggle mode
		// is swallowed so constant mode stays on, while in hold mode (bDoWhilePressed) the release
		// cancels it. Keys not consumed here go to processHotKey.
		boolean bShortPress = true;

		if (event != null) {
			bShortPress = ((event.getFlags() & KeyEvent.FLAG_CANCELED_LONG_PRESS) == 0);
			// -100 marks a call from the accessibility service, which has no separate key code.
			if (keyCode == -100) {
				keyCode = event.getKeyCode();
			}
		} else {
			bShortPress = bShortPressBuiltIn;
			bShortPressBuiltIn = true; // reset
		}
		boolean bLongPressProc = false;
		if ((keyCode == 139) ||
				(strTriggerScan1.contentEquals(triggerKeyMap_get(String.valueOf(keyCode)))) || // scan
				// button
				// keycode
				// 1
				(strTriggerScan2.contentEquals(triggerKeyMap_get(String.valueOf(keyCode))))) { // scan
																								// button
																								// keycode
																								// 2
			bLongPressProc = true;
		}
		gLogger.putt("onKeyUp key code= [%d]\n", keyCode);
		gLogger.putt("onKeyUp[%d]: ShortPress=%B LongPressProc=%B  ShowCModeIcon=%B bDoWhilePressed=%B  TriggerScan1=%s TriggerScan2=%s\n",
				keyCode, bShortPress, bLongPressProc, bShowConstantModeIcon, bDoWhilePressed, strTriggerScan1, strTriggerScan2);
		if (bShortPress) {
			// Short Press
			gLogger.putt("onKeyUp[short press]: %d\n", keyCode);
			if (bShowConstantModeIcon) { // Cancel Constant Mode
				if (strTriggerScan2.contentEquals(triggerKeyMap_get(String.valueOf(keyCode)))) {
					doCModeCommand(false, 1);
				} else {
					doCModeCommand(false, 0);
				}
				return true;
			}
			if (bLongPressProc) {
				if (strTriggerScan2.contentEquals(triggerKeyMap_get(String.valueOf(keyCode)))) {
					doSendScanCommand(1);
				}
				if (strTriggerScan1.contentEquals(triggerKeyMap_get(String.valueOf(keyCode)))) // trigger1
					doSendScanCommand(0);
				return true;
			}

		} else {
			// Long Press
			gLogger.putt("onKeyUp[long press]: %d  DoWhilePressed:%B\n", keyCode, bDoWhilePressed);
			// Toggle mode: onKeyLongPress has already switched constant mode on, so the release
			// does nothing more.
			if (bLongPressProc) {
				if (!bDoWhilePressed) {
					return true; // consume long press
				}
			}
			// cancel constant mode
			if (bShowConstantModeIcon) {
				if (strTriggerScan2.contentEquals(triggerKeyMap_get(String.valueOf(keyCode)))) {
					doCModeCommand(false, 1);
				} else {
					doCModeCommand(false, 0);
				}
				return true;
			}

			if (bLongPressProc) {
				return true;
			}
		}

		// Triggers other than the scan triggers, the camera and command keys, are handled at key
		// up through the app-wide key list.
		if (processHotKey(keyCode)) {
			return true;
		}
		return false;

	}


	/**
	 * Sets the icon from the connected devices: it is on if any of them has rfid_constant_read
	 * set. The single-read indicator is stopped first, since both use the logo slot.
	 */
	public void showConstantModeIcon() 
	{
		bShowConstantModeIcon = false;   
		
		for(SioDevice dev: SerialMagicGearsApp.mService.mConnectedDevices) 
		{ 
			if(dev.getScannerParams().rfid_constant_read)
			{
				bShowConstantModeIcon = true;   
			}
		}

		stopShowSingleRead();
		
        ActionBar actionBar = getSupportActionBar();
		actionBar.setLogo(R.drawable.ic_constant);
        actionBar.setDisplayUseLogoEnabled(bShowConstantModeIcon);
	}

	/**
	 * For built-in readers, whose state is not stored in any device's parameters, the caller's
	 * value is used as given.
	 */
	public void showConstantModeIconBuiltIn(boolean cMode)
	{
		bShowConstantModeIcon = cMode;

		stopShowSingleRead();
		
        ActionBar actionBar = getSupportActionBar();
		actionBar.setLogo(R.drawable.ic_constant);
        actionBar.setDisplayUseLogoEnabled(bShowConstantModeIcon);
	}
		

	/**
	 * Type 0 stands for the reader the foreground service detected on this device; other values
	 * select a specific built-in type.
	 */
	int sendScanCommandBuiltIn(int iBuiltInType)
	{
		if(iBuiltInType == 0)
			iBuiltInType = SmgForegroundService.mBuildInReader;
        
	 	SerialMagicGearsApp.gLogger.putt("MobileGrid.sendScanCommandBuiltIn. BuiltInType=%d\n", iBuiltInType);

		return sdmHandler.sendScanCommandBuiltIn(iBuiltInType);
	}
	
	int sendConstReadModeBuiltIn(int iBuiltInType, boolean bEnable)
	{
		if(iBuiltInType == 0)
			iBuiltInType = SmgForegroundService.mBuildInReader;
        
	 	 gLogger.putt("MobileGrid.sendConstReadModeBuiltIn. BuiltInType=%d Enable:%B\n", iBuiltInType, bEnable);

		return sdmHandler.sendConstReadModeBuiltIn(iBuiltInType, bEnable);
	}
	

	
	
	/**
	 * Turns constant-read mode on or off for the reader chosen by the trigger's scan type. A
	 * built-in type name maps to its fixed type number and is reported in a
	 * GETCONSTANTREAD_RESPONSE with address "Built-In"; unknown names use type 0, the detected
	 * reader. Independently, the first connected device gets the same mode, and success is
	 * reported through sendCModeBroadcast. Enabling through trigger 1 with one built-in barcode
	 * type returns before anything changes.
	 */
	void doCModeCommand(boolean bEnable, int iTriggerNumber)
	{
    	String strTriggerScanType = "";

    	if(iTriggerNumber == 0)
    		strTriggerScanType = strTriggerScanType1;
    	else if(iTriggerNumber == 1)
    		strTriggerScanType = strTriggerScanType2;

		
		if(bEnable && iTriggerNumber == 0 && strTriggerScanType.equals("idChamp\u00ae A9 Barcode"))
		{
			gLogger.putt("doCModeCommand A9_BARCODE. return\n");
	    	return;			
		}
		
        // The built-in path needs a detected built-in reader and a scan type that is neither
        // Bluetooth nor empty.
        if (SmgForegroundService.mBuildInReader != 0 && !strTriggerScanType.equals("Bluetooth") && strTriggerScanType.length() != 0)
        {
        	if(strTriggerScanType.equals("idChamp\u00ae A9 UHF"))
        		sendConstReadModeBuiltIn(6, bEnable); 
			else if(strTriggerScanType.equals("idChamp\u00ae A9 Barcode"))
				sendConstReadModeBuiltIn(5, bEnable); 
        	else if(strTriggerScanType.equals("idChamp\u00ae MP5 UHF"))
        		sendConstReadModeBuiltIn(9, bEnable); 
			else if(strTriggerScanType.equals("idChamp\u00ae MP5 Barcode"))
				sendConstReadModeBuiltIn(10, bEnable); 
			else if(strTriggerScanType.equals("idChamp\u00ae MT8-A UHF"))
				sendConstReadModeBuiltIn(11, bEnable); 
			else if(strTriggerScanType.equals("idChamp\u00ae MT8-A Barcode"))
				sendConstReadModeBuiltIn(12, bEnable); 
			else if(strTriggerScanType.equals("idChamp\u00ae C5100 UHF"))
				sendConstReadModeBuiltIn(14, bEnable); 
			else if(strTriggerScanType.equals("idChamp\u00ae C5100 Barcode"))
				sendConstReadModeBuiltIn(15, bEnable); 
			else if(strTriggerScanType.equals("idChamp\u00ae MT8-B UHF"))
				sendConstReadModeBuiltIn(16, bEnable); 
			else if(strTriggerScanType.equals("idChamp\u00ae MT8-B Barcode"))
				sendConstReadModeBuiltIn(17, bEnable); 
			else
				sendConstReadModeBuiltIn(0, bEnable);
			
        	// Sends the detected reader's name and the requested value, whatever the built-in call
        	// returned.
        	Intent i = new Intent("com.garrobex.serialmagic.gears.action.GETCONSTANTREAD_RESPONSE");
        	i.putExtra("address", "Built-In");
        	i.putExtra("name",  BuiltInReader.builtInTypeToName(this, SmgForegroundService.mBuildInReader));
        	i.putExtra("value", bEnable);
        	sendBroadcast(i);
        }    	
		
		// The icon follows the requested state even when no reader accepted the command.
		bShowConstantModeIcon = bEnable;   
		showConstantModeIconBuiltIn(bEnable);
		
		
        // A connected device gets the mode as well, even after a built-in command was sent above.
        if (SerialMagicGearsApp.mService.mConnectedDevices.size() > 0)
        {
			String Address = SerialMagicGearsApp.mService.mConnectedDevices.get(0).getDeviceAddr();

        	int iRes = sdmHandler.sendConstReadMode(Address, bEnable);

     		if(iRes != 0)
     	    {
        		String s = SdmError.getErrorString(iRes);    
        		gLogger.putt("sendConstReadMode: " + s + "\n");

        		ToastApp.toastInfo(this,  R.string.not_connected, Toast.LENGTH_LONG);
     	    }
        	else
        		sendCModeBroadcast(Address);
        }
		    	
		gLogger.putt("SerialMagicGears.doCModeCommand. bEnable=%B iTriggerNumber=%d\n", bEnable, iTriggerNumber);
	}
	
	/**
	 * Reports a device only in state 3, connected, and sends the value stored in its parameters
	 * rather than the one that was requested.
	 */
	void sendCModeBroadcast(String addr)
	{
		SioDevice dev = SerialMagicGearsApp.mService.mConnectedDevices.get(addr);
		 		
		if(dev !=null && dev.getDeviceState() == 3)
		{
			boolean bCMode = dev.getScannerParams().rfid_constant_read;

			gLogger.putt("sendCModeBroadcast[%s]: %B\n", addr, bCMode);
			
	        Intent i = new Intent("com.garrobex.serialmagic.gears.action.GETCONSTANTREAD_RESPONSE");
	        i.putExtra("address", addr);
	        i.putExtra("name", dev.getDeviceName());
	        i.putExtra("value", bCMode);
	        sendBroadcast(i);
		}
		
	}

	/**
	 * Runs once; onDestroy and the delayed step in Exit both call it. Clears the static instance,
	 * stops the single-read timer and unregisters the receivers registered in onCreate and
	 * completionInit.
	 */
	private void releaseResource()
	{
		gLogger.putt("SerialMagicGears.releaseResource: %B\n", bRreleaseResource);

    	if(bRreleaseResource)
    		return;
    	
    	bRreleaseResource = true;
    	
		m_SMG = null;
		
		stopShowSingleRead();
		
		if (broadcastreceiver != null)
        {
    		Log.e("SMG", "stopping MG bluetooth service in onDestroy()");

            unregisterReceiver(broadcastreceiver);
            
            broadcastreceiver = null;
        }

		if (keyReceiverR1102 != null)
		{
			unregisterReceiver(keyReceiverR1102);
		}
	}

	/**
	 * Clears the app's reference to this activity before releasing the rest.
	 */
	@Override
    public void onDestroy() 
    {
		gLogger.putt("SerialMagicGears.onDestroy\n");
		
		super.onDestroy();

		app.setMainActivity(null);
		
		releaseResource();
    }


	/**
	 * Marks the activity active, which stops the passing on of accessibility key events, and
	 * registers it as the key service's callback when that service instance exists; otherwise no
	 * callback is set.
	 */
	@Override
	public synchronized void onResume() 
	{
		super.onResume();
 	  	
		gLogger.putt("SerialMagicGears.onResume\n");

		Log.i("SMG.Main", "+ ON RESUME +");

		m_bIsActive = true;

		logging_on.booleanValue();
		
   		KeyEventInterceptService mAccessibilityService = KeyEventInterceptService.getSharedInstance();
   		if (mAccessibilityService != null)
   		{
   	   	     mAccessibilityService.setActivityCallback(this);
   		}
   		
	}
	

	/**
	 * Writes only the fields this activity owns or changes while running; settings edited in the
	 * preference screen, such as connect_on_launch and the trigger names, stay as stored. The
	 * validation count, its day and the last log-upload time are kept so their limits hold across
	 * restarts.
	 */
	public void savePreferences()
	{
		SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = mySharedPrefs.edit();

		editor.putBoolean("show_splash", m_bShowSplash);
		editor.putBoolean("logging", logging_on);
		editor.putString("last_bluesnap_addr", m_strLastBlueSnapAddr);
		editor.putBoolean("launch_on_reboot", launch_on_reboot);
		editor.putBoolean("check_for_NFC", check_for_NFC);
		editor.putString("col1_name", col1_name);
		editor.putBoolean("send_bcast_scans", send_bcast_scans);
		editor.putBoolean("install_shortcut", install_shortcut);
		editor.putBoolean("save_scan", save_scan);
		editor.putInt("count_check_device_validation", m_iCountCheckDevValid);
		editor.putLong("current_day", CurrentDay);
		editor.putLong("LastAutoSendLogTime", mLastAutoSendLogTime);
		editor.putBoolean("check_for_NFC", check_for_NFC);

		String s = "***** SerialMagicGears.savePreferences: ******\n";
		s += String.format("show_splash=%B  connect_on_launch=%B  bt_minimize_on_launch=%B check_for_NFC=%s\n",
				m_bShowSplash, connect_on_launch, bt_minimize_on_launch, check_for_NFC);

		gLogger.putt(s);

		editor.commit();
	}

	/**
	 * Reads the reader, trigger and account settings into fields. Trigger names default to the
	 * map's "-1" entry, so initTriggerKeyMap must run first. A command with its CR LF option set
	 * gets "0D0A" appended when it is hex, which commandAsHex turns into bytes 0x0D 0x0A, or
	 * "\r\n" when it is text. The default for scan type 1 depends on the device model, and legacy
	 * type names are renamed and written back.
	 */
	public void loadPreferences()
	{
		SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		m_bShowSplash = mySharedPrefs.getBoolean("show_splash", true);
		connect_on_launch = mySharedPrefs.getBoolean("connect_on_launch", connect_on_launch);
		bt_minimize_on_launch = mySharedPrefs.getBoolean("minimize_on_launch", bt_minimize_on_launch);
		
		launch_on_reboot = mySharedPrefs.getBoolean("launch_on_reboot", true);
		logging_on = mySharedPrefs.getBoolean("logging", true);
		logging_size = mySharedPrefs.getLong("logging_size", 4096);	
		save_scan = mySharedPrefs.getBoolean("save_scan", false);
		check_for_NFC = mySharedPrefs.getBoolean("check_for_NFC", check_for_NFC);
		install_shortcut = mySharedPrefs.getBoolean("install_shortcut", true);
		m_bPrefix0 = mySharedPrefs.getBoolean("prefix0", m_bPrefix0);
		m_bInternetLicense = mySharedPrefs.getBoolean("internet_license", false);
		m_bShowWizardFirst = mySharedPrefs.getBoolean("show_wizard", true);
		
		connection_notify = mySharedPrefs.getString("connection_notify", connection_notify);
		m_strScannerSN = mySharedPrefs.getString("btsn", "Unknown");		
		m_strLastConnectedAddr = mySharedPrefs.getString("last_addr", "");
		m_strLastBlueSnapAddr = mySharedPrefs.getString("last_bluesnap_addr", "");						
		col1_name = mySharedPrefs.getString("col1_name", col1_name);
		m_strRegKey = mySharedPrefs.getString("reg_key", "");
		m_strIslLogin = mySharedPrefs.getString("isl_user", "");
		m_strIslPass = mySharedPrefs.getString("isl_pass", "");
		send_bcast_scans = mySharedPrefs.getBoolean("send_bcast_scans", true);
		
		m_bRfidConstantRead = mySharedPrefs.getBoolean("rfid_constant_read", m_bRfidConstantRead);
		m_iPower = mySharedPrefs.getInt("rfid_power",m_iPower);
		m_iScanningTime = mySharedPrefs.getInt("rfid_scanning_time", m_iScanningTime);
		m_iIntervalTime = mySharedPrefs.getInt("rfid_interval_time", m_iIntervalTime);
		m_bBeep = mySharedPrefs.getBoolean("rfid_beep", m_bBeep);

		m_strNfcFormat = mySharedPrefs.getString("nfc_posting_format", "");
		mySharedPrefs.getBoolean("volume_up_enable", false);

		bDataFromNFCGears = mySharedPrefs.getBoolean("data_from_NFCGears", true);
		
        // A missing preference takes the name mapped to key -1, which is "Disable" in the default
        // map.
        strTriggerCam = mySharedPrefs.getString("triggerCam_key", triggerKeyMap.get(String.valueOf(-1)));
        strTriggerCMode = mySharedPrefs.getString("triggerCMode_key", triggerKeyMap.get(String.valueOf(-1)));
        strTriggerScan1 = mySharedPrefs.getString("triggerScan1_key", triggerKeyMap.get(String.valueOf(-1)));
        strTriggerScan2 = mySharedPrefs.getString("triggerScan2_key", triggerKeyMap.get(String.valueOf(-1)));
                
        strTrigger2 = mySharedPrefs.getString("trigger2_key", triggerKeyMap.get(String.valueOf(-1)));
        strTrigger3 = mySharedPrefs.getString("trigger3_key", triggerKeyMap.get(String.valueOf(-1)));
        strTrigger4 = mySharedPrefs.getString("trigger4_key", triggerKeyMap.get(String.valueOf(-1)));
        
        strCommand1 = mySharedPrefs.getString("trigger2_command", strCommand1);
        strCommand2 = mySharedPrefs.getString("trigger3_command", strCommand2);
        strCommand3 = mySharedPrefs.getString("trigger4_command", strCommand3);
        
        bTrigger2Hex = mySharedPrefs.getBoolean("trigger2_hex", bTrigger2Hex);
        bTrigger3Hex = mySharedPrefs.getBoolean("trigger3_hex", bTrigger3Hex);
        bTrigger4Hex = mySharedPrefs.getBoolean("trigger4_hex", bTrigger4Hex);
        
        boolean bCrLf1Hex = mySharedPrefs.getBoolean("pref_cmd1_cr_lf", false);
        boolean bCrLf2Hex = mySharedPrefs.getBoolean("pref_cmd2_cr_lf", false);
        boolean bCrLf3Hex = mySharedPrefs.getBoolean("pref_cmd3_cr_lf", false);
        

        gLogger.putt("loadPreferences\nbCrLf1Hex=%B  bCrLf2Hex=%B bCrLf3Hex=%B\n", bCrLf1Hex, bCrLf2Hex, bCrLf3Hex);

        if(bCrLf1Hex)
        {
        	if(bTrigger2Hex)
        		strCommand1 += "0D0A";
        	else
        		strCommand1 += "\r\n";
        }
        if(bCrLf2Hex)
        {
        	if(bTrigger3Hex)
        		strCommand2 += "0D0A";
        	else
        		strCommand2 += "\r\n";
        }
        if(bCrLf3Hex)
        {
        	if(bTrigger4Hex)
        		strCommand3 += "0D0A";
        	else
        		strCommand3 += "\r\n";
        }


        gLogger.putt("loadPreferences\nstrTriggerScan1=%s  strTriggerScan2=%s strTrigger2=%s strTrigger3=%s strTrigger4=%s strCommand1=%s strCommand2=%s strCommand3=%s\n", 
        				strTriggerScan1, strTriggerScan2, strTrigger2, strTrigger3, strTrigger4, strCommand1, strCommand2, strCommand3);
        
    	// Later model checks override earlier ones, so the last matching model sets the default; a
    	// model matching none of them defaults to Bluetooth.
    	String  TrigType1 = "Bluetooth";
    	
    	if(android.os.Build.MODEL.contains("PDT-90P"))
    		TrigType1 = "idChamp\u00ae A9 Barcode";

    	if(android.os.Build.MODEL.contains("SG7100"))
    		TrigType1 = "idChamp\u00ae MP5 UHF";

    	if(android.os.Build.MODEL.contains("SG8108"))
    		TrigType1 = "idChamp\u00ae MT8-A UHF";

    	if(android.os.Build.MODEL.contains("Juno_T41"))
    		TrigType1 = "Built-in T41";

    	if(android.os.Build.MODEL.contains("XC1003"))
    		TrigType1 = "Built-in XC1003";

    	if(android.os.Build.MODEL.contains("CipherLab RS30"))
    		TrigType1 = "Built-in RS30";

    	if(android.os.Build.MODEL.contains("H450"))
    		TrigType1 = "Built-in H450";

    	if(android.os.Build.MODEL.contains("XG200"))
    		TrigType1 = "Built-in XG200";

    	if(android.os.Build.MODEL.contains("ax6753_66_sh_n"))
    		TrigType1 = "idChamp\u00ae MT8-B UHF";

    	if(android.os.Build.MODEL.contains("C5100"))
    		TrigType1 = "idChamp\u00ae C5100 UHF";
    	
    	
        // The model default applies only when triggerScanType1_key was never stored.
        strTriggerScanType1 = mySharedPrefs.getString("triggerScanType1_key", TrigType1);
        strTriggerScanType2 = mySharedPrefs.getString("triggerScanType2_key", "Bluetooth");


        gLogger.putt("TriggerScanType1=%s  TriggerScanType2=%s\n", strTriggerScanType1, strTriggerScanType2);
        
        // A renamed type is saved back at once, so the next load needs no conversion.
        String strTriggerScanType1new = checkOldBradName(strTriggerScanType1); 
 		if(!strTriggerScanType1new.equals(strTriggerScanType1))
 		{
 			gLogger.putt("TriggerScanType1old=%s  TriggerScanType1New=%s\n", strTriggerScanType1, strTriggerScanType1new);

 	        strTriggerScanType1 = strTriggerScanType1new;
 			
 			SharedPreferences.Editor editor = mySharedPrefs.edit();
            editor.putString("triggerScanType1_key", strTriggerScanType1);
            editor.putString("triggerScanType2_key", strTriggerScanType2);
 			editor.commit();
 		}

        String strTriggerScanType2new = checkOldBradName(strTriggerScanType2); 

        if(!strTriggerScanType2new.equals(strTriggerScanType2))
 		{
 			gLogger.putt("TriggerScanType2Old=%s  TriggerScanType2New=%s\n", strTriggerScanType2, strTriggerScanType2new);

 			SharedPreferences.Editor editor = mySharedPrefs.edit();
			
            strTriggerScanType2 = strTriggerScanType2new;
            editor.putString("triggerScanType2_key", strTriggerScanType2);
 				
 			editor.commit();
 		}

        
		// Restores the daily validation counter and its day for isNeedCheckDeviceValidation.
		m_iCountCheckDevValid = mySharedPrefs.getInt("count_check_device_validation", 0);
		
		CurrentDay = mySharedPrefs.getLong("current_day", 0);
		
		// The serial number is saved under "btsn".
		m_strScannerSN = mySharedPrefs.getString("btsn", "Unknown");

		mLastAutoSendLogTime = mySharedPrefs.getLong("LastAutoSendLogTime", 0);

		// Hold-to-read mode is chosen when the stored mode equals the second entry of
		// const_read_mode_value; the first entry is the default.
		List<String> Lines = Arrays.asList(getResources().getStringArray(R.array.const_read_mode_value));
		String sCModeType = mySharedPrefs.getString("cmode_trigger_mode",  Lines.get(0));
		if(sCModeType.equals(Lines.get(1)))
			bDoWhilePressed = true;
		else
			bDoWhilePressed = false;

		startup_launch = mySharedPrefs.getBoolean("startup_launch", false);

		
		String s = "***** SerialMagicGears.loadPreferences: ******\n";
		s += String.format("show_splash=%B  connect_on_launch=%B  bt_minimize_on_launch=%B check_for_NFC=%b startup_launch=%B\n", 
				m_bShowSplash, connect_on_launch, bt_minimize_on_launch, check_for_NFC, startup_launch);
        
		gLogger.putt(s);


		
	}

	// Maps legacy reader type names to the current brand names
	String checkOldBradName(String s)
	{
        // Maps six legacy reader type names to current names, barcode to barcode and UHF to UHF;
        // every other string, including the current names, comes back unchanged.
        String sRet = s;
		
		if(s.equals("Built-in Barcode"))
			sRet = "idChamp\u00ae A9 Barcode";
		else if(s.equals("Built-in UHF"))
			sRet = "idChamp\u00ae A9 UHF";

		else if(s.equals("R1102 Barcode"))
			sRet = "idChamp\u00ae MP5 Barcode";
		else if(s.equals("R1102 UHF"))
			sRet = "idChamp\u00ae MP5 UHF";
		else if(s.equals("R1115 Barcode"))
			sRet = "idChamp\u00ae MT8-A Barcode";
		else if(s.equals("R1115 UHF"))
			sRet = "idChamp\u00ae MT8-A UHF";


		return sRet;
	}

    /**
     * Dispatches on literal request codes. Most cases return at once, while the options case
     * breaks. Several cases reload the preferences, since the screen that was opened may have
     * changed them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // After the wizard its flag is cleared, so a later splash result does not show it
            // again.
            case 20: // wizard
                loadPreferences();
                gLogger.putt("SerialMagicGears.onActivityResult - REQUEST_WIZARD\n");
                m_bShowWizard = false;
                if ( m_strLauncherApp!= null ) {
                    super.moveTaskToBack(true);
                }
                if (bt_minimize_on_launch) {
                    showMinimizeOnLaunchConfirm(false);
                }
                return;

            case 21: // splash
                // A splash during startup continues to the permission step; a splash opened later
                // from the About item shows the wizard only if it is still due.
                if ( ! bInit ) {
                    View v = findViewById(R.id.LinearLayout01);
                    mCheckPermissions = new CheckPermissions(this, v, this);

                    if (mCheckPermissions.checkListOfPermissions()) {
                        gLogger.putt("CheckPermissions.REQUEST_SPLASH\n");
                        InitMoveFiles();
                    }
                } else {
                    if(m_bShowWizard) {
                        if( !isDoNotShowWizardDevice() )  showWizard();
                    }
                }
                return;

            case 5: // options
               gLogger.putt("SerialMagicGears.onActivityResult - REQUEST_SET_OPTIONS\n");
                // The key map is reloaded before the preferences, because loadPreferences needs
                // it; then the logging switch is applied at once.
                initTriggerKeyMap();
                loadPreferences();

                imgConstant.setVisibility(!m_bRfidConstantRead ? View.GONE : View.VISIBLE);

                if( logging_on ) {
                    if( !gLogger.isOpened() ) {
                        gLogger.open(Constants.LOG_FULLPATH, true);
                        gLogger.putt("=== Start log ===\n");
                    }
                } else {
                    if( gLogger.isOpened() ) {
                        gLogger.close();
                    }
                }
                gLogger.setFileLengthLimit(logging_size);
                break;

            case 10: // register
                // When the request to register device returns
                if (resultCode == RegisterActivity.REG_RESULT_OK) {
                    // The new key is kept only if the registration check accepts it, otherwise the
                    // old key is restored; the resulting key is stored under reg_key either way.
                    String strOldKey = m_strRegKey;

                    m_strRegKey = data.getStringExtra(com.garrobex.serialmagic.gears.RegisterActivity.EXTRA_REG_KEY);

                    gLogger.putt("after registration (old key: %s): new key: %s\n", strOldKey, m_strRegKey);

                    if (isRegistered() > 0  )
                    {
                        savePreferences();
                        ToastApp.toastInfo(this, R.string.smg_is_registerd, Toast.LENGTH_LONG);
                        navigationView.getMenu().findItem(R.id.nav_registration).setIcon(R.drawable.ic_menu_registered);
                    } else {
                        navigationView.getMenu().findItem(R.id.nav_registration).setIcon(R.drawable.ic_menu_unregistered);
                        ToastApp.toastInfo(this, R.string.key_invalid, Toast.LENGTH_LONG);
                        m_strRegKey = strOldKey;
                    }
                    SerialMagicGearsApp.gLogger.putt("Key stored: %s\n", m_strRegKey);
                    SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                    SharedPreferences.Editor editor = mySharedPrefs.edit();

                    editor.putString("reg_key", m_strRegKey);
                    editor.commit();
                }
                else if (resultCode == RegisterActivity.REG_RESULT_RVW) {
                    doRVW();
                }
                return;

            case 6: // ask reconnect
                gLogger.putt("REQUEST_ASK_BTRC\n");
                if ( resultCode == Activity.RESULT_OK ) {
                    gLogger.putt("Result is OK\n");
                    if (data != null) {
                        // Reconnecting is the default when the extra is missing. The target is the
                        // first device in this session's last-connected list, or an empty address
                        // when that list is empty.
                        boolean do_rc = data.getBooleanExtra("com.garrobex.serialmagic.gears.btrc_message_data", true);
                        if (do_rc == true) {
                            String strAddress = "";
                            if ( (SerialMagicGearsApp.mService.mLastConnectedAdressesOnCurSession.size() > 0) ) {
                                strAddress = SerialMagicGearsApp.mService.mLastConnectedAdressesOnCurSession.get(0).getDeviceAddr();
                            }
                            gLogger.putt("try to connect to device: %s\n", strAddress);
                            m_bManualConnect = false;
                            try {
                                connectDisconnect(strAddress, 1);
                            }
                            catch(Exception e){
                                gLogger.putt("connectdisconnect exception: %s\n", e.toString());
                            }
                        }
                    }
                }
                return;

            // When the request to enable Bluetooth returns
            case 2:
                // Bluetooth enable result: success opens the device manager only if
                // enableBluetooth asked for it; refusal shows a toast.
                if (resultCode == Activity.RESULT_OK) {
                    gLogger.putt("Bluetooth enabled!\n");
                    if( waitingForBluetooth == true ) {
                        waitingForBluetooth = false;
                        if ( sdmHandler != null)  sdmHandler.showDeviceManager();
                    }
                } else {
                    Log.d("SMG.Main", "BT not enabled");
                    ToastApp.toastInfo(this, R.string.cant_enable_bluetooth, Toast.LENGTH_SHORT);
                }
                return;

            case 27: // camera barcode scan
                gLogger.putt("REQUEST_BARCODE_SCAN\n");
                if (resultCode == Activity.RESULT_OK) {
                    gLogger.putt("have scan\n");
                    // The camera scan goes straight to doMsgPost, so the source filter in
                    // doMsgRead is not applied, and the serial number field becomes "Camera".
                    String strCameraScan = data.getStringExtra("SCAN_RESULT");
                    m_strScannerSN = "Camera";
                    doMsgPost("", "Camera", strCameraScan);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    gLogger.putt("camera scan canceled\n");
                }
                return;

            case 4: // send BT message
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        String message = data.getStringExtra("com.garrobex.serialmagic.gears.bt_message_data");
                        // Sent as text bytes to connected device 0 through doSendCommand; an empty
                        // message sends nothing.
                        sendMessage(message);

                    }else {
                        ToastApp.toastInfo(this, R.string.no_payload, Toast.LENGTH_SHORT);
                    }
                }
                return;

            case 12: // register via web
                gLogger.putt("SerialMagicGears.onActivityResult - REQUEST_RVW\n");
                if (resultCode == Activity.RESULT_OK ) {
                    if (data != null) {
                        String msg = data.getStringExtra("msg");
                        ToastApp.toastInfo(getApplicationContext(), getString(R.string.request_rvw) + msg, Toast.LENGTH_LONG);
                        // Reloads the preferences because the web registration may have stored a
                        // new key, then sets the registration icon from the fresh check.
                        loadPreferences();
                        if ( isRegistered() > 0 ) {
                            navigationView.getMenu().findItem(R.id.nav_registration).setIcon(R.drawable.ic_menu_registered);
                        } else {
                            navigationView.getMenu().findItem(R.id.nav_registration).setIcon(R.drawable.ic_menu_unregistered);
                        }
                    }
                }
                return;

            case 7: // iScanList upload
                gLogger.putt("SerialMagicGears.onActivityResult - REQUEST_ISL_UPLOAD\n");
                if (resultCode == Activity.RESULT_OK ) {
                    if (data != null) {
                        // Request 7 is also the grid upload started by sendGrid; here only the
                        // returned message is shown.
                        String msg = data.getStringExtra("msg");
                        ToastApp.toastInfo(getApplicationContext(),  "REQUEST_ISL_UPLOAD: " + msg, Toast.LENGTH_LONG);
                    }
                }
                return;

            case 8: // scan upload
                loadPreferences();
                if (!isl_upload_pending) {
                    isl_upload_pending = false;
                    Boolean success = data.getBooleanExtra("upload_ok", false);
                    boolean bClearGrid = data.getBooleanExtra("clear_grid", false);

                    if (success) {
                        Intent islIntent = new Intent(this, iScanListUploadActivity.class);
                        Bundle extras = new Bundle();
                        extras.clear();
                        ArrayList<String> arraylistvalues = new ArrayList<String>();
                        String s;
                        int iRowCnt = m_Grid.getRowCount();

                        int iColCnt = m_Grid.getColCount();
                        // Each row from 1 on becomes its column texts from column 1 on, each
                        // prefixed with ':'; in a two-column grid a row whose scan column holds
                        // ABC gives ":ABC".
                        for (int x = 1; x < iRowCnt; x++) {
                            s = "";
                            s.concat(m_Grid.getText(x, 1));
                            for (int y = 1; y < iColCnt; y++) {
                                s += ":" + m_Grid.getText(x, y);
                            }
                            arraylistvalues.add(s);
                        }
                        extras.putStringArrayList("com.garrobex.serialmagic.gears.isldata2", arraylistvalues);
                        islIntent.putExtras(extras);
                        startActivityForResult(islIntent, 7);
                    }
                    // Clearing keeps only the header row and restarts numbering.
                    if (bClearGrid) {
                        currentScanIndexRow = 0;
                        m_Grid.setRowCount(1);
                    }
                }
                return;

            // Case 11 sleeps and reloads, then falls into case 9, which sleeps and reloads again,
            // so this result takes about two seconds in total on the main thread.
            case 11:
                try {
                    Thread.sleep(1000L);
                } catch (Exception e) {}
                loadPreferences();
                // falls through
            case 9:
                try {
                    Thread.sleep(1000L);
                } catch (Exception e) {}
                loadPreferences();
                runOnUiThread(returnRes);
                // The next scan is treated as the first one after the grid setup.
                first_scan_after_setup_grid = true;
                runOnUiThread(returnRes);
                return;

            case 16: // log upload
                if (data != null) {
                    String msg = data.getStringExtra("msg");
                    boolean bupload_ok = data.getBooleanExtra("upload_ok", false);
                    // A failed log upload shows its message and keeps the log; a successful one
                    // clears it.
                    if (!bupload_ok)  {
                        gLogger.putt("SerialMagicGears.autoUpload Log result error %s\n", msg);
                        showAlert(getResources().getString(R.string.title), msg);
                        return;
                    }
                    gLogger.putt("SerialMagicGears.autoUpload Log result ok. Clear log\n");
                    SerialMagicGearsApp.gLogger.clear();
                }
                return;

            // Startup resumes with InitMoveFiles once the permission screen returns.
            case 1571:   // permission request
                if( gLogger != null )
                    gLogger.putt("onActivityResult.CheckPermissions.PERMISSION_REQUEST_CODE\n");
                InitMoveFiles();
                return;

            case 22:
                // Minimize-on-launch result: any result other than OK hides the app.
                if ( resultCode != Activity.RESULT_OK )   {
                    moveTaskToBack(true);
                }
                return;

        }
    }

    /**
     * Called after a device is picked from the discovery list. The barcode screen opens only when
     * the pick started from the make-barcode menu item; both flags are then cleared so the next
     * list can open.
     */
    public void showMakeConnectBarcode(String strAddr, String strName)
    {
        gLogger.putt("SerialMagicGears.showMakeConnectBarcode\n");
        if(bMakeBarcodeStart == true) {
            Intent serverIntent = new Intent(this , MakeConnectBarcodeActivity.class);
            serverIntent.putExtra(Constants.EXTRA_DEVICE_ADDRESS, strAddr);
            serverIntent.putExtra(Constants.EXTRA_DEVICE_NAME, strName);
            startActivity(serverIntent);
        }
        bDeviceListActivity = false;
        bMakeBarcodeStart = false;
    }

    /**
     * Sends the name and address as given; the one-argument form below uses "none" for both.
     */
    private   void sendStatusMessage( String Address , String Name, String strStatus)
    {
        String BROADCAST_ACTION = "com.garrobex.serialmagic.gears.action.STATE_STATUS_LISTENER";
        Intent i = new Intent(BROADCAST_ACTION);
        i.putExtra("address",  Address);
        i.putExtra("name", Name);
        i.putExtra("state", strStatus);
        this.sendBroadcast(i);
        // the widget is declared in the manifest: since Android 8 only a broadcast addressed to it reaches it
        this.sendBroadcast(new Intent(i).setClass(this, com.garrobex.serialmagic.gears.widget.Widget.class));
    }

    private   void sendStatusMessage( String strStatus)
    {
        sendStatusMessage("none" , "none" , strStatus);
    }

    /**
     * Needs a connected device. Its serial number, or its address without colons when the serial
     * is empty, goes into m_strScannerSN before the web registration screen starts.
     */
    public void doRVW(){
        gLogger.putt("SerialMagicGears.doRVW\n");
        SioDevice device = isDeviceConnected();
        if ( device != null ) {
            m_strScannerSN = device.getDeviceSN();
            if(m_strScannerSN == null || m_strScannerSN.length() == 0) {
                m_strScannerSN = device.getDeviceAddr().replace(":", "");
            }
            gLogger.putt("scanner SN: %s\n",m_strScannerSN);
            Intent rvwIntent = new Intent(this, RegisterViaWebActivity.class);
            startActivityForResult(rvwIntent, 12);
        } else {
            ToastApp.toastInfo(this, R.string.please_connect_bluetooth_scanner, Toast.LENGTH_LONG);
        }
    }

    /**
     * Only the column 1 header is set; column 0 keeps "N".
     */
    private void setupMG() {
        // Initialize header row
        int iCol = 1;
        m_Grid.setText(0, iCol, col1_name);
    }

    /**
     * The subtitle shows "BT: " in white followed by the connection count: two devices give "BT: 2
     * Connected " in green, none gives "No Connected" in white. The count is read from the service
     * list each time.
     */
    private void updateActionBarStatus(){

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getResources().getString(R.string.title));
        int count =0;
        if(SerialMagicGearsApp.mService.mConnectedDevices != null)
                count = SerialMagicGearsApp.mService.mConnectedDevices.size();
        Spannable strBT = new SpannableString("BT: ");
        SpannableString strStatus ;
        if( count == 0) {
            strStatus = new SpannableString("No Connected");
        }
        else {
            strStatus = new SpannableString( String.valueOf(count) + " Connected " );
        }
        strBT.setSpan(new ForegroundColorSpan( Color.WHITE), 0, strBT.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        if( count > 0){
            strStatus.setSpan(new ForegroundColorSpan( Color.GREEN), 0, strStatus.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        else
        {
            strStatus.setSpan(new ForegroundColorSpan( Color.WHITE), 0, strStatus.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // let's put those 3 pieces together
        Spanned result = (Spanned) TextUtils.concat(strBT, " ", strStatus);
        actionBar.setSubtitle(result );
        gLogger.putt("*** updateActionBarStatus: %s ***\n", strStatus.toString() );

    }

    /**
     * Runs after completionInit once the service is ready, and never before permissInitApp. It
     * detects the device ID, checks the stored registration key, refreshes the reconnect button,
     * starts the automatic reconnect when connect_on_launch is on, and finally checks whether a
     * stored key is rejected.
     */
    void SDMInitFinished(){
      if(!bInit) return;
      m_strDeviceID = UtilsSDM.detectDeviceID(m_SMG);

        gLogger.putt("Detected Device ID: %s\n",
                m_strDeviceID);

        gLogger.putt("Registration number: %s\n",m_strRegKey );

        if (SerialMagicGearsApp.mService != null && SerialMagicGearsApp.mService.sdm != null) {
            if (m_strRegKey == null) m_strRegKey = "";

            int iRegRes = sdmHandler.checkRegistrationCode(m_strRegKey);
            gLogger.putt("SMG.CheckRegistrationCode[%s] Result:%d\n",m_strRegKey,iRegRes );

            CheckShowButonnReconnect();

            if (connect_on_launch) {
                sdmHandler.reconnectLastConnected(false,this );
            }

               checkNewGetDeviceIDlogic();
        }
    }

    /**
     * The floating button is shown only when the handler reports previously connected devices,
     * Bluetooth is on and the drawer is closed. Without the service or handler its visibility is
     * left as it was and the log reports false.
     */
    public void CheckShowButonnReconnect( ){
        // Reconnect button
        boolean isDrawerOpen = drawer.isDrawerOpen(Gravity.START);
        boolean bVisible = false;
        if( SerialMagicGearsApp.mService != null && sdmHandler != null) {
            if ( sdmHandler.getListLastConnected().size() > 0 &&
                    m_BtAdapter != null && m_BtAdapter.isEnabled() &&
                    !isDrawerOpen) {
                recconectBtn.setVisibility(View.VISIBLE);
                bVisible = true;
            } else {
                recconectBtn.setVisibility(View.GONE);
            }
        }
        gLogger.putt("ShowButonnReconnect:%B\n", bVisible);
    }

    /**
     * true shows a popup at the bottom asking for three setup barcodes; doMsgPost counts scans and
     * calls this with false after the third. On closing, the user is told which scanner type was
     * set up, checked in a fixed order, with a default message when none matches or nothing is
     * connected.
     */
    private void doShowScannerSetupHelp(boolean bShow)
    {
        gLogger.putt("doShowScannerSetupHelp\n");
        if (bShow) {
            m_ConfigurePopup = new PopupWindow(this);
            LinearLayout layout = new LinearLayout(this);
            TextView tv = new TextView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layout.setOrientation(LinearLayout.VERTICAL);
            tv.setText(R.string.please_scan_3_barcode);
            tv.setGravity(Gravity.CENTER_HORIZONTAL);
            layout.addView(tv, params);
            m_ConfigurePopup.setContentView(layout);
            m_ConfigurePopup.showAtLocation(layout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
            m_ConfigurePopup.update(0, 10, 300, 80);
        } else {
            if (m_ConfigurePopup != null && m_ConfigurePopup.isShowing()) {
                m_ConfigurePopup.dismiss();
                // Report which scanner model has been set up
                SioDevice device = isDeviceConnected();
                if (device != null) {
                    if (ScannerHandler.isDeviceScanfob2002i(device.getDeviceName())) {
                        ToastApp.toastInfo(getApplicationContext(), R.string.scanfob_2002_setup_correctly, Toast.LENGTH_LONG);
                        return;
                    }
                    if (ScannerHandler.isDeviceScanfob2Di(device.getDeviceName())) {
                        ToastApp.toastInfo(getApplicationContext(), R.string.scanfob_3002_setup_correctly, Toast.LENGTH_LONG);
                        return;
                    }
                    if (ScannerHandler.isDeviceScanfob4000i(device.getDeviceName())) {
                        ToastApp.toastInfo(getApplicationContext(), R.string.scanfob_4000_setup_correctly, Toast.LENGTH_LONG);
                        return;
                    }
                }
                ToastApp.toastInfo(getApplicationContext(), R.string.scanfob_2006_setup_correctly, Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Entry point for data from the handler. Only HID, NFC and built-in barcode sources pass
     * through the scan filter here. Each source gets an index: HID 3, NFC 2, built-in 0, and
     * connected devices 0 or 1 by their position in the list. For index 0 or 1, when the NFC
     * posting format contains "Android" and the device name passes ScannerHandler's UHF or HF
     * check, the text is converted with Convert.convertNFC before posting.
     */
    private void doMsgRead(String Address, String strReadMessage)
    {
        // Data from HID, NFC and built-in barcode sources goes through the scan filter
        if(Address.equals("HID") ||  Address.equals("NFC") ||  Address.equals("Barcode")  ) {
            if (sdmHandler.isScanFiltered(strReadMessage) == true ) {
                gLogger.putt("data filtered\n");
                return;
            }
        }


        // Identify the target device (now HID (=3), NFC (=2), and 0 (built in barcode is 0))
        int iDeviceID = -1;
        if (Address.equals("HID")) iDeviceID = 3;
        else if(Address.equals("NFC")) iDeviceID = 2;
        else if(Address.equals("Built-In")) iDeviceID = 0;
        else if(Address.equals("Barcode")) iDeviceID = 0;
        else {
            int c = SerialMagicGearsApp.mService.mConnectedDevices.size();
            // Only the first two connected devices get an index; a third keeps -1 and is posted
            // without conversion.
            if (c > 0 && SerialMagicGearsApp.mService.mConnectedDevices.get(0).getDeviceAddr().equals(Address)) iDeviceID = 0;
            else if(c > 1 && SerialMagicGearsApp.mService.mConnectedDevices.get(1).getDeviceAddr().equals(Address)) iDeviceID = 1;
        }

        String strName = "";
        SioDevice dev = SerialMagicGearsApp.mService.mConnectedDevices.get(Address);
        if( dev != null ) strName = dev.getDeviceName();

        doMsgPost(strName, Address, ((iDeviceID == 0 || iDeviceID == 1) &&
                m_strNfcFormat.contains("Android") &&
                (ScannerHandler.isDeviceScanfobUHF(strName) || ScannerHandler.isDeviceScanfobHF(strName))) ? Convert.convertNFC(strReadMessage) : strReadMessage );

    }

    /**
     * Formats minutes as hours and minutes with at least two digits each: 125 gives "02:05", and
     * 6000 gives "100:00" because the hour field widens.
     */
    public void setConnectionTime(long mins)
    {
        long lHr =mins / 60;
        long lMin = mins % 60;
        String strTime = String.format("%02d:%02d",lHr,lMin);
        gLogger.putt("setConnectionTime[%d]: %s\n",mins,strTime);
        m_txtConnectionTime.setText(strTime);
    }

    /**
     * Starts a timeout for a tag write. When iDelay ms pass without a stop, the task runs on the
     * UI thread, where stopWriteIDTimer cancels this timer (so the fixed rate never repeats),
     * hides dialog 42 and stops the write; a toast then says the tag was not found.
     */
    void startWriteIDTimer(int iDelay, int iPeriod)
    {
        gLogger.putt("StopTimerBeforeStart\n");
        stopWriteIDTimerOnly();   // на всякий случай
        gLogger.putt("startWriteIDTimer\n");

        taskWriteID = new TimerTask(){
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            stopWriteIDTimer();         //  уберет сообщение о процессе
                                ToastApp.toastInfo(getApplicationContext(), R.string.tag_not_found_try_to_write_epc_again, Toast.LENGTH_SHORT);
                        } catch (Exception e) {
                            gLogger.putt("update WriteID timer exceeption: %s\n",e.toString());
                            gLogger.putt("stack: %s\n", Log.getStackTraceString(e));
                        }
                    }
                });
            }
        };

        timerWriteID = new Timer();
        timerWriteID.scheduleAtFixedRate(taskWriteID, iDelay, iPeriod);
    }



    /**
     * Full stop: hides the wait dialog, cancels the timer and tells the first connected device to
     * stop writing.
     */
    void stopWriteIDTimer(){
        gLogger.putt("stopWriteIDTimer\n");
        hideProgressDialog(42);
        stopWriteIDTimerOnly();
        SioDevice device = isDeviceConnected();
        if (device != null) {
            sdmHandler.stopWriteEPC(device.getDeviceAddr());
        }
    }

    /**
     * Only cancels; the fields keep the cancelled objects until the next start replaces them.
     */
    void stopWriteIDTimerOnly(){
        gLogger.putt("stopWriteIDTimerOnly\n");
        if (taskWriteID != null) {
            taskWriteID.cancel();
        }

        if (timerWriteID != null ) {
            timerWriteID.cancel();
        }
    }

    /**
     * Static so other classes can show a managed dialog on any activity. The message goes into the
     * shared static field before showDialog, any failure is only logged, and a null activity does
     * nothing.
     */
    public static void showProgressDialog (Activity cntxt, int iDialog,  String strMessage){
        SerialMagicGearsApp.gLogger.putt("SerialMagicGears.showProgressDialog: %s, %d\n",strMessage, iDialog);
        if (cntxt != null) {
            m_strProgressMessage = strMessage;
            try {
                cntxt.showDialog(iDialog);
            }
            catch (Exception ex) {
                SerialMagicGearsApp.gLogger.putt("SerialMagicGears.showProgressDialog Exception %s\n", ex.toString());
            }
        }
    }

    /**
     * removeDialog discards the managed dialog, so the next show builds it anew.
     */
    private void hideProgressDialog(int iDialog)
    {
        gLogger.putt("SerialMagicGears.hideProgressDialog,  %d\n", iDialog);
        removeDialog(iDialog);
    }

	/**
	 * Posted by ManualReconnectLastConnected with a delay, so each address is connected in turn.
	 */
	class OneShotTask implements Runnable {
		String address;
		OneShotTask(String addr) {
			address = addr;
		}
		public void run() {
			connectDisconnect(address, 1);
		}
	}


	/**
	 * Returns false at the first char that Character.isDefined rejects, after logging it; an empty
	 * string counts as printable.
	 */
	private boolean isPacketPrintable(String strPacket) {
		char[] chars = strPacket.toCharArray();
		for (char c : chars) {
			if (!Character.isDefined(c)) {
				gLogger.putt("found non-printable symbol: %c(%02X)\n", c, (byte)c);
				return false;
			}
		}
		return true;
	}

	/**
	 * Final step for every scan, and empty data is dropped. Data from a raw-mode device is
	 * converted first, then the optional character substitution runs. The scan is then added to
	 * the grid, broadcast to other apps while send_bcast_scans is on, and followed by vibration,
	 * setup-help counting and a focus change.
	 */
	private void doMsgPost(String strName, String strAddr, String strData1) {
		gLogger.putt("SerialMagicGears.doMsgPost from %s (%s)\n", strName, strAddr);
		if( strData1 == null || strData1.length() < 1 ) {
			gLogger.putt("SerialMagicGears.doMsgPost: Data is Empty. return\n");
			return;
		}
		// Arriving data ends the single-read indicator that a scan command started.
		if (taskShowSingleRead != null) {
			updateMainLogo(false);
			stopShowSingleRead();
		}
		String strData = strData1; 
		SioDevice  device = null;
		device = SerialMagicGearsApp.mService.mActiveDevices.get(strAddr);
		if (device!=null) {
			if (device.getScannerParams().bRawMode) {
				strData = SerialMagicGearsApp.convertRawData(strData.getBytes());
			}
		}

		// Example of substitution: from "Space" to "None" turns "AB CD" into "ABCD". Pattern.quote
		// and Matcher.quoteReplacement make both sides literal, so characters such as '.' or '$'
		// are not read as regex syntax.
		if (app.isSustituteCharsActive() && !app.getSustituteCharFrom().equals("None")) {
			String charFrom = app.getSustituteCharFrom();
			if (charFrom.equals("Space")) {
				charFrom = " ";
			}
			String charTo = app.getSustituteCharTo();
			if (charTo.equals("Space")) {
				charTo = " ";
			} else if (charTo.equals("None")) {
				charTo = "";
			}
			gLogger.putt("We want to replace scan data char from %s, to %s\n", charFrom, charTo);
			if (strData.indexOf(charFrom) > -1) {
				if (app.isSubstituteMessageActive()){
					gLogger.putt("countReplacementMessages=%d,showedDialog: %B\n", app.countReplacementMessages, app.bshowAlertToDisableReplacementMessage);
					// After more than three toasts, a single alert offering to turn the messages
					// off takes their place while the activity is active; once the count passes
					// 15, resetAlertToDisableReplacementMessage is called.
					if (! app.bshowAlertToDisableReplacementMessage && app.countReplacementMessages > 3 && m_bIsActive){
						new Handler(Looper.getMainLooper()).post(() -> app.showAlertToDisableReplacementMessage(SerialMagicGears.this));
					} else {
						ToastApp.toastInfo(this, "Character '" + charFrom + "' replaced with '" + charTo, 0);
						app.countReplacementMessages++;
					}
					if (app.countReplacementMessages > 15) {
						app.resetAlertToDisableReplacementMessage();
					}
				}
				strData = strData.replaceAll(Pattern.quote(charFrom), Matcher.quoteReplacement(charTo));
			}
		}
		gLogger.putt("post data: %s\n", strData);
		addScan(strData);

		// Raw-mode devices send RAWDATA with the bytes, all others send SCAN with the text; both
		// carry the address and the name.
		if (send_bcast_scans) {
			if (device!=null && device.getScannerParams().bRawMode) {
				Intent i = new Intent("com.garrobex.serialmagic.gears.action.RAWDATA");
				i.putExtra("address", strAddr);
				i.putExtra("name", strName);
				i.putExtra("data", strData.getBytes());
				sendBroadcast(i);
				gLogger.putt("sent SCAN bcast(RAW MODE): %s\n", strData);
			} else {
				Intent i = new Intent("com.garrobex.serialmagic.gears.action.SCAN");
				i.putExtra("address", strAddr);
				i.putExtra("name", strName);
				i.putExtra("scan", strData);
				sendBroadcast(i);
				gLogger.putt("sent SCAN bcast: %s\n", strData);
			}
		}
		if (SerialMagicGearsApp.mService!=null && SerialMagicGearsApp.mService.mCommonScanParams!=null && SerialMagicGearsApp.mService.mCommonScanParams.bVibrateOnScan) {
			doVibrate(250);
		}
		// Counts scans while the setup popup is showing; the third closes it.
		if (m_ConfigurePopup!=null && m_ConfigurePopup.isShowing()) {
			scannerScanIndexHelp ++;
			if (scannerScanIndexHelp==3) {
				doShowScannerSetupHelp(false);
			}
		}
		TextView tv = findViewById(R.id.label_connect_time);
		tv.requestFocus();
	}
	
	/**
	 * Chooses the feedback from connection_notify's position in notify_connection_list, compared
	 * case-insensitively: entry 1 vibrates, entry 2 plays a sound, entry 3 does both and entry 0
	 * does neither. The sound is the connect sound for status 3 and the disconnect sound for any
	 * other status.
	 */
	protected void doNotification(int iNotification) {
		
		if( connection_notify.equalsIgnoreCase(getResources().getStringArray(R.array.notify_connection_list)[1]) ||
			connection_notify.equalsIgnoreCase(getResources().getStringArray(R.array.notify_connection_list)[3]) ) {		
			doVibrate(250);
		}
		if( iNotification == 3) {
			if( connection_notify.equalsIgnoreCase(getResources().getStringArray(R.array.notify_connection_list)[2]) ||
				connection_notify.equalsIgnoreCase(getResources().getStringArray(R.array.notify_connection_list)[3]) ) {
				doPlaySound(R.raw.bt_connect);
			}
		}
		else {
			if( connection_notify.equalsIgnoreCase(getResources().getStringArray(R.array.notify_connection_list)[2]) ||
				connection_notify.equalsIgnoreCase(getResources().getStringArray(R.array.notify_connection_list)[3]) ) {
				doPlaySound(R.raw.bt_disconnect);
			}
		}
	}

	/**
	 * Duration in milliseconds; doMsgPost and doNotification both pass 250.
	 */
	protected void doVibrate(long ims) {
		gLogger.putt("doVibrate\n");
		Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(ims);
	}

	/**
	 * Plays a tone for 200 ms on the alarm stream at volume 100.
	 */
	private void doPlayDefaultSound(){
		ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
		toneGenerator.startTone(93,200);
	}
	/**
	 * A null player, returned when the resource cannot be opened, is skipped.
	 */
	protected void doPlaySound(int resid) {
		MediaPlayer mp = MediaPlayer.create(this, resid);
		if( mp != null ){
			mp.start();
		}		
	}
	/**
	 * Plays a sound given as a content URI, an sdcard path or a ringtone title. A title is matched
	 * by substring against the notification ringtones and the last match wins; with no match the
	 * title itself is parsed as a URI. Only player 0 is supported, and playback happens only when
	 * the notification volume is not zero. The player is created once and reset before reuse, and
	 * prepare runs synchronously.
	 */
	protected void doPlaysound(int iPlayer, String strSound) {

		gLogger.putt("doPlaysound: %s\n", strSound);

		String strSoundFile = strSound;

		if( strSound.length() == 0 )
			return;

		// Names that are not content URIs or sdcard paths are looked up among the notification ringtones
		if( !strSound.contains("content://") && !strSound.contains("sdcard") ) {
			RingtoneManager rm = new RingtoneManager(this);
			rm.setType(RingtoneManager.TYPE_NOTIFICATION);
			Cursor cursor = rm.getCursor();

			cursor.moveToFirst();
			do {
				String strColumnName = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
				if (strColumnName.contains(strSound)) {
					strSoundFile = cursor.getString(RingtoneManager.URI_COLUMN_INDEX);
					gLogger.putt("sound found:%s\n", strSoundFile);
				}
			} while (cursor.moveToNext());
			cursor.close();
		}


		Uri alert = Uri.parse(strSoundFile);

		if( iPlayer == 0 ) {

			gLogger.putt("try to play: %s\n", alert.toString());

			if (mMediaPlayer == null) {
				mMediaPlayer = new MediaPlayer();
				mMediaPlayer.stop();
			} else {
				mMediaPlayer.reset();
			}
			try {
				mMediaPlayer.setDataSource(SerialMagicGears.this, alert);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
				int iStream = AudioManager.STREAM_NOTIFICATION;

				mMediaPlayer.setAudioStreamType(iStream);
				mMediaPlayer.setLooping(false);
				try {
					mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						public void onPrepared(MediaPlayer mp) {
							gLogger.putt("prepared\n");
						}
					});
					mMediaPlayer.prepare();
					mMediaPlayer.start();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * OK only closes the dialog; the caption and text are also written to the log.
	 */
	protected void showAlertError(String strCaption, String strText) {
		gLogger.putt("showAlertError\n%s: %s\n", strCaption, strText);
		alertDlg = new MaterialAlertDialogBuilder(this);
        alertDlg.setTitle(strCaption);
        alertDlg.setMessage(strText);
		alertDlg.setIcon(R.drawable.error_icon);
        alertDlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
		       
            }  
        });     
        alertDlg.show();		        
    }	
	/**
	 * Plain information dialog whose OK button only closes it.
	 */
	protected void showAlert(String strCaption, String strText) {
		gLogger.putt("showAlert");
		alertDlg = new MaterialAlertDialogBuilder(this);
        alertDlg.setTitle(strCaption);
        alertDlg.setMessage(strText);
        alertDlg.setPositiveButton(getString(R.string.ok), null);

        alertDlg.show();		        
    }
	
	/**
	 * Yes sends an approval request for the device with the stored account through
	 * doApproveDevice; the task gets this activity's handler.
	 */
	private void askForDeviceApprove() {
		SioDevice device = isDeviceConnected();
		// This call assumes a device is connected, since the result is used without a null check.
		final String strAddress =device.getDeviceAddr();
		final String strName = device.getDeviceName();

		alertDlg = new MaterialAlertDialogBuilder(this);
        alertDlg.setTitle(getResources().getString(R.string.title));
      
       
        String strMessage = getString(R.string.request_registration_of_device);        
        alertDlg.setMessage(String.format(strMessage, strName, m_strIslLogin));
        
        alertDlg.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	doApproveDevice(strAddress, strName);
		}
	
        });    
        
        alertDlg.setNegativeButton(getString(R.string.no), null);

        alertDlg.show();
	}
	

	/**
	 * Tells listeners that every connected device is now in state 0, unbinds and de-initializes
	 * the service and broadcasts the deinit action; 200 ms later, on this thread's looper, it
	 * releases resources and finishes.
	 */
	protected void Exit() {
		gLogger.putt("SerialMagicGears.Exit\n");
		if( SerialMagicGearsApp.mService.mConnectedDevices != null ) {
			for( int i = 0; i < SerialMagicGearsApp.mService.mConnectedDevices.size(); i++ ) {
				SioDevice device = SerialMagicGearsApp.mService.mConnectedDevices.get(i);
				sendStatusMessage(device.getDeviceAddr(), device.getDeviceName(), SioDevice.getStateString(0));
			}
		}
		app.unbindSmgService();
		app.deinit();
		InitDeinitBroadcast(0);

		// release resources and finish after a short delay
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				SerialMagicGearsApp.gLogger.putt("SerialMagicGears. postDelayed 200ms releaseResource()\n");
				releaseResource();
				SerialMagicGears.this.finish();
			}
		}, 200);
	}

	/**
	 * 1 announces the start from onCreate and 0 the exit.
	 */
	protected void InitDeinitBroadcast(int patam) {
		gLogger.putt("SerialMagicGears.InitDeinitBroadcast: %d\n", patam);
		Intent i = new Intent("com.garrobex.init_deinit");
		i.putExtra("action", patam);
		sendBroadcast(i);
	}

	/**
	 * Either answer continues to the wizard while it is still due; only Yes reinstalls the
	 * shortcut. The dialog cannot be cancelled, so the user has to pick one.
	 */
	private void askForInstallShortcut() {
		MaterialAlertDialogBuilder shortcutDialog = new MaterialAlertDialogBuilder(this);

		shortcutDialog.setTitle(getString(R.string.title));
		shortcutDialog.setCancelable(false);
		shortcutDialog.setMessage(getString(R.string.shortcut_on_home));
		shortcutDialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				uninstallShortcut();
				setupShortcut();
				if (m_bShowWizard && !isDoNotShowWizardDevice()){
					showWizard();
				}
			}
		});

		shortcutDialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				if (m_bShowWizard && !isDoNotShowWizardDevice()){
					showWizard();
				}
			}
		});
		shortcutDialog.show();
	}
	
	/**
	 * Shown when another app answers the state query. Yes starts this app's initialization and
	 * sends EXITQUERY, which makes an app with a different title call Exit; No finishes this
	 * activity.
	 */
	protected void askForOtherApp(String strOtherAppName) {
		MaterialAlertDialogBuilder exitDialog = new MaterialAlertDialogBuilder(this);

		gLogger.putt("ask user to quit app: %s\n", strOtherAppName);
		exitDialog.setTitle(getResources().getString(R.string.title));
		exitDialog.setMessage(strOtherAppName + getString(R.string.is_active_do_you_want_to_quit) + strOtherAppName + "?");
		exitDialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				initOtherApp(savedInstanceStateLocal);
				Intent iExit = new Intent("com.garrobex.serialmagic.gears.action.EXITQUERY");
				iExit.putExtra( "appname", getResources().getString(R.string.title));
				sendBroadcast(iExit);
			}
		});
		exitDialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				gLogger.putt("User tapped No - quit from SMG.\n");
				finish();
			}
		});
		exitDialog.show();	
	}
	/**
	 * Offers timeout and beep options for the three supported scanner types; the chosen timeout is
	 * read back by position from the full scanfob_timeout array and passed on in the bundle.
	 */
	private void askForScannerSetup(){
		SioDevice device = isDeviceConnected();
		if( device != null ) {
			String strName = device.getDeviceName();
			if( ScannerHandler.isDeviceScanfob(strName) ||
				ScannerHandler.isDeviceScanfob2Di(strName) ||
				ScannerHandler.isDeviceScanfob4000i(strName) ) {

				LayoutInflater layoutInflater
						= (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				View layout = layoutInflater.inflate(R.layout.scanfob_setup, (ViewGroup)findViewById(R.id.rootLayout));

				final Spinner spinnerBtTimeout = (Spinner) layout.findViewById(R.id.spinnerBtTimeout);
				final SwitchCompat tbBeep = (SwitchCompat) layout.findViewById(R.id.switchBeep);
				
				ArrayAdapter<String> adapterScanfobTimeouts = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.scanfob_timeout)) {
				   @Override
				   public int getCount() {
					   return (getResources().getStringArray(R.array.scanfob_timeout).length)-1; // Truncate the last item
				   }
				};
				spinnerBtTimeout.setAdapter(adapterScanfobTimeouts);
				
				spinnerBtTimeout.setSelection(getResources().getStringArray(R.array.scanfob_timeout).length-1);
				MaterialAlertDialogBuilder downloadDialog = new MaterialAlertDialogBuilder(this);

				downloadDialog.setIcon(R.drawable.icon);
				downloadDialog.setView(layout);
				downloadDialog.setTitle(getString(R.string.title));        
				downloadDialog.setMessage(getString(R.string.scanner_setup));

				tbBeep.setChecked(true);

				downloadDialog.setPositiveButton(getString(R.string.setup), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						Bundle bundle = new Bundle();
						
						int iPos = spinnerBtTimeout.getSelectedItemPosition();
						String strTimeout = getResources().getStringArray(R.array.scanfob_timeout)[iPos];
						
						bundle.putString( "scanfob_bt_timeout", strTimeout);
						bundle.putBoolean( "beep", tbBeep.isChecked());
						doConfigureScanner( bundle);						
					}
				});
				
				downloadDialog.show();
				
			} else {
				ToastApp.toastInfo(getApplicationContext(), R.string.connected_device_not_scanfob, 1);
			}
		} else {
			ToastApp.toastInfo(getApplicationContext(), R.string.device_not_connected, 1);
		}		
	}

	/**
	 * Sends STATEQUERY with this app's title and a UUID made for each activity instance, then
	 * starts the 200 ms timer. Replies are handled in SMGBroadcastReceiver: a different UUID under
	 * the same title means another copy is running, and another title leads to the other-app
	 * dialog.
	 */
	protected void getOtherAppState() {
		gLogger.putt("SerialMagicGears.geOtherAppState\n");
		Intent i = new Intent("com.garrobex.serialmagic.gears.action.STATEQUERY");
		i.putExtra( "appname", getResources().getString(R.string.title));
		i.putExtra( "UUID", m_UUID.toString());		
		sendBroadcast(i);	
		
		startOtherAppStartTimer();
	}

	/**
	 * Refreshes the service's session list from the handler; the bottom reconnect button is
	 * enabled only when that list is not empty.
	 */
	public void updateReconnectButtonStatus()
	{
		SerialMagicGearsApp.mService.mLastConnectedAdressesOnCurSession = sdmHandler.getLastConnectedDeviceInCurSession();
		if( SerialMagicGearsApp.mService.mLastConnectedAdressesOnCurSession.size() > 0 ) {
			btnReconnect.setEnabled(true);
		}
		else {
			btnReconnect.setEnabled(false);
		}
	}
	
	/**
	 * Connects each device in this session's list with a 2300 ms gap: the first at once, the
	 * second after 2300 ms, the third after 4600 ms. enableBluetooth is called for each device,
	 * and when it starts an enable request that device is skipped; devices with empty addresses
	 * are skipped without using a delay slot.
	 */
	void ManualReconnectLastConnected() {
		gLogger.putt("ManualReconnectLastConnected\n");
			SerialMagicGearsApp.mService.mLastConnectedAdressesOnCurSession = sdmHandler.getLastConnectedDeviceInCurSession();
			int n = SerialMagicGearsApp.mService.mLastConnectedAdressesOnCurSession.size();
			int cnt_connect = 0;
			for(int i=0;i<n;i++) {
				String address = SerialMagicGearsApp.mService.mLastConnectedAdressesOnCurSession.get(i).getDeviceAddr();
				
				if( enableBluetooth() == false ) { 
					if( address != null ) {
						if (address.length() > 0) {
							handler_reconnect.postDelayed(new OneShotTask(address), cnt_connect*2300);
							cnt_connect++;
						} else		{
							gLogger.putt("ManualReconnectLastConnected.last BT address is empty or null\n");
						}
					}
					else
						gLogger.putt("ManualReconnectLastConnected.last BT address is empty or null\n");
				}
				else {
					gLogger.putt("ManualReconnectLastConnected.bluetooth not enabled\n");
				}
			}
	}

	/**
	 * Hides the app and shows a toast saying it is still running.
	 */
	private void showMinimizeOnLaunchConfirm(boolean bOnLaunchApp) {
		moveTaskToBack(true);

		ToastApp.toastInfo(this, "SerialMagic Gears is active", 1);
	}

	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		gLogger.putt("SerialMagicGears.onConfigurationChanged\n");
	}
	
	/**
	 * The start_config extra starts scanner reconfiguration when a device is connected; setIntent
	 * makes later getIntent calls return this intent.
	 */
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		Log.i("SMG.Main","++++ ON NewIntent ++++");
		gLogger.putt("SerialMagicGears.onNewIntent: %s\n", intent.getAction());
		boolean bStartConfig = intent.getBooleanExtra("com.garrobex.serialmagic.gears.start_config", false);
		if(bStartConfig) {
			gLogger.putt("start scanner configure\n");
			SioDevice device = isDeviceConnected();
			
			if( device != null ) {
				doConfigureScanner(null);
			}
			else {
				ToastApp.toastInfo(getApplicationContext(), R.string.device_not_connected, 1);
			}	
		}
		setIntent(intent);
	}
	
	public void debug(final String s) {
	}
	/**
	 * Posts the text as message 3312, so it reaches debug() on the handler's thread; the Message
	 * comes from the shared pool.
	 */
	public void Debug(final String s) {
		Message acceptMsg = Message.obtain();
        acceptMsg.obj  = s;
        acceptMsg.what = 3312;
        handler.sendMessage(acceptMsg);
	}
	
    /**
     * Raw bytes go to connected device 0, or to the built-in reader when none is connected; see
     * doSendCommand.
     */
    private void sendMessage(byte[] baData) {
    	Log.d("SMG.Main","sendMessage");
		doSendCommand(0, baData);
	}
	
	/**
	 * An empty string sends nothing; text is encoded with the platform default charset.
	 */
	private void sendMessage(String message) {
		if (message.length() > 0) {
			sendMessage( message.getBytes());
        }
    }
	
	/**
	 * Only id 40 builds a dialog here; every other id gets null.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
		switch(id) {
			case 40:
				nagDialog = new Dialog(getApplicationContext());
				builder = new MaterialAlertDialogBuilder(getApplicationContext());
				builder.setMessage("nag nag nag");
				builder.setCancelable(false);
				builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int which) {
						 nagDialog.dismiss();
					 } 
				});
                
				builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		                nagDialog.dismiss();
		            }
		        }); 
				nagDialog = builder.create();
				return nagDialog;
			default:
				return null;
		}
	}

	/**
	 * Device ID detected in SDMInitFinished; empty before that.
	 */
	public static String getDeviceID() {
		return m_strDeviceID;
	}

    /**
     * Returns 0, meaning unregistered, while the service or handler is missing; otherwise it
     * returns the handler's check of the stored key. Callers treat any value above 0 as
     * registered.
     */
    public int isRegistered()
    {
        int iRegRes = 0;
        if (SerialMagicGearsApp.mService == null)
            return iRegRes;
        if (sdmHandler == null)
            return iRegRes;
        iRegRes = sdmHandler.checkRegistrationCode(m_strRegKey);
        gLogger.putt("SMG.CheckRegistrationCode[%s] Result:%d\n", m_strRegKey, iRegRes);
        return iRegRes;
    }

    /**
     * Turns the splash preference off before opening the splash, so it appears by itself only
     * once; the result comes back as request 21.
     */
    void showSplash() {
        m_bShowSplash = false;
        SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor e = mySharedPrefs.edit();
        e.putBoolean("show_splash", m_bShowSplash);
        e.commit();
        Intent splashIntent = new Intent(this, SplashActivity.class);
        startActivityForResult(splashIntent, 21);
    }

    /**
     * Looks the device up among known devices, so an address never seen before is ignored. A
     * nonzero iConnect connects with the stored name and type and shows an alert on error; zero
     * disconnects.
     */
    private void connectDisconnect(String strAddr, int iConnect) {
        gLogger.putt("Main.connectDisconnect[%s]: %d\n", strAddr, iConnect);
        SioDevice device = SerialMagicGearsApp.mService.mKnownDevices.get(strAddr);
        if (device == null)
            return;
        if (iConnect != 0) {
            int iRet = sdmHandler.connect(device.getDeviceAddr(), device.getDeviceName(), device.getDeviceType());
            if (iRet != 0)
                showAlertError("Connection", SdmError.getErrorString(iRet));
        } else {
            sdmHandler.disconnect(device.getDeviceAddr());
        }
    }

    /**
     * Puts the handler into waiting for an incoming connection; errors appear in an alert.
     */
    private void startWaitConnection() {
        int iRet = sdmHandler.startWaitConnection();
        if (iRet != 0)
            showAlertError("startWaitConnection", SdmError.getErrorString(iRet));
    }

    /**
     * Turns a hex command into bytes. "0x" prefixes and spaces are removed, then each pair of
     * digits becomes one byte: "0x01 0x00 0x07" becomes "010007" and then {1, 0, 7}, and "FF"
     * becomes byte -1. A null string, fewer than two digits or a pair that is not hex gives null.
     */
    public static byte[] commandAsHex(String strCommand)
    {
        byte[] baCommand = null;
        if (strCommand == null )
            return baCommand;
        // remove addition text
        strCommand = strCommand.replace("0x","");
        strCommand = strCommand.replace(" ","");
        if( strCommand.length()  < 2 )
            return  baCommand;
        // An odd number of digits leaves a trailing single digit. With "01007" the array holds 2
        // bytes, but the loop still reaches i=4, and substring(4, 6) throws
        // StringIndexOutOfBoundsException. The catch below handles that exception as well, so null
        // is returned.
        baCommand = new byte[strCommand.length() / 2];
        try {
            for (int i = 0; i < strCommand.length(); i += 2) {
                String s = strCommand.substring(i, i + 2);
                int value = Integer.decode("0x" + s);
                baCommand[i / 2] = (byte) value;
            }
        }
        catch (NumberFormatException | StringIndexOutOfBoundsException e) {
            SerialMagicGearsApp.gLogger.putt("commandAsHex - exception: %s\n", e.toString());
            baCommand = null;
        }
        return baCommand;
    }

    /**
     * A text command is sent as its default-charset bytes.
     */
    void doSendCommand(int iNumDevice, String strCmd)
    {
        gLogger.putt("SerialMagicGears.doSendCommand - %s\n",strCmd);
        doSendCommand(iNumDevice, strCmd.getBytes());
    }

    /**
     * Sends to the device at position iNumDevice in the connected list. An index outside the list
     * is refused unless the current device has a built-in scanner, in which case the address is
     * empty. Example: with no connections and a built-in scanner, index 0 sends to address "".
     */
    void doSendCommand(int iNumDevice, byte[] baData)
    {
        // commandAsHex returns null for a missing or malformed hex command
        if (baData == null) {
            gLogger.putt("doSendCommand: no command data\n");
            return;
        }
        gLogger.putt("SerialMagicGears.doSendCommand - bytes [%d, %d]\n", iNumDevice, baData.length);
        if ( (iNumDevice < 0 || iNumDevice >= SerialMagicGearsApp.mService.mConnectedDevices.size()) && !sdmHandler.isCurrentDeviceHasBuiltInScanner()) {
            gLogger.putt("doSendCommand: device is not connected\n");
            ToastApp.toastInfo(this, "SendCommand: device is not connected", 0);
            return;
        }
        String Address = "";
        if ( SerialMagicGearsApp.mService.mConnectedDevices.size() > iNumDevice)
            Address = SerialMagicGearsApp.mService.mConnectedDevices.get(iNumDevice).getDeviceAddr();
        int iRes = sdmHandler.sendCommand(Address, baData);
        if (iRes != 0) {
            String s = SdmError.getErrorString(iRes);
            gLogger.putt("doSendCommand "+s+"\n");
            ToastApp.toastInfo(this, String.format("SDM error: %s", SdmError.getErrorString(iRes)), 0);
        }
    }

    /**
     * Checks the pressed key's mapped name against the triggers in a fixed order (camera, scan 1,
     * scan 2, then the three command triggers) and acts on the first match only. Command triggers
     * always target connected device 0.
     */
    private boolean processTriggerKey(int keyCode) {
        String s = triggerKeyMap_get(String.valueOf(keyCode));
        gLogger.putt("processTriggerKey: %s\n", s );

        if (strTriggerCam.contentEquals(triggerKeyMap_get(String.valueOf(keyCode)))) {
            doCameraScan();

            return true;
        }

        if (strTriggerScan1.contentEquals(triggerKeyMap_get(String.valueOf(keyCode)))) {
            doSendScanCommand(0); // send scan command for the first scan trigger
            return true;
        }

        if (strTriggerScan2.contentEquals(triggerKeyMap_get(String.valueOf(keyCode)))) {
            doSendScanCommand(1); // send scan command for the second scan trigger
            return true;
        }

        if (strTrigger2.contentEquals(triggerKeyMap_get(String.valueOf(keyCode)))) {
            // Sending the 'string' 'AT' or any other command to the connected scan fob.
            // If the command is hex  '0x01, 0x00, 0x07'

            if(bTrigger2Hex)
            {
                byte[] baCommand=commandAsHex(strCommand1);
                doSendCommand( 0, baCommand );
            }
            else
                doSendCommand(0, strCommand1);
            return true;
        }

        if (strTrigger3.contentEquals(triggerKeyMap_get(String.valueOf(keyCode)))) {
            // Sending the 'string' 'AT' or any other command to the connected scan fob.
            // If the command is hex  '0x01, 0x00, 0x07'
            if(bTrigger3Hex)
            {
                byte[] baCommand=commandAsHex(strCommand2);
                doSendCommand( 0, baCommand );
            }
            else
                doSendCommand(0, strCommand2);
            return true;
        }

        if (strTrigger4.contentEquals(triggerKeyMap_get(String.valueOf(keyCode)))) {
            // Sending the 'string' 'AT' or any other command to the connected scan fob.
            // If the command is hex  '0x01, 0x00, 0x07'
            if(bTrigger4Hex)
            {
                byte[] baCommand=commandAsHex(strCommand3);
                doSendCommand( 0, baCommand );
            }
            else
                doSendCommand(0, strCommand3);
            return true;
        }

        return false;
    }

    /**
     * Only keys in the app-wide trigger key list are processed; all others return false and keep
     * their default behaviour.
     */
    private boolean processHotKey(int keyCode)    {
        gLogger.putt("processHotKey: keyCode=%d\n",keyCode);
        if ( isTriggerKeyHasThisKey( keyCode ) )
            return processTriggerKey( keyCode );
        return false;
    }

    private boolean isTriggerKeyHasThisKey(int keyCode) {
        return ((SerialMagicGearsApp)getApplication()).isTriggerKeysHasKeyCode( keyCode );
    }

    /**
     * Matches by name against all six trigger settings; an unmapped key yields "" and so matches
     * only a trigger stored as "".
     */
    private boolean isKeyOurTrigger(int keyCode) {
        String strTrigger = triggerKeyMap_get(String.valueOf(keyCode));
        return (strTriggerCam.contentEquals(strTrigger) ||
                strTriggerScan1.contentEquals(strTrigger) ||
                strTriggerScan2.contentEquals(strTrigger) ||
                strTrigger2.contentEquals(strTrigger) ||
                strTrigger3.contentEquals(strTrigger) ||
                strTrigger4.contentEquals(strTrigger));
    }


    /**
     * Used for broadcast requests: with an address the active device is looked up, without one the
     * first connected device is used. A missing device shows a toast only when an address was
     * named.
     */
    void doSendScanCommand(String Address)
    {
        SioDevice device = null;
        if(Address!= null && Address.length() != 0){
            device = SerialMagicGearsApp.mService.mActiveDevices.get(Address);
        }else{
            device = isDeviceConnected();
        }
        if(device == null)
        {
            if ( Address != null && Address.length() > 0 ) {
                ToastApp.toastInfo(this, String.format("Device %s is not connected", Address), 1);
            }
            return;
        }
        gLogger.putt("SerialMagicGears.doSendScanCommand [%s]\n", Address);
        int iRes = sdmHandler.sendScanCommand(Address);
        if( iRes != 0 ) {
            String s = SdmError.getErrorString(iRes);
            gLogger.putt("doSendScanCommand "+s+"\n");
            ToastApp.toastInfo(this, R.string.please_connect_scanfob, 1);
        }
    }

    // 0 or 1
    void doSendScanCommand(int iTriggerNumber) {
        // Single scan for trigger 0 or 1. A built-in type maps to its type number as in
        // doCModeCommand and counts as sent whatever the result; otherwise connected device 0 gets
        // the command, and it counts as sent only on success. A sent command starts the one-second
        // single-read indicator.
        boolean b_sent = false;
        int DeviceInd = 0;

        gLogger.putt("MobileGrid.doSendScanCommand[TriggerIndex:%d]. mBuildInReader=%d\n", iTriggerNumber, SmgForegroundService.mBuildInReader);
        String strTriggerScanType = "";
        if (iTriggerNumber == 0)
        {
            strTriggerScanType = strTriggerScanType1;
        }
        else if (iTriggerNumber == 1)
        {
            strTriggerScanType = strTriggerScanType2;
        }

        if (app == null)
            return;
        if (SerialMagicGearsApp.mService == null)
            return;
        if (SmgForegroundService.mBuildInReader != 0 && !strTriggerScanType.equals("Bluetooth") && strTriggerScanType.length() != 0 ) {
            if (strTriggerScanType.equals("idChamp\u00ae A9 UHF"))
                sendScanCommandBuiltIn(6);
            else if (strTriggerScanType.equals("idChamp\u00ae A9 Barcode"))
                sendScanCommandBuiltIn(5);
            else if (strTriggerScanType.equals("idChamp\u00ae MP5 UHF"))
                sendScanCommandBuiltIn(9);
            else if (strTriggerScanType.equals("idChamp\u00ae MP5 Barcode"))
                sendScanCommandBuiltIn(10);
            else if (strTriggerScanType.equals("idChamp\u00ae MT8-A UHF"))
                sendScanCommandBuiltIn(11);
            else if (strTriggerScanType.equals("idChamp\u00ae MT8-A Barcode"))
                sendScanCommandBuiltIn(12);
            else if  (strTriggerScanType.equals("idChamp\u00ae C5100 UHF"))
                sendScanCommandBuiltIn(14);
            else if (strTriggerScanType.equals("idChamp\u00ae C5100 Barcode"))
                sendScanCommandBuiltIn(15);
            else if (strTriggerScanType.equals("idChamp\u00ae MT8-B UHF"))
                sendScanCommandBuiltIn(16);
            else if (strTriggerScanType.equals("idChamp\u00ae MT8-B Barcode"))
                sendScanCommandBuiltIn(17);
            else
                sendScanCommandBuiltIn(0);
            b_sent = true;
        }
        else
        {
            // make always send scan command
            if ( SerialMagicGearsApp.mService.mConnectedDevices.size() > DeviceInd) {
                String Address = SerialMagicGearsApp.mService.mConnectedDevices.get(DeviceInd).getDeviceAddr();
                int iRes = sdmHandler.sendScanCommand(Address);
                if( iRes != 0 ) {
                    String s = SdmError.getErrorString(iRes);
                    gLogger.putt("doSendScanCommand "+s+"\n");
                    ToastApp.toastInfo(this, R.string.scan_command_not_supported, 1);
                }else
                    b_sent = true;
            }
        }

        // if command sent, starting show read
        if( b_sent == true )
        {
            startShowSingleRead();
        }
    }

    /**
     * In save mode every scan appends a row. Otherwise the grid holds at most 10 scan rows under
     * the header and reuses them in a ring, using row (count % 10) + 1. Example: scan 1 goes to
     * row 1, scan 10 to row 10, and scan 11 back to row 1 with the number 11. Column 0 shows the
     * running number.
     */
    private void addScan(String scan) {
        gLogger.putt("addScan\n");
        gLogger.putHex(scan.getBytes());
        gLogger.putt("save scans: %s\n",save_scan ? "true" : "false");
         gLogger.putt("SMK is active in settings: %s\n", isSMKActivatedinSMGSettings() ? "true" : "false");

        gLogger.putt("Is active: %s\n", m_bIsActive ? "true" : "false" );
        int iScanIsRow = 0;
        int nRows = m_Grid.getRowCount();
        // save mode or not ?
        if (save_scan) {
            iScanIsRow = nRows;
            m_Grid.addRow();

        } else {
            // At 11 rows, the header plus ten, no more rows are added.
            if (nRows <= 10)
                m_Grid.addRow();
            iScanIsRow = (currentScanIndexRow % 10) + 1;
        }
        currentScanIndexRow += 1;
        m_Grid.setText(iScanIsRow, 0, String.valueOf(currentScanIndexRow));

        m_Grid.setColumnAutosize(0);
        m_Grid.setText(iScanIsRow, 1, scan);

        mScrollView.requestLayout();
    }


    /**
     * Reads the alternate keyboard option; addScan only logs it.
     */
    private boolean isSMKActivatedinSMGSettings() {
        SharedPreferences SMGSettings= PreferenceManager.getDefaultSharedPreferences(this);
        // look to the prefernece "SMK" value
        boolean bIsSmkActivated=SMGSettings.getBoolean("use_alternate_keyboard", false);
        return bIsSmkActivated;
    }

    /**
     * Dumps the current logcat with timestamps into the file, replacing it (-d exits after the
     * dump), with CR LF line ends. IO errors are swallowed, which can leave a partial file.
     */
    static public void doWriteLogcat(String strLogname) {
        try {
            Process process = Runtime.getRuntime().exec("logcat -d -v time");
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));
            FileOutputStream file = new FileOutputStream(strLogname, false);
            OutputStreamWriter fileStream = new OutputStreamWriter(file);
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                fileStream.write(line);
                fileStream.append("\r\n");
            }
            fileStream.close();
            file.close();
            bufferedReader.close();
        } catch (IOException e) {
        }
    }

    /**
     * Zips the listed files under their bare names, the text after the last '/'. Missing files are
     * skipped, so the list may include optional files. Any error is printed, and the zip may then
     * be incomplete.
     */
    static public void addToZip(String strFilenames[], String strZip) {
        try {
            FileOutputStream dest = new FileOutputStream(strZip);
            int counter;
            dest.getChannel().position(0);
            ZipOutputStream out = new ZipOutputStream(
                    new BufferedOutputStream(dest));
            int BUFFER = 1024;
            byte buffer[] = new byte[BUFFER];

            for (int k = 0; k < strFilenames.length; k++) {
                File file = new File(strFilenames[k]);
                if (file.exists() == false)
                    continue;
                FileInputStream fi = new FileInputStream(strFilenames[k]);
                BufferedInputStream origin = new BufferedInputStream(fi, BUFFER);

                ZipEntry entry = new ZipEntry(strFilenames[k].substring(strFilenames[k].lastIndexOf("/") + 1));
                out.putNextEntry(entry);
                while ((counter = origin.read(buffer, 0, BUFFER)) != -1) {
                    out.write(buffer, 0, counter);
                }

                origin.close();
                fi.close();
            }

            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes zero-length files whose names end in .sql-journal in any case; a missing folder
     * gives a null list and nothing happens.
     */
    private void deleteOldJournalFiles(String basedir){

        File file = new File(basedir);


        class OnlySQLJournalFilter implements FilenameFilter {

            public boolean accept(File dir, String name) {
                File f = new File(dir, name);
                return name.toLowerCase().endsWith(".sql-journal") && f.length() == 0L;
            }
        }

        OnlySQLJournalFilter ff = new OnlySQLJournalFilter();
        File[] list = file.listFiles(ff);
        if(list != null){
            for (File f:list ) {
                f.delete();
            }
        }
    }
    /**
     * Deletes non-empty files whose lower-cased name ends with sExt; only the name is lower-cased,
     * so sExt must be lower case to match.
     */
    private void deleteFilterFiles(String basedir, String sExt)	{
        String sFilter = sExt;
        File file = new File(basedir);
        class OnlySQLJournalFilter implements FilenameFilter {

            public boolean accept(File dir, String name) {
                File f = new File(dir, name);
                return name.toLowerCase().endsWith(sFilter) && f.length() != 0L;
            }
        }

        OnlySQLJournalFilter ff = new OnlySQLJournalFilter();
        File[] list = file.listFiles(ff);
        if(list != null)
            for (File f:list )
                f.delete();
    }

    /**
     * True only when external storage is mounted for reading and writing.
     */
    public static boolean isSdPresent() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

    }
    /**
     * Broadcasts the launcher's install-shortcut action pointing at this activity, then clears
     * install_shortcut so savePreferences records it as done.
     */
    private void setupShortcut() {
        gLogger.putt("=== setupShortcut\n");
        Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
        shortcutIntent.setClassName(this, this.getClass().getName());
        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
        Parcelable iconResource = Intent.ShortcutIconResource.fromContext(this, R.drawable.icon);
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
        intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        sendBroadcast(intent);
        install_shortcut = false;
    }

    /**
     * Sent before setupShortcut with the same name and target, and with duplicate set to false.
     */
    private void uninstallShortcut() {
        gLogger.putt("=== uninstallShortcut\n");
        Intent resultIntent = new Intent(Intent.ACTION_MAIN);
        resultIntent.setClassName(this, this.getClass().getName());
        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, resultIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
        intent.putExtra("duplicate", false);
        intent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
        sendBroadcast(intent);
    }

    /**
     * Starts an asynchronous validation with the stored account and the device's name and address;
     * the task gets this activity's handler. A task that cannot start is only logged.
     */
    private void doCheckDeviceValidation(String strAddr, String strName) {
        gLogger.putt("doCheckDeviceValidation: %s(%s)\n", strName, strAddr);
        IslValidateMobileDeviceTask validationTask = new IslValidateMobileDeviceTask(this);
        validationTask.setParentHandler( handler );
        try {
            validationTask.execute(m_strIslLogin, m_strIslPass, strName, "Bluetooth", strAddr);
        }
        catch (IllegalStateException e) {
            gLogger.putt("Error, can't start task: %s\n",e.toString());
        }
        catch (Exception e) {
            gLogger.putt("can't start task: %s\n",e.toString());
        }

    }

    /**
     * Same call pattern as doCheckDeviceValidation, using the approval task instead.
     */
    private void doApproveDevice(String strAddr, String strName) {
        gLogger.putt("doApproveDevice: %s(%s)\n", strName, strAddr);
        IslApproveMobileDeviceTask validationTask = new IslApproveMobileDeviceTask(this);
        validationTask.setParentHandler( handler );
        try {
            validationTask.execute(m_strIslLogin, m_strIslPass, strName, "Bluetooth", strAddr );
        }
        catch (IllegalStateException e) {
            gLogger.putt("Error, can't start task: %s\n",e.toString());
        }
        catch (Exception e) {
            gLogger.putt("can't start task: %s\n",e.toString());
        }
    }

    /**
     * Font size in pixels for 17 density-independent units: a density of 2.0 gives 34. Without a
     * context it returns 1.
     */
    public int getDefaultFontSize() {
        if( mContext == null )
            return 1;
        int iFontSize = (int) (17 * mContext.getResources().getDisplayMetrics().density);
        return  iFontSize;
    }

    /**
     * Sends the progress stage as the local broadcast "smg_connection_stage", seen only inside
     * this app, with the progress type as cmd.
     */
    public  void SendConnectionStageToWizad(int cmd, String strAddr, int id,String Title, String msg) {
            Intent intent = new Intent("smg_connection_stage");
            intent.putExtra("cmd", cmd);
            intent.putExtra("id", id);
            intent.putExtra("address", strAddr);
            intent.putExtra("title", Title);
            intent.putExtra("message", msg);
            LocalBroadcastManager.getInstance(app).sendBroadcast(intent);

        }
    /**
     * Back only closes an open drawer; with the drawer closed it does nothing, since super is not
     * called.
     */
    @Override
    public void onBackPressed() {
        if ( drawer.isDrawerOpen(GravityCompat.START) ) {
            drawer.closeDrawer(GravityCompat.START);
        }
    }

    /**
     * A statement about the current state of the data stream
     * @param iSate: 0 - stream stopped; 1 - stream started;
     */
    public void DataStreamState(int iSate, String strName)
    {

        // Reports a data-stream start or stop at most once an hour, except that a start right
        // after a reported stop always passes, and a skipped event moves the hour window forward.
        // Example: the last report, a stop, was at T; a stop at T+30 min is skipped and the window
        // now ends at T+90 min, but a start at T+40 min passes. With an account set, a passing
        // stop uploads the log and a stop grid, and a start uploads a start grid.
        int CONTINUE = 0;
        int START =1;
        gLogger.putt("SMG.DataStreamState\n");
        long cur_time = System.currentTimeMillis();

        boolean bShowMsg = false;
        // CONTINUE is 0, the stop state in the method comment, and START is 1.
        if( cur_time >= 60*60*1000+mLastAutoSendLogTime || (iStatusDataStreamState==CONTINUE && iSate==START))
        {
            bShowMsg = true;
        }
        else
        {
            gLogger.putt("Skip.LastSendTime: %s\n",getDate(mLastAutoSendLogTime));
            mLastAutoSendLogTime = cur_time;
            return;
        }

        // With an empty account name or password nothing is sent, and neither the time nor the
        // state is updated.
        if(bShowMsg && isCIHAccountSettingsSet()) {
            gLogger.putt("CIH account is set\n");
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            String cihUser = pref.getString("isl_user","");
            String cihPass = pref.getString("isl_pass","");
            String gridPath = null;
            if (iSate==CONTINUE) {
                autoUploadLog(cihUser, cihPass);
                gridPath = createGridWithStopMsg(strName); //create grid for OFF
            } else if (iSate==START) {
                gridPath = createGridWithStartMsg(strName); //create grid for ON
            }
            if(isCIHAccountSettingsSet()) {
                gLogger.putt("CIH account is set. try to send grid\n");
                sendGrid(gridPath, cihUser,cihPass);
            }
            else{
                gLogger.putt("CIH account not set \n");
            }
            mLastAutoSendLogTime = cur_time;
            iStatusDataStreamState = iSate;
        }
        else {
            gLogger.putt("CIH account not set. return \n");
        }
    }
    /**
     * hh gives the hour on a 12-hour clock with no AM/PM marker; only the skip log line uses this.
     */
    public static String getDate(long milliSeconds) {

        String dateFormat = "dd/MM/yyyy hh:mm:ss.SSS";
        // Create a DateFormatter object for displaying date in specified format.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);

        // Create a calendar object that will convert the date and time value in milliseconds to date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }

    /**
     * Packs the current log, the device database and a fresh logcat dump into one zip under the
     * internal files folder and starts the upload screen as request 16. The log is closed while
     * zipping and reopened in append mode afterwards. Name example: log "smg.txt" gives
     * "autoupload__<deviceId>_<yyyyMMdd_HHmmss>_smg.zip"; the double underscore comes from the
     * "autoupload_" argument plus the format's own separator.
     */
    private void autoUploadLog(String cihLogin, String logSendingPassword) {
        String fileName = gLogger.getFilename();
        Calendar Cal = Calendar.getInstance();
        String strTime = String.format("%tY%tm%td_%tH%tM%tS",
                Cal, Cal, Cal, Cal, Cal, Cal);


        String strShortLogname = fileName.substring(fileName.
                lastIndexOf("/") + 1);
        // A log path ending in '/' leaves an empty short name, and the upload is skipped.
        if (strShortLogname.length() == 0) {
            gLogger.putt("Log file not found or it is empty\n");
            return;
        }
        String strZipname = String.format("%s/%s_%s_%s_%s", Constants.INTERNAL_FILES_PATH, "autoupload_"
                , getDeviceID(), strTime, strShortLogname).replace(".txt", ".zip");

        gLogger.putt("Try add to zip log file: %s\n", strShortLogname);
        gLogger.putt("try to upload log with user's name: %s\n", cihLogin);

        gLogger.close();

        String strLogcatFile = Constants.FOLDER_PATH + "/Logcat.txt";
        String[] strFiles = {fileName, Constants.DEVICE_DB, strLogcatFile };
        doWriteLogcat(strLogcatFile);
        addToZip(strFiles, strZipname);

        // delete log cat file;
        File logcat = new File(strLogcatFile);
        if (logcat.exists()) {
            logcat.delete();
        }
        gLogger.open(gLogger.getFilename(), true);

        Intent islIntent = new Intent(this, iScanListUploadLogActivity.class);
        Bundle extras = new Bundle();
        extras.putString("isl_pass", logSendingPassword);
        extras.putString("log_name", strZipname);
        extras.putString("isl_user", cihLogin);
        islIntent.putExtras(extras);
        startActivityForResult(islIntent, 16);
    }

    /**
     * Creates a one-row SQLite file in the data folder, named from the device ID, the time, the
     * app name and _DATA_STREAM_STOP.sql. Its table data holds device_id, scanner_name, the status
     * "DATA STREAM STOP" and time_stamp. Returns the path for sendGrid.
     */
    private String createGridWithStopMsg(String strName) {
        Date myDate = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd:HH-mm-ss");
        String myDateString = sdf.format(myDate);
        String db_name = "_DATA_STREAM_STOP.sql";
        String gridFullPath = Constants.FOLDER_PATH + "/" + getDeviceID() + "_" + myDateString + "_" + getString(R.string.app_name) + db_name;
        SQLiteHelper tempDB = new SQLiteHelper(gridFullPath, true);


        ArrayList<String> alFields = new ArrayList<String>();
        ArrayList<String> alTypes = new ArrayList<String>();
        alFields.add("id");
        alFields.add("device_id");
        alFields.add("scanner_name");
        alFields.add("status");
        alFields.add("time_stamp");
        alTypes.add("INTEGER PRIMARY KEY AUTOINCREMENT");
        alTypes.add("TEXT NOT NULL");
        alTypes.add("TEXT NOT NULL");
        alTypes.add("TEXT NOT NULL");
        alTypes.add("TEXT NOT NULL");
        tempDB.createTable("data", alFields, alTypes);


        ContentValues cv = new ContentValues();
        cv.put("device_id", getDeviceID());
        cv.put("scanner_name", strName);
        cv.put("status", "DATA STREAM STOP");
        cv.put("time_stamp", myDateString);

        tempDB.insertData("data", cv);

        tempDB.closeDB();
        return gridFullPath;
    }

    /**
     * Zips the grid file next to it and starts the grid upload screen; the result comes back as
     * request 7, which only shows a toast.
     */
    private void sendGrid(String gridPath, String cihUser, String cihPass){

        String zippedGrid = addToZip(gridPath);

        Intent islIntent = new Intent(this, iScanListUploadGridActivity.class);
        Bundle extras = new Bundle();
        extras.putString("isl_pass", cihPass);
        extras.putString("isl_user", cihUser);
        extras.putString("grid_path", zippedGrid);
        islIntent.putExtras(extras);
        startActivityForResult(islIntent, REQUEST_ISL_UPLOAD);
    }

    /**
     * Same layout as the stop grid, with the status "DATA STREAM START".
     */
    private String createGridWithStartMsg(String strName) {
        Date myDate = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd:HH-mm-ss");
        String myDateString = sdf.format(myDate);


        String db_name = "_DATA_STREAM_START.sql";
        String gridFullPath = Constants.FOLDER_PATH + "/" + getDeviceID() + "_" + myDateString + "_" + getString(R.string.app_name) + db_name;
        SQLiteHelper tempDB = new SQLiteHelper(gridFullPath, true);


        ArrayList<String> alFields = new ArrayList<String>();
        ArrayList<String> alTypes = new ArrayList<String>();
        alFields.add("id");
        alFields.add("device_id");
        alFields.add("scanner_name");
        alFields.add("status");
        alFields.add("time_stamp");
        alTypes.add("INTEGER PRIMARY KEY AUTOINCREMENT");
        alTypes.add("TEXT NOT NULL");
        alTypes.add("TEXT NOT NULL");
        alTypes.add("TEXT NOT NULL");
        alTypes.add("TEXT NOT NULL");
        tempDB.createTable("data", alFields, alTypes);


        ContentValues cv = new ContentValues();
        cv.put("device_id", getDeviceID());
        cv.put("scanner_name", strName);
        cv.put("time_stamp", myDateString);
        cv.put("status", "DATA STREAM START");
        cv.put("time_stamp", myDateString);

        tempDB.insertData("data", cv);

        tempDB.closeDB();
        return gridFullPath;
    }

    /**
     * The zip name replaces every ".sql" in the path with ".zip", and that single file is zipped
     * through Zipper.
     */
    private String addToZip(String gridPath) {
        gLogger.putt("SMG.addToZip\n");

        String strGridZip = gridPath;
        String dbPath = gridPath;
        strGridZip = strGridZip.replace(".sql", ".zip");

        String[] strFiles = {dbPath};
        Zipper.addToZip(strFiles, strGridZip);

        return strGridZip;
    }

    /**
     * Both the account name and the password must be non-empty.
     */
    private boolean isCIHAccountSettingsSet() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String cihUser = pref.getString("isl_user", "");
        String cihPass = pref.getString("isl_pass", "");

        return (!cihUser.equals("") && !cihPass.equals(""));
    }



    /**
     * Sends one STATE_STATUS_REPLY broadcast per known device, in list order, with its current
     * state text.
     */
    void sendDeviceList() {
        for (int i = 0; i < SerialMagicGearsApp.mService.mKnownDevices.size(); i++) {
            SioDevice device = SerialMagicGearsApp.mService.mKnownDevices.get(i);
            device.getDeviceType();
            Intent intent = new Intent("com.garrobex.serialmagic.gears.action.STATE_STATUS_REPLY");
            intent.putExtra("address", device.getDeviceAddr());
            intent.putExtra("name", device.getDeviceName());
            intent.putExtra("state", SioDevice.getStateString(device.getDeviceState()));
            sendBroadcast(intent);
        }
    }


    /**
     * A device already known replaces the Bluetooth name and address with its stored ones; an
     * unknown device keeps the adapter's values, and BluetoothDevice.getName may return null.
     */
    public void sendDevice(BluetoothDevice btDevice) {
        if (btDevice == null) {
            return;
        }
        String Address = btDevice.getAddress();
        String Name = btDevice.getName();

        SioDevice device = SerialMagicGearsApp.mService.mKnownDevices.get(Address);
        if (device != null) {
            Address = device.getDeviceAddr();
            Name = device.getDeviceName();
            device.getDeviceType();
        } else {
            if (Build.VERSION.SDK_INT >= 18) {
                int type = btDevice.getType();
                switch (type) {
                    default:
                        break;
                }
            }
        }
        Intent intent = new Intent("com.garrobex.serialmagic.gears.action.SCANNER_DEVICE_FOUND");
        intent.putExtra("address", Address);
        intent.putExtra("name", Name);
        sendBroadcast(intent);
    }

    /**
     * Only "start" and "stop" do anything.
     */
    void discoverCmd(String strCmd) {
        if (strCmd.equals("start")) {
            SerialMagicGearsApp.mService.sdm.doScanBluetooth(true);
        } else if (strCmd.equals("stop")) {
            SerialMagicGearsApp.mService.sdm.doScanBluetooth(false);
        }
    }

    /**
     * Clamps the value to 0..255 and maps it onto the window brightness range 0.0..1.0: 128 gives
     * about 0.50, and 300 is clamped to 255, giving 1.0. Only this window changes, not the system
     * setting.
     */
    @Override
    public void setBrightness(int brightness) {
        if (brightness < 0) {
            brightness = 0;
        } else if (brightness > 255) {
            brightness = 255;
        }
        int MaxBrightness = 255;
        float s = brightness * 1 / (float) MaxBrightness;
        WindowManager.LayoutParams layout = getWindow().getAttributes();
        layout.screenBrightness = s;
        getWindow().setAttributes(layout);
    }

    /**
     * On first use the app-wide map is seeded with three entries, -1 as "Disable" plus the two
     * volume keys, and saved; after that the saved map replaces the field, so entries added
     * elsewhere are picked up.
     */
    private void initTriggerKeyMap(){
        if (((SerialMagicGearsApp) getApplication()).isTriggerKeyMapEmpty()) {
            triggerKeyMap.put(String.valueOf(-1), "Disable");
            triggerKeyMap.put(String.valueOf(KeyEvent.KEYCODE_VOLUME_UP), "Volume UP");
            triggerKeyMap.put(String.valueOf(KeyEvent.KEYCODE_VOLUME_DOWN), "Volume Down");
            ((SerialMagicGearsApp) getApplication()).saveTriggerKeyMap(triggerKeyMap);
        }
        else {
            triggerKeyMap = ((SerialMagicGearsApp) getApplication()).loadTriggerKeyMap();
        }

    }

    /**
     * Starts the external barcode scanner's SCAN intent, whose result comes back as request 27.
     * Without that app, a dialog offers an app-store search, and when no store exists, a direct
     * download through the browser.
     */
    private void doCameraScan() {
        Intent intentScan = new Intent("com.google.zxing.client.android" +
                ".SCAN");
        intentScan.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            startActivityForResult(intentScan, 27);
        } catch (ActivityNotFoundException e1) {
            ToastApp.toastInfo(this, "Barcode app not installed", Toast.LENGTH_LONG);
            MaterialAlertDialogBuilder downloadDialog = new MaterialAlertDialogBuilder(this);
            downloadDialog.setTitle("Install Barcode Scanner?");
            downloadDialog.setMessage("This application can use the camera for Barcode Scanning. Would you like to install the camera scanner?");
            downloadDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    Uri uri = Uri.parse("market://search?q=pname:com.google.zxing.client.android");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException anfe) {
                        askForDownloadCameraApp();
                    }
                }
            });
            downloadDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) { }
            });

            downloadDialog.show();
        }

    }
    protected void askForDownloadCameraApp() {
        gLogger.putt("askForDownloadCameraApp\n");
        MaterialAlertDialogBuilder downloadDialog = new MaterialAlertDialogBuilder(this);
        downloadDialog.setTitle("SerialMagic Gears");
        downloadDialog.setMessage("Market app not found on this device\n" +
                "Do you want to download scanner app directly using the browser app?");
        downloadDialog.setPositiveButton("Download", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                Uri uri = Uri.parse("http://zxing.googlecode.com/files/BarcodeScanner4.31.apk");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    ToastApp.toastInfo(getApplicationContext(), "Note: Default browser not found!", Toast.LENGTH_LONG);
                }
            }
        });
        downloadDialog.setNegativeButton("Discard", null);
        downloadDialog.show();
    }

    /**
     * Shows the single-read logo and schedules its removal one second later; the task cancels its
     * own timer, so it runs once. A restart first cancels any timer still running.
     */
    protected void startShowSingleRead() {
        stopShowSingleRead();

        updateMainLogo(true);
        taskShowSingleRead = new TimerTask() {
            public void run() {
                stopShowSingleRead();
                updateMainLogo(false);
                gLogger.putt("SMG.startShowSingleRead.run()\n");
            }
        };
        timerShowSingleRead = new Timer();
        timerShowSingleRead.scheduleAtFixedRate(taskShowSingleRead, 1000, 1000);
    }
    protected void stopShowSingleRead() {
        if (taskShowSingleRead != null) {
            gLogger.putt("SMG.stopScanningTimer\n");
            taskShowSingleRead.cancel();
            taskShowSingleRead = null;
        }

        if (timerShowSingleRead != null) {
            timerShowSingleRead.cancel();
            timerShowSingleRead = null;
        }
    }
    /**
     * Posts to the main looper because the timer task calls this from the Timer thread, and the
     * action bar may only be changed on the main thread.
     */
    void updateMainLogo(boolean b) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                ActionBar actionBar = getSupportActionBar();
                actionBar.setLogo(R.drawable.ic_single);
                actionBar.setDisplayUseLogoEnabled(b);
            }
        });
    }

    /**
     * writeEPC sends result 0 through here on a local failure.
     */
    public void sendWriteEpcResponse(String Address, int iResult) {
        final String SDM_WRITEEPC_RESPONSE = "com.garrobex.serialmagic.gears.action.WRITEEPC_RESPONSE";
        Intent intent = new Intent(SDM_WRITEEPC_RESPONSE);
        intent.putExtra("address", Address);
        intent.putExtra("result", iResult);

        gLogger.putt(String.format("sendWriteEpcResponse: address:%s result:%d\n",
                Address, iResult));
        sendBroadcast(intent);
    }

    public void sendWriteTagResponse(String Address, int iResult) {
        final String SDM_WRITETAG_RESPONSE = "com.garrobex.serialmagic.gears.action.WRITETAG_RESPONSE";
        Intent intent = new Intent(SDM_WRITETAG_RESPONSE);
        intent.putExtra("address", Address);
        intent.putExtra("result", iResult);

        gLogger.putt(String.format("sendWriteTagResponse: address:%s result:%d\n",
                Address, iResult));
        sendBroadcast(intent);
    }

    /**
     * Carries the read text as data along with the address and result.
     */
    public void sendReadTagResponse(String Address, int iResult, String sMessage) {
        final String SDM_READTAG_RESPONSE = "com.garrobex.serialmagic.gears.action.READTAG_RESPONSE";
        Intent intent = new Intent(SDM_READTAG_RESPONSE);
        intent.putExtra("address", Address);
        intent.putExtra("result", iResult);
        intent.putExtra("data", sMessage);

        gLogger.putt(String.format("sendReadTagResponse: address:%s result:%d\nData: %s",
                Address, iResult, sMessage));
        sendBroadcast(intent);
    }

    /**
     * purge removes cancelled tasks from the timer queue; the count is only logged.
     */
    void stopCustomKeyLongPressTimer() {
        if (taskCustomKeyLongPress != null) {
            gLogger.putt("stopCustomKeyLongPressTimer\n");
            taskCustomKeyLongPress.cancel();
            taskCustomKeyLongPress = null;
        }
        if (timerCustomKeyLongPress != null) {
            int purged = timerCustomKeyLongPress.purge();
            if (purged > 0) {
                gLogger.putt("timerCustomKeyLongPress.purge(): %d\n", purged);
            }
            timerCustomKeyLongPress.cancel();
            timerCustomKeyLongPress = null;
        }
    }
    /**
     * Stands in for a long press on keys that arrive as broadcasts. After the system long-press
     * timeout the task cancels itself, so it fires once; it marks the press as long for onKeyUpLoc
     * and calls onKeyLongPress on the UI thread with a synthetic key-down event.
     */
    void startCustomKeyLongPressTimer(int keyCode) {
        int timeMillisec = ViewConfiguration.getLongPressTimeout();
        gLogger.putt("startCustomKeyLongPressTimer (%d) keyCode: %d\n", timeMillisec, keyCode);
        stopCustomKeyLongPressTimer();

        taskCustomKeyLongPress = new TimerTask() {
            public void run() {
                gLogger.putt("startCustomKeyLongPressTimer - run()\n");
                stopCustomKeyLongPressTimer();
                bShortPressBuiltIn = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Key callbacks touch the UI, so the call is moved to the main thread.
                        onKeyLongPress(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
                    }
                });
            }
        };
        timerCustomKeyLongPress = new Timer();
        if (taskCustomKeyLongPress != null) {
            timerCustomKeyLongPress.scheduleAtFixedRate(taskCustomKeyLongPress, timeMillisec, timeMillisec);
        } else {
            gLogger.putt("startCustomKeyLongPressTimer timer null !!!!\n");
        }
        gLogger.putt("startCustomKeyLongPressTimer.END\n");
    }
    /**
     * Type 0 shows the dialog afresh with a title and message, 1 updates the message only while it
     * is showing, and 2 closes it; other types change nothing here. Every call, whatever the type,
     * is also passed to the wizard through SendConnectionStageToWizad, with nulls replaced by
     * empty strings.
     */
    public void showProgress(String strAddr, int type, String Title, String Message) {
        if (Message == null) {
            Message = "";
        }
        if (Title == null) {
            Title = "";
        }
        if (strAddr == null) {
            strAddr = "";
        }
        gLogger.putt(String.format("SMG.showProgress [%s] type:%d Title=%s Message=%s\n", strAddr, type, Title, Message));
        if (ProgressConnBT == null) {
            return;
        }

        switch (type) {
            case 0:
                if (ProgressConnBT.isShowing()) {
                    ProgressConnBT.dismiss();
                }
                if (tvTitleBT != null) {
                    tvTitleBT.setText(Title);
                    ProgressConnBT.setCustomTitle(tvTitleBT);
                }
                ProgressConnBT.setMessage(Message);
                ProgressConnBT.show();
                break;
            case 1:
                if (ProgressConnBT.isShowing()) {
                    ProgressConnBT.setMessage(Message);
                }
                break;
            case 2:
                if (ProgressConnBT.isShowing()) {
                    ProgressConnBT.dismiss();
                }
                break;
        }
        SendConnectionStageToWizad( type, strAddr, android.R.attr.id, Title, Message);
    }

    /**
     * Shows a message with OK; a positive duration closes it by itself after that many
     * milliseconds. Closing it by hand removes the pending auto-close through the dismiss
     * listener, and a zero or negative duration leaves it open until OK.
     */
    public void showDialog( String sMessage, final int iDurationInMS) {
        gLogger.putt(String.format("SMG.showDialog[DurationInMS: %d]: %s\n", iDurationInMS, sMessage));

        if ((alertDialog != null) && alertDialog.isShowing()) {
            alertDialog.dismiss();
            alertDialog = null;
        }
        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(this).setMessage(sMessage);
        dialog.setPositiveButton("OK", null);

        final androidx.appcompat.app.AlertDialog alertDialog = dialog.create();
        alertDialog.show();

        final Handler handler = new Handler();
        final Runnable runnableDialogWithAutoDismiss = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if (alertDialog != null && alertDialog.isShowing()) {
                        alertDialog.dismiss();
                    }
                }
                catch(Exception ex) {
                    gLogger.putt(String.format("SDM_MESSAGE_SHOW_DIALOG. Exception: %s\n", ex.getMessage().toString()));
                }
            }
        };

        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // makes sure the runnable is removed
                handler.removeCallbacks(runnableDialogWithAutoDismiss);
            }
        });


        if (iDurationInMS > 0) {
            handler.postDelayed(runnableDialogWithAutoDismiss, iDurationInMS);
        }


    }

    /**
     * Returns 0 in every case; its effect is the warning dialog when a stored key is rejected with
     * result 0.
     */
    int checkNewGetDeviceIDlogic() {
        if (m_strRegKey != null && m_strRegKey.length() > 0) {
            gLogger.putt("checkNewGetDeviceIDlogic: %s\n", m_strRegKey);
            int iRegRes = sdmHandler.checkRegistrationCode(m_strRegKey);
            gLogger.putt("checkNewGetDeviceIDlogic:%s, iRegRes=%d\n", m_strRegKey, iRegRes);

            if (iRegRes == 0) {
                showDialogWrongLicense();
            }
        }

        return 0;
    }

    /**
     * Limits the warning to two showings in total: the stored counter is 0 or 1 when it is shown
     * and is incremented and saved first, so from 2 on nothing appears.
     */
    private void showDialogWrongLicense() {
        SharedPreferences mySharedPrefs;
        mySharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(this);

        iWrongDeviceIDdialog = mySharedPrefs.getInt("iWrongDeviceIDdialog", 0);
        gLogger.putt("checkNewGetDeviceIDlogic: %s, iWrongDeviceIDdialog=%d\n", m_strRegKey, iWrongDeviceIDdialog);
        if (iWrongDeviceIDdialog <= 1) {
            iWrongDeviceIDdialog++;
            SharedPreferences.Editor e = mySharedPrefs.edit();
            e.putInt("iWrongDeviceIDdialog", iWrongDeviceIDdialog);
            e.commit();

            String strTitle = "SMG registration warning";
            String strContent = "Registration has been updated since the prior build.\n\n" +
                    "Please contact vendor.example if this device had a purchased key, that stopped working after update";
            strContent += "\n\nYour key is: " + m_strRegKey;

            MaterialAlertDialogBuilder  alertDialog = new MaterialAlertDialogBuilder(SerialMagicGears.this);
            alertDialog.setTitle(strTitle);
            alertDialog.setMessage(strContent);

            alertDialog.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

            alertDialog.show();
        }
    }

    /**
     * Turns FUN_KEY broadcasts on two device models into trigger handling. Each key is passed on
     * as a local EVENT_R1102_KEY broadcast, and keys F1 to F5 are then handled on the UI thread. A
     * key-down of a scan trigger starts the long-press timer once per press, with cntKeyLong
     * guarding against repeated down broadcasts. A key-up clears the count, stops the timer and
     * calls onKeyUp with a null event, so onKeyUpLoc reads bShortPressBuiltIn.
     */
    public class KeyReceiverR1102 extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final int keyCode = intent.getIntExtra("keyCode", 0);
            final boolean keyDown = intent.getBooleanExtra("keydown", false);
            gLogger.putt("KeyReceiverR1102: keyCode=%d keyDown=%B\n", keyCode, keyDown);
            Intent intentB = new Intent("EVENT_R1102_KEY");
            intentB.putExtra("key", keyCode);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intentB);

            switch (keyCode) {
                case KeyEvent.KEYCODE_F1: // 131
                case KeyEvent.KEYCODE_F2: // 132
                case KeyEvent.KEYCODE_F3: // 133
                case KeyEvent.KEYCODE_F4: // 134
                case KeyEvent.KEYCODE_F5: // 135
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (keyDown) {
                                // The first down of a press starts out as short; the long-press
                                // timer may mark it as long.
                                if (cntKeyLong == 0) {
                                    bShortPressBuiltIn = true;
                                }
                                if (strTriggerScan1.contentEquals(triggerKeyMap_get(String.valueOf(keyCode))) ||
                                        strTriggerScan2.contentEquals(triggerKeyMap_get(String.valueOf(keyCode)))) { // is it custom trigger key?
                                    // turn on long press timer
                                    int timeMillisec = ViewConfiguration.getLongPressTimeout();
                                    boolean bTimerStarted = timerCustomKeyLongPress != null;
                                    gLogger.putt("getLongPressTimeout: %d  [cntKeyLong=%d] bTimerStarted: %B\n",
                                            timeMillisec, cntKeyLong, bTimerStarted);
                                    if (timerCustomKeyLongPress == null && // no timers started
                                            cntKeyLong == 0) { // no processed long presses
                                        cntKeyLong++;
                                        startCustomKeyLongPressTimer(keyCode);
                                    }
                                }
                            } else { // key is up
                                cntKeyLong = 0;
                                stopCustomKeyLongPressTimer();
                                onKeyUp(keyCode, null);
                            }
                        }
                    });
            }
        }
    }

    /**
     * Handles the registered actions, sent by other apps and by this app, matching each action by
     * exact string. Missing addresses become "", and the branches that support it then fall back
     * to the first connected device. Actions not listed are logged and ignored.
     */
    class SMGBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String s = intent.getAction();
            Log.e("SMG", "onReceive(): " + s);
            gLogger.putt("SMG: Broadcast message: %s\n", s);
            if (s.equals("com.garrobex.serialmagic.gears.action.SCANNER_STATE_QUERY")) {
                // Without an address, or with an unknown one, the reply is the state-0 text with
                // "none" as address and name.
                String address = intent.getStringExtra("address");
                if (address == null) {
                    sendStatusMessage(SioDevice.getStateString(0));
                } else {
                    SioDevice dev = SerialMagicGearsApp.mService.mActiveDevices.get(address);
                    if (dev != null) {
                        sendStatusMessage(dev.getDeviceAddr(), dev.getDeviceName(), SioDevice.getStateString(dev.getDeviceState()));
                    } else {
                        sendStatusMessage(SioDevice.getStateString(0));
                    }
                }
            } else if (s.equals("com.garrobex.serialmagic.gears.action.OPEN")) {
                gLogger.putt("Broadcast message: SM_OPEN\n");
            } else if (s.equals("com.garrobex.serialmagic.gears.action.STARTRAWSESSION")) {
                // Raw mode is set on the named active device, or on the first connected device
                // when the address is empty or unknown.
                String strAddress = "";
                if (intent.hasExtra("address")) {
                    strAddress = intent.getStringExtra("address");
                }
                if (strAddress == null) {
                    strAddress = "";
                }
                Log.d("SMG", "START RAW session");
                gLogger.putt("Broadcast message: SM_BCAST_STARTRAWSESSION [%s]\n", strAddress);
                SioDevice dev = SerialMagicGearsApp.mService.mActiveDevices.get(strAddress);
                if (dev != null) {
                    sdmHandler.setRawMode(strAddress, true);
                } else { // find active device
                    dev = isDeviceConnected();
                    if (dev != null) {
                        sdmHandler.setRawMode(dev.getDeviceAddr(), true);
                    }
                }
            } else if (s.equals("com.garrobex.serialmagic.gears.action.STOPRAWSESSION")) {
                String strAddress = "";
                if (intent.hasExtra("address")) {
                    strAddress = intent.getStringExtra("address");
                }
                if (strAddress == null) {
                    strAddress = "";
                }

                Log.d("SMG", "STOP RAW session");
                gLogger.putt("Broadcast message: SM_BCAST_STOPRAWSESSION [%s]", strAddress);
                SioDevice dev = SerialMagicGearsApp.mService.mActiveDevices.get(strAddress);
                if (dev != null) {
                    sdmHandler.setRawMode(strAddress, false);
                } else { // find active device
                    dev = isDeviceConnected();
                    if (dev != null) {
                        sdmHandler.setRawMode(dev.getDeviceAddr(), false);
                    }
                }
            } else if (s.equals("com.garrobex.serialmagic.gears.action.STATEQUERY")) {
                // A query carrying this app's own title is only logged; any other title gets a
                // STATEREPLY with a fixed app name and this instance's UUID.
                String strAppName = intent.getStringExtra("appname");
                gLogger.putt("Broadcast message: SM_BCAST_APP_STATE_QUERY from %s\n", strAppName);

                if ((strAppName != null) && strAppName.contentEquals(getResources().getString(R.string.title))) {
                    try {
                        gLogger.putt("received UUID %s\n", intent.getStringExtra("UUID"));
                        gLogger.putt("current UUID %s\n", m_UUID.toString());
                    } catch (Exception ex) {
                        gLogger.putt("SM_BCAST_APP_STATE_QUERY exception: %s\n", ex.getMessage().toString());
                    }
                } else {
                    // reply with own name + UUID
                    Intent i = new Intent("com.garrobex.serialmagic.gears.action.STATEREPLY");
                    String strRequester = "SerialMagic Gears";
                    i.putExtra("appname", strRequester);
                    i.putExtra("UUID", m_UUID.toString());
                    sendBroadcast(i);
                }
            } else if (s.equals("com.garrobex.serialmagic.gears.action.STATEREPLY")) {
                // The same title with a different UUID means another copy of this app is running,
                // so this one finishes. Another title stops the startup timer and asks whether to
                // quit that app.
                String strAppName = intent.getStringExtra("appname");
                if (strAppName != null && strAppName.contentEquals(getResources().getString(R.string.title))) {
                    String strUUID = intent.getStringExtra("UUID");
                    if (strUUID != null) {

                        UUID diffUUID = UUID.fromString(strUUID);
                        if (diffUUID.compareTo(m_UUID) != 0) {
                            gLogger.putt("Found another SMG copy with UUID: %s\n", strUUID);
                            ToastApp.toastInfo(getApplicationContext(), R.string.smg_already_running, Toast.LENGTH_LONG);
                            finish();
                        }
                    }
                } else {
                    stopOtherAppStartTimer();
                    isOtherAppPresent = true;
                    askForOtherApp(intent.getStringExtra("appname"));
                }

            } else if (s.equals("com.garrobex.serialmagic.gears.action.EXITQUERY")) {
                // An exit request from an app with a different title closes this app through Exit;
                // a request carrying its own title is ignored, so the EXITQUERY it sends from
                // askForOtherApp does not close it.
                String strAppName = intent.getStringExtra("appname");
                gLogger.putt("Broadcast message: SM_BCAST_APP_EXIT_QUERY (%s)\n", strAppName);
                if (strAppName != null) {
                    if (!strAppName.contentEquals(getResources().getString(R.string.title))) {
                        Exit();
                    }
                }
            // scan data from NFC Gears
            } else if (s.equals("com.garrobex.nfccontact.action.SCAN") && bDataFromNFCGears) {
                // Accepted only while data_from_NFCGears is on; the data is filtered like other
                // NFC data and then posted with the source "NFC".
                String strScan = intent.getStringExtra("scan");
                gLogger.putt("received NFC scan: %s\n", strScan);
                if (sdmHandler.isScanFiltered(strScan)) {
                    gLogger.putt("data filtered\n");
                    return;
                }
                doMsgPost("", "NFC", strScan);

            } else if (s.equals("com.garrobex.serialmagic.gears.action.WAIT_CONNECTION")) {
                // Starts waiting for an incoming connection; errors are shown by
                // startWaitConnection.
                Log.d("SMG", "onReceive: SM_BCAST_WAIT_CONNECTION");
                gLogger.putt("SMG onReceive: SM_BCAST_WAIT_CONNECTION\n");
                startWaitConnection();
            }
            // Action: connect/disconnect a given device.
            else if (s.equals("com.garrobex.serialmagic.gears.action.CONNECT_DISCONNECT")) {
                // The action extra must be "connect" or "disconnect", and connect passes device
                // type 0. Nothing is reported back from here.
                String strAddress = intent.getStringExtra("address");
                String strName = intent.getStringExtra("name");
                String action = intent.getStringExtra("action");

                gLogger.putt(String.format("SMG onReceive: SM_CONNECT_DISCONNECT.  address:%s name:%s action:%s\n", strAddress, strName, action));
                Log.d("SMG", "action:" + action + ", address: " + strAddress + ", name: " + strName);
                if (strAddress != null && strAddress.length() > 0) {
                    if (sdmHandler != null) {
                        if ("connect".equals(action)) {
                            sdmHandler.connect(strAddress, strName, 0);
                        } else if ("disconnect".equals(action)) {
                            sdmHandler.disconnect(strAddress);
                        }
                    }
                }
            }
            else if (s.equals("com.garrobex.serialmagickeys.action.HOTKEY")) {
                // Hot keys from the keyboard app go through the same trigger list as hardware
                // keys.
                int iHotKey = intent.getIntExtra("hotkey", 0);
                gLogger.putt("hotkey from SMK: %d\n", iHotKey);

                processHotKey(iHotKey);
            }
            else if (s.equals("com.garrobex.serialmagickeys.action.IME_BUILDIN_TRIGGER_KEY_CODE")) {
                // The synthetic key-up has no long-press flag, so it always counts as a short
                // press.
                int keyCode = intent.getIntExtra("com.garrobex.serialmagickeys.action.EVENT_BUILDIN_TRIGGER_KEY_CODE", -1);
                gLogger.putt("ACTION_BUILDIN_TRIGGER_KEY_CODE: %d\n", keyCode);
                if (keyCode > 0) {
                    onKeyUpLoc(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
                }
            }
            else if (s.equals("com.garrobex.serialmagic.gears.action.SENDDATA")) {
                // The bytes go to the named device only when it is connected; otherwise
                // sendMessage sends them to connected device 0 or to the built-in reader.
                String strAddress = "";
                if (intent.hasExtra("address")) {
                    strAddress = intent.getStringExtra("address");
                }
                if (strAddress == null) {
                    strAddress = "";
                }

                byte[] baData = intent.getByteArrayExtra("data");

                gLogger.putt("send data from application [%s]:\n", strAddress);
                gLogger.putHex(baData);

                SioDevice dev = SerialMagicGearsApp.mService.mConnectedDevices.get(strAddress);
                if (strAddress.length() > 0 && dev != null && sdmHandler != null) {
                    int iRet = sdmHandler.sendCommand(strAddress, baData);
                    if (iRet != 0) {
                        ToastApp.toastInfo(m_SMG, String.format("sendCommand error: %s", SdmError.getErrorString(iRet)), Toast.LENGTH_SHORT);
                    }
                } else {
                    sendMessage(baData);
                }

            }  else if (s.equals("com.garrobex.serialmagic.gears.action.WRITETAG")) {
                // epc is the tag ID and data the text to write, at offset, which defaults to 0.
                String strAddress = "";
                if (intent.hasExtra("address")) {
                    strAddress = intent.getStringExtra("address");
                }
                if (strAddress == null) {
                    strAddress = "";
                }

                String strTag = intent.getStringExtra("data");
                String strId = intent.getStringExtra("epc");

                int iOffset = intent.getIntExtra("offset", 0);

                if (strAddress == null) {
                    strAddress = "";
                }
                gLogger.putt("command SM_BCAST_WRITETAG [%s] %s\n", strAddress, strId);

                writeTag(strAddress, iOffset, strId, strTag);

            }  else if (s.equals("com.garrobex.serialmagic.gears.action.WRITEEPC")) {
                // When the epc extra is missing the request is logged, and nothing is written or
                // answered.
                String strAddress = "";
                if (intent.hasExtra("address")) {
                    strAddress = intent.getStringExtra("address");
                }
                if (strAddress == null) {
                    strAddress = "";
                }

                String strId = intent.getStringExtra("epc");
                String strIdLog = strId;
                if (strId == null) {
                    strIdLog = "";
                }

                gLogger.putt("command SM_BCAST_WRITEEPC [%s] %s\n", strAddress, strIdLog);

                if (strId != null) {
                    writeEPC(strAddress, strId);
                }

            }  else if (s.equals("com.garrobex.serialmagic.gears.action.READTAG")) {
                // Length defaults to 1 and offset to 0; a missing epc only produces a toast.
                String strAddress = "";
                if (intent.hasExtra("address")) {
                    strAddress = intent.getStringExtra("address");
                }
                if (strAddress == null) {
                    strAddress = "";
                }

                String strTag = intent.getStringExtra("epc");

                int iOffset = intent.getIntExtra("offset", 0);
                int iLength = intent.getIntExtra("length", 1);

                String strTagLog = strTag;
                if (strTag == null) {
                    strTagLog = "null";
                }
                gLogger.putt("command SM_BCAST_READTAG [%s] %s [offset=%d, length=%d]\n", strAddress, strTagLog, iOffset, iLength);

                if (strTag != null) {
                    readTag(strAddress, iOffset, iLength, strTag);

                } else {
                    ToastApp.toastInfo(getApplicationContext(), R.string.epc_cant_be_empty, Toast.LENGTH_LONG);
                }

            }
            else if (s.equals("com.garrobex.serialmagic.gears.action.DISCOVERING")) {
                // Passes the command to discoverCmd, which acts only on "start" and "stop".
                String strCmd = intent.getStringExtra("command");
                String strCmdLog = strCmd;
                if (strCmd == null) {
                    strCmdLog = "null";
                }
                gLogger.putt("command SM_BCAST_DISCOVERING: %s\n", strCmdLog);
                discoverCmd(strCmd);
            } else if (s.equals("com.garrobex.serialmagic.gears.action.GET_SCANNER_LIST")) {
                gLogger.putt("command SM_BCAST_GET_DEVICE_LIST\n");
                sendDeviceList();

            } else if (s.equals("com.garrobex.serialmagic.gears.action.AUTORECONNECT")) {
                // The flag defaults to false when the extra is missing, which turns automatic
                // reconnect off.
                boolean bt_auto_reconnect = intent.getBooleanExtra("autoreconnect", false);
                String strAddress = intent.getStringExtra("address");
                if (strAddress == null) {
                    strAddress = "";
                }
                gLogger.putt("command SM_BCAST_AUTORECONNECT [%s] %B\n", strAddress, bt_auto_reconnect);

                SetupReconnect(strAddress, bt_auto_reconnect);

            } else if (s.equals("com.garrobex.serialmagic.gears.action.SETCONSTANTREAD")) {
                // Applies to the named active device or the first connected one, and changes
                // neither the icon nor the stored preference.
                boolean m_bRfidConstantRead = intent.getBooleanExtra("value", false);
                String strAddress = intent.getStringExtra("address");
                if (strAddress == null) {
                    strAddress = "";
                }
                gLogger.putt("command SM_BCAST_SET_CONSTANTREAD [%s] %B\n", strAddress, m_bRfidConstantRead);

                SetupConstantRead(strAddress, m_bRfidConstantRead);
            } else if (s.equals("com.garrobex.serialmagic.gears.action.GETCONSTANTREAD")) {
                // A response is always broadcast; when no device is found it carries no address,
                // name or value. The address sent back is the requested one, possibly empty.
                String strAddress = intent.getStringExtra("address");
                if (strAddress == null) {
                    strAddress = "";
                }
                gLogger.putt("command SM_BCAST_GET_CONSTANTREAD [%s]\n", strAddress);

                Intent i = new Intent("com.garrobex.serialmagic.gears.action.GETCONSTANTREAD_RESPONSE");

                SioDevice dev;
                if (strAddress.length() == 0) {
                    dev = isDeviceConnected();
                } else {
                    dev = SerialMagicGearsApp.mService.mActiveDevices.get(strAddress);
                }
                if (dev != null) {
                    i.putExtra("address", strAddress);
                    i.putExtra("name", dev.getDeviceName());
                    i.putExtra("value", dev.getScannerParams().rfid_constant_read);
                }
                sendBroadcast(i);

            }else  if (s.equals("com.garrobex.serialmagic.gears.action.TRIGGERSCAN")) {
                // The first connected device overrides the requested address, and the request is
                // ignored when neither gives an address.
                String strAddress = intent.getStringExtra("address");
                if (strAddress == null) {
                    strAddress = "";
                }
                gLogger.putt("command SM_BCAST_TRIGGERSCAN. [%s]\n", strAddress);

                // the connected device's address takes precedence
                SioDevice dev = isDeviceConnected();
                if (dev != null) {
                    strAddress = dev.getDeviceAddr();
                }
                if (strAddress != null && strAddress.length() > 0) {
                    doSendScanCommand(strAddress);
                }
            }
            else  if (s.equals("com.garrobex.serialmagic.gears.action.HIDE")) {
                // Hides the app without closing it, as Back does while in the foreground.
                gLogger.putt("command SM_BCAST_HIDE\n");
                moveTaskToBack(true);
            }
            else if (s.equals("com.garrobex.serialmagickeys.action.IME_BROADCAST_SEND_COMMAND")) {

                // Commands from the keyboard app go to connected device 0 or to the built-in
                // reader through sendMessage.
                byte[] baData = intent.getByteArrayExtra("data");

                gLogger.putt("command SMK:\n");
                gLogger.putHex(baData);

                sendMessage(baData);
            } else if (s.equals("com.garrobex.serialmagickeys.action.LOG_CLOSED")) {
                gLogger.putt("ACTION_IME_BROADCAST_LOG_CLOSED\n");

            }
            // Other actions are not interesting
            else {
                Log.e("SMG", "Ignornig intent - not interested");
            }
        }
    }
}
