/*
 * Builds the wizard's settings page. It has four rows (device settings, common device settings,
 * app settings, registration), each of which opens an activity for a result and shows a check mark
 * when clicked, plus a button that closes the wizard. The device row responds only after
 * WizardActivity passes in a connected device through setDevice. Results arrive in
 * onActivityResult. A registration result tests the returned key against the stored one and saves
 * whichever applies. Returning from common device settings pushes the stored preferences to the
 * scanner handler. The handler comes from the host activity, so this fragment must live inside
 * WizardActivity.
 */
package com.garrobex.serialmagic.gears;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.garrobex.serialdevicemanager.devicemanager.ScannerCommonParams;
import com.garrobex.serialdevicemanager.devicemanager.iSdmHandler;
import com.garrobex.serialdevicemanager.settings.CommonSettingsActivitySDM;
import com.garrobex.serialmagic.gears.settings.MainPreferenceActivity;
import com.garrobex.serialmagic.gears.utils.ToastApp;

public class WizardSettingsFragment extends Fragment implements WizardActivity.WizardActivityInterface {
	
	TextView tvDeviceName;
	iSdmHandler sdmHandler;
	String sDeviceName = "";
	String sDeviceAddress = "";
	private Context m_context;
	/**
	 * Static copy of the stored "reg_key" preference, empty if it was never set. loadPreferences
	 * refreshes it, and all instances share it.
	 */
	static String  m_strRegKey = "";

	ImageView device_settings_checked;
	ImageView common_device_settings_checked;
	ImageView common_settings_checked;
	ImageView registration_checked;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View m_view = inflater.inflate(R.layout.wizard_settings, container, false);
		m_context = m_view.getContext();
		// The cast requires a WizardActivity host. Its sdmHandler is already set, because
		// WizardActivity.onCreate assigns it before creating the pages.
		sdmHandler = ((WizardActivity)getActivity()).sdmHandler;

		View device_settings = m_view.findViewById(R.id.wizard_device_settings);
		tvDeviceName = (TextView) device_settings.findViewById(R.id.tvTitle);
		device_settings_checked = (ImageView) device_settings.findViewById(R.id.imvChecked);
		TextView tvDeviceSummary = (TextView) device_settings.findViewById(R.id.tvSummary);

		View common_device_settings = m_view.findViewById(R.id.wizard_device_common_settings);
		common_device_settings_checked = (ImageView) common_device_settings.findViewById(R.id.imvChecked);
		TextView tvCommonDeviceName = (TextView) common_device_settings.findViewById(R.id.tvTitle);
		TextView tvCommonDeviceSummary = (TextView) common_device_settings.findViewById(R.id.tvSummary);

		View common_app_settings = m_view.findViewById(R.id.wizard_common_settings);
		TextView tvCommonName = (TextView) common_app_settings.findViewById(R.id.tvTitle);
		common_settings_checked = (ImageView) common_app_settings.findViewById(R.id.imvChecked);
		TextView tvCommonSummary = (TextView) common_app_settings.findViewById(R.id.tvSummary);

		View registration = m_view.findViewById(R.id.wizard_registration);
		registration_checked = (ImageView) registration.findViewById(R.id.imvChecked);
		TextView tvRegistrationName = (TextView) registration.findViewById(R.id.tvTitle);
		TextView tvRegistrationSummary = (TextView) registration.findViewById(R.id.tvSummary);

		// The floating button finishes the host activity and so ends the wizard.
		FloatingActionButton finishFAB = (FloatingActionButton) m_view.findViewById(R.id.fabExitWizard);

		FloatingActionButton.OnClickListener finishClickListener = new FloatingActionButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		};

		finishFAB.setOnClickListener(finishClickListener);

		tvDeviceSummary.setText("Setup this device");
		tvCommonDeviceSummary.setText("Common setting for all devices");
		tvCommonSummary.setText("Main settings of SMG");
		tvRegistrationSummary.setText("Local and Web registration SMG");

		tvCommonDeviceName.setText("Common Devices Settings");
		tvCommonName.setText("Settings");
		tvRegistrationName.setText("Registration");

		View.OnClickListener DeviceSettingsClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks do nothing until setDevice has supplied a non-empty address.
				if (sDeviceAddress != null && sDeviceAddress.length()>0){
					SerialMagicGearsApp.gLogger.putt("WizardSettingsFragment." + "Click.device_settings" + "\n");
					sdmHandler.showScannerSettings(sDeviceAddress);
					// The check mark appears when the settings screen is opened, not when it
					// returns.
					device_settings_checked.setVisibility(View.VISIBLE);
				}
			}
		};

		View.OnClickListener CommonSettingsClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowSettingsActivity();
				common_settings_checked.setVisibility(View.VISIBLE);
			}
		};

		View.OnClickListener RegistrationClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowRegistrationActivity();
				registration_checked.setVisibility(View.VISIBLE);
			}
		};

		View.OnClickListener CommonDeviceSettingsClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowCommonDeviceSettingsActivity();
				common_device_settings_checked.setVisibility(View.VISIBLE);
			}
		};

		device_settings.setOnClickListener(DeviceSettingsClickListener);
		common_app_settings.setOnClickListener(CommonSettingsClickListener);
		registration.setOnClickListener(RegistrationClickListener);
		common_device_settings.setOnClickListener(CommonDeviceSettingsClickListener);

		loadPreferences();

		return m_view;
	}
	
	/**
	 * Writes to tvDeviceName, so it must be called after onCreateView. The title shows the name
	 * above the address on two lines.
	 */
	public void setDevice(String sDevice_addr, String sDevice_name) {
		sDeviceName = sDevice_name;
		sDeviceAddress = sDevice_addr;
		tvDeviceName.setText(String.format("%s\n%s", sDevice_name, sDevice_addr));
	}

	public void savePreferences() {
		SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(m_context);
		SharedPreferences.Editor editor = mySharedPrefs.edit();
		editor.commit();
	}

	/**
	 * Called when the view is created and again before a registration result is handled, so at
	 * that point m_strRegKey holds the key saved before registration.
	 */
	public void loadPreferences() {
		SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(m_context);
		m_strRegKey = mySharedPrefs.getString("reg_key","");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Request 10 comes from ShowRegistrationActivity.
			case 10:
				loadPreferences();

				if(resultCode == RegisterActivity.REG_RESULT_OK){
					SerialMagicGearsApp.gLogger.putt("WizardSettingsFragment." + "onActivityResult. REQUEST_REGISTRATION" + "\n");
					SerialMagicGearsApp.gLogger.putt("after registration: %s\n", m_strRegKey);
					// As the main screen does: try the returned key, keep the old one if it fails.
					SerialMagicGears.m_strRegKey = data.getStringExtra(RegisterActivity.EXTRA_REG_KEY);

					// Example: stored key "A" and returned key "B". If isRegistered() is above 0,
					// "B" is saved. Otherwise SerialMagicGears.m_strRegKey goes back to "A" and
					// "A" is written again.
					if(SerialMagicGears.m_SMG.isRegistered() > 0 ) {
						ToastApp.toastInfo(getActivity().getApplicationContext(), R.string.smg_is_registerd, Toast.LENGTH_LONG);
					}
					else {
						ToastApp.toastInfo(getActivity().getApplicationContext(), R.string.key_invalid, Toast.LENGTH_LONG);
						SerialMagicGears.m_strRegKey = m_strRegKey;
					}
					PreferenceManager.getDefaultSharedPreferences(m_context).edit().putString("reg_key", SerialMagicGears.m_strRegKey).commit();
				}
				else if(resultCode == RegisterActivity.REG_RESULT_RVW){
					SerialMagicGearsApp.gLogger.putt("WizardSettingsFragment." + "onActivityResult. REG_RESULT_RVW" + "\n");
					SerialMagicGears.m_SMG.doRVW();
				}
				break;
			// Request 26 comes from ShowCommonDeviceSettingsActivity, and the settings are applied
			// whatever the result code. Request 5 from the settings screen falls through to
			// default and is ignored.
			case 26:
				applyCommonDeviceSettings();
			break;
			default:
				break;
		}
	}

	void ShowRegistrationActivity(){
		SerialMagicGearsApp.gLogger.putt("WizardSettingsFragment." + "ShowRegistrationActivity" + "\n");
		Intent registerIntent = new Intent((getActivity().getApplicationContext()), RegisterActivity.class);
		// Sends the current registration level and the device's root flag to the registration
		// screen.
		registerIntent.putExtra("com.garrobex.serialmagic.gears.reg_type", SerialMagicGears.m_SMG.isRegistered());
		registerIntent.putExtra("isRoot", sdmHandler.isRooted());
		this.startActivityForResult(registerIntent, 10);
	}

	void ShowSettingsActivity(){
		String[] settingOpenMode = getResources().getStringArray(R.array.navigation_settings);
		SerialMagicGearsApp.gLogger.putt("ShowSettingsActivity" + "\n");
		Intent optionsIntent = new Intent(getActivity().getApplicationContext(), MainPreferenceActivity.class);
		// The first entry of the navigation_settings array selects the mode in which the settings
		// screen opens.
		optionsIntent.putExtra("settings_open_mode", settingOpenMode[0]);
		startActivityForResult(optionsIntent, 5);
	}

	void ShowCommonDeviceSettingsActivity(){
		SerialMagicGearsApp.gLogger.putt("WizardSettingsFragment." + "ShowCommonDeviceSettingsActivity" + "\n");
		Intent registerIntent = new Intent((getActivity().getApplicationContext()), CommonSettingsActivitySDM.class);
		this.startActivityForResult(registerIntent, 26);
	}

	void applyCommonDeviceSettings(){
		SerialMagicGearsApp.gLogger.putt("WizardSettingsFragment." + "onActivityResult. REQUEST_COMMON_SCANNERS_SETTINGS" + "\n");
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Preferences that were never stored fall back to these defaults: battery display on,
		// vibrate on, auto-reconnect off, and no sound file.
		boolean enable_batt = pref.getBoolean("pref_enable_batt", true);
		boolean vibrate_on_scan = pref.getBoolean("pref_vibrate_on_scan", true);
		boolean autoreconnect = pref.getBoolean("pref_autoreconnect", false);
		String strSoundOnScan = pref.getString("pref_sound_file_on_scan_sdm", "");

		ScannerCommonParams mCommonScanParams = new ScannerCommonParams();
		mCommonScanParams.bAutoReconnect = autoreconnect;
		mCommonScanParams.bVibrateOnScan = vibrate_on_scan;
		mCommonScanParams.bSowBatt = enable_batt;
		mCommonScanParams.strSoundOnScan =strSoundOnScan;

		sdmHandler.setScannerCommonSettings(mCommonScanParams);
	}
}
