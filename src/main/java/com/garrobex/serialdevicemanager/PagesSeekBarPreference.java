/*
 * Sets up a BaseSeekBarPreference for one setting by passing fixed bounds to its constructor,
 * adding no behaviour of its own.
 */
package com.garrobex.serialdevicemanager;

import android.content.Context;
import android.util.AttributeSet;

/** DX1 user data pages (pref_user_data_pages), 1..17 like SettingsFragment.setUserDataPages. */
public class PagesSeekBarPreference extends BaseSeekBarPreference {
    public PagesSeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs, 1, 17);
    }
}
