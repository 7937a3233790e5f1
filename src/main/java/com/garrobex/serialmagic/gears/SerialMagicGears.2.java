package com.garrobex.serialmagic.gears;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.garrobex.loggerlib.Logger;
import com.garrobex.scanners.ScannerHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmError;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.devicemanager.iSdmHandler;
import com.garrobex.serialmagic.gears.utils.ToastApp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class SerialMagicGears extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener, KeyEventInterceptService.AccessibilityServiceCallbacks,
        CheckPermissions.iCheckPermission,
        MoveFiles.iMoveFiles
{
    /**
     * The constructor publishes the newest instance here. Code that reads it gets whichever
     * activity was created last, even after that activity is destroyed.
     */
    public static SerialMagicGears m_SMG = null;

    private BluetoothAdapter m_BtAdapter = null;
    public iSdmHandler sdmHandler = null;

    SerialMagicGearsApp app;
    Logger gLogger;
    Bundle savedInstanceStateLocal;

    TextView m_txtWaitConnection = null;
    RelativeLayout m_llConnectionTime = null;

    Boolean expectedBtDisconnect = false;

    String m_strIslLogin = "";
    String m_strIslPass = "";
    String m_strScannerSN = "Unknown";
    String m_strScannerFW = "";
    String m_strScannerToken = "";
    String m_strNfcFormat = "";
    Boolean m_bValidDevice = false;
    Boolean isl_upload_pending = false;
    Boolean first_scan_after_setup_grid = true;
    Boolean send_bcast_scans = true;
    Boolean m_bManualConnect = false;
    Boolean m_bExit = false;
    public Boolean logging_on = true;
    Boolean m_bRfidConstantRead = false;
    Boolean m_bBeep = true;
    Boolean m_bVolumeDownPressed = false;
    Boolean check_for_NFC = true;
    Boolean m_bIsActive = false;

    boolean bTrigger2Hex = false;
    boolean bTrigger3Hex = false;
    boolean bTrigger4Hex = false;
    private boolean install_shortcut = true;
    private boolean m_bPrefix0 = false;
    private boolean m_bInternetLicense = false;
    private boolean m_bShowWizard = true;
    private boolean m_bShowWizardFirst = true;
    private boolean bRreleaseResource = false;
    private boolean waitingForBluetooth = false;

    long logging_size = 0L;
    long m_lConnectionTimeMins = 0; //in mins

    private GridMagic m_Grid = null;
    int m_iFilterSeeAsNew = 0;
    int m_iScanningTime = 4;
    int m_iIntervalTime = 4;
    int m_iPower = 30;
    String col1_name = "Scan";
    String strTriggerCam = "";
    String strTriggerCMode = "";
    String strTriggerScan1 = "";
    String strTriggerScan2 = "";
    String strTriggerScanType1 = "";
    String strTriggerScanType2 = "";


    String strTrigger2 = "";
    String strTrigger3 = "";
    String strTrigger4 = "";
    String strCommand1 = "";
    String strCommand2 = "";
    String strCommand3 = "";


    String m_strLastConnectedAddr  = "";
    String m_strLastBlueSnapAddr  = "";
    String m_strLauncherApp = "";
    int iCmdNum = 0;
    Boolean connect_on_launch = false;
    Boolean bt_minimize_on_launch = false;
    Boolean launch_on_reboot = true;
    Boolean save_scan = false;
    Boolean m_bShowSplash = true;
    boolean startup_launch  = false;

    boolean bDataFromNFCGears = true;

    int currentScanIndexRow = 0;
    int scannerScanIndexHelp = 0;
    Calendar Cal;

    Button btnReconnect = null;

    ImageView imgConstant = null;


    MaterialAlertDialogBuilder alertDlg = null;

    Menu mgMenu = null;
    PopupWindow m_ConfigurePopup = null;
    int m_iCountCheckDevValid = 0;
    long CurrentDay = 0;

    ArrayList<String> notify_list = new ArrayList<>();
    public FloatingActionButton recconectBtn = null;
    long mLastAutoSendLogTime = 0;
    int iStatusDataStreamState = -1;

    HashMap<String, String> triggerKeyMap;
    boolean bInit = false;
    boolean bInitOtherApp = false;
    private KeyReceiverR1102 keyReceiverR1102 = null;

    boolean bFirstonSatrt = false;
    boolean bShowConstantModeIcon = false;
    boolean bDoWhilePressed = false;

    TimerTask taskOtherAppStart = null;
    Timer timerOtherAppStart = null;
    boolean isOtherAppPresent = false;
    SMGBroadcastReceiver broadcastreceiver = null;

    public SerialMagicGears() {
        m_SMG = this;
    }

    @Override
    public boolean onAccessibilityServiceKeyDown(KeyEvent event) {
        // Key events forwarded by the accessibility service are handled only while this activity
        // is not active. While it is active, the activity's own key callbacks already get the
        // events, and handling them here as well would process each key twice.
        if (!m_bIsActive)
        {
            gLogger.putt("onAccessibilityServiceKeyDown\n");
            return onKeyDown(event);
        }
        return false;
    }

    @Override
    public boolean onAccessibilityServiceKeyUp(KeyEvent event) {
        if (!m_bIsActive)
        {
            gLogger.putt("onAccessibilityServiceKeyUp\n");
            // -100 is passed as the key code argument to show that the event came from the
            // accessibility service and not from the activity.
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
     * The timer repeats every 200 ms, but the task cancels itself on its first run. In effect it
     * is a single call to initOtherApp 200 ms after start, on the UI thread.
     */
    protected void startOtherAppStartTimer()
    {
        ScannerHandler.gLogger.putt("SMG.strtOtherAppStartTimer.\n");

        taskOtherAppStart = new TimerTask() {
            @Override
            public void run()
            {
                ScannerHandler.gLogger.putt("SMG.startOtherAppStartTimer.run()\n");
                // The task cancels itself before doing any work, so a slow run cannot be followed
                // by further fixed-rate executions.
                stopOtherAppStartTimer();
                // The flag is checked and set from the timer thread. Only the first firing after
                // the flag is cleared starts initOtherApp.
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

    protected void stopOtherAppStartTimer()
    {
        // Can safely be called more than once, including from inside the timer's own task. Both
        // fields are nulled so that a later start creates new objects.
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
     * Never returns null. A missing map or a missing key both give "", so callers can compare the
     * result without a null check.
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
     * The message codes here are the ones the device service posts. The IDs are given in each
     * case's comment or log text.
     */
    public final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch ( msg.what )
            {

                case 14: // refresh connection time
                    setConnectionTime(m_lConnectionTimeMins);
                    break;
                case 119:
                    gLogger.putt( "Handler.HandleMessage: MSG_GET_TOKEN_RESP\n");
                    Bundle bundleToken= msg.getData();
                    final String BluetoothAddr = bundleToken.getString("address");
                    // For the token, FW and SN replies, msg.obj must be a String. Any other type
                    // makes the cast throw on the UI thread.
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

                case 113: /* handle connection status change messages */
                {
                    int iConnectionStatus = msg.arg1;

                    Bundle bundle = msg.getData();
                    final String Address = bundle.getString("address");

                    gLogger.putt( "Handler.HandleMessage:MSG_CONNECTION_STATUS[%s] status= %s \n", Address,  SioDevice.getStateString(iConnectionStatus));

                    // The device is looked up in mActiveDevices, not mConnectedDevices, because a
                    // device that failed or stopped may no longer count as connected but still
                    // needs a status update.
                    final SioDevice oSioDevice =  app.mService.mActiveDevices.get(Address);
                    CheckShowButonnReconnect();
                    showConstantModeIcon();

                    updateActionBarStatus();
                    updateReconnectButtonStatus();

                    // If no device is connected, the connection-time bar turns yellow. It turns
                    // green only when the first device connects.
                    if(app.mService.mConnectedDevices.size() == 0)
                    {
                        m_llConnectionTime.setBackgroundColor(Color.YELLOW);
                    }

                    if (oSioDevice != null) {
                        String Name = oSioDevice.getDeviceName();
                        if (Name == null || Name.length()==0)
                        {
                            Name = Address;
                            gLogger.putt( "Handler.HandleMessage:MSG_CONNECTION_STATUS[%s] Null name \n", Address);
                        }
                        sendStatusMessage(Address, Name, SioDevice.getStateString(iConnectionStatus));
                        switch (iConnectionStatus) {
                            case 3: // CONNECTED
                            {
                                doNotification(iConnectionStatus);
                                m_bValidDevice = false;
                                m_txtWaitConnection.setVisibility(View.GONE);
                                // Green is set only when the count is exactly 1, so a second
                                // device connecting does not repaint the bar.
                                if(app.mService.mConnectedDevices.size() == 1)
                                {
                                    m_llConnectionTime.setBackgroundColor(Color.GREEN);
                                }

                                {
                                    // For a connected device, the stored serial number is replaced
                                    // by the MAC address with its colons removed. For example,
                                    // "00:11:22:AA:BB:CC" becomes "001122AABBCC". A later SN reply
                                    // can overwrite it.
                                    m_strScannerSN = Address.replace(":", "");
                                }
                                boolean bGenuine = sdmHandler.isGenuine(Address, Name, oSioDevice.getDeviceType());
                                // Only devices that are not genuine are checked online, and only
                                // when an internet license is enabled. Even then, the daily rate
                                // limit below applies.
                                if (m_bInternetLicense && !bGenuine) {
                                    if (isNeedCheckDeviceValidation(Address))
                                        doCheckDeviceValidation(Address, Name);
                                }

                                gLogger.putt( "Connected device name:%s [blename:%s]\n", Name, oSioDevice.getBleName());
                                m_strLastConnectedAddr = Address;  //save as current connected
                                // When the activity was started with the "launcher" extra, it
                                // sends itself to the background after connecting and broadcasts
                                // FOCUS so the launching side can take over.
                                String strLauncher = getIntent().getStringExtra("launcher");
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
                    if ( iConnectionStatus == 2 && iConnectionStatus == 5)
                    {
                        invalidateOptionsMenu();
                    }

                }
                break;
                case 112: // data read from a connected device
                {
                    gLogger.putt( "Handler.HandleMessage: MESSAGE_READ\n");
                    Log.d("SMG.Main", "SCAN" );
                    Bundle bundleAA = msg.getData();
                    String Address = bundleAA.getString("address");
                    byte[] data = bundleAA.getByteArray("data");

                    // Serial data is accepted only from addresses in the connected set. Late
                    // packets from a device that has already disconnected are dropped here.
                    final SioDevice oSioDevice = app.mService.mConnectedDevices.get(Address);
                    if (oSioDevice == null) {
                        gLogger.putt( "Bad address\n");
                        break;
                    }
                    // The bytes are decoded with the platform default charset.
                    String s = new String(data);
                    doMsgRead(Address, s);
                }
                break;
                case 173: // built-in scanner data
                {
                    Bundle b = msg.getData();
                    String Address = b.getString("address");
                    byte[] data = b.getByteArray("data");
                    // Built-in scanner data is read from msg.obj as a String. The "data" byte
                    // array in the bundle is read but not used.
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
                    // arg1 == 1 means the device is valid. The message text is then checked to
                    // decide whether to ask the user to approve the device.
                    m_bValidDevice = (msg.arg1 == 1);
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

                    SioDevice oDev = app.mService.mConnectedDevices.get(strAddr);
                    // A connect request for a device that is already connected acts as a toggle
                    // and disconnects it.
                    if (oDev != null) //already connected so disconnect
                    {
                        connectDisconnect(strAddr, 0);
                        break;
                    }
                    if (sdmHandler != null) {
                        int iRet = sdmHandler.connect( strAddr, strDeviceName, iDevType);
                        // A nonzero return from connect is an SdmError code and is shown to the
                        // user as an error.
                        if (iRet != 0) {
                            showAlertError("Connection", SdmError.getErrorString(iRet));
                        }
                    }
                }
                break;

                case 3312: // debug output
                    debug((String) msg.obj);
                    break;

                case 3313: // debug output
                    debug((String) msg.obj);
                    break;

            }
        }

        // Rate-limits the online device check so that reconnects do not trigger a validation on
        // every connection. Each call counts as one attempt, so calling it without acting on the
        // result still uses up a slot.
        private boolean isNeedCheckDeviceValidation(String m_strAddress)
        {
            boolean bRet = false;
            Cal = Calendar.getInstance();
            // Whole days since the Unix epoch, in UTC. For example, 172800000 ms divided by
            // 86400000 gives day 2. The cast to int holds for millions of years.
            int loc_CyrrentDay = (int) (Cal.getTimeInMillis() / 86400000); /* 1 day */
            // The first call ever sees CurrentDay as 0, so the counter is reset on the first
            // check. A new calendar day restarts the daily count.
            if(loc_CyrrentDay != CurrentDay) {
                m_iCountCheckDevValid = 0;
                CurrentDay = loc_CyrrentDay;
            }
            CurrentDay = loc_CyrrentDay;
            // The count is per activity instance and per day, not per address. m_strAddress is
            // never read, so every device shares one counter.
            m_iCountCheckDevValid++;
            // Calls 1 to 3 of a day always validate. After that, only every tenth call does: calls
            // 13, 23, 33 and so on, because (13 - 4) % 10 == 9.
            if(m_iCountCheckDevValid < 4)
                bRet = true;
            else if ((m_iCountCheckDevValid - 4) % 10 == 9)
                bRet = true;

            return bRet;
        }

    };

    /**
     * Other components send messages to this Messenger, so they are handled on the main thread by
     * the handler above.
     */
    final Messenger mMessenger = new Messenger(handler);

    private Runnable returnRes =  new Runnable()
    	{
    		public void run()
    		{
    		}
    	};

    TimerTask taskShowSingleRead = null;
    Timer timerShowSingleRead = null;


    TimerTask taskCustomKeyLongPress = null;
    Timer timerCustomKeyLongPress = null;


    int cntKeyLong = 0;
    boolean bShortPressBuiltIn = true;
    int iWrongDeviceIDdialog = 0;

}
