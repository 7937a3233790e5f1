/*
 * Builds reader command APDUs as byte arrays. Each real builder writes class byte 0xFF, an
 * instruction byte, two parameter bytes and a length byte, then copies the data after them.
 * Several builders return an empty array or null instead.
 */
package com.garrobex.sionfclib;

class CardCommands {
	public static final byte [] buildEmptyCommand() {
		byte [] dta = {};
		
		return dta;
	}

	/**
	 * The (byte) casts keep only the low 8 bits, so data must be at most 255 bytes for the length
	 * byte to match.
	 */
	public static final byte [] buildUpdateBinaryCommand(int attrib1, int attrib2, byte [] data) {
		byte [] cmd = new byte[5 + data.length];

		cmd[0] = (byte) 0xff;
		cmd[1] = (byte) 0xd6;			// code
		cmd[2] = (byte) (attrib1 & 0xff);	// P1
		cmd[3] = (byte) (attrib2 & 0xff);	// P2
		cmd[4] = (byte) (data.length);

		System.arraycopy(data, 0, cmd, 5, data.length);

		return cmd;
	}

	public static final byte [] buildNoopCommand() {
		byte [] dta = {};
		return dta;
	}

	public static final byte [] buildLoadKeyCommand(int p1, int p2, byte [] data) {
		byte [] cmd = new byte[5 + data.length];

		cmd[0] = (byte) 0xff;
		cmd[1] = (byte) 0x82;		// code
		cmd[2] = (byte) p1;
		cmd[3] = (byte) p2;
		cmd[4] = (byte) data.length;

		System.arraycopy(data, 0, cmd, 5, data.length);

		return cmd;
	}

	public static final byte [] buildPlaceholderCommand(int p1, int p2, int p3, int p4) {
		byte [] dta = {};

		return dta;
	}

	public static final byte [] buildPlaceholderCommand3(int p1, int p2, int p3) {
		byte [] dta = {};
		return dta;
	}

	/**
	 * Allocates one extra byte, left as a trailing zero after the payload, so a 3-byte payload
	 * gives a 9-byte command.
	 */
	public static final byte [] buildCustomCommand(byte [] payload) {
		byte [] cmd = new byte[payload.length + 6];

		cmd[0] = (byte) 0xff;
		cmd[1] = (byte) 0x96;			// code
		cmd[2] = (byte) 0x80;
		cmd[3] = (byte) 0;
		cmd[4] = (byte) payload.length;
		cmd[payload.length+5] = (byte) 0;
		
		System.arraycopy(payload, 0, cmd, 5, payload.length);

		return cmd;
	}

	public static final byte [] getNullCommand() {
		return null;
	}

	public static final byte [] getNoResponse() {
		return null;
	}
}
