package com.welvavex.ftdi.j2xx;

import android.util.Log;

class FT_EE_Ctrl {
	int chipType; // Set by detectChipType
	boolean blank;
	int eepromSize;
	private FT_Device device;

	FT_EE_Ctrl(FT_Device device) {
		this.device = device;
	}

	/**
	 * Addresses of 1024 and above are refused. Success means the control transfer returned 0.
	 */
	boolean writeWord(int pointer, int data) {
		if ((pointer >= 1024))
			return false;
		return (device.getConnection().controlTransfer(0x40, 0x91, data & 0xFFFF, pointer & 0xFFFF,
				null, 0, 0) == 0) ? true : false;
	}

	int encodePower(Object eeprom) {
		FT_EEPROM myEeprom = (FT_EEPROM) eeprom;
		// Bit 7 is always set. MaxPower is stored in 2-unit steps in the high byte, so 100 becomes
		// 0x32.
		int powerConfigData = (((myEeprom.RemoteWakeup) ? 0x0020 : 0x0000) | ((myEeprom.SelfPowered) ? 0x0040
				: 0x0000)) | 0x0080 | ((myEeprom.MaxPower / 2) << 8);
		return powerConfigData;
	}

	/**
	 * Returns -1 for addresses out of range. The word is assembled little-endian from the two
	 * bytes read.
	 */
	int readWord(int pointer) {
		if ((pointer >= 1024))
			return -1;
		byte[] Word = new byte[2];
		device.getConnection().controlTransfer(-64, 0x90, 0, pointer, Word, 2, 0);
		return (((Word[1] & 0xFF) << 8) | (Word[0] & 0xFF));
	}

	int eraseEeprom() {
		return device.getConnection().controlTransfer(0x40, 0x92, 0, 0, null, 0, 0);
	}

	boolean writeWordsWithChecksum(int[] bufferData, int size) {
		int checksum = 0xAAAA;

		for (int i = 0; i < size; i++) {
			if (!writeWord(i, bufferData[i]))
				return false;
			// This is an XOR then rotate-left-by-1 checksum over 16 bits, seeded with 0xAAAA. It
			// is written to word `size`. The method returns false as soon as a word write
			// fails.
			checksum = (checksum ^ bufferData[i]) & 0xFFFF;
			checksum = ((checksum << 1 & 0xFFFF) & 0xFFFF)
					| (((checksum >> 15) & 0xFFFF) & 0xFFFF);
			Log.d("FT_EE_Ctrl", "Entered WriteWord Checksum : " + checksum);
		}
		return writeWord(size, checksum);
	}

	void decodePower(FT_EEPROM myEeprom, int data) {
		myEeprom.MaxPower = (short) (((data & 0xFF00) >> 8) * 2);

		// Mask and then compare the result to binary 1 to get the boolean
		// result for self power
		myEeprom.SelfPowered = ((((byte) data) & 0x40) == 0x40)
				&& ((((byte) data) & 0x80) == 0x80);

		// Mask and then compare the result to binary 1 to get the boolean
		// result for remote wake up.
		myEeprom.RemoteWakeup = (((byte) data) & 0x20) == 0x20;
	}

	int encodeFlags(Object eeprom) {
		FT_EEPROM myEeprom = (FT_EEPROM) eeprom;
		int flags = (myEeprom.PullDownEnable ? 0x0004 : 0x0000);
		return ((myEeprom.SerNumEnable) ? flags | 0x0008 : flags & ~0x0008);
	}

	void decodeFlags(Object eeprom, int flags) {
		FT_EEPROM myEeprom = (FT_EEPROM) eeprom;
		myEeprom.PullDownEnable = (flags & 0x0004) > 0;
		myEeprom.SerNumEnable = (flags & 0x0008) > 0;
	}

	int writeString(String stringToWrite, int[] pData, int pStart,
			int offsetPointer, boolean unknownBit) {
		int writePointer = pStart;
		int stringLength = stringToWrite.length();
		int descOffAndSize = ((pStart) * 2);
		// The size is in bytes and includes the 2-byte header. For example, "ABC" gives 8, and the
		// offset is stored as a byte address (pStart * 2).
		int size = 2 * stringLength + 2;
		descOffAndSize |= (size << 8);
		pData[offsetPointer] = descOffAndSize;
		if (unknownBit) {
			// 0x80 bit (7) means the device expects the old style
			// descriptors.
			descOffAndSize += (1 << 7);
			pData[offsetPointer] = descOffAndSize;
		}

		char[] stringData = stringToWrite.toCharArray();

		// Low byte is size of descriptor
		// High byte is 0x03 denoting a strings descriptor type
		pData[writePointer++] = (0x03 << 8) | size;

		size -= 2;
		size /= 2;

		// Writes each character of the string
		int i = 0;
		// The loop writes nothing when the string is empty.
		while (i < size) {
			pData[writePointer++] = stringData[i];
			++i;
		}
		return writePointer;
	}

	String readString(int offset, int[] pData) {
		// The length comes from the low byte of the header, in bytes: (size / 2) - 1 characters.
		int strLength = ((pData[offset] & 0x00FF) / 2) - 1;
		String stringData = "";

		offset++;

		for (int i = 0, pointer = offset; i < strLength; i++, pointer++)
			stringData = stringData.concat(Character
					.toString((char) pData[pointer]));
		return stringData;
	}

	int detectChipType(int pointer) {
		pointer = pointer & 0xFF;
		boolean flag;
		int ChipID = readWord(pointer);
		switch (ChipID) {
		case 0xFFFF:
			// On an erased part, a marker written to 0xC0 shows where it wraps around. Whichever
			// address echoes it back sets the size, and then the EEPROM is erased again.
			flag = writeWord(0xC0, 0xC0);
			readWord(0xC0);
			readWord(0x40);
			readWord(0x00);

			if (!flag) {
				chipType = 0xFF;
				eepromSize = 0;
				return 0;
			}
			blank = true;
			if ((readWord(0x00) & 0xFF) == 0xC0) {

				eraseEeprom();
				chipType = 0x46;
				eepromSize = 64;
				return 64;
			} else if ((readWord(0x40) & 0xFF) == 0xC0) {
				eraseEeprom();
				chipType = 0x56;
				eepromSize = 128;
				return 128;
			} else if ((readWord(0xC0) & 0xFF) == 0xC0) {
				eraseEeprom();
				chipType = 0x66;
				eepromSize = 128;
				// For 0x66 the return value is 256 while eepromSize is 128.
				return 256;
			} else {
				eraseEeprom();
				return 0;
			}
		case 0x56:
			chipType = 0x56;
			eepromSize = 128;
			blank = false;
			return 128;
		case 0x46:
			chipType = 0x46;
			eepromSize = 64;
			blank = false;
			return 64;
		case 0x52:
			chipType = 0x52;
			eepromSize = 1024;
			blank = false;
			return 1024;
		case 0x66:
			chipType = 0x66;
			eepromSize = 128;
			blank = false;
			return 256;
		default:
			return 0;
		}
	}

	int writeUserArea(byte[] pData) {
		return 0;
	}

	short writeEeprom(FT_EEPROM eeprom) {
		return 1;
	}

	int getUserAreaSize() {
		return 0;
	}

	byte[] readUserArea(int bufferSize) {
		return null;
	}

	FT_EEPROM readEeprom() {
		return null;
	}

	static final class EepromType {

	}
}
