package com.garrobex.serialdevicemanager.settings;

import com.garrobex.serialmagic.gears.settings.TriggerSettingActivity;

/**
 * The trigger options opened from the device manager's common settings: the app's trigger
 * settings screen.
 */
public class TriggerSettingsActivitySDM extends TriggerSettingActivity {
}
