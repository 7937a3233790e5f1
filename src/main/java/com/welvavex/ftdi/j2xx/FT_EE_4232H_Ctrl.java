/*
 * Converts an FT_EEPROM_4232H settings object to and from the EEPROM's word image, and reads and
 * writes a free user area between the string descriptors and the checksum word. The constructor
 * must run first: detectChipType sets chipType, eepromSize and blank, and every method here
 * depends on them. Writes build a full eepromSize-word array in memory and pass it to
 * writeWordsWithChecksum, which writes every word and stores the checksum in the last one. Reads
 * fetch each word with readWord and decode bit fields from it.
 */
package com.welvavex.ftdi.j2xx;

class FT_EE_4232H_Ctrl extends FT_EE_Ctrl {
	FT_EE_4232H_Ctrl(FT_Device device) {
		super(device);
		// Word 0x0C is where writeEeprom stores chipType, so a programmed part reports its own
		// type here.
		detectChipType(0x0C);
	}

	@Override
	short writeEeprom(FT_EEPROM eeprom) {
		/* Write the data into the EEPROM for the FT4232H chip */
		int i = 0;
		// Words that are never assigned stay zero and are still written, so writing the settings
		// also clears any user-area data.
		int[] pData = new int[eepromSize];
		// Return codes are 0 for success, 2 for a zero VID or PID, and 1 for any other failure.
		// The class must match exactly, so a subclass of FT_EEPROM_4232H is rejected.
		if (eeprom.getClass() != FT_EEPROM_4232H.class)
			return 1;
		FT_EEPROM_4232H myEeprom = (FT_EEPROM_4232H) eeprom;
		try {
			/* Config Data */
			// Bits 0-3 (A Low): LOAD VCP
			// Bits 4-7 (B Low): LOAD VCP
			// Bits 8-11 (A High): LOAD VCP
			// Bits 12-15 (B High): LOAD VCP
			pData[i] = 0x0000;

			// Word 0 has one flag per channel, at bit 3 of that channel's nibble. With AL and BH
			// set, the word is 0x8008.
			if (myEeprom.AL_LoadVCP) {
				pData[i] |= 0x0008;
			}
			if (myEeprom.BL_LoadVCP) {
				pData[i] |= 0x0080;
			}
			if (myEeprom.AH_LoadVCP) {
				pData[i] |= 0x0800;
			}
			if (myEeprom.BH_LoadVCP) {
				pData[i] |= 0x8000;
			}
			i++;
			/* VID */
			pData[i++] = myEeprom.VendorId;

			/* PID */
			pData[i++] = myEeprom.ProductId;

			pData[i++] = 0x0800;

			/* Power Config */
			pData[i++] = encodePower(eeprom);

			/* Config Data */
			pData[i++] = encodeFlags(eeprom);
			// encodeFlags only uses bits 2 and 3, so the RS485 bits sit above them in the same
			// word 5. When bit 15 is set, the short cast leaves a negative int. Only the low 16
			// bits matter, because writeWord and the checksum both mask to 0xFFFF.
			if (myEeprom.AL_LoadRI_RS485) {
				pData[i - 1] = (short) (pData[i - 1] | 0x1000);
			}
			if (myEeprom.AH_LoadRI_RS485) {
				pData[i - 1] = (short) (pData[i - 1] | 0x2000);
			}
			if (myEeprom.BL_LoadRI_RS485) {
				pData[i - 1] = (short) (pData[i - 1] | 0x4000);
			}
			if (myEeprom.BH_LoadRI_RS485) {
				pData[i - 1] = (short) (pData[i - 1] | 0x8000);
			}

			/* Drive options */
			// A drive current of -1 is written as 0 (except for B High)
			pData[i] = 0x0000;
			// Word 6 gives each channel a nibble, in the order AL, AH, BL, BH. Drive current takes
			// the two low bits, slow slew bit 2 and Schmitt bit 3. Drive current is not masked, so
			// it must be 0..3. For example, AL=2, AH=1 with slow slew, BL=0 and BH=3 give 0x3052.
			pData[i] |= (myEeprom.AL_DriveCurrent == -1 ? 0 : myEeprom.AL_DriveCurrent);
			i++;
			if (myEeprom.AL_SlowSlew) {
				pData[i - 1] |= 0x0004;
			}
			if (myEeprom.AL_SchmittInput) {
				pData[i - 1] |= 0x0008;
			}
			pData[i - 1] |= (short) ((myEeprom.AH_DriveCurrent == -1 ? 0 : myEeprom.AH_DriveCurrent) << 4);
			if (myEeprom.AH_SlowSlew) {
				pData[i - 1] |= 0x0040;
			}
			if (myEeprom.AH_SchmittInput) {
				pData[i - 1] |= 0x0080;
			}
			pData[i - 1] |= (short) ((myEeprom.BL_DriveCurrent == -1 ? 0 : myEeprom.BL_DriveCurrent) << 8);
			if (myEeprom.BL_SlowSlew) {
				pData[i - 1] |= 0x0400;
			}
			if (myEeprom.BL_SchmittInput) {
				pData[i - 1] |= 0x0800;
			}
			pData[i - 1] |= (short) (myEeprom.BH_DriveCurrent << 12);
			if (myEeprom.BH_SlowSlew) {
				pData[i - 1] |= 0x4000;
			}
			if (myEeprom.BH_SchmittInput) {
				pData[i - 1] |= 0x8000;
			}

			// On a 0x46 part the strings start at word 0x0D and their offsets get bit 7 set. Every
			// other type starts them at word 0x4D.
			boolean prepareForD2XX = false;
			if (chipType == 0x46) {
				prepareForD2XX = true;
				i = 0x0D;
			} else {
				prepareForD2XX = false;
				i = 0x4D;
			}

			/* Device descriptor offset */
			int manufacturerSize = writeString(myEeprom.Manufacturer, pData,
					i, 0x07, prepareForD2XX);
			int productSize = writeString(myEeprom.Product, pData,
					manufacturerSize, 0x08, prepareForD2XX);
			// When the serial number is disabled, word 9 stays zero, and getUserAreaSize reads
			// that zero.
			if (myEeprom.SerNumEnable) {
				writeString(myEeprom.SerialNumber, pData,
						productSize, 0x09, prepareForD2XX);
			}

			/* TPRDRV */
			switch (myEeprom.TPRDRV) {
			case 0:
				pData[11] = 0x0000;
				break;
			case 1:
				pData[11] = 0x0008;
				break;
			case 2:
				pData[11] = 0x0010;
				break;
			case 3:
				pData[11] = 0x0018;
				break;
			default:
				pData[11] = 0x0000;
			}
			// detectChipType reads this word back at word 0x0C.
			pData[12] = chipType;

			// This check runs before any word is written, so a rejected image leaves the device
			// untouched.
			if ((pData[1] == 0x0000) || (pData[2] == 0x0000))
				return 2; // Invalid

			if (!writeWordsWithChecksum(pData, eepromSize - 1))
				return 1;

			return 0;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return 1;
	}

	@Override
	int getUserAreaSize() {
		int bytesUsed = 0;
		// The low byte is the serial descriptor's byte offset and the high byte its byte size.
		// Halving both and adding one gives a word count, with the single word counted as the
		// checksum. For example, on a 128-word part, 0x0AB0 gives 1+88+5=94, and the result is
		// (127-94-1)*2 = 64 bytes.
		int eepromData = readWord(0x09); // serial number descriptor offset and size

		bytesUsed = 1;
		bytesUsed += ((eepromData & 0x00FF) / 2) + (((eepromData & 0xFF00) >> 8) / 2);
		return ((eepromSize - 1) - bytesUsed - 1) * 2;
	}

	@Override
	FT_EEPROM readEeprom() {
		FT_EEPROM_4232H eeprom = new FT_EEPROM_4232H();
		int[] eepromData = new int[eepromSize];

		// A blank part returns a default object without reading anything.
		if (blank) {
			return eeprom;
		}
		try {
			for (int i = 0; i < eepromSize; i++)
				eepromData[i] = readWord(i);

			// Each VCP flag also sets the matching LoadD2XX flag to its opposite.
			if ((((eepromData[0]) & (1 << 3)) >> 3) == 1) {
				eeprom.AL_LoadVCP = true;
				eeprom.AL_LoadD2XX = false;
			} else {
				eeprom.AL_LoadVCP = false;
				eeprom.AL_LoadD2XX = true;
			}
			if ((short) (((eepromData[0]) & (1 << 7)) >> 7) == 1) {
				eeprom.BL_LoadVCP = true;
				eeprom.BL_LoadD2XX = false;
			} else {
				eeprom.BL_LoadVCP = false;
				eeprom.BL_LoadD2XX = true;
			}
			if ((short) (((eepromData[0]) & (1 << 11)) >> 11) == 1) {
				eeprom.AH_LoadVCP = true;
				eeprom.AH_LoadD2XX = false;
			} else {
				eeprom.AH_LoadVCP = false;
				eeprom.AH_LoadD2XX = true;
			}
			if ((short) (((eepromData[0]) & (1 << 15)) >> 15) == 1) {
				eeprom.BH_LoadVCP = true;
				eeprom.BH_LoadD2XX = false;
			} else {
				eeprom.BH_LoadVCP = false;
				eeprom.BH_LoadD2XX = true;
			}
			// The short cast turns IDs above 0x7FFF into negative values.
			eeprom.VendorId = (short) (eepromData[1]);
			eeprom.ProductId = (short) (eepromData[2]);
			decodePower(eeprom, eepromData[4]);
			decodeFlags(eeprom, eepromData[5]);
			if ((eepromData[5] & 0x1000) == 0x1000) {
				eeprom.AL_LoadRI_RS485 = true;
			}
			if ((eepromData[5] & 0x2000) == 0x2000) {
				eeprom.AH_LoadRI_RS485 = true;
			}
			if ((eepromData[5] & 0x4000) == 0x4000) {
				eeprom.BL_LoadRI_RS485 = true;
			}
			if ((eepromData[5] & 0x8000) == 0x8000) {
				eeprom.BH_LoadRI_RS485 = true;
			}
			// The two-bit mask yields only 0..3, so the switch always assigns a value. The same
			// holds for the three switches that follow.
			switch ((short) (eepromData[6] & 0x03)) {
			case 0:
				eeprom.AL_DriveCurrent = 0;
				break;
			case 1:
				eeprom.AL_DriveCurrent = 1;
				break;
			case 2:
				eeprom.AL_DriveCurrent = 2;
				break;
			case 3:
				eeprom.AL_DriveCurrent = 3;
				break;
			}
			eeprom.AL_SlowSlew = (((short) (eepromData[6] & 0x04)) == 0x04);
			eeprom.AL_SchmittInput = (((short) (eepromData[6] & 0x08)) == 0x08);
			switch ((short) ((eepromData[6] & 0x30) >> 4)) {
			case 0:
				eeprom.AH_DriveCurrent = 0;
				break;
			case 1:
				eeprom.AH_DriveCurrent = 1;
				break;
			case 2:
				eeprom.AH_DriveCurrent = 2;
				break;
			case 3:
				eeprom.AH_DriveCurrent = 3;
				break;
			}
			eeprom.AH_SlowSlew = (((short) (eepromData[6] & 0x40)) == 0x40);
			eeprom.AH_SchmittInput = (((short) (eepromData[6] & 0x80)) == 0x80);
			switch ((short) ((eepromData[6] & 0x300) >> 8)) {
			case 0:
				eeprom.BL_DriveCurrent = 0;
				break;
			case 1:
				eeprom.BL_DriveCurrent = 1;
				break;
			case 2:
				eeprom.BL_DriveCurrent = 2;
				break;
			case 3:
				eeprom.BL_DriveCurrent = 3;
				break;
			}
			eeprom.BL_SlowSlew = (((short) (eepromData[6] & 0x400)) == 0x400);
			eeprom.BL_SchmittInput = (((short) (eepromData[6] & 0x800)) == 0x800);
			switch ((short) ((eepromData[6] & 0x3000) >> 12)) {
			case 0:
				eeprom.BH_DriveCurrent = 0;
				break;
			case 1:
				eeprom.BH_DriveCurrent = 1;
				break;
			case 2:
				eeprom.BH_DriveCurrent = 2;
				break;
			case 3:
				eeprom.BH_DriveCurrent = 3;
				break;
			}
			eeprom.BH_SlowSlew = (((short) (eepromData[6] & 0x4000)) == 0x4000);
			eeprom.BH_SchmittInput = ((eepromData[6] & 0x8000) == 0x8000);

			short TPRNRZ = (short) ((eepromData[11] & 0x0018) >> 3);

			// (x & 0x18) >> 3 can't exceed 3, so the else branch is never taken.
			if (TPRNRZ < 4) {
				eeprom.TPRDRV = TPRNRZ;
			} else {
				eeprom.TPRDRV = 0;
			}

			// The low bytes of words 7-9 are byte offsets. For 0x46 parts, the 0x80 flag from
			// writeString is removed before halving, so 0x9A becomes (0x9A-0x80)/2 = 0x0D.
			int mwOffset = (eepromData[7] & 0x00FF);
			int mpOffset = (eepromData[8] & 0x00FF);
			int msOffset = (eepromData[9] & 0x00FF);

			if (chipType == 0x46) {
				eeprom.Manufacturer = readString((mwOffset - 0x80) / 2,
						eepromData);
				eeprom.Product = readString((mpOffset - 0x80) / 2, eepromData);
				eeprom.SerialNumber = readString((msOffset - 0x80) / 2,
						eepromData);
			} else {
				eeprom.Manufacturer = readString(mwOffset / 2, eepromData);
				eeprom.Product = readString(mpOffset / 2, eepromData);
				eeprom.SerialNumber = readString(msOffset / 2, eepromData);
			}
			return eeprom;
		} catch (Exception e) {
			// Any exception yields null rather than a partly filled object.
			return null;
		}
	}

	@Override
	byte[] readUserArea(int bufferSize) {
		byte[] pBuffer = new byte[bufferSize];

		if (bufferSize == 0 || bufferSize > getUserAreaSize())
			return null;

		// The user area ends one word before the checksum word. The buffer is filled low byte
		// first, in writeUserArea's order.
		int readPointer = (eepromSize) - (getUserAreaSize() / 2) - 1 - 1;
		for (int pointer = 0; pointer < bufferSize; pointer += 2) {
			int wordData = readWord(readPointer++);
			if (pointer + 1 < bufferSize)
				pBuffer[pointer + 1] = (byte) ((wordData & 0xFF00) >> 8);
			pBuffer[pointer] = (byte) (wordData & 0x00FF);
		}

		return pBuffer;
	}

	@Override
	int writeUserArea(byte[] pData) {
		// The method returns the byte count or 0. An empty array still rewrites the image and
		// returns 0.
		if (pData.length > getUserAreaSize())
			return 0;

		int[] eepromData = new int[eepromSize];
		// The whole image is read first, so the other settings are written back unchanged and the
		// checksum is recomputed over them.
		for (int i = 0; i < eepromSize; i++)
			eepromData[i] = readWord(i);

		int writePointer = eepromSize - (getUserAreaSize() / 2) - 1 - 1;

		// Bytes are packed low byte first. An odd length zero-fills the last high byte, so
		// {0x12,0x34,0x56} becomes 0x3412 and 0x0056.
		for (int i = 0; i < pData.length; i += 2, writePointer++) {
			eepromData[writePointer] = (pData[i] & 0xFF);
			eepromData[writePointer] |= ((i + 1 < pData.length) ? pData[i + 1] & 0xFF
					: 0) << 8;
		}

		if ((eepromData[1] == 0x0000) || (eepromData[2] == 0x0000))
			return 0;

		if (!writeWordsWithChecksum(eepromData, eepromSize - 1))
			return 0;

		return pData.length;
	}
}
