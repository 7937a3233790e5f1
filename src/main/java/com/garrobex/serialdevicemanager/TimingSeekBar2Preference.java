/*
 * Sets up a BaseSeekBarPreference for one delay setting by passing fixed bounds, adding no
 * behaviour of its own.
 */
package com.garrobex.serialdevicemanager;

import android.content.Context;
import android.util.AttributeSet;

/** BLE block delay (pref_delay_ble_block), 0..100 ms. */
public class TimingSeekBar2Preference extends BaseSeekBarPreference {
    public TimingSeekBar2Preference(Context context, AttributeSet attrs) {
        super(context, attrs, 0, 100);
    }
}
