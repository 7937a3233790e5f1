package com.garrobex.serialdevicemanager.settings;

import android.preference.PreferenceFragment;

/**
 * Hosts DataFilterSettingsFragmentSDM. The fragment registers itself as the back listener, so back
 * and toolbar home save the data filter settings before closing.
 */
public class DataFilterSettingsActivitySDM extends BackListenerActivitySDM {

    @Override
    public PreferenceFragment getPreferenceFragment() {
        // Until the fragment registers itself, back uses the default close.
        return new DataFilterSettingsFragmentSDM();
    }
}
