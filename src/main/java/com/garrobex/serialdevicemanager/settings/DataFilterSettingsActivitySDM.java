package com.garrobex.serialdevicemanager.settings;

import android.preference.PreferenceFragment;

import com.garrobex.serialmagic.gears.settings.BasePreferenceActivity;

/**
 * Hosts DataFilterSettingsFragmentSDM. The fragment registers itself as the back listener, so back
 * and toolbar home save the data filter settings before closing.
 */
public class DataFilterSettingsActivitySDM extends BasePreferenceActivity {
    protected OnBackPressedListener onBackPressedListener;

    public interface OnBackPressedListener {
        void onBackPressed();
    }

    public void setOnBackPressedListener(OnBackPressedListener onBackPressedListener) {
        this.onBackPressedListener = onBackPressedListener;
    }

    @Override
    public PreferenceFragment getPreferenceFragment() {
        return new DataFilterSettingsFragmentSDM();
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
