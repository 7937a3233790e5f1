package com.garrobex.serialdevicemanager.settings;

import android.preference.PreferenceFragment;

/**
 * Hosts NF4FACSettingsFragmentSDM: where the number lies in each NF4 credential bit format (start
 * bit, bit count, delimiter), which the NF4 chip uses to post the CSN/PAC. Leaving returns
 * RESULT_OK, on which the device settings switch the post format to CSN/PAC.
 */
public class NF4PAcSettingsActivitySDM extends BackListenerActivitySDM {

    @Override
    public PreferenceFragment getPreferenceFragment() {
        // the fragment does not register itself
        NF4FACSettingsFragmentSDM fragment = new NF4FACSettingsFragmentSDM();
        // Registered before the fragment is returned, so back reaches the fragment from the start.
        setOnBackPressedListener(fragment);
        return fragment;
    }

    @Override
    public void onBackPressed() {
        // Set before the listener runs. Every way of leaving, home included, returns RESULT_OK.
        setResult(RESULT_OK);
        super.onBackPressed();
    }
}
