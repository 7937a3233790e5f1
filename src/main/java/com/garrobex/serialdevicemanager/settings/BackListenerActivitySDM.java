/*
 * Routes back presses and the toolbar home button to one registered listener, so a fragment can
 * handle closing itself. With no listener, the normal back behaviour runs.
 */
package com.garrobex.serialdevicemanager.settings;

import com.garrobex.serialmagic.gears.settings.BasePreferenceActivity;

/**
 * A device manager settings screen whose fragment takes back and toolbar home, to save its
 * settings before closing.
 */
public abstract class BackListenerActivitySDM extends BasePreferenceActivity {
    protected OnBackPressedListener onBackPressedListener;

    public interface OnBackPressedListener {
        void onBackPressed();
    }

    public void setOnBackPressedListener(OnBackPressedListener onBackPressedListener) {
        this.onBackPressedListener = onBackPressedListener;
    }

    @Override
    public void onToolbarHomePressed() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // The listener replaces the default behaviour entirely, so it has to finish the activity
        // itself or the screen stays open.
        if (onBackPressedListener != null)
            onBackPressedListener.onBackPressed();
        else
            super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Cleared so the destroyed activity no longer refers to its fragment.
        onBackPressedListener = null;
        super.onDestroy();
    }
}
