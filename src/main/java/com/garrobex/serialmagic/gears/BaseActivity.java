/*
 * Base activity that manages screen wake and brightness from shared preferences. When
 * keep_screen_awake is true, each touch shows the system brightness and restarts a 15-second
 * timer. When the timer fires, the screen is kept on at pref_screen_brightness. When it is false,
 * the window follows the system brightness and no timer is pending. The preference listener is
 * registered in onStart and removed in onPause.
 */
package com.garrobex.serialmagic.gears;

import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    public static final String PREF_KEEP_SCREEN_AWAKE = "keep_screen_awake";
    SharedPreferences preferences;
    boolean keepScreenOn;
    /**
     * The Handler is tied to the thread that creates the activity, so the dim task runs on the UI
     * thread, where window changes are allowed.
     */
    Handler screenAwakeHandler = new Handler();


    @Override
    protected void onStart() {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The listener is registered before loading, so a later change to keep_screen_awake
        // reaches onSharedPreferenceChanged.
        preferences.registerOnSharedPreferenceChangeListener(this);
        loadAwakeSettings();
        updateAwakeState();
        super.onStart();
    }

    @Override
    protected void onPause() {
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        // Removes a pending dim task so it cannot fire while the activity is paused.
        screenAwakeHandler.removeCallbacks(awakeDimTask);
        super.onPause();
    }

    Runnable awakeDimTask = new Runnable() {
        @Override
        public void run() {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // With the default of 150, window brightness becomes 150/255, about 0.59.
            setBrightness(preferences.getInt("pref_screen_brightness", 150));
        }
    };

    private void updateAwakeState() {
        if (keepScreenOn) {
            // During active use, keep-on is cleared and the window copies the current system
            // brightness.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            try {
                int curBrightnessValue = android.provider.Settings.System.getInt(
                        getContentResolver(),
                        android.provider.Settings.System.SCREEN_BRIGHTNESS
                );
                setBrightness(curBrightnessValue);
            } catch (Settings.SettingNotFoundException ex) {
                SerialMagicGearsApp.gLogger.putt("SMG.setKeepScreenOnIfConnected SettingNotFoundException %s\n", ex);
            }
            // Removing the task before posting leaves one pending task, so each call restarts the
            // full 15 seconds.
            screenAwakeHandler.removeCallbacks(awakeDimTask);
            screenAwakeHandler.postDelayed(awakeDimTask, 15000L);
        } else {
            setDefaultBrightness();
            screenAwakeHandler.removeCallbacks(awakeDimTask);
        }
    }

    private void loadAwakeSettings() {
        keepScreenOn = preferences.getBoolean(PREF_KEEP_SCREEN_AWAKE, false);
    }

    public void setBrightness(int brightness) {
        // Clamps to 0..255; for example, 300 becomes 255, or 1.0.
        if (brightness < 0) {
            brightness = 0;
        } else if (brightness > 255) {
            brightness = 255;
        }

        // Maps 0..255 to the window's 0.0..1.0 scale; for example, 51 gives 0.2.
        float bright = brightness * 1 / 255.0f;
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = bright;
        getWindow().setAttributes(lp);
    }

    public void setDefaultBrightness() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Removes this window's override, so the system brightness applies.
        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        getWindow().setAttributes(lp);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch counts as activity and resets the idle timer before the event is dispatched.
        updateAwakeState();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only keep_screen_awake is handled here; a new brightness value takes effect the next
        // time the dim task runs.
        if (key.equals(PREF_KEEP_SCREEN_AWAKE)) {
            keepScreenOn = sharedPreferences.getBoolean(PREF_KEEP_SCREEN_AWAKE, false);
            updateAwakeState();
        }
    }
}
