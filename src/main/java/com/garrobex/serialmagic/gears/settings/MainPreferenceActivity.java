/*
 * Preference activity that hosts MainPreferenceFragment and lets a registered listener handle both
 * the toolbar home button and the system back button. With no listener, home finishes the activity
 * and back keeps its default behavior.
 */
package com.garrobex.serialmagic.gears.settings;

import android.preference.PreferenceFragment;

public class MainPreferenceActivity extends BasePreferenceActivity {
    /**
     * Set through setOnBackPressedListener and cleared in onDestroy, so the activity stops holding
     * the listener.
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
        return new com.garrobex.serialmagic.gears.settings.MainPreferenceFragment();
    }

    @Override
    public void onToolbarHomePressed() {
        if (onBackPressedListener != null) {
            onBackPressedListener.doBack();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (onBackPressedListener != null) {
            onBackPressedListener.doBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        onBackPressedListener = null;
        super.onDestroy();
    }

}
