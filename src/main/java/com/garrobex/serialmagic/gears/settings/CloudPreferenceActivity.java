/*
 * Hosts the account settings fragment in the base preference screen and finishes the activity when
 * the toolbar home button is pressed.
 */
package com.garrobex.serialmagic.gears.settings;

import android.preference.PreferenceFragment;

public class CloudPreferenceActivity extends BasePreferenceActivity {

    @Override
    public PreferenceFragment getPreferenceFragment() {
        CloudPreferenceFragment loggingFragment = new CloudPreferenceFragment();
        return loggingFragment;
    }
    @Override
    public void onToolbarHomePressed() {
        finish();
    }

}
