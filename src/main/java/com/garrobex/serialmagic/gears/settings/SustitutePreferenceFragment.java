/*
 * Fills its screen from R.xml.sustitute_pref and attaches no listeners, so each entry behaves as
 * declared in that XML.
 */
package com.garrobex.serialmagic.gears.settings;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.garrobex.serialmagic.gears.R;

public class SustitutePreferenceFragment extends PreferenceFragment {


   @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.sustitute_pref);

    }


}
