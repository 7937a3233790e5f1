package com.garrobex.serialdevicemanager;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.InputType;

import com.garrobex.serialdevicemanager.settings.IntEditTextPreference;
import com.garrobex.serialmagic.gears.settings.BasePreferenceActivity;

/**
 * Settings of the built-in reader whose index comes in the extra "scanner_index": power,
 * constant-read mode, trigger scan key and region, with the reader's temperature and firmware
 * shown. They are the preferences the device manager filled in (keys suffixed with the index);
 * the result (RESULT_OK, "scanner_index") has the device manager hand them to the reader.
 */
public class BuildInReaderSettingsActivity extends BasePreferenceActivity {

    public static class BuildInReaderSettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.builtin_reader_pref_sdm);
            PreferenceScreen screen = getPreferenceScreen();
            // Built in code with order -1 so it sorts before the XML preferences. It is added
            // before the loop, so it also gets the index suffix.
            EditTextPreference power = new IntEditTextPreference(getActivity(), null);
            power.setKey("pref_buildin_reader_power");
            power.setTitle(R.string.builtin_power_sdm);
            power.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
            power.setOrder(-1);
            screen.addPreference(power);

            // each preference is attached again under this reader's key, so that it shows and
            // saves the reader's value
            String strN = String.valueOf(getActivity().getIntent().getIntExtra("scanner_index", 0));
            SharedPreferences sp = getPreferenceManager().getSharedPreferences();
            // The key changes while the preference is detached, so it binds to the suffixed key
            // when added again. For example, with index 2, pref_buildin_reader_power becomes
            // pref_buildin_reader_power2.
            for (int i = 0; i < screen.getPreferenceCount(); i++) {
                Preference p = screen.getPreference(i);
                screen.removePreference(p);
                p.setKey(p.getKey() + strN);
                screen.addPreference(p);
                // Preferences that store nothing only show, as their summary, the string stored
                // under the suffixed key.
                if (!p.isPersistent())
                    p.setSummary(sp.getString(p.getKey(), ""));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The result is set up front, so every way of leaving returns RESULT_OK with the index.
        setResult(RESULT_OK, new Intent().putExtra("scanner_index", getIntent().getIntExtra("scanner_index", 0)));
    }

    @Override
    public PreferenceFragment getPreferenceFragment() {
        return new BuildInReaderSettingsFragment();
    }

    @Override
    public void onToolbarHomePressed() {
        finish();
    }
}
