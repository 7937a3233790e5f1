package com.garrobex.serialmagic.gears;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.navigation.NavigationView;
import com.garrobex.loggerlib.Logger;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.devicemanager.iSdmHandler;
import com.garrobex.serialmagic.gears.utils.ToastApp;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;


public class SerialMagicGears extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener, KeyEventInterceptService.AccessibilityServiceCallbacks
        , CheckPermissions.iCheckPermission
        , MoveFiles.iMoveFiles

{
    static String m_strRegKey = "";
    ProgressDialog ProgressConnBT;

    public iSdmHandler sdmHandler = null;
    HashMap<String, String> triggerKeyMap;

    AlertDialog alertDialog;
    SerialMagicGearsApp app;
    Logger gLogger;
    TextView tvTitleBT;

    TimerTask taskShowSingleRead, taskCustomKeyLongPress;
    Timer timerShowSingleRead, timerCustomKeyLongPress;
    boolean bShortPressBuiltIn;
    int iWrongDeviceIDdialog;

    /**
     * Zips the current log, the device database and a fresh logcat dump, then hands the archive to
     * the upload activity with the given account name and password.
     */
    private void autoUploadLog(String cihLogin, String logSendingPassword) {
        String fileName = gLogger.getFilename();
        Calendar Cal = Calendar.getInstance();
        String strTime = String.format("%tY%tm%td_%tH%tM%tS",
                Cal, Cal, Cal, Cal, Cal, Cal);


        String strShortLogname = fileName.substring(fileName.
                lastIndexOf("/") + 1);
        // A file name ending in "/" leaves an empty short name; nothing is zipped or uploaded in
        // that case.
        if (strShortLogname.length() == 0) {
            gLogger.putt("Log file not found or it is empty\n");
            return;
        }
        // The zip name is built from the short log name with ".txt" swapped for ".zip", so a log
        // name without ".txt" keeps its own extension inside the archive name.
        String strZipname = String.format("%s/%s_%s_%s_%s", "autoupload_", Constants.INTERNAL_FILES_PATH
                , getDeviceID(), strTime, strShortLogname).replace(".txt", ".zip");

        gLogger.putt("Try add to zip log file: %s\n", strShortLogname);
        gLogger.putt("try to upload log with user's name: %s\n", cihLogin);

        // The logger is closed before the current log file is zipped and reopened in append mode
        // afterwards, so the archive gets a file with no writer still holding it; entries written
        // in between are not recorded.
        gLogger.close();

        String strLogcatFile = Constants.FOLDER_PATH + "/Logcat.txt";
        String[] strFiles = {fileName, Constants.DEVICE_DB, strLogcatFile };
        // The logcat dump must exist before addToZip runs, since it is one of the archived files;
        // it is deleted right after so only the zip keeps it.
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
        // Request code 16 identifies the log upload result when it comes back to this activity.
        startActivityForResult(islIntent, 16);
    }

    /**
     * Writes a one-row SQLite file marking a data stream stop and returns its path; the file name
     * carries the device ID and a second-resolution timestamp, so two calls in the same second
     * target the same file.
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

    private void sendGrid(String gridPath, String cihUser, String cihPass){

        String zippedGrid = addToZip(gridPath);

        Intent islIntent = new Intent(this, iScanListUploadGridActivity.class);
        Bundle extras = new Bundle();
        extras.putString("isl_pass", cihPass);
        extras.putString("isl_user", cihUser);
        extras.putString("grid_path", zippedGrid);
        islIntent.putExtras(extras);
        startActivity(islIntent);
    }

    /**
     * Same layout as the stop grid, but the single row has status "DATA STREAM START".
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
     * Zips one grid file next to itself, replacing ".sql" with ".zip" in the path, and returns the
     * zip path.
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
     * Both the account name and password must be non-empty for the account to count as set.
     */
    private boolean isCIHAccountSettingsSet() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String cihUser = pref.getString("isl_user", "");
        String cihPass = pref.getString("isl_pass", "");

        return (!cihUser.equals("") && !cihPass.equals(""));
    }



    /**
     * Broadcasts one state reply per known device, in list order.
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
     * A known device supplies its own address and name; otherwise the values reported by the
     * Bluetooth device are sent, and the name may be null.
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
     * Any command other than "start" or "stop" is ignored.
     */
    void discoverCmd(String strCmd) {
        if (strCmd.equals("start")) {
            SerialMagicGearsApp.mService.sdm.doScanBluetooth(true);
        } else if (strCmd.equals("stop")) {
            SerialMagicGearsApp.mService.sdm.doScanBluetooth(false);
        }
    }

    /**
     * Clamps to 0..255 and scales to the 0..1 window brightness, so 128 gives about 0.502.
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
     * The default map has "-1" meaning disabled plus the two volume keys, and is saved only when
     * the stored map is empty; otherwise the stored map replaces the field.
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

    private void doCameraScan() {
        Intent intentScan = new Intent("com.google.zxing.client.android" +
                ".SCAN");
        intentScan.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // Request code 27 identifies the camera scan result.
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
                        // Reached when no market app can open the search link; falls back to a
                        // browser download.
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
     * Shows the single-read logo and clears it about one second later; the task cancels its own
     * timer on first run, so the fixed rate never repeats.
     */
    protected void startShowSingleRead() {
        // Cancelling first keeps only one pending timer, so a new read restarts the one-second
        // window.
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
     * Timer callbacks run off the main thread, so the action bar change is posted to the main
     * looper.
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
     * Fires a synthetic long press after the system long-press timeout unless
     * stopCustomKeyLongPressTimer is called first, e.g. on key release.
     */
    void startCustomKeyLongPressTimer(int keyCode) {
        int timeMillisec = ViewConfiguration.getLongPressTimeout();
        gLogger.putt("startCustomKeyLongPressTimer (%d) keyCode: %d\n", timeMillisec, keyCode);
        // Any earlier pending long press is dropped so only the latest key can fire.
        stopCustomKeyLongPressTimer();

        taskCustomKeyLongPress = new TimerTask() {
            public void run() {
                gLogger.putt("startCustomKeyLongPressTimer - run()\n");
                // The timer is cancelled on first run, so the long press fires once despite the
                // fixed-rate schedule.
                stopCustomKeyLongPressTimer();
                // Marks that the press became a long press, so the release is not treated as a
                // short press.
                bShortPressBuiltIn = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Key callbacks touch the UI, so the call is moved to the main thread; the
                        // event argument is null.
                        onKeyLongPress(keyCode, null);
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
     * Type 0 shows the progress dialog with a new title and message, 1 updates the message only if
     * it is showing, 2 dismisses it; null texts become empty. The connection stage is forwarded
     * whatever the type, unless no dialog exists.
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
     * Replaces any open dialog with a new one that closes itself after the given milliseconds;
     * zero or less keeps it open until the user taps OK.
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

        // Dismissing early, by the user or otherwise, removes the pending auto-dismiss so it
        // cannot run later.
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
     * Checks a non-empty registration key and warns when the check returns 0; the method always
     * returns 0.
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
     * The warning is shown at most twice; the counter is stored in preferences before the dialog
     * appears, so it survives restarts.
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

}
