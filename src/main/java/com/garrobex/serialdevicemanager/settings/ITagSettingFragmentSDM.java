/*
 * Settings screen for one Bluetooth tag, chosen by address. setAddress has to run before onCreate,
 * because initPreferences and updateSubtitle use the device, handler and values it sets. Each
 * preference change is sent to the tag as a numbered command through the handler, and the rename
 * is passed to the device list. A local broadcast receiver follows connection-state messages for
 * this address: it enables or disables the controls and refreshes the action bar subtitle. The
 * back path sends a final search command if one is needed, then asks the host activity to close
 * the device settings.
 */
package com.garrobex.serialdevicemanager.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garrobex.bluetoothlib.BluetoothThread;
import com.garrobex.scanners.ScannerParams;
import com.garrobex.serialdevicemanager.ListPreferenceShowValueInSummary;
import com.garrobex.serialdevicemanager.R;
import com.garrobex.serialdevicemanager.ble.LeDevice;
import com.garrobex.serialdevicemanager.devicemanager.BuiltInScannerSettings;
import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.utilssio.SearchableList;
import com.garrobex.serialdevicemanager.utilssio.ToastSdm;

import java.util.ArrayList;
import java.util.Collections;

public class ITagSettingFragmentSDM extends PreferenceFragment 	implements ITagSettingActivitySDM.OnBackPressedListener,
																			SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * These keys must match the keys in the preference XML; onSharedPreferenceChanged compares
	 * against them to decide which command to send.
	 */
	public static String SEARCH_KEY 							= "pref_itag_search_sdm";
	public static String NAME_KEY 								= "pref_itag_name_sdm";
	public static String ACTION_KEY 							= "pref_itag_action_sdm";
	public static String ALARM_SWITCH_KEY 						= "pref_itag_alarm_switch_sdm";
	public static String WARNING_DISTANCE_KEY 					= "pref_itag_warning_distance_sdm";

	EditTextPreference	nameEditPref;
	Preference			searchPref;
	SwitchPreference	alarmSwitch;

	ListPreferenceShowValueInSummary	warningDistanceList,
												actionList;

	SioDeviceAccessorSettings	deviceAccessor;

	/**
	 * Seeded from the scanner parameters in setAddress and updated as the user changes the
	 * matching preference.
	 */
	boolean		alarmSwitchOn	= false,
					linkLossService;

	int			warningDistance	= 0,
					actionValue		= 0;

	/**
	 * The value the next search click sends is derived from this flag, which flips after every
	 * send.
	 */
	boolean		searchEnabled	= true;

	String		deviceAddress;
	String		deviceName;
	SioDevice 	device;
	ScannerParams	scannerParams;
	DeviceListSingleton	deviceList;

	SdmHandler					sdmHandler;

	SearchableList<BuiltInScannerSettings>	builtInScanners 	= null;

	IntentFilter	connectionFilter;
	SdmBcastReceiver	connectionReceiver		= null;



	void initPreferences() {
		nameEditPref = (EditTextPreference) findPreference(NAME_KEY);
		nameEditPref.setText(deviceName);
		nameEditPref.setSummary(deviceName);

		searchPref = findPreference(SEARCH_KEY);

		searchPref.setOnPreferenceClickListener(preference -> {
			// Command 1 alternates its parameter: the first click sends 1, the next sends 0, and
			// so on.
			int	cmd = 1;
			int	param	= searchEnabled == true ? 0x01 : 0x00;

			sdmHandler.sendITagCmd(deviceAddress, cmd, param);
			searchEnabled = !searchEnabled;
			return true;
		});

		// 3 - connected
		if(device.getDeviceState() == 3)
			searchPref.setEnabled(true);

		// iTag actions
		String[]	actionsArray = getResources().getStringArray(R.array.itag_actions_value);
		// The list starts from the resource array and gains one "<scanner> trigger" entry per
		// built-in scanner, so indexes past the resource entries name scanners.
		ArrayList<String> actionsList = new ArrayList<>();

		Collections.addAll(actionsList, actionsArray);

		// Add built in scanners
		if(sdmHandler.isCurrentDeviceHasBuiltInScanner() == true) {
			builtInScanners = sdmHandler.getBuiltInScannersSettingsList();

			if (builtInScanners != null && builtInScanners.size() > 0)
				for(BuiltInScannerSettings bis : builtInScanners) {
					actionsList.add(bis.toString() + " trigger");
				}
		}

		String[] arrValues = actionsList.toArray(new String[0]);

		actionList = (ListPreferenceShowValueInSummary) findPreference(ACTION_KEY);
		actionList.setEntries(arrValues);
		// Entries and values are the same strings, so findIndexOfValue later turns the chosen text
		// back into the index that is sent to the tag.
		actionList.setEntryValues(arrValues);

		// setValueIndex stores the value at that index, so actionValue has to lie within the list
		// built above.
		actionList.setValueIndex(actionValue);

		warningDistanceList = (ListPreferenceShowValueInSummary) findPreference(WARNING_DISTANCE_KEY);
		warningDistanceList.setValueIndex(warningDistance);

		alarmSwitch = (SwitchPreference) findPreference(ALARM_SWITCH_KEY);
		alarmSwitch.setChecked(alarmSwitchOn);

		// Both the alarm and the warning distance need the link loss service and are disabled
		// without it; the receiver additionally requires the connected state.
		boolean linkLoss = hasLinkLossService();

		alarmSwitch.setEnabled(linkLoss);
		warningDistanceList.setEnabled(linkLoss);
	}

	public ITagSettingFragmentSDM() {
		super();
	}

	/**
	 * Returns true only when the BLE view of the device exists and offers the standard link loss
	 * service, 0x1803; a missing BLE device gives false.
	 */
	boolean hasLinkLossService() {
		deviceAccessor = SioDeviceAccessorSettings.getDevice();
		LeDevice leDevice = deviceAccessor.getBleDevice(device);

		// Link Loss service UUID
		if(leDevice != null && leDevice.isServicePresent("00001803-0000-1000-8000-00805f9b34fb"))
			return true;
		else
			return false;
	}

	/**
	 * Only makes the preference manager create its shared preferences; the result is discarded.
	 */
	public void touchSharedPreferences() {
		getPreferenceManager().getSharedPreferences();
	}

	/**
	 * Commits an editor that has no pending edits; the values themselves are written by the
	 * preferences on change.
	 */
	public void commitPreferences() {
		SharedPreferences sp = getPreferenceManager().getSharedPreferences();
		SharedPreferences.Editor sp_e = sp.edit();
		sp_e.commit();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.itag_pref_sdm);
		touchSharedPreferences();

		// The receiver is registered from onCreate onward and hears connection messages for every
		// device; onReceive filters them by address.
		connectionFilter	= new IntentFilter("com.garrobex.serialdevicemanager.action.SDM_MESSAGE_CONNECTION_STATE");
		connectionReceiver 	= new SdmBcastReceiver();

		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(connectionReceiver,
				connectionFilter);

		initPreferences();
		updateSubtitle(device);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The change listener is active only while the screen is resumed.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(connectionReceiver);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    	Preference pref = findPreference(key);

        updateSummary(pref);

		// Each branch reads the new value from the preference object and forwards it: the name
		// goes to the device list, the alarm as command 2 with 1 or 0, the action index as command
		// 5 and the distance index as command 3.
		if(key.equals(NAME_KEY)){
			String newName = nameEditPref.getText();
			deviceList.updateName(deviceAddress, newName);
		} else if(key.equals(ALARM_SWITCH_KEY)) {
			alarmSwitchOn = alarmSwitch.isChecked();

			int	param	= alarmSwitchOn == true ? 0x01 : 0x00;

			sdmHandler.sendITagCmd(deviceAddress, 2, param);
		} else if(key.equals(ACTION_KEY)) {
			String value = actionList.getValue();
			actionValue = actionList.findIndexOfValue(value);

			sdmHandler.sendITagCmd(deviceAddress, 5, actionValue);

			// Choosing action index 2 also shows a reminder that the scanner must be connected.
			if(actionValue == 2)
				ToastSdm.toastInfo(getActivity().getApplicationContext(), "Scanner must be connected", Toast.LENGTH_LONG);
		} else if(key.equals(WARNING_DISTANCE_KEY)) {
			String value = warningDistanceList.getValue();
			warningDistance = warningDistanceList.findIndexOfValue(value);

			sdmHandler.sendITagCmd(deviceAddress, 3, warningDistance);
		}
	}


	@Override
  	public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
		((ITagSettingActivitySDM)getActivity()).setOnBackPressedListener(this);
    }

	/**
	 * Fills every device-dependent field. Three scanner parameter fields hold the tag settings: a
	 * nonzero auto_off_time means the alarm is on, stream_monitor_time is the action index and
	 * rfid_reader_power is the warning distance index.
	 */
	void setAddress(String devAddress) {
		deviceAddress 	= devAddress;
		deviceList 		= DeviceListSingleton.getInstance();
		device			= deviceList.getDevice(deviceAddress);
		deviceName		= device.getDeviceName();
		scannerParams 	= device.getScannerParams();

		sdmHandler	= SdmSingleton.getInstance();

		alarmSwitchOn		= scannerParams.auto_off_time != 0;
		actionValue			= scannerParams.stream_monitor_time;
		warningDistance 	= scannerParams.rfid_reader_power;

		SdmHandler.gLogger.putt("ITagSettingFragmentSDM.setAddress[%s] bAlarmSwitch=%B iButtonAction=%d iWarnDistanc=%d bLINK_LOSS_SERVICE=%B\n",
									deviceAddress, alarmSwitchOn, actionValue, warningDistance, linkLossService);
	}


	/**
	 * The subtitle is the address in green followed by the state name in brackets; the method
	 * returns early when there is no AppCompat activity or no action bar.
	 */
	private void updateSubtitle(SioDevice device) {
		AppCompatActivity activity = (AppCompatActivity) getActivity();
		if (activity == null)
			return;
		ActionBar actionBar = activity.getSupportActionBar();
		if (actionBar == null)
			return;

			/* Show address in green */

		String addressInfoStr = String.format("%s", device.getDeviceAddr());
		Spannable addressStr = new SpannableString(addressInfoStr);
		addressStr.setSpan(new ForegroundColorSpan(Color.GREEN), 0,
				addressStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			/* Device status */
		String deviceStatusInfoStr = String.format("[%s]",
				BluetoothThread.getStateName(device.getDeviceState()));
		SpannableStringBuilder deviceStatusStr = new SpannableStringBuilder(
				deviceStatusInfoStr);
		deviceStatusStr.setSpan(new AbsoluteSizeSpan(8), 0,
				deviceStatusInfoStr.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			/* Set subtitle */
		actionBar.setSubtitle((Spanned) TextUtils.concat(addressStr, " ", deviceStatusInfoStr));
	}

	@Override
	public void onBackPressed() {
		// The receiver is unregistered here, and in onDestroy when the screen is left another
		// way.
		commitPreferences();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(connectionReceiver);
		// A false flag means the last search click sent 1, so a 0 is sent before leaving.
		if(searchEnabled == false)
			sdmHandler.sendITagCmd(deviceAddress, 1, 0x00);

		((ITagSettingActivitySDM)getActivity()).closeDeviceSettings(deviceAddress, true);

		getActivity().finish();
	}

    /**
        * Updates the summary for a preference.
        *
        * @param p     The preference to update
        */
	private void updateSummary(Preference p) {
        // List preferences show their chosen entry and text fields their raw text; other
        // preference types keep their summary.
        if (p instanceof ListPreferenceShowValueInSummary) {
            ListPreferenceShowValueInSummary listPref = (ListPreferenceShowValueInSummary) p;
            p.setSummary(listPref.getEntry());
        } else if (p instanceof EditTextPreference) {
			String str = ((EditTextPreference) p).getText();
            p.setSummary(str);
        }
    }

	class SdmBcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if(action.equals("com.garrobex.serialdevicemanager.action.SDM_MESSAGE_CONNECTION_STATE")) {
				final String address = intent.getStringExtra("com.garrobex.serialdevicemanager.EXTRA_ADDRESS");

				// Messages for other devices are ignored.
				if (!deviceAddress.equals(address))
					return;

				int state = intent.getIntExtra("com.garrobex.serialdevicemanager.EXTRA_STATE", 0);

				SdmHandler.gLogger.putt("ITagSettingFragmentSDM.setAddress[%s] CONNECTION_STATE=%d\n", deviceAddress, state);
				updateSubtitle(device);

				// State 3 enables search; the alarm and the distance also need the link loss
				// service, as in initPreferences.
				boolean	hasLinkLoss	= hasLinkLossService(),
						recievedState=	(state == 3);

				searchPref.setEnabled(recievedState);
				alarmSwitch.setEnabled(recievedState && hasLinkLoss);
				warningDistanceList.setEnabled(recievedState && hasLinkLoss);
			}
		}
	};
}
