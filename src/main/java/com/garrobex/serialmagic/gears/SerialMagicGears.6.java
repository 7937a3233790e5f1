package com.garrobex.serialmagic.gears;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.garrobex.loggerlib.Logger;
import com.garrobex.scanners.ScannerHandler;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.devicemanager.iSdmHandler;
import com.garrobex.serialdevicemanager.utilssio.UtilsSDM;
import com.garrobex.serialmagic.gears.utils.Convert;
import com.garrobex.serialmagic.gears.utils.ToastApp;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SerialMagicGears extends BaseActivity implements
        NavigationView.OnNavigationItemSelectedListener,
        KeyEventInterceptService.AccessibilityServiceCallbacks,
        CheckPermissions.iCheckPermission,
        MoveFiles.iMoveFiles {

    public static SerialMagicGears m_SMG=null;

    // Used for permission steps
    CheckPermissions mCheckPermissions;
    boolean bInit;

    static String m_strRegKey="";
    static String m_strDeviceID="";

    // Layout Views
    DrawerLayout drawer;
    NavigationView navigationView;
    TextView m_txtConnectionTime = null;

    String m_strLauncherApp;
    public FloatingActionButton recconectBtn;

    public iSdmHandler sdmHandler = null;

    private GridMagic m_Grid;
    boolean bMakeBarcodeStart;
    boolean bDeviceListActivity;

    // Low level logger
    Logger gLogger;
    long logging_size;
    public Boolean logging_on;
    String col1_name;

    // Settings
    Boolean connect_on_launch;              // Connect to last device if app is launched
    Boolean bt_minimize_on_launch;          // Minimize after connected (by user selection)
    Boolean m_bManualConnect;
    PopupWindow m_ConfigurePopup;
    private boolean m_bShowWizard;
    private boolean waitingForBluetooth;
    private BluetoothAdapter m_BtAdapter;
    private Runnable returnRes;

    static String m_strProgressMessage="";
    int currentScanIndexRow;
    Boolean isl_upload_pending;
    Boolean first_scan_after_setup_grid;

    String m_strScannerSN;
    String m_strNfcFormat;

    //Image
    ImageView imgConstant;

    Boolean  m_bRfidConstantRead;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 20: // wizard
                loadPreferences();
                gLogger.putt("SerialMagicGears.onActivityResult - REQUEST_WIZARD\n");
                m_bShowWizard = false;
                // When launched from another app, the activity goes back to the background after
                // the wizard.
                if ( m_strLauncherApp!= null ) {
                    super.moveTaskToBack(true);
                }
                if (bt_minimize_on_launch) {
                    showMinimizeOnLaunchConfirm(false);
                }
                return;

            case 21: // splash
                // On the first return from the splash, permissions are checked. File moving starts
                // here only if every permission is already granted; otherwise it starts from the
                // permission result (1571).
                if ( ! bInit ) {
                    View v = findViewById(R.id.LinearLayout01);
                    mCheckPermissions = new CheckPermissions(this, v, this);

                    if (mCheckPermissions.checkListOfPermissions()) {
                        gLogger.putt("CheckPermissions.REQUEST_SPLASH\n");
                        InitMoveFiles();
                    }
                } else {
                    // On later returns from the splash, the wizard opens only if it is still
                    // pending and not suppressed for this device.
                    if(m_bShowWizard) {
                        if( !isDoNotShowWizardDevice() )  showWizard();
                    }
                }
                return;

            case 5: // options
               gLogger.putt("SerialMagicGears.onActivityResult - REQUEST_SET_OPTIONS\n");
                initTriggerKeyMap();
                loadPreferences();

                imgConstant.setVisibility(!m_bRfidConstantRead ? View.GONE : View.VISIBLE);

                if( logging_on ) {
                    // The log is opened only if it is closed, so the start header is written once
                    // per opening.
                    if( !gLogger.isOpened() ) {
                        gLogger.open(Constants.LOG_FULLPATH, true);
                        gLogger.putt("=== Start log ===\n");
                    }
                } else {
                    if( gLogger.isOpened() ) {
                        gLogger.close();
                    }
                }
                // The size limit is applied on every options return, whether logging is on or off.
                gLogger.setFileLengthLimit(logging_size);
                break;

            case 10: // register
                // When the request to register device returns
                if (resultCode == RegisterActivity.REG_RESULT_OK) {
                    String strOldKey = m_strRegKey;

                    // The old key is kept so it can be restored if the new one fails validation.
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
                        // An invalid key restores the previous one. The write below still runs, so
                        // the stored "reg_key" is always whichever key is now in effect.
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
                        boolean do_rc = data.getBooleanExtra("com.garrobex.serialmagic.gears.btrc_message_data", true);
                        if (do_rc == true) {
                            String strAddress = "";
                            // Reconnect targets the first address from this session's
                            // last-connected list. If that list is empty, an empty address is
                            // passed.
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
                if (resultCode == Activity.RESULT_OK) {
                    gLogger.putt("Bluetooth enabled!\n");
                    // The device manager opens only if the enable request was made while waiting
                    // for Bluetooth.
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
                    data.getStringExtra("SCAN_RESULT");
                    m_strScannerSN = "Camera";
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    gLogger.putt("camera scan canceled\n");
                }
                return;

            case 4: // send BT message
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        String message = data.getStringExtra("com.garrobex.serialmagic.gears.bt_message_data");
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
                        // Row 0 is the header, so data starts at row 1. Each line joins columns 1
                        // to n-1 with ":" prefixes.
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
                    // Clearing keeps only the header row and restarts the scan index.
                    if (bClearGrid) {
                        currentScanIndexRow = 0;
                        m_Grid.setRowCount(1);
                    }
                }
                return;

            // This case falls through into case 9. Together they wait about two seconds and reload
            // preferences twice before the grid refresh.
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
                // returnRes is posted once before and once after the first-scan flag is set, so
                // the UI runs again with the flag already true.
                runOnUiThread(returnRes);
                first_scan_after_setup_grid = true;
                runOnUiThread(returnRes);
                return;

            case 16: // log upload
                if (data != null) {
                    String msg = data.getStringExtra("msg");
                    boolean bupload_ok = data.getBooleanExtra("upload_ok", false);
                    if (!bupload_ok)  {
                        gLogger.putt("SerialMagicGears.autoUpload Log result error %s\n", msg);
                        // On a failed upload the log is kept and an alert is shown. It is cleared
                        // only after success.
                        showAlert(getResources().getString(R.string.title), msg);
                        return;
                    }
                    gLogger.putt("SerialMagicGears.autoUpload Log result ok. Clear log\n");
                    SerialMagicGearsApp.gLogger.clear();
                }
                return;

            case 1571:   // permission request
                if( gLogger != null )
                    gLogger.putt("onActivityResult.CheckPermissions.PERMISSION_REQUEST_CODE\n");
                InitMoveFiles();
                return;

            case 22:
                // Any result other than OK sends the app to the background.
                if ( resultCode != Activity.RESULT_OK )   {
                    moveTaskToBack(true);
                }
                return;

        }
    }

    public void showMakeConnectBarcode(String strAddr, String strName)
    {
        gLogger.putt("SerialMagicGears.showMakeConnectBarcode\n");
        if(bMakeBarcodeStart == true) {
            Intent serverIntent = new Intent(this , MakeConnectBarcodeActivity.class);
            serverIntent.putExtra(Constants.EXTRA_DEVICE_ADDRESS, strAddr);
            serverIntent.putExtra(Constants.EXTRA_DEVICE_NAME, strName);
            startActivity(serverIntent);
        }
        // Both flags are cleared whether or not the barcode screen was started, so each request is
        // used once.
        bDeviceListActivity = false;
        bMakeBarcodeStart = false;
    }

    private   void sendStatusMessage( String Address , String Name, String strStatus)
    {
        String BROADCAST_ACTION = "com.garrobex.serialmagic.gears.action.STATE_STATUS_LISTENER";
        Intent i = new Intent(BROADCAST_ACTION);
        i.putExtra("address",  Address);
        i.putExtra("name", Name);
        i.putExtra("state", strStatus);
        this.sendBroadcast(i);
    }

    private   void sendStatusMessage( String strStatus)
    {
        sendStatusMessage("none" , "none" , strStatus);
    }

    public void doRVW(){
        gLogger.putt("SerialMagicGears.doRVW\n");
        SioDevice device = isDeviceConnected();
        if ( device != null ) {
            m_strScannerSN = device.getDeviceSN();
            if(m_strScannerSN == null || m_strScannerSN.length() == 0) {
                // A missing serial number falls back to the device address with colons removed.
                // For example, "00:11:22:33:44:55" becomes "001122334455".
                m_strScannerSN = device.getDeviceAddr().replace(":", "");
            }
            gLogger.putt("scanner SN: %s\n",m_strScannerSN);
            Intent rvwIntent = new Intent(this, RegisterViaWebActivity.class);
            startActivityForResult(rvwIntent, 12);
        } else {
            ToastApp.toastInfo(this, R.string.please_connect_bluetooth_scanner, Toast.LENGTH_LONG);
        }
    }

    private void setupMG() {
        // Initialize header row
        int iCol = 1;
        // The header text goes in column 1; column 0 is not set here.
        m_Grid.setText(0, iCol, col1_name);
    }

    private void updateActionBarStatus(){

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getResources().getString(R.string.title));
        int count =0;
        // A null device list counts as zero connected.
        if(SerialMagicGearsApp.mService.mConnectedDevices != null)
                count = SerialMagicGearsApp.mService.mConnectedDevices.size();
        // The subtitle reads like "BT: 2 Connected " in green, or "BT: No Connected" in white when
        // the count is zero.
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

    void SDMInitFinished(){
      // Device ID detection and the registration check run only after initialization has
      // completed.
      if(!bInit) return;
      m_strDeviceID = UtilsSDM.detectDeviceID(m_SMG);

        gLogger.putt("Detected Device ID: %s\n",
                m_strDeviceID);

        gLogger.putt("Registration number: %s\n",m_strRegKey );

        if (SerialMagicGearsApp.mService != null && SerialMagicGearsApp.mService.sdm != null) {
            // A null key is replaced by an empty string before it is checked.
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

    public void CheckShowButonnReconnect( ){
        // Reconnect button
        boolean isDrawerOpen = drawer.isDrawerOpen(Gravity.START);
        boolean bVisible = false;
        if( SerialMagicGearsApp.mService != null && sdmHandler != null) {
            // The reconnect button shows only when there is a last-connected device, Bluetooth is
            // on, and the drawer is closed. If the service or handler is missing, visibility is
            // left as it was and false is logged.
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
                // This is the fallback message for any other device name, or when no device is
                // connected.
                ToastApp.toastInfo(getApplicationContext(), R.string.scanfob_2006_setup_correctly, Toast.LENGTH_LONG);
            }
        }
    }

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
            // Bluetooth devices get an index from their position in the connected list. Only the
            // first two can map to 0 or 1; a third or later device stays at -1, so its data is
            // never converted.
            if (c > 0 && SerialMagicGearsApp.mService.mConnectedDevices.get(0).getDeviceAddr().equals(Address)) iDeviceID = 0;
            else if(c > 1 && SerialMagicGearsApp.mService.mConnectedDevices.get(1).getDeviceAddr().equals(Address)) iDeviceID = 1;
        }

        String strName = "";
        // The device name stays empty when the address is not a connected device, as with HID, NFC
        // and barcode sources.
        SioDevice dev = SerialMagicGearsApp.mService.mConnectedDevices.get(Address);
        if( dev != null ) strName = dev.getDeviceName();

        // NFC payloads are converted only when all three hold: the source is device 0 or 1, the
        // NFC format setting contains "Android", and the device name is a UHF or HF Scanfob.
        // Everything else is posted unchanged.
        doMsgPost(strName, Address, ((iDeviceID == 0 || iDeviceID == 1) &&
                m_strNfcFormat.contains("Android") &&
                (ScannerHandler.isDeviceScanfobUHF(strName) || ScannerHandler.isDeviceScanfobHF(strName))) ? Convert.convertNFC(strReadMessage) : strReadMessage );

    }

    public void setConnectionTime(long mins)
    {
        // Minutes are split into hours and minutes, and hours are not capped. For example, 125
        // shows as "02:05" and 1500 as "25:00".
        long lHr =mins / 60;
        long lMin = mins % 60;
        String strTime = String.format("%02d:%02d",lHr,lMin);
        gLogger.putt("setConnectionTime[%d]: %s\n",mins,strTime);
        m_txtConnectionTime.setText(strTime);
    }

    TimerTask taskWriteID = null ;
    Timer timerWriteID = null;

    /**
     * Any running timer is cancelled first, so only one write-ID timeout is ever active. A
     * cancelled Timer cannot be rescheduled, so a new one is created each time.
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
                            // The first firing stops the timer and the pending EPC write. In
                            // practice the toast appears once per start despite the fixed-rate
                            // period.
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



    void stopWriteIDTimer(){
        gLogger.putt("stopWriteIDTimer\n");
        hideProgressDialog(42);
        stopWriteIDTimerOnly();
        SioDevice device = isDeviceConnected();
        if (device != null) {
            // The EPC write is stopped only on a connected device. With none connected, only the
            // dialog and timer are cleared.
            sdmHandler.stopWriteEPC(device.getDeviceAddr());
        }
    }

    void stopWriteIDTimerOnly(){
        gLogger.putt("stopWriteIDTimerOnly\n");
        // Each part is cancelled separately, so calling this with nothing running does nothing.
        if (taskWriteID != null) {
            taskWriteID.cancel();
        }

        if (timerWriteID != null ) {
            timerWriteID.cancel();
        }
    }

    /**
     * The message is kept in a static field so the dialog can pick it up when it is created.
     * Errors from showDialog are only logged.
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

    private void hideProgressDialog(int iDialog)
    {
        gLogger.putt("SerialMagicGears.hideProgressDialog,  %d\n", iDialog);
        removeDialog(iDialog);
    }
}
