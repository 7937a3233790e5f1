/*
 * Hosts a SustitutePreferenceFragment in BasePreferenceActivity, and the toolbar home button
 * simply finishes the activity.
 */
package com.garrobex.serialmagic.gears.settings;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public class SustitutePreferenceActivity extends BasePreferenceActivity {

    SustitutePreferenceFragment sustituteFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public PreferenceFragment getPreferenceFragment() {

        // Keeps a reference to the most recently created fragment while returning it.
        return sustituteFragment = new SustitutePreferenceFragment();
    }

    @Override
    public void onToolbarHomePressed() {
        finish();
    }
}
