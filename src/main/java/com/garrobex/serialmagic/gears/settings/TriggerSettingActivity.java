package com.garrobex.serialmagic.gears.settings;

import android.preference.PreferenceFragment;

/**
 * Hosts TriggerSettingFragment. The fragment registers itself as the back listener, so back and
 * toolbar home run its doBack, which checks and saves the triggers before closing.
 */
public class TriggerSettingActivity extends BasePreferenceActivity {
    protected OnBackPressedListener onBackPressedListener;

    public interface OnBackPressedListener {
        void doBack();
    }

    public void setOnBackPressedListener(OnBackPressedListener onBackPressedListener) {
        this.onBackPressedListener = onBackPressedListener;
    }

    @Override
    public PreferenceFragment getPreferenceFragment() {
        return new TriggerSettingFragment();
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
