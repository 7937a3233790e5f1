package com.garrobex.serialmagic.gears;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Toast;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.navigation.NavigationView;
import com.garrobex.loggerlib.Logger;
import com.garrobex.scanners.ScannerHandler;
import com.garrobex.scanners.ScannerParams;
import com.garrobex.serialdevicemanager.devicemanager.ScannerCommonParams;
import com.garrobex.serialdevicemanager.devicemanager.SdmError;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.devicemanager.iSdmHandler;
import com.garrobex.serialmagic.gears.utils.ToastApp;

public class SerialMagicGears extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener,
		KeyEventInterceptService.AccessibilityServiceCallbacks, CheckPermissions.iCheckPermission,
		MoveFiles.iMoveFiles {
	public static Context mContext = null;

	public static SerialMagicGears m_SMG = null;
	Logger gLogger;

	// Navigation Drawer
	DrawerLayout drawer;
	NavigationView navigationView;

	// ******************************************************************************************************
	// Devices
	// ******************************************************************************************************
	public iSdmHandler sdmHandler = null;
	boolean bDeviceListActivity;
	boolean bMakeBarcodeStart;
	Boolean check_for_NFC;

	Boolean m_bIsActive;

	private boolean waitingForBluetooth;
	private BluetoothAdapter m_BtAdapter; // bluetooth adapter

	// Button Events Settings and Constant Mode support
	String strTriggerScan1;
	String strTriggerScan2;
	String m_strLastConnectedAddr;
	Boolean connect_on_launch;
	Menu mgMenu;
	boolean bShowConstantModeIcon;
	boolean bDoWhilePressed;
	public final Handler handler;

	/**
	 * The reconnect flag is always saved in the common settings, even when no device is found; the
	 * device's own settings are changed only if a device exists.
	 */
	void SetupReconnect(String Address, boolean bAutoReconnect) {
		SioDevice device;
		if (Address != null && Address.length() != 0) {
			// Lookup by address uses mActiveDevices, while the tag read and write methods use
			// mConnectedDevices.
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
	 * With an empty address the first connected device is used; with no device only a toast is
	 * shown.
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
	 * The failure response (0) is sent when no device is found or the SDM call returns a nonzero
	 * error; on success nothing is sent from here.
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
			// A nonzero return is an SdmError code; its text is shown to the user.
			if (sdm_err != 0) {
				sendWriteEpcResponse(Address, 0);
				ToastApp.toastInfo(m_SMG, "writeEPC: " + SdmError.getErrorString(sdm_err), Toast.LENGTH_SHORT);
			}
		} else {
			ToastApp.toastInfo(m_SMG, R.string.device_is_not_connected, Toast.LENGTH_SHORT);
			sendWriteEpcResponse(Address, 0);
		}
	}

	/**
	 * The write response is 0 on failure, the same pattern as writeEPC.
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
			// Read failures are only shown as a toast; no response is sent.
			if (sdm_err != 0) {
				ToastApp.toastInfo(m_SMG, "readTag: " + SdmError.getErrorString(sdm_err), Toast.LENGTH_SHORT);
			}
		} else {
			ToastApp.toastInfo(m_SMG, R.string.device_is_not_connected, Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Matching is by substring of Build.MODEL, so any model name containing either text also
	 * matches.
	 */
	public static boolean isDoNotShowWizardDevice() {
		// do not show wizard for RS30 and Nomad 5
		boolean b = Build.MODEL.contains("CipherLab RS30");
		SerialMagicGearsApp.gLogger.putt("CipherLab RS30 = %B\n", b);
		boolean b1 = Build.MODEL.contains("Nomad 5");
		SerialMagicGearsApp.gLogger.putt("Nomad 5 = %B\n", b1);

		return b || b1;
	}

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
	 * Returns the device at index 0 of the connected list, or null when the service or list is
	 * missing or the list is empty.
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
		// Scanner configuration is enabled only for the first connected device and only when its
		// name is one of the Scanfob types.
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
		if (item.getItemId() == android.R.id.home) {
			drawer.openDrawer(Gravity.START);
			return true;
		} else if (item.getItemId() == R.id.apigears) {
			Intent gserverIntent = new Intent(this, ApiGearsActivity.class);
			// The request codes used here are 11, 4 and 0, the wizard uses 20 and the Bluetooth
			// enable request uses 2; result handling depends on these values.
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
			showSelectDevice(2, false, this.getString(R.string.select_device_to_make_barcode));
			return true;
		} else if (item.getItemId() == R.id.btnConfigureScanner) {
			// Launch Scanner configuration activity
			askForScannerSetup();
			return true;
		}
		return false;
	}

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

	private void launchNFCGears() {

		// The dialog needs mContext for the inflater, so without it nothing is shown.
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
				// Both buttons save the "don't ask again" choice before acting, so it is kept even
				// if the store cannot be opened.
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

	private void showSelectDevice(int iReason, boolean bMarkLastAddr, String strTitle) {
		gLogger.putt("showSelectDevice. %B\n", bDeviceListActivity);
		// This guard stops a second discovery list from opening while one is already showing.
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

		BluetoothAdapter bluetoothAdapter = sdmHandler.getBluetoothAdapter(this);
		m_BtAdapter = bluetoothAdapter;
		if (m_BtAdapter == null) {
			ToastApp.toastInfo(this, "Bluetooth is not available.\nTry to turn it off and on.", Toast.LENGTH_LONG);
			gLogger.putt("Bluetooth is not available. Try to turn it off and on.\n");
			return false;
		}
		// If BT is not on, request that it be enabled.
		if (!m_BtAdapter.isEnabled()) {
			// The flag is set before the request so the result can be matched to it; true is
			// returned even if starting the request failed.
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

			return true;
		}
		// Returns false when Bluetooth is already on, and also when there is no adapter.
		return false;
	}

	@Override
	public void onPause() {
		gLogger.putt("SMG onPause\n");
		// Settings are saved on every pause so they survive when the process is killed in the
		// background.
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

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		gLogger.putt("Activity.onKeyDown\n");
		if (onKeyDown(event)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		gLogger.putt("Activity.onKeyUp\n");
		if (onKeyUpLoc(keyCode, event)) {
			return true;
		}
		// The fallback passes the key-up event to super.onKeyDown, so an unconsumed key-up reaches
		// the base class as a key-down.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		gLogger.putt("Activity.onKeyLongPress\n");
		if (onKeyLongPress(event)) {
			return true;
		}
		// An unhandled long press is also passed to super.onKeyDown rather than to
		// super.onKeyLongPress.
		return super.onKeyDown(keyCode, event);
	}

	/************************************************************************************/
	// Key down handling for the trigger keys
	public boolean onKeyDown(KeyEvent event) {
		Log.d("SMG.Main", "onKeyDown");
		// Device hw keycode
		int keyCode = event.getKeyCode();
		boolean bLongPressProc = false;
		// Trigger keys are marked for tracking so that the framework later delivers onKeyLongPress
		// for them.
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

		// Trigger keys are always consumed on key-down; the scan action happens on key-up or long
		// press.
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
		// While Constant Mode is shown, a long press of any key cancels it, and this runs before
		// the trigger check.
		if (bShowConstantModeIcon) {
			if (strTriggerScan2.contentEquals(triggerKeyMap_get(String.valueOf(keyCode)))) {
				doCModeCommand(false, 1);
			} else {
				doCModeCommand(false, 0);
			}
			return true;

		}
		// A long press on trigger 1 starts Constant Mode on channel 0, and on trigger 2 on channel
		// 1.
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

	// Short press state used when there is no key event
	boolean bShortPressBuiltIn;

	/**
	 * Key up handling: scan on short press, Constant Mode control on long press.
	 * 
	 * @param keyCode
	 * @param event
	 * @return true if the key was consumed
	 */
	public boolean onKeyUpLoc(int keyCode, KeyEvent event) {
		boolean bShortPress = true;

		if (event != null) {
			// A key-up counts as a short press unless the framework flagged that a long press was
			// delivered for this key, which needs startTracking() in onKeyDown.
			bShortPress = ((event.getFlags() & KeyEvent.FLAG_CANCELED_LONG_PRESS) == 0);
			// -100 tells this method to take the key code from the event itself.
			if (keyCode == -100) {
				keyCode = event.getKeyCode();
			}
		} else {
			// With no event, the press type comes from bShortPressBuiltIn, which is then reset to
			// true so the next event-less call counts as a short press unless it is set again
			// first.
			bShortPress = bShortPressBuiltIn;
			bShortPressBuiltIn = true; // reset
		}
		boolean bLongPressProc = false;
		// Key code 139 is always treated as a scan trigger, whatever the configured trigger names
		// are.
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
			// While Constant Mode is shown, any short press cancels it instead of scanning:
			// trigger 2 cancels channel 1 and every other key cancels channel 0.
			if (bShowConstantModeIcon) { // Cancel Constant Mode
				if (strTriggerScan2.contentEquals(triggerKeyMap_get(String.valueOf(keyCode)))) {
					doCModeCommand(false, 1);
				} else {
					doCModeCommand(false, 0);
				}
				return true;
			}
			// If one key code maps to both trigger names, both scan commands are sent, channel 1
			// first.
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
			if (bLongPressProc) {
				// A long press was already acted on in onKeyLongPress, so the key-up is consumed
				// here unless bDoWhilePressed is set.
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

		// Keys that are not triggers fall through to hot-key handling.
		if (processHotKey(keyCode)) {
			return true;
		}
		return false;

	}

}
