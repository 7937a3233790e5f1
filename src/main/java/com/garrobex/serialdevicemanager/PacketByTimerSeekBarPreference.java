/*
 * Sets up a BaseSeekBarPreference for one setting by passing fixed bounds to its constructor,
 * adding no behaviour of its own.
 */
package com.garrobex.serialdevicemanager;

import android.content.Context;
import android.util.AttributeSet;

/** Packet-by-timer interval (pref_packet_by_timer_mode), 0..100; 0 is off. */
public class PacketByTimerSeekBarPreference extends BaseSeekBarPreference {
    public PacketByTimerSeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs, 0, 100);
    }
}
