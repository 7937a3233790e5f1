/*
 * Seek bar preference for the NF4 tag search delay; its dialog offers whole values from 0 to 100,
 * with bar progress equal to the value.
 */
package com.garrobex.serialdevicemanager;

import android.content.Context;
import android.util.AttributeSet;

/** NF4 tag search delay (pref_nf4_search_tag_delay), 0..100. */
public class NF4DelaySeekBarPreference extends BaseSeekBarPreference {
    public NF4DelaySeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs, 0, 100);
    }
}
