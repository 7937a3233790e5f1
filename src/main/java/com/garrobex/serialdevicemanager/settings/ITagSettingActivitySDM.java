package com.garrobex.serialdevicemanager.settings;

import android.content.Intent;
import android.preference.PreferenceFragment;

import com.garrobex.serialmagic.gears.settings.BasePreferenceActivity;

/**
 * Hosts ITagSettingFragmentSDM for the iTag whose address comes in the extra "address". Back and
 * toolbar home go to the fragment, which switches the search off and closes through
 * closeDeviceSettings.
 */
public class ITagSettingActivitySDM extends BasePreferenceActivity {
    protected OnBackPressedListener onBackPressedListener;

    public interface OnBackPressedListener {
        void onBackPressed();
    }

    public void setOnBackPressedListener(OnBackPressedListener onBackPressedListener) {
        this.onBackPressedListener = onBackPressedListener;
    }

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
        Intent data = new Intent();
        data.putExtra("device_address", deviceAddress);
        setResult(bResultOk ? RESULT_OK : RESULT_CANCELED, data);
    }

    @Override
    public void onToolbarHomePressed() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        if (onBackPressedListener != null)
            onBackPressedListener.onBackPressed();
        else
            super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        onBackPressedListener = null;
        super.onDestroy();
    }
}
