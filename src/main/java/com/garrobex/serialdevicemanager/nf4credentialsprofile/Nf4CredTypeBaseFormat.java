package com.garrobex.serialdevicemanager.nf4credentialsprofile;

/**
 * One credential (tag) type of the NF4 reader, by its TWN4 name ("HFTAG_ISO15693"), and whether
 * the reader searches for it (value 1).
 */
public class Nf4CredTypeBaseFormat {
	protected String type;
	protected int value;

	public Nf4CredTypeBaseFormat(String type, int value) {
		this.type = type;
		this.value = value;
	}

	public String getType() {
		return type;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Only 1 means searched. The settings screen writes 1 or 0, and any other stored value shows
	 * as unchecked.
	 */
	public void setValue(int value) {
		this.value = value;
	}
}
