package com.garrobex.serialdevicemanager;

import android.content.Context;
import android.util.AttributeSet;

/** NF4 CSN ID bit count (pref_id_bit_count), 0..64; 0 is off. */
public class IDBitSeekBarPreference extends BaseSeekBarPreference {
    public IDBitSeekBarPreference(Context context, AttributeSet attrs) {
        // Minimum 0, so bar progress equals the bit count.
        super(context, attrs, 0, 64);
    }
}
