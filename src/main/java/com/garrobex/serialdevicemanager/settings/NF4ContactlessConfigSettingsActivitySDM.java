package com.garrobex.serialdevicemanager.settings;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.garrobex.serialdevicemanager.nf4credentialsprofile.Nf4CredTypeBaseFormat;
import com.garrobex.serialdevicemanager.nf4credentialsprofile.Nf4CredTypeProfileEngine;
import com.garrobex.serialmagic.gears.settings.BasePreferenceActivity;

/**
 * The NF4 contactless configuration: the credential (tag) types the reader searches for, as the
 * NF4 credential-type profile gives them. Each change is kept in the profile at once; the device
 * settings push them to the reader when this screen closes (SettingsFragment, request 5).
 */
public class NF4ContactlessConfigSettingsActivitySDM extends BasePreferenceActivity {

    public static class NF4ContactlessConfigFragmentSDM extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getActivity());
            Nf4CredTypeProfileEngine engine = Nf4CredTypeProfileEngine.getInstance(getActivity());
            // Reloaded every time the screen opens, so it shows what the file holds now.
            engine.loadProfile();
            for (Nf4CredTypeBaseFormat format : engine.profile.getFormats()) {
                CheckBoxPreference pref = new CheckBoxPreference(getActivity());
                // Not persistent, because the checked state lives in the profile and not in shared
                // preferences.
                pref.setPersistent(false);
                pref.setTitle(format.getType());
                pref.setChecked(format.getValue() == 1);
                pref.setOnPreferenceChangeListener((p, checked) -> {
                    // Each toggle writes the whole profile at once, so there is no save step when
                    // leaving.
                    format.setValue((Boolean) checked ? 1 : 0);
                    engine.saveProfile();
                    // Returning true lets the checkbox show the new state.
                    return true;
                });
                screen.addPreference(pref);
            }
            setPreferenceScreen(screen);
        }
    }

    @Override
    public PreferenceFragment getPreferenceFragment() {
        return new NF4ContactlessConfigFragmentSDM();
    }

    @Override
    public void onToolbarHomePressed() {
        finish();
    }
}
