package com.garrobex.serialdevicemanager.pacsprofiles;

/**
 * One PACS credential format of the NF4 PACS profile: the bits of the credential that hold the
 * card number.
 */
public class BaseFormat {
	protected int bitFormat;
	protected int start_bit;
	protected int bit_count;

	public BaseFormat(int bitFormat, int start_bit, int bit_count) {
		this.bitFormat = bitFormat;
		this.start_bit = start_bit;
		this.bit_count = bit_count;
	}

	public int getBitFormat() {
		return bitFormat;
	}

	public int getStartBit() {
		return start_bit;
	}

	public int getBitCount() {
		return bit_count;
	}

	/**
	 * Uses the argument, not this format's bitFormat. For example, 26 gives "26-bit", the reverse
	 * of the parse in PACSProfileEngine.
	 */
	public String getBitFormatFromType(int nType) {
		return String.valueOf(nType) + "-bit";
	}
}
