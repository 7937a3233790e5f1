/*
 * Settings screen for the duplicate filter, the tag filters and the scan-length filter. onCreate
 * reads the stored values into fields through loadSettings, inflates the preference XML, then
 * wires listeners that keep those fields and the shared data filter engine in step with the
 * checkboxes. The never-post-duplicate and see-as-new options exclude each other: checking either
 * one unchecks the other and swaps which of the timeout field and the clear-cache button is shown
 * in the category. When the tag filter manager returns, onActivityResult reloads the fields and
 * refreshes the tag filter counts.
 */
package com.garrobex.serialdevicemanager.settings;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.Toast;

import com.garrobex.serialdevicemanager.ListPreferenceShowValueInSummary;
import com.garrobex.serialdevicemanager.R;
import com.garrobex.serialdevicemanager.devicemanager.DataFilterSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;
import com.garrobex.serialdevicemanager.settings.filtertablemanager.FilterMode;
import com.garrobex.serialdevicemanager.settings.filtertablemanager.FilterTableManagerActivity;
import com.garrobex.serialdevicemanager.utilssio.ToastSdm;

import java.util.Locale;

/**
 * Preference screen for the duplicate and tag filters. Field values are mirrored into
 * SharedPreferences only by saveSettings(), which runs on back press and before the tag filter
 * manager opens; leaving any other way keeps the preference framework's own writes but skips these.
 */
public class DataFilterSettingsFragmentSDM extends PreferenceFragment
                                        implements DataFilterSettingsActivitySDM.OnBackPressedListener,
                                                   SharedPreferences.OnSharedPreferenceChangeListener
{
	CheckBoxPreference	ignoreAntennaSourcePref;
	CheckBoxPreference	noDupPostDbPref;
	CheckBoxPreference	seeAsNewPref;
	EditTextPreference seeAsNewValuePref;
	Preference 			clearCachePref;

    /**
     * Cached copies of the stored settings; these initial values are what loadSettings falls back
     * to for keys never written, so a fresh install starts with see-as-new on,
     * never-post-duplicate off and a timeout of 0.
     */
    private boolean seeAsNew = true;
	private boolean neverPostDuplicateDb = false;
	private boolean ignoreAntennaSource = false;
	private int seeAsNewValue = 0;

	// Tag filter manager preferences
	CheckBoxPreference	tagTypeFiltersEnablePref;
	Preference 			tagFiltersPref;

	// Exact length filter
	String	allowLengthEquals	= "0";

	public DataFilterSettingsFragmentSDM() {
		super();
	}

	/**
	 * Each key is read with the current field as default, so a missing key keeps the field
	 * unchanged; allowLengthEquals instead falls back to "0", which onCreate shows as OFF.
	 */
	public void loadSettings() {
		SharedPreferences sp = getPreferenceManager().getSharedPreferences();
		neverPostDuplicateDb = sp.getBoolean("filter_never_post_dup_db_sdm", neverPostDuplicateDb);
        seeAsNew = sp.getBoolean("filter_see_as_new_sdm", seeAsNew);
        seeAsNewValue = sp.getInt("filter_see_as_new_value_sdm", seeAsNewValue);
		allowLengthEquals = sp.getString("pref_allow_length_equals", "0");
		ignoreAntennaSource = sp.getBoolean("pref_ignore_antenna_source_sdm", ignoreAntennaSource);
    }

    /**
     * The timeout is parsed from the edit field's current text rather than from the cached int, so
     * an edit made on this screen is what gets stored.
     */
    public void saveSettings() {
        SharedPreferences.Editor sp_e = getPreferenceManager().getSharedPreferences().edit();
		sp_e.putBoolean("filter_see_as_new_sdm", seeAsNew);// Checkbox
		sp_e.putBoolean("filter_never_post_dup_db_sdm", neverPostDuplicateDb);
		sp_e.putBoolean("pref_ignore_antenna_source_sdm", ignoreAntennaSource);

		String keyText = seeAsNewValuePref.getText();

		// Empty, null or non-numeric text such as "12s" stores 0 instead of throwing.
		if (keyText != null && keyText.length() > 0) {
			try {
				seeAsNewValue = Integer.parseInt(keyText);
			} catch (NumberFormatException e) {
				seeAsNewValue = 0;
			}
		}
		else
			seeAsNewValue = 0;

		sp_e.putInt("filter_see_as_new_value_sdm", seeAsNewValue);

        // commit writes synchronously, so the values are stored before the activity finishes or
        // the next activity starts.
        sp_e.commit();
    }

	/**
	 * When the filter holds no entries a toast replaces the dialog; otherwise the entry count goes
	 * into the message, e.g. "(42)".
	 */
	protected void showClearCacheDialog() {
  		int len = getFilterSize2();
		if(len == 0) {
			ToastSdm.toastInfo(getActivity(), "List is empty", Toast.LENGTH_SHORT);
			return;
		}

		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

		alert.setTitle("Clear cache");
		alert.setMessage(String.format("Do you want to clear the list of duplicates tags filter (%d)?", len));

		alert.setPositiveButton(android.R.string.ok, (dialog, whichButton) -> {
          	SdmSingleton.getInstance().clearDataInDataFilterEngine();

			// The size is read again after clearing rather than assumed to be zero, and the
			// clear-cache summary is refreshed with it.
			int len1 = getFilterSize2();
			clearCachePref.setSummary(String.format("Clear list of Never post duplicate [%d]", len1));
		});

		alert.setNegativeButton(android.R.string.no, (dialog, whichButton) -> {
			// Canceled.
      	});

       	alert.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		SdmHandler.gLogger.putt("DataFilterSettingsFragment.onActivityResult:%d\n", requestCode);

		// Request code 1 is the one openTagFilterManager uses; the settings are reread and the
		// counts refreshed whatever the result code is.
		switch(requestCode) {
			case 1:
				loadSettings();
				updateTagFiltersSummary(false);
				break;
			default://Do nothing
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs before the preferences are bound, so the setChecked calls below show the stored
		// values.
		loadSettings();

		addPreferencesFromResource(R.xml.preference_data_filter_sdm);

		// The category that holds the timeout field and the clear-cache button; the listeners
		// capture it to add or remove those two entries.
		PreferenceCategory cat = (PreferenceCategory) findPreference("filter_type_pref_category");

		noDupPostDbPref = (CheckBoxPreference) findPreference("pref_data_filter_no_dup_post_db_sdm");
		noDupPostDbPref.setChecked(neverPostDuplicateDb);

		// Only checking this option affects the other one; unchecking just updates the field, so
		// both options can end up off.
		noDupPostDbPref.setOnPreferenceChangeListener((preference, newValue) -> {
			neverPostDuplicateDb = (boolean) newValue;

			// See as new timeout pref
			if (neverPostDuplicateDb == true) {
				seeAsNew = false;
                // Setting the checkbox from code stores the value but does not call the other
                // checkbox's change listener, so the two listeners never trigger each other.
                seeAsNewPref.setChecked(false);

				// Hides the timeout field and shows the clear-cache button, whose summary is then
				// filled with the current filter size.
				cat.removePreference(seeAsNewValuePref);
				cat.addPreference(clearCachePref);

				SdmSingleton.getInstance().reopenDataFilter();

				int len = getFilterSize2();
				clearCachePref.setSummary(String.format("Clear list of Never post duplicate [%d]", len));
			}

			// Returning true lets the framework store the new checkbox state.
			return true;
		});

		ignoreAntennaSourcePref = (CheckBoxPreference) findPreference("pref_ignore_antenna_source_sdm");
		ignoreAntennaSourcePref.setChecked(ignoreAntennaSource);

		ignoreAntennaSourcePref.setOnPreferenceChangeListener((preference, newValue) -> {
			ignoreAntennaSource = (boolean) newValue;
			return true;
		});


		seeAsNewPref = (CheckBoxPreference) findPreference("pref_data_filter_see_as_new_sdm");
		seeAsNewPref.setChecked(seeAsNew);

		seeAsNewPref.setOnPreferenceChangeListener((preference, newValue) -> {
            seeAsNew = (boolean) newValue;

			// See as new timeout pref
            if (seeAsNew == true) {
				neverPostDuplicateDb = false;
                noDupPostDbPref.setChecked(false);

                // The reverse swap: the timeout field is shown and the clear-cache button is
                // hidden.
                cat.addPreference(seeAsNewValuePref);
				cat.removePreference(clearCachePref);

				SdmSingleton.getInstance().reopenDataFilter();
            }

            return true;
		});

		seeAsNewValuePref = (EditTextPreference) findPreference("pref_data_filter_see_as_new_value_sdm");
		// The summary starts from the stored int; later edits are reflected by
		// onSharedPreferenceChanged.
		seeAsNewValuePref.setSummary("Post same scan value after: " + seeAsNewValue + " (sec)");

		// pref_allow_length_equals
		EditTextPreference etp = (EditTextPreference) findPreference("pref_allow_length_equals");


		// Both "-1" and "0" mean the length filter is off, so either value shows OFF.
		if (allowLengthEquals.equals("-1") || allowLengthEquals.equals("0"))
			etp.setSummary("Allowed scan length: OFF");
		else
			etp.setSummary("Allowed scan length: " + allowLengthEquals);

		clearCachePref = findPreference("pref_clear_cash_never_post_btn");

		clearCachePref.setOnPreferenceClickListener(preference -> {
			showClearCacheDialog();
			return true;
		});

		int	len	= getFilterSize2();
		// Locale.US keeps the count in ASCII digits whatever the device locale is.
		clearCachePref.setSummary(String.format(Locale.US, "Clear list of Never post duplicate [%d]", len));

        // Only one of the two entries stays visible: with see-as-new off the timeout field is
        // removed, otherwise the clear-cache button, matching the swaps the listeners perform.
        if(seeAsNew == false)
			cat.removePreference(seeAsNewValuePref);
		else
		    cat.removePreference(clearCachePref);

		tagFiltersPref = findPreference("pref_tag_filters_btn");

		tagFiltersPref.setOnPreferenceClickListener(preference -> {
			openTagFilterManager();
			// We've handled the click.
			return true;
		});

		// Enable tag filters
		tagTypeFiltersEnablePref = (CheckBoxPreference) findPreference("pref_tag_type_filters_enable_sdm");
		// Greys out the tag filter manager entry while tag filters are off; the same state is set
		// once from the stored checkbox at the end of onCreate.
		tagTypeFiltersEnablePref.setOnPreferenceChangeListener((preference, newValue) -> {
			boolean filterEnabled = (boolean) newValue;
			tagFiltersPref.setEnabled(filterEnabled);
			return true;
		});

		// Allow filter by length

		CheckBoxPreference allowLengthEquals = (CheckBoxPreference) findPreference("pref_tag_enable_filter_by_length");
		// In the rest of onCreate the name allowLengthEquals refers to this checkbox, not to the
		// string field; its listener enables the length text field only while the checkbox is
		// checked.
		allowLengthEquals.setOnPreferenceChangeListener((preference, newValue) -> {
			boolean filterEnabled = (boolean) newValue;

			Preference etp1 = findPreference("pref_allow_length_equals");
			etp1.setEnabled(filterEnabled);
			return true;
		});

		// Disable filter if not enabled
		tagFiltersPref.setEnabled(tagTypeFiltersEnablePref.isChecked());
		updateTagFiltersSummary(true);
  	}


	@Override
  	public void onResume() {
		super.onResume();
		// Registered here and unregistered in onStop, so summaries update live only while the
		// screen is showing.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
  	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// For keys not on this screen findPreference yields null; both updateSummary and the
		// instanceof test skip null.
		Preference pref = findPreference(key);

        updateSummary(pref);

		if (pref instanceof EditTextPreference) {
			if(pref.getKey().equals("pref_data_filter_see_as_new_value_sdm")) {
				// Both text fields show their raw text in the summary once they are edited.
				pref.setSummary("Post same scan value after: " + ((EditTextPreference) pref).getText() + " (sec)");
			} else if(pref.getKey().equals("pref_allow_length_equals")) {
				pref.setSummary("Allowed scan length: " + ((EditTextPreference) pref).getText());
			}
		}
  	}

  	@Override
	public void onStop() {
  		super.onStop();
  		// The shared data filter is reopened each time the screen stops, however it was left.
  		SdmSingleton.getInstance().reopenDataFilter();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
  	}

  	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((DataFilterSettingsActivitySDM)getActivity()).setOnBackPressedListener(this);
    }

	// Number of entries in the duplicate filter
    int	getFilterSize2() {
        SdmSingleton sdmSingleton = SdmSingleton.getInstance();
        return sdmSingleton.getFilterSize();
    }


     /**
        * Updates the summary for a preference.
        *
        * @param p     The preference to update
        */
	private void updateSummary(Preference p) {
        // Only list preferences are handled here; the two text fields get their summaries in
        // onSharedPreferenceChanged.
        if (p instanceof ListPreferenceShowValueInSummary) {
            ListPreferenceShowValueInSummary listPref = (ListPreferenceShowValueInSummary) p;
            p.setSummary(listPref.getEntry());
        }
    }

	void openTagFilterManager() {
        // Saving first means the values are stored while the manager activity is on top; request
        // code 1 routes its return to onActivityResult.
        saveSettings();
        Intent intent = new Intent(getActivity(), FilterTableManagerActivity.class);
        startActivityForResult(intent, 1);
    }

    @Override
	public void onBackPressed() {
		saveSettings();

		getActivity().finish();
	}

	// Shows the enabled block/allow filter counts in the tag filters summary
	void updateTagFiltersSummary(boolean initFilterEngine) {
		DataFilterSingleton dfs = DataFilterSingleton.getInstance(getActivity());
		long ign, allow;
		long ignClean, allowClean;

		long ignStartWith, allowStartWith;

		ign = dfs.getFilterCount(FilterMode.IGNORE);
		ignClean = dfs.getFilterEnabledCount(FilterMode.IGNORE);

		allow = dfs.getFilterCount(FilterMode.ALLOW);
		allowClean = dfs.getFilterEnabledCount(FilterMode.ALLOW);

		ignStartWith = dfs.getFilterEnabledCount(FilterMode.IGNORE_START_WITH);
		allowStartWith = dfs.getFilterEnabledCount(FilterMode.ALLOW_START_WITH);

		String fText = String.format("Block:[%d]%d Allow:[%s]%d", ign, ignClean, allow, allowClean);

		SdmHandler.gLogger.putt("DataFilterSettingsFragment.updateTagFiltersSummary\n%s\n", fText);

		String summaryTxt = String.format("Block:%d Allow:%d", ignClean + ignStartWith, allowClean + allowStartWith);
		tagFiltersPref.setSummary(summaryTxt);
	}
}
