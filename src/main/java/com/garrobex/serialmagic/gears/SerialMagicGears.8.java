package com.garrobex.serialmagic.gears;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.material.navigation.NavigationView;
import com.garrobex.loggerlib.Logger;
import com.garrobex.serialdevicemanager.devicemanager.SdmError;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.devicemanager.iSdmHandler;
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
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SerialMagicGears
        extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener, KeyEventInterceptService.AccessibilityServiceCallbacks, CheckPermissions.iCheckPermission, MoveFiles.iMoveFiles
{

    static String m_strRegKey = "";

    Logger gLogger;

    SerialMagicGearsApp app;


    public iSdmHandler sdmHandler = null;

    public static Context mContext = null;

    FullScrollView mScrollView = null;
    String m_strIslLogin;
    String m_strIslPass;
    Boolean m_bIsActive;
    boolean bTrigger2Hex;
    boolean bTrigger3Hex;
    boolean bTrigger4Hex;
    String strTriggerCam;
    String strTriggerScan1;
    String strTriggerScan2;
    String strTriggerScanType1;
    String strTriggerScanType2;
    String strTrigger2;
    String strTrigger3;
    String strTrigger4;
    String strCommand1;
    String strCommand2;
    String strCommand3;
    Boolean save_scan;
    Boolean m_bShowSplash;
    int currentScanIndexRow;
    public final Handler handler;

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

    void showSplash() {
        m_bShowSplash = false;
        SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor e = mySharedPrefs.edit();
        e.putBoolean("show_splash", m_bShowSplash);
        e.commit();
        Intent splashIntent = new Intent(this, SplashActivity.class);
        startActivityForResult(splashIntent, 21);
    }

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

    private void startWaitConnection() {
        int iRet = sdmHandler.startWaitConnection();
        if (iRet != 0)
            showAlertError("startWaitConnection", SdmError.getErrorString(iRet));
    }

    /**
     * Parses a hex command such as "0x01 0x00 0x07" into bytes. Every "0x" and space is stripped
     * first, leaving "010007", and that is read two characters at a time: {0x01, 0x00, 0x07}. It
     * returns null for null input, for fewer than two digits left, or for any pair that is not
     * hex.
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
        // StringIndexOutOfBoundsException. That exception is not a NumberFormatException, so the
        // catch below does not handle it.
        baCommand = new byte[strCommand.length() / 2];
        try {
            for (int i = 0; i < strCommand.length(); i += 2) {
                String s = strCommand.substring(i, i + 2);
                // Byte.decode only accepts values from -128 to 127, so pairs from "80" to "ff"
                // throw NumberFormatException and the whole command becomes null. Only 00 to 7f
                // pass.
                Byte value = Byte.decode("0x" + s);
                baCommand[i / 2] = value;
            }
        }
        catch (NumberFormatException e) {
            SerialMagicGearsApp.gLogger.putt("commandAsHex - exception: %s\n", e.toString());
            baCommand = null;
        }
        return baCommand;
    }

    void doSendCommand(int iNumDevice, String strCmd)
    {
        gLogger.putt("SerialMagicGears.doSendCommand - %s\n",strCmd);
        doSendCommand(iNumDevice, strCmd.getBytes());
    }

    void doSendCommand(int iNumDevice, byte[] baData)
    {
        // commandAsHex returns null for a missing or malformed hex command
        if (baData == null) {
            gLogger.putt("doSendCommand: no command data\n");
            return;
        }
        gLogger.putt("SerialMagicGears.doSendCommand - bytes [%d, %d]\n", iNumDevice, baData.length);
        // The send is refused only when the index has no connected device and there is no built-in
        // scanner either. With a built-in scanner, an out-of-range index goes ahead with an empty
        // address.
        if ( (iNumDevice < 0 || iNumDevice >= SerialMagicGearsApp.mService.mConnectedDevices.size()) && !sdmHandler.isCurrentDeviceHasBuiltInScanner()) {
            gLogger.putt("doSendCommand: device is not connected\n");
            ToastApp.toastInfo(this, "SendCommand: device is not connected", 0);
            return;
        }
        String Address = "";
        // The address stays "" when no connected device exists at this index. That can only happen
        // on the built-in scanner path allowed above.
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
     * Each check looks the key code up again in the trigger map and compares it with each
     * configured trigger in a fixed order: camera, scan 1, scan 2, then the three command
     * triggers. The first match wins, so two triggers mapped to the same key always resolve to the
     * earlier one.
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
     * A key is handed to the trigger logic only when the application reports it among its trigger
     * key codes. Otherwise the key is reported as not handled.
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
     * An empty or null address falls back to whichever device isDeviceConnected returns. In that
     * case no "not connected" toast is shown when nothing is found.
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
        // The original Address is passed on even when the device was found through the fallback,
        // so an empty address goes to sendScanCommand unchanged.
        int iRes = sdmHandler.sendScanCommand(Address);
        if( iRes != 0 ) {
            String s = SdmError.getErrorString(iRes);
            gLogger.putt("doSendScanCommand "+s+"\n");
            ToastApp.toastInfo(this, R.string.please_connect_scanfob, 1);
        }
    }

    // 0 or 1
    void doSendScanCommand(int iTriggerNumber) {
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
        // The built-in reader is used only when one is present and the trigger's scan type is set
        // and is not "Bluetooth". The type string is matched exactly against the listed names. An
        // unmatched name sends built-in command 0.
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
            else if (strTriggerScanType.equals("idChamp\u00ae C5100 UHF"))
                sendScanCommandBuiltIn(15);
            else if (strTriggerScanType.equals("idChamp\u00ae MT8-B UHF"))
                sendScanCommandBuiltIn(16);
            else if (strTriggerScanType.equals("dChamp\u00ae MT8-B Barcode"))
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
     * In save mode every scan appends a new row. Otherwise the grid grows to at most 11 rows and
     * scans cycle through rows 1 to 10, so row 0 is never overwritten. For example, the 11th scan,
     * with currentScanIndexRow 10 before the increment, lands on row (10 % 10) + 1 = 1 and shows
     * sequence number 11.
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
            if (nRows <= 10)
                m_Grid.addRow();
            // The slot is computed from the counter before it is incremented. That keeps the first
            // scan on row 1 and not row 2.
            iScanIsRow = (currentScanIndexRow % 10) + 1;
        }
        currentScanIndexRow += 1;
        m_Grid.setText(iScanIsRow, 0, String.valueOf(currentScanIndexRow));

        m_Grid.setColumnAutosize(0);
        m_Grid.setText(iScanIsRow, 1, scan);

        mScrollView.requestLayout();
    }


    private boolean isSMKActivatedinSMGSettings() {
        SharedPreferences SMGSettings= PreferenceManager.getDefaultSharedPreferences(this);
        // look to the prefernece "SMK" value
        boolean bIsSmkActivated=SMGSettings.getBoolean("use_alternate_keyboard", false);
        return bIsSmkActivated;
    }

    private boolean install_shortcut;

    private GridMagic m_Grid;

    /**
     * Writes a one-shot dump of the logcat buffer to strLogname, overwriting any existing file,
     * with CRLF line endings. Any IOException is silently dropped, and the streams are left open
     * if it occurs.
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
     * Creates or truncates strZip and stores each listed file that exists under its bare name,
     * taken after the last "/". Missing files are skipped. Two paths with the same file name would
     * produce a duplicate entry, which ZipOutputStream rejects with an exception. The catch stops
     * the whole archive at that point.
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
     * Removes only empty ".sql-journal" files from basedir. Non-empty journals are kept. A missing
     * directory makes listFiles return null, and then nothing happens.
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
     * The opposite of the journal cleanup: this removes only non-empty files whose lower-cased
     * name ends with sExt. sExt must therefore be given in lower case to match anything.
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

    public static boolean isSdPresent() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

    }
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
     * The result is 17 density-independent pixels converted to physical pixels. For example, at
     * density 2.0 that gives 34. It returns 1 before a context has been set.
     */
    public int getDefaultFontSize() {
        if( mContext == null )
            return 1;
        int iFontSize = (int) (17 * mContext.getResources().getDisplayMetrics().density);
        return  iFontSize;
    }

    public  void SendConnectionStageToWizad(int cmd, String strAddr, int id,String Title, String msg) {
            Intent intent = new Intent("smg_connection_stage");
            intent.putExtra("cmd", cmd);
            intent.putExtra("id", id);
            intent.putExtra("address", strAddr);
            intent.putExtra("title", Title);
            intent.putExtra("message", msg);
            LocalBroadcastManager.getInstance(app).sendBroadcast(intent);

        }
    DrawerLayout drawer;
    @Override
    public void onBackPressed() {
        // A back press with the drawer closed does nothing, because the default back handling is
        // never called.
        if ( drawer.isDrawerOpen(GravityCompat.START) ) {
            drawer.closeDrawer(GravityCompat.START);
        }
    }

    int iStatusDataStreamState;
    long mLastAutoSendLogTime = 0;

    /**
     * A statement about the current state of the data stream
     * @param iSate: 0 - stream stopped; 1 - stream started;
     */
    public void DataStreamState(int iSate, String strName)
    {

        int CONTINUE = 0;
        int START =1;
        gLogger.putt("SMG.DataStreamState\n");
        long cur_time = System.currentTimeMillis();

        boolean bShowMsg = false;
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

        // The time and state are recorded only when the account is set. Without it, the next call
        // re-evaluates against the old timestamp.
        if(bShowMsg && isCIHAccountSettingsSet()) {
            gLogger.putt("CIH account is set\n");
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            String cihUser = pref.getString("isl_user","");
            String cihPass = pref.getString("isl_pass","");
            String gridPath = null;
            // On stop, the log is uploaded before the stop grid is built. On start, only a start
            // grid is sent. Any other state sends a null grid path.
            if (iSate==CONTINUE) {
                autoUploadLog(cihUser, "LOG_SENDING_PASSWORD");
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
    public static String getDate(long milliSeconds) {

        // Uses "hh", the 12-hour clock with no AM/PM marker, so times 12 hours apart format the
        // same. The default locale and time zone apply.
        String dateFormat = "dd/MM/yyyy hh:mm:ss.SSS";
        // Create a DateFormatter object for displaying date in specified format.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);

        // Create a calendar object that will convert the date and time value in milliseconds to date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }
}
