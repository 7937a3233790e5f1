package com.garrobex.serialdevicemanager.settings;

import android.preference.PreferenceFragment;

import com.garrobex.serialmagic.gears.settings.BasePreferenceActivity;

/**
 * Hosts CommonSettingsFragmentSDM, the device manager's common options. The opener reads the
 * saved preferences again when it closes.
 */
public class CommonSettingsActivitySDM extends BasePreferenceActivity {

    @Override
    public PreferenceFragment getPreferenceFragment() {
        return new CommonSettingsFragmentSDM();
    }

    @Override
    public void onToolbarHomePressed() {
        // Home just closes this screen, because it has no back listener.
        finish();
    }
}
