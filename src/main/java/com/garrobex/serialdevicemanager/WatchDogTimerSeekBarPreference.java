/*
 * A seek-bar preference fixed to the range 0 to 60, passing both bounds to the
 * BaseSeekBarPreference constructor.
 */
package com.garrobex.serialdevicemanager;

import android.content.Context;
import android.util.AttributeSet;

/** Watchdog timer (pref_watch_dog_timer), 0..60; 0 is off. */
public class WatchDogTimerSeekBarPreference extends BaseSeekBarPreference {
    public WatchDogTimerSeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs, 0, 60);
    }
}
