package com.garrobex.serialmagic.gears;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.garrobex.loggerlib.Logger;
import com.garrobex.serialdevicemanager.devicemanager.iSdmHandler;
import com.garrobex.serialdevicemanager.settings.DataFilterSettingsActivitySDM;
import com.garrobex.serialdevicemanager.settings.ScanModificationSettingsActivitySDM;
import com.garrobex.serialdevicemanager.utilssio.UtilsSDM;
import com.garrobex.serialmagic.gears.settings.MainPreferenceActivity;
import com.garrobex.serialmagic.gears.utils.ToastApp;
import java.util.HashMap;
import java.util.UUID;

public class SerialMagicGears extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener,
        KeyEventInterceptService.AccessibilityServiceCallbacks, CheckPermissions.iCheckPermission, MoveFiles.iMoveFiles {
    public static boolean bNFCPresent = false;
    public iSdmHandler sdmHandler = null;
    public static Context mContext = null;

    UUID m_UUID = UUID.randomUUID();
    public Boolean logging_on;
    long logging_size;
    SMGBroadcastReceiver broadcastreceiver;

    private KeyReceiverR1102 keyReceiverR1102;

    private BluetoothAdapter m_BtAdapter;
    private GridMagic m_Grid;

    Bundle savedInstanceStateLocal;
    ProgressDialog ProgressConnBT;
    FullScrollView mScrollView=null;
    Logger gLogger;
    TextView m_txtConnectionTime=null;
    TextView m_txtWaitConnection=null;
    RelativeLayout m_llConnectionTime=null;
    Boolean m_bRfidConstantRead;
    PackageInfo info = null;
    Boolean check_for_NFC;
    public static SerialMagicGears m_SMG = null;
    Boolean m_bIsActive;
    String m_strLauncherApp;
    Button btnReconnect;
    ImageView imgConstant;

    Handler handler_reconnect;
    int currentScanIndexRow;
    PackageManager manager;

    public FloatingActionButton recconectBtn;
    public final Handler handler;

    SerialMagicGearsApp app;

    HashMap<String, String> triggerKeyMap;

    boolean bInit, bInitOtherApp;

    String connection_notify;
    DrawerLayout drawer;
    CheckPermissions mCheckPermissions;
    NavigationView navigationView;
    Toolbar toolbar;
    TextView tvTitleBT;
    private boolean install_shortcut;
    private boolean m_bShowWizard;
    private boolean m_bShowWizardFirst;
    Boolean bt_minimize_on_launch;
    Boolean m_bShowSplash;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedInstanceStateLocal = savedInstanceState;
        Log.i("SMG.Main", "++++ ON CREATE ++++");
        app = SerialMagicGearsApp.getInstance();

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
        InitDeinitBroadcast(1);

        Intent startKeyServiceIntent = new Intent(this, KeyEventInterceptService.class);
        startService(startKeyServiceIntent);

        triggerKeyMap = new HashMap<>();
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
        imgConstant.setVisibility(m_bRfidConstantRead ? View.VISIBLE : View.GONE);
        mScrollView = (FullScrollView) findViewById(R.id.sv_fscroll);

        initNavigationView();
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
        registerReceiver(broadcastreceiver, intentFilter);

        ProgressConnBT = new ProgressDialog(this);
        ProgressConnBT.setCanceledOnTouchOutside(false);
        ProgressConnBT.setOnCancelListener(new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel(DialogInterface arg0) {
                sdmHandler.stopProcessConnection();
            }
        });

        tvTitleBT = new TextView(this);
        tvTitleBT.setTypeface(Typeface.DEFAULT_BOLD);
        tvTitleBT.setTextSize(18.0f);
        tvTitleBT.setPadding(12, 12, 12, 12);

        getOtherAppState();
    }


    void initOtherApp(Bundle savedInstanceState) {
        gLogger.putt("initOtherApp: %B\n", bInitOtherApp);

        if (bInitOtherApp) return;
        bInitOtherApp = true;
        initTriggerKeyMap();
        loadPreferences();
        m_bShowWizard = m_bShowWizardFirst;

        if (!m_bShowWizard && !m_bShowSplash && !app.bSDMInitFinished)
            CheckToShowRebrandingBuildMessage();

        if (m_bShowSplash && !app.bSDMInitFinished) {
            SharedPreferences mySharedPrefs = PreferenceManager
                    .getDefaultSharedPreferences(this);
            SharedPreferences.Editor e = mySharedPrefs.edit();
            e.putBoolean("rebrandbuild", true);
            e.commit();
            showSplash();
        } else {
            View v = findViewById(R.id.LinearLayout01);
            mCheckPermissions = new CheckPermissions(this, v, this);
            if (mCheckPermissions.checkListOfPermissions()) {
                gLogger.putt("CheckPermissions.initOtherApp\n");
                InitMoveFiles();
            }
        }
    }



    @Override
    public void endCheckPermissions() {
        gLogger.putt("init_app\n");
        InitMoveFiles();
    }

    void InitMoveFiles() {
        gLogger.putt("InitMoveFiles -> callback:endMoveFiles() ->  permissInitApp();");
        new MoveFiles(mContext, this, false).preSetup();
    }
    @Override
    public void endMoveFiles() {
        permissInitApp();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mCheckPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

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

        gLogger.setFileLengthLimit(logging_size);
        deleteOldJournalFiles(Constants.FOLDER_PATH);

        Intent intent = getIntent();
        Log.i("SMG.Main", "LAUNCH intent " + intent.getAction());
        m_strLauncherApp = intent.getStringExtra("com.garrobex.serialmagic.gears.LAUNCHER");
        String strAction = intent.getAction();
        if (strAction != null && strAction.contentEquals("com.garrobex.serialmagic.gears.action.OPEN")) {
            if (broadcastreceiver != null) {
                Log.i("SMG.Main", "second launch SMG. quit");
                if (m_strLauncherApp != null)
                    super.moveTaskToBack(true);
                return;
            }
        }
        m_bIsActive = true;

        gLogger.putt("SerialMagicGears.onCreate. bSDMInitFinished: %B\n", app.bSDMInitFinished);
        if (app.bSDMInitFinished) {
            completionInit();
            SDMInitFinished();
        } else {
            app.bindSmgService();
        }
    }

    void completionInit() {
        if(!bInit) return;

        if (SerialMagicGearsApp.mService != null && SerialMagicGearsApp.mService.sdmHandler != null
                && SerialMagicGearsApp.mService.sdm != null) {
            sdmHandler = SerialMagicGearsApp.mService.sdmHandler;
            this.m_BtAdapter = SerialMagicGearsApp.mService.sdmHandler.getBluetoothAdapter(this);
            SerialMagicGearsApp.mService.sdm.setHandler(handler);
        } else
            gLogger.putt("completionInit(). app.mService.sdmHandler = null\n");

        // create Grid
        m_Grid = new GridMagic(this, 1, 2);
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
        btnReconnect.setEnabled(false);
        btnReconnect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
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

        if (savedInstanceStateLocal == null)
            setupMG();

        gLogger.putt("Current UUID: %s\n", m_UUID.toString());

        if (!getPackageManager().hasSystemFeature(
                android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE)) {
            gLogger.putt("%s\n", getResources().getString(R.string.ble_not_supported));
            if (Build.VERSION.SDK_INT >= 18)
                showAlert(getResources().getString(R.string.title), getString(R.string.ble_not_work_properly));
        }

        if (install_shortcut) {
            uninstallShortcut();
            setupShortcut();
        }

        boolean bisFirstStart = true;
        if (app.bSDMInitFinished) {
            if(app.sdmHandler.getConnectedDeviceList().size()>0) {
                bisFirstStart = false;
                m_llConnectionTime.setBackgroundColor(Color.GREEN);
                m_txtConnectionTime.setText(app.sConnectionTime);
            }
        }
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
                sdmHandler.reconnectLastConnected(true, SerialMagicGears.this);
            }
        });

        updateActionBarStatus();


        // hardware trigger key receiver for SG7100 / SG8108 devices
        if (Build.MODEL.contains("SG7100") || Build.MODEL.contains("SG8108")) {
            keyReceiverR1102 = new KeyReceiverR1102();
            IntentFilter filter1 = new IntentFilter();
            filter1.addAction("android.rfid.FUN_KEY");
            filter1.addAction("android.intent.action.FUN_KEY");
            registerReceiver(keyReceiverR1102, filter1);
        }

        SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = mySharedPrefs.edit();
        editor.putBoolean("startup_launch", false);
        editor.commit();
    }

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

    void doOpenSettings(String strSettingsOpenMode) {
        gLogger.putt("Options 1\n");
        Intent intent = new Intent(this, MainPreferenceActivity.class);
        intent.putExtra("settings_open_mode", strSettingsOpenMode);
        startActivityForResult(intent, 5);
        gLogger.putt("Options 2\n");
    }
}
