package com.garrobex.serialdevicemanager.settings;

/**
 * The NF4 FAC profiles screen opened when the device settings turn FAC posting on: the same
 * screen as NF4PAcSettingsActivitySDM.
 */
public class NF4FACSettingsActivitySDM extends NF4PAcSettingsActivitySDM {
}
