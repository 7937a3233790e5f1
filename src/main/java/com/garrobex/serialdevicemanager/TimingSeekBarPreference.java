package com.garrobex.serialdevicemanager;

import android.content.Context;
import android.util.AttributeSet;

/** RFID scanning and interval time (pref_scanning_time, pref_interval_time): the readers take two decimal digits, 0..99. */
public class TimingSeekBarPreference extends BaseSeekBarPreference {
    public TimingSeekBarPreference(Context context, AttributeSet attrs) {
        // 99 is the largest value two decimal digits hold.
        super(context, attrs, 0, 99);
    }
}
