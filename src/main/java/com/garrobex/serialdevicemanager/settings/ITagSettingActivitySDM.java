package com.garrobex.serialdevicemanager.settings;

import android.content.Intent;
import android.preference.PreferenceFragment;

/**
 * Hosts ITagSettingFragmentSDM for the iTag whose address comes in the extra "address". Back and
 * toolbar home go to the fragment, which switches the search off and closes through
 * closeDeviceSettings.
 */
public class ITagSettingActivitySDM extends BackListenerActivitySDM {

    @Override
    public PreferenceFragment getPreferenceFragment() {
        ITagSettingFragmentSDM fragment = new ITagSettingFragmentSDM();
        // the fragment reads the device in its onCreate
        fragment.setAddress(getIntent().getStringExtra("address"));
        return fragment;
    }

    /**
     * The result the device manager reads: the device's address under "device_address".
     */
    public void closeDeviceSettings(String deviceAddress, boolean bResultOk) {
        // This only sets the result, and the activity still has to be finished. The address is
        // returned with both results.
        Intent data = new Intent();
        data.putExtra("device_address", deviceAddress);
        setResult(bResultOk ? RESULT_OK : RESULT_CANCELED, data);
    }
}
