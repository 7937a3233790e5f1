/*
 * Builds the main settings screen from R.xml.preferences_main and wires its entries to launch the
 * cloud account, trigger, SMK, logging and substitute-character screens. The "settings_open_mode"
 * extra on the host activity's intent is matched against R.array.navigation_settings. Entry 1
 * opens trigger settings at once, and on return from them any mode other than null or entry 0
 * closes the host. The btsn string and five column state/name pairs are read from default shared
 * preferences in onCreate and written back in onPause and onDestroy. The keyboard log is closed
 * while the screen is shown and reopened when it pauses, is destroyed or goes back.
 */
package com.garrobex.serialmagic.gears.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.View;

import com.garrobex.serialmagic.gears.R;
import com.garrobex.serialmagic.gears.SerialMagicGearsApp;

public class MainPreferenceFragment extends PreferenceFragment
        implements
        MainPreferenceActivity.OnBackPressedListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Filled in onCreate from R.array.navigation_settings; onActivityResult indexes entry 0, so it
     * depends on onCreate having run first.
     */
    String [] settingsOpenMode;
    /**
     * Overwritten by loadPreferences, whose default is "Unknown", so the first save stores
     * "Unknown" rather than this empty string.
     */
    private String btsn ="";

    /**
     * Visibility constants from View, stored as plain ints under "colN_state" and falling back to
     * GONE when a key is absent.
     */
    int col2_state = View.GONE;
    int col3_state = View.GONE;
    int col4_state = View.GONE;
    int col5_state = View.GONE;

    /**
     * loadPreferences passes these initial values as defaults, so with nothing saved column 1 is
     * named "Scan" and the others are empty.
     */
    String col1_name = "Scan";
    String col2_name = "";
    String col3_name = "";
    String col4_name = "";
    String col5_name = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_main);

        // Paired with openKeyboardLog in onPause, onDestroy and doBack; onResume closes it again
        // after a return to this screen.
        SerialMagicGearsApp.getInstance().closeKeyboardLog();

        //Depending on parameter at startup do different navigation
        Intent intent = getActivity().getIntent();
        // Null when the launching intent carries no such extra; the checks below then match no
        // entry, so the screen opens normally.
        String settingOpenMode = intent.getStringExtra("settings_open_mode");

        // Runs before the listeners are wired, so the column fields hold stored values before any
        // save can happen.
        loadPreferences();

        // findPreference returns null for a key absent from the XML, and the listener call on the
        // next line would then throw; the keys here must match preferences_main.
        Preference myPreCIHAccountSettings = (Preference) findPreference("btn_cloud_account");
        myPreCIHAccountSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                doOpenCIHAccountSettings();
                // Returning true marks the click as handled.
                return true;
            }
        });

        Preference myPrefTriggerSettings = (Preference) findPreference("btn_trigger_settings");
        myPrefTriggerSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                doOpenTriggerSetiings();
                return true;
            }
        });

        Preference myPrefSMKSettings = (Preference) findPreference("btn_smk");
        myPrefSMKSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                doOpenSMKSettings();
                return true;
            }
        });

        Preference myPreLoggingKSettings = (Preference) findPreference("pref_logging_btn");
        myPreLoggingKSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                doOpenLoggingSettings();
                return true;
            }
        });

        SwitchPreference myPrefSustituteChars = (SwitchPreference) findPreference("sustitute_chars");
        myPrefSustituteChars.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object isCheck) {
                // isCheck is the switch's new Boolean value; the substitute screen opens only when
                // it is turned on, and returning true lets the switch keep the new value either
                // way.
                if ((boolean)isCheck){
                    launchSustituteSettings();
                }
                return true;
            }
        });

        //Add summary to the list
        ListPreference myPreConnectivityKSettings = (ListPreference) findPreference("connection_notify");
        // Sets the summary once from the stored value; onSharedPreferenceChanged keeps it current
        // afterwards. With no stored value this shows "Value: null".
        myPreConnectivityKSettings.setSummary("Value: " + myPreConnectivityKSettings.getValue());

            settingsOpenMode = getResources().getStringArray(R.array.navigation_settings);

            // Trace: mode equal to entry 0 does nothing; entry 1 opens trigger settings for
            // result; any other value, including null, does nothing here.
            if(!settingsOpenMode[0].equals(settingOpenMode)){

    //Call Triggers
                if (settingsOpenMode[1].equals(settingOpenMode)) {
                    doOpenTriggerSetiings();
                }
            }
    }//on create



    /**
     * Started without a result, so returning from it does not reach onActivityResult.
     */
    private void launchSustituteSettings() {
            //Create intent
        Intent intent = new Intent(getActivity(),
                            SustitutePreferenceActivity.class );

            //launch
        startActivity(intent);

    }

    /**
     * This handles the return from trigger settings, request code 15. For any mode except entry 0
     * or a missing extra this screen closes too, so a caller that opened it just for triggers goes
     * straight back.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The mode comes from the host activity's own intent, not from data; requestCode and
        // resultCode are not checked.
        Intent intent = getActivity().getIntent();
        String settingOpenMode = intent.getStringExtra("settings_open_mode");

           if(settingOpenMode == null || settingsOpenMode[0].equals(settingOpenMode)) { //flag to return to app. If data is null.
               //we returned from MGApp Manager
               SerialMagicGearsApp.gLogger.putt("MainPreferenceFragment.onActivity()data from MGAP MANAGER is null\n");
           }
           else{
               // Finishes the host with RESULT_OK, so a caller that opened it in trigger mode goes
               // straight back after the trigger screen closes.
               doBack();
           }
    }


    private void doOpenCIHAccountSettings() {

        // Plain startActivity; nothing is expected back.
        Intent cihIntent = new Intent(getActivity(),CloudPreferenceActivity.class);

        startActivity( cihIntent );
    }


    private void doOpenTriggerSetiings() {

        Intent triggeroptionsIntent = new Intent(getActivity(), TriggerSettingActivity.class );

        // Request code 15 is the only one used for a result in this fragment, and onActivityResult
        // handles it.
        startActivityForResult(triggeroptionsIntent, 15);


    }

    private void doOpenSMKSettings() {
        final Intent smkIntent = new Intent(getActivity(), SMKSettingsActivity.class);

        startActivity( smkIntent );
    }

    private void doOpenLoggingSettings() {

        final Intent loggingIntent = new Intent(getActivity(),LoggingPreferenceActivity.class);

        startActivity ( loggingIntent);
    }


    // Listen for preference changes while visible
    @Override
    public void onResume() {
        super.onResume();
        SerialMagicGearsApp.getInstance().closeKeyboardLog();
        // Registration here and removal in onPause keep summary updates limited to the time the
        // screen is visible.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys not on this screen give null, and instanceof is false for null, so such changes are
        // ignored.
        Preference pref = findPreference(key);

        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;

            // Only connection_notify has a value-based summary; other list preferences keep their
            // XML summaries.
            if (pref.getKey().equals("connection_notify")){ //set the summary on changes
                pref.setSummary("Value: " + listPref.getValue());
            }
        }
    }

    // Unregister the listener while paused
    @Override
    public void onPause() {

        // Unregisters before saving, so this fragment's own writes in savePreferences are not
        // delivered to its listener.
        SerialMagicGearsApp.getInstance().openKeyboardLog();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        savePreferences();
        super.onPause();

    }

    @Override
    public void onDestroy() {
        SerialMagicGearsApp.getInstance().openKeyboardLog();

        // Nothing in this class changes the fields after loading, so this writes the same values
        // as the save in onPause.
        savePreferences();
        super.onDestroy();
    }

    public void savePreferences()
    {
        SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = mySharedPrefs.edit();
        editor.putString("btsn", btsn);

        editor.putInt("col2_state", col2_state);
        editor.putInt("col3_state", col3_state);
        editor.putInt("col4_state", col4_state);
        editor.putInt("col5_state", col5_state);

        editor.putString("col1_name", col1_name);
        editor.putString("col2_name", col2_name);
        editor.putString("col3_name", col3_name);
        editor.putString("col4_name", col4_name);
        editor.putString("col5_name", col5_name);
        // commit writes to storage synchronously before returning, unlike apply.
        editor.commit();
    }

    public void loadPreferences()
    {
        SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Keys not yet stored fall back to "Unknown" and GONE.
        btsn = mySharedPrefs.getString("btsn", "Unknown");

        col2_state = mySharedPrefs.getInt("col2_state", View.GONE);
        col3_state = mySharedPrefs.getInt("col3_state", View.GONE);
        col4_state = mySharedPrefs.getInt("col4_state", View.GONE);
        col5_state = mySharedPrefs.getInt("col5_state", View.GONE);

        // The current field value is the default, keeping "Scan" and the empty names when nothing
        // is stored.
        col1_name = mySharedPrefs.getString("col1_name", col1_name);
        col2_name = mySharedPrefs.getString("col2_name", col2_name);
        col3_name = mySharedPrefs.getString("col3_name", col3_name);
        col4_name = mySharedPrefs.getString("col4_name", col4_name);
        col5_name = mySharedPrefs.getString("col5_name", col5_name);
    }

    /**
     * Implements MainPreferenceActivity.OnBackPressedListener and is also called from
     * onActivityResult; the result is set before finish so the caller receives RESULT_OK.
     */
    @Override
    public void doBack() {
        SerialMagicGearsApp.getInstance().openKeyboardLog();

        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }

}
