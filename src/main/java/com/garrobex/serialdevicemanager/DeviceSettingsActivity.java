package com.garrobex.serialdevicemanager;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.Menu;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.utilssio.ToastSdm;
import com.garrobex.serialmagic.gears.settings.BasePreferenceActivity;

/**
 * Hosts SettingsFragment for the device whose address comes in the extra "address" (device
 * manager, SdmHandler.showScannerSettings). It gives the fragment its menu (group settings) and
 * routes the clicks of the fragment's action preferences to the fragment. Back and toolbar home
 * save: the fragment compares the screen with the stored settings and answers onSettingsSaved or
 * onSettingsNotChanged, and either closes the screen with the device's address under
 * "device_address".
 */
public class DeviceSettingsActivity extends BasePreferenceActivity {
    /**
     * Preferences whose clicks go to onActionClick. A key that is not on the screen is skipped
     * when wiring.
     */
    private static final String[] CLICK_KEYS = {
        SettingsFragment.setupScannerKey, SettingsFragment.purchaseScannerKey, SettingsFragment.writeEpcKey,
        SettingsFragment.writeUserDataKey, SettingsFragment.writeNdefKey, SettingsFragment.writeNdxKey,
        SettingsFragment.writeAfiKey, SettingsFragment.lockTagKey, SettingsFragment.assignFingerprintKey,
        SettingsFragment.enableRtsKey, SettingsFragment.disableRtsKey, SettingsFragment.pulseRtsKey};

    /**
     * Returning true marks the click as handled.
     */
    private final Preference.OnPreferenceClickListener clickListener = preference -> {
        onActionClick(preference.getKey());
        return true;
    };

    @Override
    public PreferenceFragment getPreferenceFragment() {
        // The fragment gets the address the screen was opened with.
        return SettingsFragment.newInstance(getIntent().getStringExtra("address"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment builds its preferences in its onCreate; the clicks are wired after that.
        getFragmentManager().executePendingTransactions();
        routePreferenceClicks();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.device_settings_menu_sdm, menu);
        return true;
    }

    SettingsFragment getSettingsFragment() {
        return (SettingsFragment) getFragmentManager().findFragmentById(R.id.preference_container);
    }

    /**
     * Wires the preferences on the screen now; called again after each save, because a DX1 tag
     * type change puts write preferences back that were not on the screen before.
     */
    private void routePreferenceClicks() {
        SettingsFragment fragment = getSettingsFragment();
        // With no fragment there is nothing to wire yet.
        if (fragment == null) {
            return;
        }
        for (String key : CLICK_KEYS) {
            Preference preference = fragment.findPreference(key);
            if (preference != null) {
                // Setting the listener again replaces the previous one, so calling this after each
                // save does not double the clicks.
                preference.setOnPreferenceClickListener(clickListener);
            }
        }
    }

    private void onActionClick(String key) {
        SettingsFragment fragment = getSettingsFragment();
        SdmHandler.gLogger.putt("DeviceSettingsActivity.onActionClick: %s\n", key);
        // false is the save that keeps the screen open. onSettingsSaved then wires the clicks
        // again.
        if (key.equals(SettingsFragment.setupScannerKey)) {
            fragment.clickSetupScanner(false);
        } else if (key.equals(SettingsFragment.purchaseScannerKey)) {
            fragment.onPurchaseScannerClick();
        } else if (key.equals(SettingsFragment.writeEpcKey)) {
            fragment.onWriteTagClick();
        } else if (key.equals(SettingsFragment.writeUserDataKey)) {
            fragment.onWriteUserDataClick();
        } else if (key.equals(SettingsFragment.writeNdefKey)) {
            fragment.onWriteNdefClick();
        } else if (key.equals(SettingsFragment.writeNdxKey)) {
            fragment.onWriteDx1Click();
        } else if (key.equals(SettingsFragment.writeAfiKey)) {
            fragment.onWriteAfiClick();
        } else if (key.equals(SettingsFragment.lockTagKey)) {
            fragment.onLockTagClick();
        } else if (key.equals(SettingsFragment.assignFingerprintKey)) {
            fragment.onAssignFingerprintClick();
        } else if (key.equals(SettingsFragment.enableRtsKey)) {
            fragment.setRtsOn();
        } else if (key.equals(SettingsFragment.disableRtsKey)) {
            fragment.setRtsOff();
        } else if (key.equals(SettingsFragment.pulseRtsKey)) {
            fragment.pulseRts();
        }
    }

    /**
     * The OK button only dismisses the dialog.
     */
    public void showNoticeDialog(String msg, String title) {
        new AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, null)
            .show();
    }

    /**
     * Nothing to save, but the screen still closes with RESULT_OK and the address.
     */
    public void onSettingsNotChanged() {
        closeDeviceSettings();
    }

    /** bCheckChanges is true only for the save on leaving the screen. */
    public void onSettingsSaved(String deviceAddress, boolean bCheckChanges) {
        SdmHandler.gLogger.putt("DeviceSettingsActivity.onSettingsSaved [%s] %B\n", deviceAddress, bCheckChanges);
        ToastSdm.toastInfo(getApplicationContext(), getString(R.string.settings_saved_sdm), Toast.LENGTH_SHORT);
        // A save on leaving closes the screen. Any other save stays and rewires, since the set of
        // preferences may have changed.
        if (bCheckChanges) {
            closeDeviceSettings();
        } else {
            routePreferenceClicks();
        }
    }

    private void closeDeviceSettings() {
        Intent data = new Intent();
        // Hands back the same address the screen got, so the caller knows which device was edited.
        data.putExtra("device_address", getIntent().getStringExtra("address"));
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onToolbarHomePressed() {
        // Toolbar home goes through the same save as back.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        SettingsFragment fragment = getSettingsFragment();
        // Without its device the fragment has no preferences to save.
        if (fragment == null || fragment.device == null) {
            super.onBackPressed();
            return;
        }
        // The save on leaving. The screen closes later, from onSettingsSaved or
        // onSettingsNotChanged, not here.
        fragment.clickSetupScanner(true);
    }
}
