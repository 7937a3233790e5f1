/*
 * Gives the base preference screen a new LoggingPreferenceFragment on each call, keeps the latest
 * in a field, and finishes on toolbar home.
 */
package com.garrobex.serialmagic.gears.settings;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public class LoggingPreferenceActivity extends BasePreferenceActivity {

    LoggingPreferenceFragment loggingFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public PreferenceFragment getPreferenceFragment() {
        return loggingFragment = new LoggingPreferenceFragment();
    }
    @Override
    public void onToolbarHomePressed() {
        finish();
    }
}
