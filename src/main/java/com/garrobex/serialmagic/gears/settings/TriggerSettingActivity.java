package com.garrobex.serialmagic.gears.settings;

import android.preference.PreferenceFragment;

/**
 * Hosts TriggerSettingFragment. The fragment registers itself as the back listener, so back and
 * toolbar home run its doBack, which checks and saves the triggers before closing.
 */
public class TriggerSettingActivity extends MainPreferenceActivity {

    @Override
    public PreferenceFragment getPreferenceFragment() {
        // A new fragment each time; after re-creation the restored one is kept and this is not
        // called.
        return new TriggerSettingFragment();
    }
}
