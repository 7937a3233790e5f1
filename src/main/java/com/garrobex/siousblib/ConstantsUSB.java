/*
 * Shared constants: two message codes (0x70 and 0x71), a table of device names and their numeric
 * IDs, and a USB permission action string.
 */
package com.garrobex.siousblib;

public class ConstantsUSB {
	
	static public final int MSG_CONNECTION_STATUS = 0x71;
	static public final int MSG_RECEIVE_DATA = 0x70;
	
	/**
	 * Index 0 is "Undefined", and the IDs 1 to 17 below fall within this array's positions.
	 */
	static public final String[] ASSIGNED_USB_DEVICE_NAMES = { "Undefined", "idChamp NF2-5011", "idChamp DX1", "idChamp Ultra-RSA",
		"Scanfob-Scanner", "Scanfob-UHF", "Scanfob-HF", "ICEKEY UHF", "idChamp RS4", "idChamp RS3", "idChamp NF3", "idChamp NF4",
		"idChamp Ultra-5109", "idChamp-EUA", "idChamp-EUB4", "dChamp RU5000", "dChamp RU5202", "dChamp RU5102" };		
	static public final int ASSIGNED_USB_DEVICE_NF2 = 1; // idChamp NF2-5011
	static public final int ASSIGNED_USB_DEVICE_DX1 = 2;
	static public final int ASSIGNED_USB_DEVICE_RSA = 3;
	static public final int ASSIGNED_USB_DEVICE_SCANFOB_HF = 6;
	static public final int ASSIGNED_USB_DEVICE_SCANFOB_UHF = 5;
	static public final int ASSIGNED_USB_DEVICE_ICEKEY_UHF = 7;
	static public final int ASSIGNED_USB_DEVICE_RS4 = 8;
	static public final int ASSIGNED_USB_DEVICE_RS3 = 9;
	static public final int ASSIGNED_USB_DEVICE_OEM200 = 10;
	static public final int ASSIGNED_USB_DEVICE_NF4 = 11;
	static public final int ASSIGNED_USB_DEVICE_RU5109 = 12;
	static public final int ASSIGNED_USB_DEVICE_EUA = 13;
	static public final int ASSIGNED_USB_DEVICE_EUB4 = 14;
	static public final int ASSIGNED_USB_DEVICE_RU5000 = 15;
	static public final int ASSIGNED_USB_DEVICE_RU5202 = 16;
	static public final int ASSIGNED_USB_DEVICE_RU5102 = 17;
	
	/**
	 * The action string is namespaced under the library's package name.
	 */
	static public final String ACTION_USB_PERMISSION = "com.garrobex.siousblib.USB_PERMISSION";

}
