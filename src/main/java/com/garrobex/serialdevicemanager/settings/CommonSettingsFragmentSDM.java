/*
 * Builds the common scanner settings screen from an XML preference resource. It wires the screen's
 * checkboxes and buttons to dialogs, the system ringtone picker, notification-channel settings and
 * other settings activities. onCreate looks up the preferences, reads stored sound URIs from the
 * default SharedPreferences and installs listeners. Picked sounds come back through
 * onActivityResult keyed by request code (1 scan sound, 2 out-of-range sound, 4 scan-present
 * sound) and are stored by saveSoundFileName. onResume registers the fragment as a
 * shared-preference listener, rebuilds the filter and scan-modification summaries, and on Android
 * O and later syncs the out-of-range sound and vibrate controls from the notification channel;
 * onStop unregisters.
 */
package com.garrobex.serialdevicemanager.settings;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.garrobex.genuine.ScannerTypeDetector;
import com.garrobex.serialdevicemanager.R;
import com.garrobex.serialdevicemanager.SioLLRP;
import com.garrobex.serialdevicemanager.devicemanager.DataFilterSingleton;
import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SdmCommonParams;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.settings.filtertablemanager.FilterMode;
import com.garrobex.serialdevicemanager.utilssio.UtilsSDM;

import java.util.ArrayList;

public class CommonSettingsFragmentSDM extends PreferenceFragment implements
		SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Keys shared by the preference XML and the stored values; onCreate finds each preference by
	 * these strings, so changing one here without the XML makes findPreference return null for it.
	 */
	public static String soundOnScanKey = "pref_sound_on_scan";
	public static String soundFileOnScanKey = "pref_sound_file_on_scan_sdm";

	public static String soundOnScanPresentKey = "pref_sound_on_scan_present";
	public static String soundFileOnScanPresentKey = "pref_sound_file_on_scan_present_sdm";

	public static String outOfRangeSoundEnableKey = "pref_alarm_out_of_range_sound_enable";
	public static String outOfRangeSoundKey = "pref_alarm_out_of_range_sound";
	public static String outOfRangeVibrateKey = "pref_alarm_out_of_range_vibrate";
	public static String outOfRangeKey = "pref_alarm_out_of_range";

	public static String scanAndConnectLastKey = "pref_scan_and_connect_last_device";
	public static String enableBattKey = "pref_enable_batt";

	private CheckBoxPreference soundOnScanPref;
	private Preference soundFileOnScanPref;

	private CheckBoxPreference soundOnScanPresentPref;
	private Preference soundFileOnScanPresentPref;

	private CheckBoxPreference outOfRangeSoundPref;
	private CheckBoxPreference outOfRangePref;
	private CheckBoxPreference outOfRangeVibratePref;
	private CheckBoxPreference scanAndConnectLastPref;
	private CheckBoxPreference enableBattPref;
	/**
	 * Stored scan and scan-present sound URIs, loaded once in onCreate with null coerced to empty;
	 * the enable-checkbox listeners test for length zero to decide whether to prompt for a sound
	 * first.
	 */
	String soundFileOnScanUri;
	String soundFileOnScanPresentUri;

	/**
	 * Kept as fields because updateSummaries rewrites their summaries on every resume.
	 */
	Preference filterPref;
	Preference scanModificationPref;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        // Request codes match those passed to launchRingtonePicker, so the code alone decides
        // which preference and key receive the picked sound.
        switch (requestCode)
        {
            case 1:
                // A cancelled picker, or a pick that returns a null URI, leaves the saved value
                // and the summary unchanged.
                if (resultCode == Activity.RESULT_OK)
                {
					Uri sound_file_Iri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    if (sound_file_Iri != null)
                    {
                        SdmHandler.gLogger.putt("ACTIVITY_SET_RINGTONE_FOR_SCAN" + ".sound_file_Iri=%s\n", sound_file_Iri.toString());
                        String strUri = sound_file_Iri.toString();
                        // The summary shows the ringtone title rather than the raw URI, while the
                        // URI string is what gets persisted.
                        Ringtone ringtone = RingtoneManager.getRingtone(getActivity().getApplicationContext(), sound_file_Iri);
                        String name = ringtone.getTitle(getActivity().getApplicationContext());
                        this.soundFileOnScanPref.setSummary(name);
						saveSoundFileName(soundFileOnScanKey, strUri);
                    }
                }
                return;
            // Same flow as case 1 but for the out-of-range sound, reached from the Select button
            // of showOutOfRangeRingtoneDialog.
            case 2:
                if (resultCode == Activity.RESULT_OK)
                {
                    Uri sound_file_Iri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
					if (sound_file_Iri != null)
					{
						SdmHandler.gLogger.putt("ACTIVITY_SET_RINGTONE_FOR_OUT_OF_RANGE" + ".sound_file_Iri=%s\n", sound_file_Iri.toString());
						String strUri = sound_file_Iri.toString();
						Ringtone ringtone = RingtoneManager.getRingtone(getActivity().getApplicationContext(), sound_file_Iri);
						String name = ringtone.getTitle(getActivity().getApplicationContext());
						this.outOfRangeSoundPref.setSummary(name);
						saveSoundFileName(outOfRangeSoundKey, strUri);
					}
                }
                return;
            // Scan-present sound, reached from its preference click, its enable checkbox, or the
            // dialog shown when no matching device is connected.
            case 4:
                if (resultCode == Activity.RESULT_OK)
                {
                    Uri sound_file_Iri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
					if (sound_file_Iri != null)
					{
						SdmHandler.gLogger.putt("ACTIVITY_SET_RINGTONE_FOR_SCAN_PRESENT" + ".sound_file_Iri=%s\n", sound_file_Iri.toString());
						String strUri = sound_file_Iri.toString();
						Ringtone ringtone = RingtoneManager.getRingtone(getActivity().getApplicationContext(), sound_file_Iri);
						String name = ringtone.getTitle(getActivity().getApplicationContext());
						this.soundFileOnScanPresentPref.setSummary(name);
						saveSoundFileName(soundFileOnScanPresentKey, strUri);
					}
                }
                return;
            default:
                return;
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The XML must be inflated before any findPreference call, or every lookup below returns
		// null.
		addPreferencesFromResource(R.xml.common_scanners_pref_sdm);
		this.soundOnScanPref = ((CheckBoxPreference)findPreference(soundOnScanKey));
		this.soundFileOnScanPref = findPreference(soundFileOnScanKey);

		this.soundOnScanPresentPref = ((CheckBoxPreference)findPreference(soundOnScanPresentKey));
		this.soundFileOnScanPresentPref = findPreference(soundFileOnScanPresentKey);

		this.outOfRangeSoundPref = ((CheckBoxPreference)findPreference(outOfRangeSoundEnableKey));
		this.outOfRangePref = ((CheckBoxPreference)findPreference(outOfRangeKey));
		this.outOfRangeVibratePref = ((CheckBoxPreference)findPreference(outOfRangeVibrateKey));
		this.scanAndConnectLastPref = ((CheckBoxPreference)findPreference(scanAndConnectLastKey));
		this.enableBattPref = ((CheckBoxPreference ) findPreference(enableBattKey));
		// Same default SharedPreferences that saveSoundFileName writes to, so sounds saved from
		// the picker are read here on the next creation.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		this.soundFileOnScanUri = prefs.getString(soundFileOnScanKey, "");
		if (this.soundFileOnScanUri == null) {
			this.soundFileOnScanUri = "";
		}
		this.soundFileOnScanPresentUri = prefs.getString(soundFileOnScanPresentKey, "");
		if (this.soundFileOnScanPresentUri == null) {
			this.soundFileOnScanPresentUri = "";
		}
		// On devices whose model string contains the checked name, the user is first offered a
		// bundled default sound; elsewhere the picker opens directly.
		this.soundFileOnScanPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			public boolean onPreferenceClick(Preference preference)
			{
				if(android.os.Build.MODEL.contains("PDT-90P"))
				{
					showSoundOnScanDialog();
				}
				else
				{
					launchRingtonePicker(1);
				}
				return true;
			}
		});

		this.soundFileOnScanPresentPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			public boolean onPreferenceClick(Preference preference)
			{
				launchRingtonePicker(4);
				return true;
			}
		});

		// Returning true stores the enable at once; the warning dialog's Cancel button later
		// unchecks the box again.
		this.scanAndConnectLastPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				if (!(newValue instanceof Boolean)) {
					return true;
				}
				if (((Boolean)newValue).booleanValue())
				{
					showScanAndConnectDialog();
				}
				return true;
			}
		});

		this.soundOnScanPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				if (!(newValue instanceof Boolean)) {
					return true;
				}
				// Only turning the option on with no stored sound sends the user to choose one;
				// turning it off, or enabling with a sound already saved, changes nothing else.
				if (((Boolean)newValue).booleanValue()
						&& soundFileOnScanUri.length() == 0)
				{
					if(android.os.Build.MODEL.contains("PDT-90P"))
					{
						showSoundOnScanDialog();
					}
					else
					{
						launchRingtonePicker(1);
					}
				}
				return true;
			}
		});

		this.soundOnScanPresentPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				if (!(newValue instanceof Boolean)) {
					return true;
				}
				if (((Boolean)newValue).booleanValue() && soundFileOnScanPresentUri.length() == 0)
				{
					// has_ic becomes true if any connected device has a non-null name for which
					// ScannerTypeDetector.s returns true; a null or empty connected list leaves it
					// false.
					boolean has_ic = false;

					final ArrayList<SioDevice> connectedList = DeviceListSingleton.getInstance().getConnectedList();
					if (connectedList != null && connectedList.size() > 0)
					{
						for(SioDevice sdev: connectedList)
						{
							if(sdev.getDeviceName()!=null && ScannerTypeDetector.s(sdev.getDeviceName()))
								has_ic = true;
						}
					}

					if(!has_ic)
					{
						// no card-present device connected: explain before selecting a sound
						showSoundOnScanPresentDialog();
					}
					else
					{
						launchRingtonePicker(4);
					}
				}
				return true;
			}
		});

		// Each stored URI is turned into a ringtone title for the summary; an empty string means
		// no sound was chosen and clears the summary.
		SdmHandler.gLogger.putt("CommonSettingsFragmentSDM.load"+" "+soundFileOnScanKey+"=%s\n", this.soundFileOnScanUri);
		if (this.soundFileOnScanUri.length() > 0)
		{
			Uri sound_file_Iri = Uri.parse(this.soundFileOnScanUri);
			Ringtone ringtone = RingtoneManager.getRingtone(getActivity().getApplicationContext(), sound_file_Iri);
			String name = ringtone.getTitle(getActivity().getApplicationContext());
			this.soundFileOnScanPref.setSummary(name);
		}
		else
		{
			this.soundFileOnScanPref.setSummary("");
		}

		SdmHandler.gLogger.putt("CommonSettingsFragmentSDM.load strSoundOnScanPresentUri=%s\n", this.soundFileOnScanPresentUri);
		if (this.soundFileOnScanPresentUri.length() > 0)
		{
			Uri sound_file_Iri = Uri.parse(this.soundFileOnScanPresentUri);
			Ringtone ringtone = RingtoneManager.getRingtone(getActivity().getApplicationContext(), sound_file_Iri);
			String name = ringtone.getTitle(getActivity().getApplicationContext());
			this.soundFileOnScanPresentPref.setSummary(name);
		}
		else
		{
			this.soundFileOnScanPresentPref.setSummary("");
		}

		// Uses newValue rather than the stored flag, because the change listener runs before the
		// new value is persisted.
		this.outOfRangePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				if ((newValue instanceof Boolean)) {
					setOutOfRangeOptionsVisible(((Boolean)newValue).booleanValue());
				}
				return true;
			}
		});

		// Only turning the option on opens the low-battery channel settings (code 5); turning it
		// off does nothing here.
		this.enableBattPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				if ((newValue instanceof Boolean) && ((Boolean)newValue).booleanValue())
				{
					openNotificationSettings(5);
				}
				return true;
			}
		});

		// Vibration for the out-of-range alert is set on the channel's settings page; onResume
		// later reads the channel's shouldVibrate back into this checkbox.
		this.outOfRangeVibratePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				if ((newValue instanceof Boolean) && ((Boolean)newValue).booleanValue())
				{
					openNotificationSettings(2);
				}
				return true;
			}
		});
		// Initial visibility follows the stored flag, default false, so with nothing stored the
		// sound and vibrate sub-options start removed from the screen.
		setOutOfRangeOptionsVisible(prefs.getBoolean(outOfRangeKey, false));

		// When out-of-range sound is disabled, the stored URI is ignored and the summary is left
		// blank.
		boolean enable_sound_out_of_range = prefs.getBoolean(outOfRangeSoundEnableKey, false);
		String strSoundOutOfRangeUri = prefs.getString(outOfRangeSoundKey, "");
		if(!enable_sound_out_of_range)
		{
			strSoundOutOfRangeUri = "";
		}
		this.outOfRangeSoundPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				if ((newValue instanceof Boolean) && ((Boolean)newValue).booleanValue())
				{
					// From Android O the alert sound is configured on the notification channel, so
					// the channel settings page opens instead of the in-app dialog.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					{
						openNotificationSettings(2);
					}
					else
					{
						showOutOfRangeRingtoneDialog();
					}

				}
				return true;
			}
		});
		SdmHandler.gLogger.putt("CommonSettingsFragmentSDM.load"+" "+outOfRangeSoundKey+"=%s\n", strSoundOutOfRangeUri);
		if (strSoundOutOfRangeUri.length() > 0)
		{
			Uri sound_file_Iri = Uri.parse(strSoundOutOfRangeUri);
			Ringtone ringtone = RingtoneManager.getRingtone(getActivity().getApplicationContext(), sound_file_Iri);
			String name = ringtone.getTitle(getActivity().getApplicationContext());
			this.outOfRangeSoundPref.setSummary(name);
		}
		else
		{
			this.outOfRangeSoundPref.setSummary("");
		}



		filterPref = findPreference("pref_filter_sdm_btn");
		filterPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			public boolean onPreferenceClick(Preference paramAnonymousPreference)
			{
				openDataFilterSettings();
				return true;
			}
		});

		scanModificationPref = findPreference("pref_scan_modification_sdm_btn");
		scanModificationPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			public boolean onPreferenceClick(Preference paramAnonymousPreference)
			{
				openScanModificationSettings();
				return true;
			}
		});

		// The triggers button is wired only when the common params enable it; otherwise it is
		// removed from the mobile_device_options screen, so the XML must nest it there.
		final SdmCommonParams scparams = DeviceListSingleton.getInstance().getCommonParams();
		{
			Preference pref_trg = findPreference("pref_triggers_sdm_btn");
			if(scparams.bEnableTriggersOption)
			{
				pref_trg.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
				{
					public boolean onPreferenceClick(Preference paramAnonymousPreference)
					{
						openTriggerSettings();
						return true;
					}
				});
			}
			else
			{
				PreferenceScreen mobile_device = (PreferenceScreen) findPreference("mobile_device_options");
				mobile_device.removePreference(pref_trg);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Registration here pairs with the unregister in onStop.
		PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).registerOnSharedPreferenceChangeListener(this);

		// Rebuilt on every resume, so changes made in the filter or scan-modification activities
		// show when the user returns.
		updateSummaries();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(
					Context.NOTIFICATION_SERVICE);
			// Reads back what the user may have changed on the channel page opened by
			// openNotificationSettings, replacing the summary and checkbox state set in onCreate.
			NotificationChannel channelAlarm = notificationManager.getNotificationChannel("SDM_Channel_out_of_range");
			Uri uri_sound_install = channelAlarm.getSound();
			if (uri_sound_install != null)
			{
				Ringtone ringtone = RingtoneManager.getRingtone(getActivity().getApplicationContext(), uri_sound_install);
				String name = ringtone.getTitle(getActivity().getApplicationContext());
				this.outOfRangeSoundPref.setSummary(name);

				// name is defaulted only for the log line; the summary was already set from the
				// title as returned.
				if (name == null) {
					name = "";
				}
				SdmHandler.gLogger.putt("CommonSettingsFragmentSDM.sound_file_on_out_of_rangePref= %s\n%s\n", name, uri_sound_install.toString());
			}
			boolean shouldVibreate = channelAlarm.shouldVibrate();
			if (this.outOfRangeVibratePref != null) {
				this.outOfRangeVibratePref.setChecked(shouldVibreate);
			}
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this);
	}

	public void refresh() {}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
	}

	private void openTriggerSettings()
	{
		Intent intent = new Intent(getActivity(), TriggerSettingsActivitySDM.class);
		startActivity(intent);
	}

	private void showOutOfRangeRingtoneDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Not cancelable, so the user must choose either Set default or Select.
		builder.setCancelable(false);
		builder.setTitle("Out of range ringtone");
		builder.setMessage("Do you want to select ringtone?");
		builder.setPositiveButton("Set default", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				// If pathAlarmsFileToUri returns null, saveas is tried with the bundled raw
				// resource; if that also returns null, an android.resource URI pointing at the raw
				// resource is used, so fileUrl is non-null below.
				Uri fileUrl = UtilsSDM.pathAlarmsFileToUri(getActivity(), "BTDisconnect");
				if(fileUrl==null)
				{
					fileUrl = UtilsSDM.saveas(getActivity(), R.raw.disconnect, "BTDisconnect");
					if(fileUrl==null)
					{
						fileUrl = Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + R.raw.disconnect);
					}
				}
				String soundFileOnOutOfRangeUri = fileUrl.toString();
				Ringtone ringtone = RingtoneManager.getRingtone(getActivity().getApplicationContext(), fileUrl);
				String name = ringtone.getTitle(getActivity().getApplicationContext());
				outOfRangeSoundPref.setSummary(name);
				saveSoundFileName(outOfRangeSoundKey, soundFileOnOutOfRangeUri);
			}
		});
		builder.setNegativeButton("Select", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id) {
				launchRingtonePicker(2);
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void showScanAndConnectDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(false);
		builder.setTitle("Scan and connect last device");
		builder.setMessage("Note: Enabling this option will create use more battery on this device, since it constantly searches for previously a connected device when that device is not Bluetooth connected.");
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id) {}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id) {
				// Reverts the enable that the change listener already accepted; setChecked also
				// writes false to the stored preference.
				CommonSettingsFragmentSDM.this.scanAndConnectLastPref.setChecked(false);
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Adds or removes both sub-options on the top-level screen; called from onCreate with the
	 * stored flag and from the outOfRangePref listener with the new value.
	 */
	private void setOutOfRangeOptionsVisible(boolean show)
	{
		if (!show)
		{
			getPreferenceScreen().removePreference(outOfRangeSoundPref);
			getPreferenceScreen().removePreference(outOfRangeVibratePref);
		}
		else
		{
			getPreferenceScreen().addPreference(outOfRangeSoundPref);
			getPreferenceScreen().addPreference(outOfRangeVibratePref);
		}
	}

	private void openDataFilterSettings()
	{
		Intent intent = new Intent(getActivity(), DataFilterSettingsActivitySDM.class);
		// Request code 3 has no case in onActivityResult and falls to default; the filter summary
		// is refreshed by onResume instead.
		startActivityForResult(intent, 3);
	}

	private void showSoundOnScanPresentDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(false);
		builder.setTitle("Sound on scan present");
		builder.setMessage("This control works only for devices that provide 'Card Present' status.\nFor example like the idChamp RS4-5127");
		builder.setPositiveButton("Ok, Select sound", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				launchRingtonePicker(4);
			}
		});
		builder.setNegativeButton("Cancel", null);
		AlertDialog dialog = builder.create();
		dialog.show();

		return;
	}

	private void showSoundOnScanDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(false);
		builder.setTitle("Sound on scan");
		builder.setMessage("Do you want to select ringtone or set default?\n" +
				"Default: substitute these files to change sounds:\n" +
				"Barcode scanner - A9barcode.mp3\n"+
				"UHF scanner - A9uhf.mp3");
		builder.setPositiveButton("Set default", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				// If the barcode file is absent it is produced from the raw resource, falling back
				// to an android.resource URI; that barcode URI is what gets saved as the scan
				// sound.
				Uri fileUrl = UtilsSDM.pathAlarmsFileToUri(getActivity(), "A9Barcode");
				Uri fileUrl_900 = UtilsSDM.pathAlarmsFileToUri(getActivity(), "A9UHF");
				if(fileUrl_900==null)
				{
					fileUrl_900 = UtilsSDM.saveas(getActivity(), R.raw.a9uhf, "A9UHF");
				}
				if(fileUrl==null)
				{
					fileUrl = UtilsSDM.saveas(getActivity(), R.raw.a9barcode, "A9Barcode");
					if(fileUrl==null)
					{
						fileUrl = Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + R.raw.a9barcode);
					}
				}
				String soundFileOnScanUri = fileUrl.toString();
				Ringtone ringtone = RingtoneManager.getRingtone(getActivity().getApplicationContext(), fileUrl);
				String name = ringtone.getTitle(getActivity().getApplicationContext());
				soundFileOnScanPref.setSummary(name);
				saveSoundFileName(soundFileOnScanKey, soundFileOnScanUri);
			}
		});
		builder.setNegativeButton("Select", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id) {
				launchRingtonePicker(1);
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void launchRingtonePicker(int which)
	{
		// The request code given here is the selector onActivityResult later switches on.
		Intent intent = new Intent("android.intent.action.RINGTONE_PICKER");
		intent.putExtra("android.intent.extra.ringtone.TYPE", 2);
		startActivityForResult(intent, which);
	}

	private void updateSummaries()
	{
		SharedPreferences sp = getPreferenceManager().getSharedPreferences();
		String clip_scan_data_sp_key = "pref_clip_scan_data_btn";
		String strClip = "";
		boolean isButtonClip = sp.getBoolean(clip_scan_data_sp_key, false);
		// With clipping on, start "AB" and end "" give "Clip at start:AB\nClip at end:"; with
		// clipping off the text is "Disabled".
		if (isButtonClip)
		{
			String clipAtStartKey = "clip_at_start_sdm";
			String clipAtStart = sp.getString(clipAtStartKey, "");

			String clipAtEndKey = "clip_at_end_sdm";
			String clipAtEnd = sp.getString(clipAtEndKey, "");
			strClip = String.format("Clip at start:%s\nClip at end:%s", clipAtStart, clipAtEnd);
		}
		else
		{
			strClip = "Disabled";
		}

		boolean isButtonCollect = sp.getBoolean("collect_scan_data_sdm", false);
		// "Disabled" is dropped when collecting is on, so with clipping off and the default 10 the
		// summary is just "Collect Scan:10 sec"; otherwise a newline separates it from the clip
		// lines.
		if (isButtonCollect)
		{
			if (strClip.equals("Disabled"))
			{
				strClip = "";
			}
			else if (strClip.length() > 0)
			{
				strClip = strClip + "\n";
			}
			String collectKey = "pref_collect_time";
			int def_time = 10;
			int collect_time = sp.getInt(collectKey, def_time);
			strClip = strClip + String.format("Collect Scan:%d sec", new Object[] { Integer.valueOf(collect_time) });
		}

		String pref_tag_type_filters_enable_sdm_key = "pref_tag_type_filters_enable_sdm";
		String pref_tag_enable_filter_by_length_key = "pref_tag_enable_filter_by_length";
		boolean tagFilteringEnable = sp.getBoolean(pref_tag_type_filters_enable_sdm_key, false);
		boolean tagFilterByLengthEnable = sp.getBoolean(pref_tag_enable_filter_by_length_key, false);
		String strDefFilterLen = "0";
		String lenAllow = sp.getString("pref_allow_length_equals", strDefFilterLen);
		String includesCount = "Tag Filters";
		String blockCount = ". Block: ";
		String allowCount = " Allow: ";
		getResources().getStringArray(R.array.tag_filter_pattern_list_sdm);
		// Block counts enabled IGNORE plus IGNORE_START_WITH filters and Allow counts ALLOW plus
		// ALLOW_START_WITH; for example 2 + 1 blocked and 3 + 0 allowed gives "Tag Filters. Block:
		// 3 Allow: 3".
		if (tagFilteringEnable)
		{
			DataFilterSingleton dataFilter = DataFilterSingleton.getInstance(getActivity());
			long countIgnoreCount = dataFilter.getFilterEnabledCount(FilterMode.IGNORE) + dataFilter.getFilterEnabledCount(FilterMode.IGNORE_START_WITH);


			includesCount = includesCount + blockCount + String.format("%d", new Object[] { Long.valueOf(countIgnoreCount) });

			long countAllowCount = dataFilter.getFilterEnabledCount(FilterMode.ALLOW) + dataFilter.getFilterEnabledCount(FilterMode.ALLOW_START_WITH);
			includesCount = includesCount + allowCount + String.format("%d", new Object[] { Long.valueOf(countAllowCount) });
		}
		else
		{
			includesCount = includesCount + ": Disabled";
		}
		includesCount = includesCount + "\n";

		String filterBlockDuplicateScansKey = "pref_data_filter_no_dup_post_db_sdm";
		String filterSeeAsNewKey = "pref_data_filter_see_as_new_sdm";
		String filterSeeAsNewScansKey = "pref_data_filter_see_as_new_value_sdm";
		boolean filterBlockDuplicateScans = sp.getBoolean(filterBlockDuplicateScansKey, false);
		// Never-post-duplicate takes precedence over see-as-new; if neither is on, the second line
		// starts directly with ", Allowed scan length".
		if (filterBlockDuplicateScans)
		{
			includesCount = includesCount + "Never post duplicate";
		}
		else
		{
			boolean filterSeeAsNew = sp.getBoolean(filterSeeAsNewKey, false);
			if (filterSeeAsNew)
			{
				String strSeeAsNewAfter = sp.getString(filterSeeAsNewScansKey, "0");
				includesCount = includesCount + "See as new after: " + strSeeAsNewAfter;
			}
		}
		// A stored length of "0", which is also the default, shows OFF even when length filtering
		// is enabled.
		if ((tagFilterByLengthEnable) && (!lenAllow.equals("0"))) {
			includesCount = includesCount + ", Allowed scan length: " + lenAllow;
		} else {
			includesCount = includesCount + ", Allowed scan length: OFF";
		}
		filterPref.setSummary(includesCount);

		scanModificationPref.setSummary(strClip);
        // Runs on every resume as part of the summary refresh.
        SioLLRP.getInstance().clearLocationList();
	}

	private void openScanModificationSettings()
	{
		Intent intent = new Intent(getActivity(), ScanModificationSettingsActivitySDM.class);
		startActivity(intent);
	}

	// 2: out-of-range channel, 5: low battery channel
	void openNotificationSettings(int which)
	{
		Intent intent = null;
		// Below Android O, or for any value other than 2 or 5, intent stays null and nothing is
		// started.
		if(which==2)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS).putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName()).putExtra(Settings.EXTRA_CHANNEL_ID, "SDM_Channel_out_of_range");
			}
		}
		else if(which==5)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS).putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName()).putExtra(Settings.EXTRA_CHANNEL_ID, "SDM_Channel_low_battery");
			}
		}

		// resolveActivity guards against no activity handling the channel settings action, where
		// startActivity would otherwise throw.
		if (intent!= null && intent.resolveActivity(getActivity().getPackageManager()) != null)
		{
			startActivity(intent);
		}
	}

	/**
	 * Writes the URI string under the given key with apply, which commits asynchronously; callers
	 * update the matching summary themselves before calling.
	 */
	private void saveSoundFileName(String strKey, String strUri)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(strKey, strUri);
		SdmHandler.gLogger.putt("CommonSettingsFragmentSDM.save"+" "+"saveSoundFileName=%s\n", strUri);
		edit.apply();
	}
}
