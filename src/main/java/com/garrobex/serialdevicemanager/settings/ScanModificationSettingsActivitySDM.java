package com.garrobex.serialdevicemanager.settings;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.garrobex.serialdevicemanager.R;
import com.garrobex.serialmagic.gears.settings.BasePreferenceActivity;

/**
 * Scan data modification: clip text at the start and end of a scan (pref_clip_scan_data_btn,
 * clip_at_start_sdm, clip_at_end_sdm) and collect scans for a time (collect_scan_data_sdm,
 * pref_collect_time in seconds, stored as an int).
 */
public class ScanModificationSettingsActivitySDM extends BasePreferenceActivity {

    public static class ScanModificationFragmentSDM extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Each preference is stored under its key when it changes.
            addPreferencesFromResource(R.xml.scan_modification_pref_sdm);
        }
    }

    @Override
    public PreferenceFragment getPreferenceFragment() {
        return new ScanModificationFragmentSDM();
    }

    @Override
    public void onToolbarHomePressed() {
        // Home just closes, because changes are already stored.
        finish();
    }
}
