package com.garrobex.serialmagic.gears;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import com.google.android.material.navigation.NavigationView;
import com.garrobex.loggerlib.Logger;
import com.garrobex.serialdevicemanager.builtinreaders.BuiltInReader;
import com.garrobex.serialdevicemanager.devicemanager.SdmError;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.devicemanager.iSdmHandler;
import com.garrobex.serialmagic.gears.utils.ToastApp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Main activity. It keeps the reader preferences in fields and handles constant-read mode for
 * built-in and connected serial readers. The static m_SMG points at the live instance until
 * releaseResource clears it.
 */
public class SerialMagicGears extends BaseActivity
                              implements NavigationView.OnNavigationItemSelectedListener,
                              KeyEventInterceptService.AccessibilityServiceCallbacks,
                              CheckPermissions.iCheckPermission, MoveFiles.iMoveFiles
{
	public static SerialMagicGears m_SMG = null;
	static String m_strRegKey = "";
	
	SerialMagicGearsApp app;
	Logger gLogger;
	public iSdmHandler sdmHandler = null;
	String connection_notify;
	String m_strIslLogin;
	String m_strIslPass;
	String m_strScannerSN;
	String m_strNfcFormat;
	Boolean send_bcast_scans;
	public Boolean logging_on;
	Boolean	m_bRfidConstantRead;
	Boolean	m_bBeep;
	boolean bTrigger2Hex;
	boolean bTrigger3Hex;
	boolean bTrigger4Hex;
	private boolean m_bPrefix0;
	private boolean m_bInternetLicense;
	private boolean m_bShowWizardFirst;
	String m_strLastBlueSnapAddr;
	boolean bDataFromNFCGears;
	int m_iCountCheckDevValid;
	long CurrentDay;
	long mLastAutoSendLogTime;
	boolean bShowConstantModeIcon;
	boolean bDoWhilePressed;
	SMGBroadcastReceiver broadcastreceiver;


	/**
	 * The icon shows if at least one connected device has constant read on. With no connected
	 * devices it stays hidden.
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
	 * Used by the built-in path, where the caller gives the state because there is no device list
	 * to scan.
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
	 * An iBuiltInType of 0 means the reader detected by SmgForegroundService is used instead.
	 */
	int sendScanCommandBuiltIn(int iBuiltInType)
	{
		if(iBuiltInType == 0)
			iBuiltInType = SmgForegroundService.mBuildInReader;
        
	 	SerialMagicGearsApp.gLogger.putt("MobileGrid.sendScanCommandBuiltIn. BuiltInType=%d\n", iBuiltInType);

		return sdmHandler.sendScanCommandBuiltIn(iBuiltInType);
	}
	
	/**
	 * An iBuiltInType of 0 means the detected built-in reader is used, the same as in
	 * sendScanCommandBuiltIn.
	 */
	int sendConstReadModeBuiltIn(int iBuiltInType, boolean bEnable)
	{
		if(iBuiltInType == 0)
			iBuiltInType = SmgForegroundService.mBuildInReader;
        
	 	 gLogger.putt("MobileGrid.sendConstReadModeBuiltIn. BuiltInType=%d Enable:%B\n", iBuiltInType, bEnable);

		return sdmHandler.sendConstReadModeBuiltIn(iBuiltInType, bEnable);
	}
	

	
	
	void doCModeCommand(boolean bEnable, int iTriggerNumber)
	{
    	String strTriggerScanType = "";

    	if(iTriggerNumber == 0)
    		strTriggerScanType = strTriggerScanType1;
    	else if(iTriggerNumber == 1)
    		strTriggerScanType = strTriggerScanType2;

		
		// Turning constant mode on for trigger 0 with the A9 Barcode type returns here. No command
		// is sent, the icon is left as it is and no broadcast goes out. Turning it off is not
		// caught by this check.
		if(bEnable && iTriggerNumber == 0 && strTriggerScanType.equals("idChamp\u00ae A9 Barcode"))
		{
			gLogger.putt("doCModeCommand A9_BARCODE. return\n");
	    	return;			
		}
		
        // The built-in path runs only when a built-in reader was detected and the trigger has a
        // non-Bluetooth type. A trigger number other than 0 or 1 leaves the type empty, so it
        // skips this block.
        if (SmgForegroundService.mBuildInReader != 0 && !strTriggerScanType.equals("Bluetooth") && strTriggerScanType.length() != 0)
        {
        	// Each reader name maps to its built-in type code. A name with no match sends 0, which
        	// sendConstReadModeBuiltIn replaces with the detected built-in reader.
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
			else if(strTriggerScanType.equals("idChamp\u00ae C5100 UHF"))
				sendConstReadModeBuiltIn(15, bEnable); 
			else if(strTriggerScanType.equals("idChamp\u00ae MT8-B UHF"))
				sendConstReadModeBuiltIn(16, bEnable); 
			else if(strTriggerScanType.equals("dChamp\u00ae MT8-B Barcode"))
				sendConstReadModeBuiltIn(17, bEnable); 
			else
				sendConstReadModeBuiltIn(0, bEnable);
			
        	// The "value" extra holds the requested state, not one read back from the reader. The
        	// result of sendConstReadModeBuiltIn is ignored.
        	Intent i = new Intent("com.garrobex.serialmagic.gears.action.GETCONSTANTREAD_RESPONSE");
        	i.putExtra("address", "Built-In");
        	i.putExtra("name",  BuiltInReader.builtInTypeToName(this, SmgForegroundService.mBuildInReader));
        	i.putExtra("value", bEnable);
        	sendBroadcast(i);
        }    	
		
		bShowConstantModeIcon = bEnable;   
		showConstantModeIconBuiltIn(bEnable);
		
		
        // Only the first connected device gets the command, even when several are connected. The
        // listeners hear about it only if the send returns 0.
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
	
	void sendCModeBroadcast(String addr)
	{
		SioDevice dev = SerialMagicGearsApp.mService.mConnectedDevices.get(addr);
		 		
		// The broadcast goes out only for a known address whose device state is 3. It reports the
		// device's own rfid_constant_read flag, so listeners see the reader's stored state rather
		// than the requested one.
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

	private boolean bRreleaseResource;
	private KeyReceiverR1102 keyReceiverR1102;

	/**
	 * The flag makes this run only once. onDestroy and any other caller can both reach it, and
	 * unregistering the same receiver twice would throw. Nothing here sets the flag back.
	 */
	private void releaseResource()
	{
		gLogger.putt("SerialMagicGears.releaseResource: %B\n", bRreleaseResource);

    	if(bRreleaseResource)
    		return;
    	
    	bRreleaseResource = true;
    	
		// Clearing the static reference stops other code from reaching a destroyed activity
		// through m_SMG.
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

	@Override
    public void onDestroy() 
    {
		gLogger.putt("SerialMagicGears.onDestroy\n");
		
		// The app's reference to this activity is cleared before the receivers are released.
		super.onDestroy();

		app.setMainActivity(null);
		
		releaseResource();
    }
    
	boolean startup_launch;
	Boolean check_for_NFC;
	Boolean m_bIsActive;


	@Override
	public synchronized void onResume() 
	{
		super.onResume();
 	  	
		gLogger.putt("SerialMagicGears.onResume\n");

		Log.i("SMG.Main", "+ ON RESUME +");

		m_bIsActive = true;

		logging_on.booleanValue();
		
   		// The instance is null while the accessibility service is not running. In that case no key
   		// callbacks reach this activity.
   		KeyEventInterceptService mAccessibilityService = KeyEventInterceptService.getSharedInstance();
   		if (mAccessibilityService != null)
   		{
   	   	     mAccessibilityService.setActivityCallback(this);
   		}
   		
	}


	
	long logging_size;
	
	
	int m_iScanningTime;
	int m_iIntervalTime;
	int m_iPower;
	String col1_name;	
    String strTriggerCam;
    String strTriggerCMode;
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

	String m_strLastConnectedAddr;
	
	Boolean connect_on_launch;
	Boolean bt_minimize_on_launch;

	HashMap<String, String> triggerKeyMap;
	
	Boolean launch_on_reboot;
	Boolean save_scan;
	private boolean install_shortcut;
	

	/**
	 * Writes only a subset of the settings. commit() blocks until the write is stored.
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

	public void loadPreferences()
	{
		SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		m_bShowSplash = mySharedPrefs.getBoolean("show_splash", true);
		// Several keys use the field's current value as their default. Those fields must be set
		// before this runs.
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
		
        // A trigger key with no stored value falls back to the entry for "-1" in triggerKeyMap.
        // The map must be filled before this method is called.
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

        // With the CR/LF option on, a hex command gets the text "0D0A" added, and a plain one gets
        // a real carriage return and line feed. For example, "1B41" in hex becomes "1B410D0A".
        // Loading again from the stored value adds the suffix only once, because the stored
        // command is never overwritten here.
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
        
    	// This device-model default is used only when no scan type is stored yet. Each check is
    	// separate, so if a model string matches more than one, the last match wins.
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
    	
    	
        strTriggerScanType1 = mySharedPrefs.getString("triggerScanType1_key", TrigType1);
        strTriggerScanType2 = mySharedPrefs.getString("triggerScanType2_key", "Bluetooth");


        gLogger.putt("TriggerScanType1=%s  TriggerScanType2=%s\n", strTriggerScanType1, strTriggerScanType2);
        
        // Legacy scan-type names are swapped for the current names and saved, so the lookup in
        // doCModeCommand sees names it knows.
        String strTriggerScanType1new = checkOldBradName(strTriggerScanType1); 
 		if(!strTriggerScanType1new.equals(strTriggerScanType1))
 		{
 			gLogger.putt("TriggerScanType1old=%s  TriggerScanType1New=%s\n", strTriggerScanType1, strTriggerScanType1new);

 	        strTriggerScanType1 = strTriggerScanType1new;
 			
 			SharedPreferences.Editor editor = mySharedPrefs.edit();
            // Type 2 is written as well so both keys are stored together in one commit.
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

        
		m_iCountCheckDevValid = mySharedPrefs.getInt("count_check_device_validation", 0);
		
		CurrentDay = mySharedPrefs.getLong("current_day", 0);
		
		// This read replaces the value taken from "btsn" above. The final serial number comes from
		// the "m_strScannerSN" key.
		m_strScannerSN = mySharedPrefs.getString("m_strScannerSN", "Unknown");

		mLastAutoSendLogTime = mySharedPrefs.getLong("LastAutoSendLogTime", 0);

		// The const_read_mode_value array needs at least two entries. Entry 1 selects "while
		// pressed" mode, and any other stored value, entry 0 included, turns it off.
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


	Boolean 	m_bShowSplash;



}
