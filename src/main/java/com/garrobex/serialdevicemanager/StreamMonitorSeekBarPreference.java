package com.garrobex.serialdevicemanager;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stream monitor time (pref_stream_monitor_time), 0..60 in steps of 5 like the summary
 * SettingsFragment shows; 0 is off.
 */
public class StreamMonitorSeekBarPreference extends BaseSeekBarPreference {
    public StreamMonitorSeekBarPreference(Context context, AttributeSet attrs) {
        // 12 positions of 5 seconds each: position 12 shows 60.
        super(context, attrs, 0, 12);
    }

    @Override
    protected String valueText(int value) {
        // Position 3 shows 15; 0 shows "disabled".
        return value > 0 ? String.valueOf(value * 5) : "disabled";
    }
}
