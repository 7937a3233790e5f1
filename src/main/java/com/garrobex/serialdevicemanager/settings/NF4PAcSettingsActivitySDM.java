package com.garrobex.serialdevicemanager.settings;

import android.preference.PreferenceFragment;

import com.garrobex.serialmagic.gears.settings.BasePreferenceActivity;

/**
 * Hosts NF4FACSettingsFragmentSDM: where the number lies in each NF4 credential bit format (start
 * bit, bit count, delimiter), which the NF4 chip uses to post the CSN/PAC. Leaving returns
 * RESULT_OK, on which the device settings switch the post format to CSN/PAC.
 */
public class NF4PAcSettingsActivitySDM extends BasePreferenceActivity {
    protected OnBackPressedListener onBackPressedListener;

    public interface OnBackPressedListener {
        void onBackPressed();
    }

    public void setOnBackPressedListener(OnBackPressedListener onBackPressedListener) {
        this.onBackPressedListener = onBackPressedListener;
    }

    @Override
    public PreferenceFragment getPreferenceFragment() {
        // the fragment does not register itself
        NF4FACSettingsFragmentSDM fragment = new NF4FACSettingsFragmentSDM();
        setOnBackPressedListener(fragment);
        return fragment;
    }

    @Override
    public void onToolbarHomePressed() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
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
