/*
 * Hosts a new SMKSettingsFragment in BasePreferenceActivity. Toolbar home and back presses go to a
 * registered listener when one is set; otherwise home finishes the activity and back does the
 * default.
 */
package com.garrobex.serialmagic.gears.settings;

import android.preference.PreferenceFragment;

/** This activity manage the embedded SMk settings as well
 * as the SMK Settings general to the Soft Keyboard
 */
public class SMKSettingsActivity extends BasePreferenceActivity  {

    /**
     * Set through setOnBackPressedListener; while it is null, the default navigation applies.
     */
    protected OnBackPressedListener onBackPressedListener;

    public interface OnBackPressedListener {
        void doBack();
    }

    public void setOnBackPressedListener(OnBackPressedListener onBackPressedListener) {
        this.onBackPressedListener = onBackPressedListener;
    }

    @Override
    public PreferenceFragment getPreferenceFragment() {

        // A new fragment is created on each call.
        SMKSettingsFragment triggerFragment = new SMKSettingsFragment();


        return triggerFragment;
    }

    @Override
    public void onToolbarHomePressed() {

        if (onBackPressedListener != null)

            onBackPressedListener.doBack();

        else
            finish();

    }

    @Override
    public void onBackPressed() {

        if (onBackPressedListener != null)
            onBackPressedListener.doBack();
        else
            super.onBackPressed();

    }

    @Override
    public void onDestroy() {

        // Drops the listener reference so the destroyed activity no longer holds it.
        onBackPressedListener = null; //we loose the reference
        super.onDestroy();
    }


}
