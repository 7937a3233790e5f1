package com.garrobex.serialdevicemanager.settings;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * An edit box whose value is stored as an int; text that is not a number is not saved.
 */
public class IntEditTextPreference extends EditTextPreference {
    public IntEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        // Only a digit string is used as the default. For example, "-5", "" or null gives 0, and
        // "12" gives 12.
        int def = defaultReturnValue != null && defaultReturnValue.matches("\\d+") ? Integer.parseInt(defaultReturnValue) : 0;
        return String.valueOf(getPersistedInt(def));
    }

    @Override
    protected boolean persistString(String value) {
        // Returns false without storing when the text is not all digits. "007" is stored as 7.
        return value != null && value.matches("\\d+") && persistInt(Integer.parseInt(value));
    }
}
