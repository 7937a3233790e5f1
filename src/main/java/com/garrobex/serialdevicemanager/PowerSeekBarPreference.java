package com.garrobex.serialdevicemanager;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Reader power (pref_reader_power). SettingsFragment sets the range per scanner type
 * (setReaderPowerRange) and whether the value is a percentage of a base power in mW
 * (setScannerType); otherwise it is in dBm. 0..19 until set.
 */
public class PowerSeekBarPreference extends BaseSeekBarPreference {
    private boolean bPercent = false;
    private int iPowerBase = 0;

    public PowerSeekBarPreference(Context context, AttributeSet attrs) {
        // This range holds only until SettingsFragment sets the scanner's own range.
        super(context, attrs, 0, 19);
    }

    public void setScannerType(boolean percent, int powerBase) {
        bPercent = percent;
        iPowerBase = powerBase;
    }

    @Override
    protected String valueText(int value) {
        if (bPercent) {
            // The mW share is rounded down by integer division: base 300 and value 33 give 99. The
            // base stays 0 until setScannerType is called.
            return String.format(getContext().getString(R.string.current_value_is__percent_sdm), value, iPowerBase * value / 100);
        }
        return String.format(getContext().getString(R.string.current_value_is__db_sdm), value);
    }
}
