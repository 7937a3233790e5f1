/*
 * Holds app-wide constants: strings shaped as intent action and extra names, file paths under
 * external storage, option label lists, and small integer codes for line endings, progress
 * commands and registration types. The paths are computed once, when the class loads, from the
 * external storage directory. The helpers serverHost and serverUrl redirect server requests when
 * SERVER_BASE_URL is set, and return their input unchanged when it is empty. The private
 * constructor stops the class from being instantiated.
 */
package com.garrobex.serialmagic.gears;

import android.net.Uri;
import android.os.Environment;

import org.apache.http.HttpHost;

/**
 * List of constants
 */
public final class Constants {

    public static final String BCAST_INIT_DEINIT = "com.garrobex.init_deinit";

    public static final String APP_NAME = "SerialMagic Gears";

    public static String INTERNAL_FILES_PATH = "";
    /**
     * Read once at class load. replace removes every "/mnt" in the path, so "/mnt/sdcard" becomes
     * "/sdcard".
     */
    public static String SDCARD_PATH = Environment.getExternalStorageDirectory().getPath().replace("/mnt", "");
    /**
     * FOLDER_PATH and the three paths below it are built from SDCARD_PATH when the class loads.
     * Assigning SDCARD_PATH or FOLDER_PATH later therefore does not change DEVICE_DB,
     * SHARED_PREF_FILE or LOG_FULLPATH.
     */
    public static String FOLDER_PATH = SDCARD_PATH + "/" + "SMG_files";
    public static String DEVICE_DB = FOLDER_PATH + "/devices.sql";
    public static String SHARED_PREF_FILE = FOLDER_PATH + "/SMGSharedPreferences.txt";
    public static String LOG_FULLPATH = FOLDER_PATH + "/SMGearsLog.txt";

    /**
     * These extra keys are mutable statics, unlike the final action names below. Any code that
     * reassigns one changes it for every later reader.
     */
    public static String EXTRA_DEVICE_ADDRESS = "com.garrobex.serialmagic.gears.device_address";
    public static String EXTRA_DEVICE_NAME = "com.garrobex.serialmagic.gears.device_name";

    /**
     * Two namespaces appear, serialmagickeys and serialmagic.gears. A sender and a receiver must
     * use the identical string for an intent to match.
     */
    public static final String EVENT_ACCESSIBILITY_SERVICE = "com.garrobex.serialmagic.gears.key_event_from_accessibility_service";
    public static final String EVENT_BUILDIN_TRIGGER_KEY_CODE = "com.garrobex.serialmagickeys.action.EVENT_BUILDIN_TRIGGER_KEY_CODE";
    public static final String EVENT_KEY_EXTRA = "com.garrobex.serialmagickeys.action.EVENT_KEY_EXTRA";
    public static final String ACTION_BUILDIN_TRIGGER_KEY_CODE = "com.garrobex.serialmagickeys.action.IME_BUILDIN_TRIGGER_KEY_CODE";

    public static final String MSG_CONNECTION_STAGE_EVENT = "smg_connection_stage";
    public static final int MSG_CONNECTION_STAGE = 147;

    public static final String SDM_CALLBACK_EVENT = "sdm_callbacks";
    public static final String SDM_DATA_EVENT = "sdm_data_from_service";
    public static final String SDM_CONNECTION_EVENT = "sdm_connection_status_from_service";

    /**
     * Broadcast action names. Several come as a request and a _RESPONSE name sharing a stem, such
     * as READTAG and READTAG_RESPONSE.
     */
    public static final String SM_BCAST_READ_USERDATA = "com.garrobex.serialmagic.gears.action.READ_USERDATA";
    public static final String SM_BCAST_NFC_SCAN = "com.garrobex.nfccontact.action.SCAN";
    public static final String SM_BCAST_SMK_HOTKEY = "com.garrobex.serialmagickeys.action.HOTKEY";
    public static final String SM_BCAST_APP_STATE_QUERY = "com.garrobex.serialmagic.gears.action.STATEQUERY";
    public static final String SM_BCAST_APP_EXIT_QUERY = "com.garrobex.serialmagic.gears.action.EXITQUERY";
    public static final String SM_BCAST_DISCOVERING = "com.garrobex.serialmagic.gears.action.DISCOVERING";
    public static final String SM_BCAST_APP_STATE_REPLY = "com.garrobex.serialmagic.gears.action.STATEREPLY";
    public static final String SM_BCAST_AUTORECONNECT = "com.garrobex.serialmagic.gears.action.AUTORECONNECT";
    public static final String SM_BCAST_STARTRAWSESSION = "com.garrobex.serialmagic.gears.action.STARTRAWSESSION";
    public static final String SM_BCAST_STOPRAWSESSION = "com.garrobex.serialmagic.gears.action.STOPRAWSESSION";
    public static final String SM_BCAST_GET_CONSTANTREAD = "com.garrobex.serialmagic.gears.action.GETCONSTANTREAD";
    public static final String SM_BCAST_GET_CONSTANTREAD_RESPONSE = "com.garrobex.serialmagic.gears.action.GETCONSTANTREAD_RESPONSE";
    public static final String SM_BCAST_SET_CONSTANTREAD = "com.garrobex.serialmagic.gears.action.SETCONSTANTREAD";
    public static final String SM_BCAST_READTAG = "com.garrobex.serialmagic.gears.action.READTAG";
    public static final String SM_BCAST_READTAG_RESPONSE = "com.garrobex.serialmagic.gears.action.READTAG_RESPONSE";
    public static final String SM_BCAST_WRITETAG = "com.garrobex.serialmagic.gears.action.WRITETAG";
    public static final String SM_BCAST_WRITETAG_RESPONSE = "com.garrobex.serialmagic.gears.action.WRITETAG_RESPONSE";
    public static final String SM_BCAST_WRITEEPC = "com.garrobex.serialmagic.gears.action.WRITEEPC";
    public static final String SM_BCAST_WRITEEPC_RESPONSE = "com.garrobex.serialmagic.gears.action.WRITEEPC_RESPONSE";

    public static final String SM_BCAST_HIDE = "com.garrobex.serialmagic.gears.action.HIDE";
    public static final String SM_BCAST_WAIT_CONNECTION = "com.garrobex.serialmagic.gears.action.WAIT_CONNECTION";
    public static final String SM_BCAST_SEND_DATA = "com.garrobex.serialmagic.gears.action.SENDDATA";
    public static final String SM_BCAST_FOCUS = "com.garrobex.serialmagic.gears.action.FOCUS";
    public static final String SM_BCAST_TRIGGER_SCAN = "com.garrobex.serialmagic.gears.action.TRIGGERSCAN";
    public static final String SM_CONNECT_DISCONNECT = "com.garrobex.serialmagic.gears.action.CONNECT_DISCONNECT";
    public static final String SM_OPEN = "com.garrobex.serialmagic.gears.action.OPEN";

    public static final String ACTION_IME_BROADCAST_SETTINGS = "com.garrobex.serialmagickeys.action.SETTINGS";
    public static final String ACTION_IME_BROADCAST_STARTED = "com.garrobex.serialmagickeys.action.IME_BROADCAST_STARTED";
    public static final String ACTION_IME_BROADCAST_STOPPED = "com.garrobex.serialmagickeys.action.IME_BROADCAST_STOPPED";
    public static final String ACTION_IME_BROADCAST_SEND_KEY = "com.garrobex.serialmagickeys.action.IME_BROADCAST_SEND_KEY";
    public static final String ACTION_IME_BROADCAST_SEND_STRING = "com.garrobex.serialmagickeys.action.IME_BROADCAST_SEND_STRING";
    public static final String ACTION_IME_BROADCAST_SEND_COMMAND = "com.garrobex.serialmagickeys.action.IME_BROADCAST_SEND_COMMAND";
    public static final String ACTION_IME_BROADCAST_CAMERA = "com.garrobex.serialmagickeys.action.IME_BROADCAST_CAMERA";
    public static final String ACTION_IME_BROADCAST_TOGGLE_KEYBOARD = "com.garrobex.serialmagickeys.action.IME_BROADCAST_TOGGLE_KEYBOARD";
    public static final String ACTION_IME_BROADCAST_START_LOG = "com.garrobex.serialmagickeys.action.START_LOG";
    public static final String ACTION_IME_BROADCAST_CLOSE_LOG = "com.garrobex.serialmagickeys.action.CLOSE_LOG";
    public static final String ACTION_IME_BROADCAST_LOG_CLOSED = "com.garrobex.serialmagickeys.action.LOG_CLOSED";


    public static final String SM_RECEIVE_BCAST_SCAN_DATA = "com.garrobex.serialmagic.gears.action.SCAN";
    public static final String SM_RECEIVE_BCAST_RAWDATA = "com.garrobex.serialmagic.gears.action.RAWDATA";
    public static final String SM_RECEIVE_BCAST_SCANNER_DEVICE_FOUND = "com.garrobex.serialmagic.gears.action.SCANNER_DEVICE_FOUND";
    public static final String SM_SEND_BCAST_SCANNER_STATE_STATUS_QUERY = "com.garrobex.serialmagic.gears.action.SCANNER_STATE_QUERY";
    public static final String SM_RECEIVE_BCAST_SCANNER_STATE_STATUS_LISTENER = "com.garrobex.serialmagic.gears.action.STATE_STATUS_LISTENER";
    public static final String SM_RECEIVE_BCAST_SCANNER_STATE_STATUS_REPLY = "com.garrobex.serialmagic.gears.action.STATE_STATUS_REPLY";

    public static final String SM_GET_BT_PAIRED_DEVICES = "com.garrobex.serialmagic.gears.action.BT_GET_PAIRED";
    public static final String SM_GET_BT_START_DISCOVERY = "com.garrobex.serialmagic.gears.action.BT_START_DISCOVERY";
    public static final String SM_GET_BT_STOP_DISCOVERY = "com.garrobex.serialmagic.gears.action.BT_STOP_DISCOVERY";
    public static final String SM_SEND_BCAST_GET_SCANNER_LIST = "com.garrobex.serialmagic.gears.action.GET_SCANNER_LIST";

    public static final String BT_MESSAGE_DATA = "com.garrobex.serialmagic.gears.bt_message_data";
    public static final String BTRC_MESSAGE_DATA = "com.garrobex.serialmagic.gears.btrc_message_data";
    public static final String ASK_FOR_OTHER_APP = "com.garrobex.serialmagic.gears.ask_for_other_app";

    public static final String PARAM_READ_USERDATA_STARTSTOP = "start";
    public static final String PARAM_READ_USERDATA_RESULT_STATUS = "result_status";
    public static final String PARAM_READ_USERDATA_RESULT_VALUE = "result_value";

    public static final String ISL_XML_RPC = "https://cloud-in-hand.com/upload_scanlist.php";
    public static final String ISL_DOMAIN = "cloud-in-hand.com";

    /**
     * Empty, so every server request goes to the host its class names. When set, e.g. to
     * "http://127.0.0.1:8080", it replaces the scheme, host and port of each of them: the CIH
     * account check, the uploads, device validation, register via web and the connect-barcode page.
     */
    public static String SERVER_BASE_URL = "";

    /** The host a request goes to: the given one, or SERVER_BASE_URL's when that is set. */
    public static HttpHost serverHost(HttpHost host) {
        // With an empty base the given host passes through untouched, so every request keeps its
        // own host.
        if (SERVER_BASE_URL.isEmpty())
            return host;
        // Only the scheme, host and port are taken, so a path in SERVER_BASE_URL is dropped here,
        // though serverUrl keeps it. Uri.getPort gives -1 when no port is written, and HttpHost
        // treats -1 as the scheme's default port.
        Uri uri = Uri.parse(SERVER_BASE_URL);
        return new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
    }

    /** The page URL with its scheme, host and port taken from SERVER_BASE_URL when that is set. */
    public static String serverUrl(String url) {
        return SERVER_BASE_URL.isEmpty() ? url : url.replaceFirst("^[a-z]+://[^/]+", SERVER_BASE_URL);
    }

    /**
     * Option label lists. The arrays are final, but any caller can still reassign their elements.
     */
    public static final String[] DATA_POSTING_FORMAT_LIST = new String[]{"OFF", "HEX", "ASCII", "DEC", "DEC BYTEWISE", "Gen-Probe1", "RFID Journal 2013"};
    public static final String[] TAG_TYPE_LIST = new String[]{"EPC", "TID"};
    public static final String[] DATA_DELIMITER = new String[]{"OFF", "space", "comma", "dot"};
    public static final String[] USERDATA_SIZE_LIST = new String[]{"64", "112", "128", "256", "512", "1K", "2K", "4K", "8K"};

    /**
     * CR and LF are packed into one int with CR in the high byte: 13 * 256 + 10 = 3338, which is
     * 0x0D0A.
     */
    public static final int ACTION_BYTE_CRLF = 3338;
    public static final int ACTION_BYTE_CR = 13;
    public static final int ACTION_BYTE_LF = 10;


    /**
     * Distinct small codes. Callers compare them by value, so they must stay unique.
     */
    public static final int CMD_PROGRESS_SHOW = 0;
    public static final int CMD_PROGRESS_UPDATE = 1;
    public static final int CMD_PROGRESS_HIDE = 2;

    /**
     * Registration types run from 0 to 2. REGTYPE_NOTREGISTERED is 0, so an int field left at
     * Java's default reads as not registered.
     */
    public static final int REGTYPE_NOTREGISTERED = 0;
    public static final int REGTYPE_COMMON = 1;
    public static final int REGTYPE_POWER = 2;

    /**
     * Package-private holder. Its two names are non-final statics, so only classes in this package
     * can read them, and any of those classes can reassign them.
     */
    static class ACTION {
        public static String STARTFOREGROUND_ACTION = "STARTFOREGROUND_ACTION";
        public static String STOPFOREGROUND_ACTION = "STOPFOREGROUND_ACTION";
    }

    /**
     * An input method id in package/class form. EnableKeyboardActivity compares it exactly,
     * case-sensitively, with InputMethodInfo.getId() of the default input method. Its isSMKActive
     * instead matches only the class part, ignoring case, against getServiceName().
     */
    public static final String SMK_PACKAGE = "com.garrobex.serialmagic.gears/com.garrobex.serialmagickeys.SoftKeyboard";


    public static int MD5_COMMON[] = new int[]{0x00000000, 0x00000000, 0x00000000, 0x00000000};
    public static int MD5_POWER[] = new int[]{0x00000000, 0x00000000, 0x00000000, 0x00000000};

    private Constants() {
        //no instance
    }
}
