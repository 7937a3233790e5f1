package com.garrobex.serialmagic.gears;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.view.Menu;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.garrobex.loggerlib.Logger;
import com.garrobex.serialdevicemanager.devicemanager.iSdmHandler;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * The Class SerialMagicGears.
 */

public class SerialMagicGears extends BaseActivity
		implements NavigationView.OnNavigationItemSelectedListener,KeyEventInterceptService.AccessibilityServiceCallbacks,CheckPermissions.iCheckPermission,MoveFiles.iMoveFiles {

	/** A built-in key: its type and key code. */
	class BuiltInKeyCode {
		/**
		 * Both fields start at 0, so a new entry reads as type 0, key code 0 until it is assigned.
		 */
		int bi_type = 0;
		int bi_keyCode = 0;
	}

	// Debugging
	private static final String TAG = "SMG.Main";
	/**
	 * Compile-time constant: when false, code guarded by it can be dropped by the compiler.
	 */
	private static final boolean D = true;

	/**
	 * Compile-time constant; the value here is fixed at build time and cannot change at run time.
	 */
	public static final boolean AMAZON_BUILD=false;

	// Connect modes
	private static final int CONNECT_MODE_NORMAL = 0;
	/**
	 * Connect modes share a numeric range only with each other; compare them against the
	 * CONNECT_MODE_ constants, never against request or message codes.
	 */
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
	 * Message codes 14 to 17 continue the MESSAGE_ series. MESSAGE_DEVICE_VALIDATION is 15, the
	 * same as REQUEST_SETTING_TRIGGER, so a switch must not mix message codes with request codes.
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
	 * Request codes are matched by value in result handling. 15 is also used by
	 * MESSAGE_DEVICE_VALIDATION, which is harmless only while the two are kept in separate
	 * switches.
	 */
	public static final int REQUEST_SETTING_TRIGGER = 15;

	/**
	 * Request codes 18 to 21 are allocated downward from splash; a new code must not reuse any
	 * value already taken among the REQUEST_ constants.
	 */
	public static final int REQUEST_SPLASH = 21;
	public static final int REQUEST_WIZARD = 20;
	public static final int REQUEST_WRITE_USERDATA = 19;
	public static final int REQUEST_WRITE_TAG = 18;

	/**
	 * Dialog ids 40, 42 and 43 sit apart from the request codes; a new dialog id must stay unique
	 * within the DIALOG_ set.
	 */
	public static final int REQUEST_BARCODE_SCAN = 27;
	static final int DIALOG_NAG_SCREEN = 40;
	static final int DIALOG_PROGRESS_WAIT_TAG = 42;
	static final int DIALOG_PROGRESS_WRITE_TAG = 43;

	/**
	 * Kept far from the other dialog ids so it cannot collide with them.
	 */
	static final int DIALOG_RECONNECT_BT = 7000;

	/**
	 * Message types 3312 to 3314 form their own block, distinct from the small MESSAGE_ codes, so
	 * both kinds can go through the same handler without ambiguity.
	 */
	static final int MSG_TYPE_DIALOG_RECONNECT_BT = 3314;

	/** The Constant MSG_TYPE_DATA. */
	static final int MSG_TYPE_DATA = 3313;
	
	/** The Constant MSG_TYPE_DEBUG. */
	static final int MSG_TYPE_DEBUG = 3312 ;
	
	// Intent request codes

	/** The Constant REQUEST_SELECT_DEVICE. */

	public static final int REQUEST_SELECT_DEVICE = 1;

	

	/**
	 * Request codes 1 to 27 are spread across this class; before adding one, check every REQUEST_
	 * constant, public or private, for the value.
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
	
	/**
	 * 14 is also MESSAGE_UPDATE_CONNECTION_TIME; this is safe only because request codes and
	 * message codes are handled in different places.
	 */
	public static final int REQUEST_SHOW_SPLASH = 14;

	public static final int REQUEST_SET_COMMON_DEVICE_SETTINGS = 26;

	private static final int REQUEST_RVW = 12;

	private static final int REQUEST_SETUP_BLUESNAP = 17;

    /**
     * 22 follows REQUEST_SPLASH at 21; 23 to 25 are unused in this class.
     */
    public static final int REQUEST_MINIMIZE_ON_LAUNCH = 22;

    private static final int REQUEST_ENABLE_BT = 2;


    /** The Member object for Bluetooth adapter*/
	private BluetoothAdapter m_BtAdapter ;

	/**
	 * Reason codes form their own small range, and 1 and 2 overlap request codes, so they must
	 * only be compared against other REASON_ values.
	 */
	private static final int REASON_CONNECT = 1;

	public static final int REASON_MAKE_BARCODE = 2;

	/**
	 * 11, 4 and 6 complete the low request-code range with codes 1, 2, 5, 7, 8, 9, 10 and 12; 3
	 * and 13 are unused here.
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

	TextView m_txtWaitConnection=null;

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

	/**
	 * These stay null until a dialog is built; check them for null before use.
	 */
	MaterialAlertDialogBuilder builder = null;
	MaterialAlertDialogBuilder warningDialog = null;
	androidx.appcompat.app.AlertDialog warningDialogAd = null;
	Dialog nagDialog = null;
	
	/** The expectedbt disconnect. */
	Boolean expectedBtDisconnect;

	/**  The disconnection request flags */
	private boolean bRreleaseResource = false;

	/**  The waiting for bluetooth enable request flags */
	private boolean waitingForBluetooth = false;

	private boolean install_shortcut;
	private boolean m_bPrefix0;
	private boolean m_bInternetLicense;
	private boolean m_bShowWizard;
	private boolean m_bShowWizardFirst;

	/**  ISL Options */
	String m_strIslLogin;
	
	/** The m_k isl pass. */
	String m_strIslPass;
	
	/**  Scanner Information. */
	String m_strScannerSN;

	String m_strScannerFW;
	
	/** The m_k scanner token. */
	String m_strScannerToken;
	
	/** The m_k nfc format. */
	String m_strNfcFormat;
	
	/**  Set to verified. */
	Boolean m_bValidDevice;
	
	/** The m_k count check dev valid. */
	int m_iCountCheckDevValid;
	
	/** The isl upload pending flag. */
	Boolean isl_upload_pending;
	
	/** The first_scan_after_setup_grid. */
	Boolean first_scan_after_setup_grid;
	
	/** The send broadcast scans flag. */
	Boolean send_bcast_scans;
	
	/** The manual connect flag. */
	Boolean m_bManualConnect;
	
	/** The m_k exit. */
	Boolean m_bExit;
	
	/**  Logging Options. */
	public Boolean logging_on;

	/**  Logging Size. */
	long logging_size;

	/** The connection time in minutes. */
	long m_lConnectionTimeMins;
	
	/** The m_i filter see as new. */
	int m_iFilterSeeAsNew;
	
	/** The m_b rfid constant read. */
	Boolean m_bRfidConstantRead;
	
	/** The m_b beep. */
	Boolean m_bBeep;

	/**
	 * A boxed Boolean, so it is null until assigned, and unboxing it before then throws.
	 */
	Boolean m_bVolumeDownPressed;
	
	/** The m_i scanning time. */
	int m_iScanningTime;
	
	/** The m_i interval time. */
	int m_iIntervalTime;

	/** The m_i power. */
	int m_iPower;
	
	/** The check_for_NFC. */
	Boolean check_for_NFC;

	String col1_name;

	// Trigger settings
	String strTriggerCam;
	String strTriggerCMode;
	String strTriggerScan1;
	String strTriggerScan2;
	String strTriggerScanType1;
	String strTriggerScanType2;
	String strTrigger2;
	String strTrigger3;
	String strTrigger4;
	boolean bTrigger2Hex;
	boolean bTrigger3Hex;
	boolean bTrigger4Hex;
	String strCommand1;
	String strCommand2;
	String strCommand3;
	int iCmdNum;

	String m_strLastConnectedAddr;
	String m_strLastBlueSnapAddr;
	String m_strLauncherApp;

	/** The m_ configure popup.
	 * The popup that appears when the configuration button in the
	 * main window of the activity is clicked.
	**/
	PopupWindow m_ConfigurePopup = null;
	
	/** The m_ grid. */
	private GridMagic m_Grid;
	
	/** The connect_on_launch. */
	Boolean connect_on_launch;
	
	/** The bt_minimize_on_launch. */
	Boolean bt_minimize_on_launch;
	
	/** The launch_on_reboot. */
	Boolean launch_on_reboot;
	
	/** The save_scan. */
	Boolean save_scan; 	
	
	Boolean m_bShowSplash; 	
	
	/** The start up launch. */
	boolean startup_launch;
	
	/** The Constant BTRC. */
	public static final String OPTION_BTRC = "com.garrobex.serialmagic.gears.btrc";
	
	public static final String OPTION_START_BYTE = "com.garrobex.serialmagic.gears.start_byte";
	public static final String OPTION_ACTION_BYTE = "com.garrobex.serialmagic.gears.action_byte";
	public static final String OPTION_PACKET_MODE = "com.garrobex.serialmagic.gears.packet_mode";

	boolean bDataFromNFCGears;
	int currentScanIndexRow;
	int scannerScanIndexHelp;

	/**
	 * Fixed upper bound of 10 scans.
	 */
	private static final int SCANS_LIMIT = 10;

	//** Registration screen
	Button btnReconnect;

	ImageView imgConstant;

	MaterialAlertDialogBuilder alertDlg;

	Menu mgMenu;

	// Application object (singleton)
	SerialMagicGearsApp app;

	/** Whether the activity is active. */
	Boolean m_bIsActive;

	/**
	 * Null until allocated; entries are BuiltInKeyCode pairs.
	 */
	public BuiltInKeyCode[] BuiltInMass;
	Calendar Cal;
	ProgressDialog ProgressConnBT;
	AlertDialog alertDialog;
	boolean bDeviceListActivity;
	boolean bMakeBarcodeStart;
	Logger gLogger;
	Handler handler_reconnect;
	NavigationView navigationView;
	Bundle savedInstanceStateLocal;
	Toolbar toolbar;

	DrawerLayout drawer;
	private Runnable returnRes;
	CheckPermissions mCheckPermissions;

	long CurrentDay;
	ArrayList<String> notify_list;
	public FloatingActionButton recconectBtn;
	long mLastAutoSendLogTime;
	int iStatusDataStreamState;
	boolean bInit;
	boolean bInitOtherApp;
	private KeyReceiverR1102 keyReceiverR1102;
	boolean bFirstonSatrt;
	boolean bShowConstantModeIcon;
	boolean bDoWhilePressed;
	TimerTask taskOtherAppStart;
	Timer timerOtherAppStart;
	boolean isOtherAppPresent;
	SMGBroadcastReceiver broadcastreceiver;
	/**
	 * Final, so it must be assigned in every constructor before use.
	 */
	public final Handler handler;
	/**
	 * Final, assigned once. A Messenger built on the handler routes messages through it.
	 */
	final Messenger mMessenger;
	TimerTask taskShowSingleRead;
	Timer timerShowSingleRead;
	int cntKeyLong;
	TimerTask taskCustomKeyLongPress;
	Timer timerCustomKeyLongPress;
	int iWrongDeviceIDdialog;

	boolean bShortPressBuiltIn;
	HashMap<String,String> triggerKeyMap;
	PackageManager manager;

	/**
	 * Static references outlive any single activity instance, so they keep the last assigned
	 * activity and context reachable until they are reset.
	 */
	public static SerialMagicGears m_SMG = null;
	public static Context mContext = null;
	public static boolean bNFCPresent = false;

}
