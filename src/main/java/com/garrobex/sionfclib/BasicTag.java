/*
 * Holds the state of one contactless tag read through a BasicTagInterface, and createTag picks a
 * subclass for it from the reader's ATR bytes. A read first sets a block range with
 * setReadTagInfoParameters or readUserData, and getNextBlock then gives the next block index, or
 * -1 when the range is done. appendReadData adds each block's bytes to the shared buffer. Once the
 * buffer holds a 0x03 start byte, a 0xFE byte and the full TLV length, blockNumber is reset to -1,
 * and getNextUserMemoryBlock then returns -1. Subclasses override the empty hooks such as
 * onNdefReadSetup, writeNdefMessage and parseTagDataInfoBlocks.
 */
package com.garrobex.sionfclib;

import android.util.Log;

import java.util.Arrays;

import org.apache.http.util.ByteArrayBuffer;

public class BasicTag {
	public static final byte [] defaultKeyFF = { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, };
	public static final byte [] madKeyA0 = { (byte) 0xA0, (byte) 0xA1, (byte) 0xA2, (byte) 0xA3, (byte) 0xA4, (byte) 0xA5, };
	public static final byte [] emptyBytes = {};
	
	/**
	 * Lists the two key arrays above plus an empty entry; emptyBytes is also the array createTag
	 * compares short ATRs against.
	 */
	public static byte[][]knownKeys = { defaultKeyFF, madKeyA0, emptyBytes };

	protected BasicTagInterface tagInterface;
	/**
	 * Collects block bytes in the order they arrive; appendReadData adds to it, and clearBuffer
	 * empties it whenever a new read range is set.
	 */
	public volatile ByteArrayBuffer buffer;
	
	protected byte [] readBuffer;
	
	protected boolean lockedFlag;
	protected boolean passwordSet;
	
	protected byte [] userData;
	
	protected int fromBlock;	
	protected int startBlock;
	protected int maxWriteSize;
	protected int blockSize;
	protected boolean protectedFlag;
	protected boolean writeLocked;
	/**
	 * Exclusive upper limit on the block indexes getNextUserMemoryBlock returns; -1 means no
	 * range, and with -1 every block from -2 up gets -1.
	 */
	public int blockNumber;
	/**
	 * Exclusive end of the range set by setReadTagInfoParameters; getNextUserMemoryBlock checks it
	 * only when it is positive.
	 */
	public int lastReadBlock;
	protected boolean readSetupDone;
	protected boolean busy;	
	protected String uidString;
	
	public BasicTag(BasicTagInterface pInterface) {
		fromBlock = 0;
		startBlock = 0;
		maxWriteSize = 1;
		blockSize = 4;
		protectedFlag = false;
		writeLocked = false;
		blockNumber = -1;
		lastReadBlock = -1;
		readSetupDone = false;

		busy = false;
		tagInterface = pInterface;
		buffer = new ByteArrayBuffer(0);
	}

	/**
	 * Chooses the class by ATR length: for 20 bytes, byte 12 selects the family and, when that
	 * byte is 3, byte 14 selects the variant, as the log lines name them; lengths 5, 6 and 12 have
	 * their own branches. Every unmatched case gives a plain BasicTag, so the result is null only
	 * when atr is null.
	 */
	public static BasicTag createTag(BasicTagInterface pInterface, byte[] atr) {
		BasicTag pTag;

		if (atr == null) {
			BasicChip.logger.putt("Unable to get ATR of tag\n");
			pTag = null;
		}
		
		else if (atr.length == 20) {
			// Masking with 0xFF compares the byte as 0..255 rather than as a signed value.
			switch (atr[12]&0xFF) {
			case 11:
				pTag = new TagISO15693(pInterface);
				BasicChip.logger.putt("15693 card detected.\n");
				break;

			case 3:
				if ((atr[14] & 0xFF) == 1) {
					pTag = new TagMifare1k(pInterface);
					BasicChip.logger.putt("Mifare Classic 1K card detected.\n");
				}

				else if ((atr[14] & 0xFF) == 2) {
					pTag = new TagMifare4k(pInterface);
					BasicChip.logger.putt("Mifare Classic 4K card detected.\n");
				}

				else if ((atr[14] & 0xFF) == 3) {
					pTag = new TagMifareUltralight(pInterface);
					BasicChip.logger.putt("Mifare Ultralight card detected.\n");
				}
				
				else if ((atr[14] & 0xFF) == 58) {
					pTag = new TagUltralightC(pInterface);
					BasicChip.logger.putt("Mifare UltralightC card detected.\n");
				}
				
				else {
					pTag = new BasicTag(pInterface);
					BasicChip.logger.putt("Undefined ATR card detected\n");
					BasicChip.logger.putHex(atr);
				}
				break;

			case 10:
				pTag = new TagICLASSH10301(pInterface);
				BasicChip.logger.putt("iClass H10301 card detected.\n");
				break;
			case 0x40:
				pTag = new TagLFHIDPROX(pInterface);
				break;
		        
			default:
				pTag = new BasicTag(pInterface);
				BasicChip.logger.putt("Undefined card type detected: %02X\n", atr[12]&0xFF);
				break;
			}
		}
		else if(atr.length==5){
			BasicChip.logger.putt("createTag ATR length is 5\n");
			if (Arrays.equals(emptyBytes, atr)) {
				BasicChip.logger.putt("createTag ATR length is 5 and it's SIO Card \n");
				pTag = new SioTag(pInterface);
			}else{
				BasicChip.logger.putt("createTag ATR length is 5 and but it doesn't SIO Card \n");
				pTag = new BasicTag(pInterface);
				BasicChip.logger.putt("Undefined ATR card detected\n");
				BasicChip.logger.putHex(atr);
			}
		}
		else if(atr.length==6){
			BasicChip.logger.putt("createTag ATR length is 6\n");
			if (Arrays.equals(emptyBytes, atr)) {
				BasicChip.logger.putt("createTag ATR length is 6 and it's NXPDesFire \n");
				pTag = new TagDesfire(pInterface);
			}else{
				BasicChip.logger.putt("createTag ATR length is 6 and but it doesn't NXPDesFire \n");
				pTag = new BasicTag(pInterface);
				BasicChip.logger.putt("Undefined ATR card detected\n");
				BasicChip.logger.putHex(atr);
			}
		}else if(atr.length==12){
			BasicChip.logger.putt("createTag Mifare 2K S\n");
			if (Arrays.equals(emptyBytes, atr)) {
				BasicChip.logger.putt("createTag ATR length is 12 and it's Mifare2K_S \n");
				pTag = new TagMifare2K_S(pInterface);
			}else{
				BasicChip.logger.putt("createTag ATR length is 12 and but it doesn't Mifare2K_S \n");
				pTag = new BasicTag(pInterface);
				BasicChip.logger.putt("Undefined ATR card detected\n");
				BasicChip.logger.putHex(atr);
			}
		}else{
			BasicChip.logger.putt("");
			BasicChip.logger.putHex(atr);
			pTag = new BasicTag(pInterface);
			BasicChip.logger.putt("Undefined ATR card detected\n");
		}
		return pTag;
	}

	/**
	 * Reads the TLV length after the first 0x03: one byte gives a 2-byte header, while 0xFF means
	 * a big-endian 16-bit length follows and the header is 4 bytes. Example: 03 05 plus five value
	 * bytes at index 0 needs 0 + 2 + 5 = 7 bytes. Returns false while the length bytes have not
	 * arrived. appendReadData calls it only after hasNdefStartAndEnd has found a 0x03.
	 */
	public boolean isNdefDataFull(byte []m_dta) {
		int offset = findStartByteIndex(m_dta) + 1;
		// the length byte has not been read yet
		if (offset >= m_dta.length)
			return false;

		int ndefTotalLength = m_dta[offset] & 0xFF;
		int headerLength = 2;

		// 0xFF means the length follows in the next two bytes
		if (ndefTotalLength == 0xFF) {
			offset++;
			if (offset + 1 >= m_dta.length)
				return false;
			// Example: bytes 01 2C give (0x01 << 8) | 0x2C = 300.
			ndefTotalLength = ((m_dta[offset] & 0xFF) << 8) | (m_dta[offset + 1] & 0xFF);
			headerLength = 4;
		}

		BasicChip.logger.putt("isNDEFDataFull NDEF msg size sholud be %d\n", ndefTotalLength);
		// We need a minimum of headerLength + ndefTotalLength from the start byte on

		return (m_dta.length >= findStartByteIndex(m_dta) + headerLength + ndefTotalLength);
	}

	// check if the data contains a 0x03 start byte and a 0xFE end byte

	public boolean hasNdefStartAndEnd(byte []m_dta) {

		// Scans the whole array without stopping, so a 0x03 and a 0xFE anywhere and in any order
		// both count, and each hit is logged.
		boolean startIndex = false;
		boolean endIndex = false;

		for (int i = 0; i < m_dta.length; i++) {
			if (m_dta[i] == 0x03) {
				BasicChip.logger.putt("BasicTag isNDEFDataStartAndEndBytesFound found START [03] byte!\n");
				startIndex = true;
			}
			else if (m_dta[i] == (byte) 0xFE) {
				BasicChip.logger.putt("BasicTag isNDEFDataStartAndEndBytesFound found END [FE] byte!\n");
				endIndex = true;
			}
		}

		return startIndex && endIndex;
	}


	public void resetBlockNumber() {
		blockNumber = -1;
	}

	public String getUid() {
		Log.d("",""+uidString);
		return uidString;
	}

	public byte[] getBufferBytes() {
		return buffer.toByteArray();
	}

	public int getFromBlock() {
		return fromBlock;
	}

	public int getMaxWriteSize() {
		return maxWriteSize;
	}

	public int getNextBlock(int iCurBlock) {
		return getNextUserMemoryBlock(iCurBlock);
	}

	public byte[] getUserData() {
		return userData;
	}

	public boolean isLockedFlag() {
		return lockedFlag;
	}

	public boolean isPasswordSet() {
		return passwordSet;
	}

	/**
	 * Either flag counts as secured; setProtected in this class changes neither flag.
	 */
	public boolean isSecured() {
		return (protectedFlag || writeLocked);
	}

	public int getStartBlock() {
		return startBlock;
	}

	/**
	 * Passes -1 as the size so bytesToHex covers the whole array; a null array gives an empty
	 * string.
	 */
	public void setUid(byte[] pUid) {
		uidString = bytesToHex(pUid, -1);
		Log.d("",""+uidString);
	}

	public void setLockParameters() {
		BasicChip.logger.putt("setLockTagParameters. not implemented in base class\n");
	}

	public void setProtected(boolean protect) {

	}

	/**
	 * Sets the flag before readUserData so that appendReadData starts testing for a complete TLV.
	 * The size is fixed at 1024 bytes, which with 4-byte blocks sets blockNumber to 256.
	 */
	public void setUserDataReadParameters() {
		BasicChip.logger.putt("BasicTag.setNDEFToReadParameters set user data size to %d\n", 1024);
		readSetupDone = true;
		readUserData(1024);
	}

	/**
	 * Sets the same flag but leaves the block range to onNdefReadSetup, which is empty here; the
	 * logged 1024 is not applied.
	 */
	public void setNdefToReadParameters() {
		BasicChip.logger.putt("BasicTag.setNDEFToReadParameters set user data size to %d\n", 1024);
		readSetupDone = true;
		onNdefReadSetup();
	}

	/**
	 * Appends zeros up to the next multiple of blockSize. For example, 10 bytes with blockSize 4
	 * gives 4 - 10 % 4 = 2 zeros, 12 bytes in all. Input that is already a multiple, including
	 * empty input, comes back unpadded.
	 */
	protected byte[] padToBlockSize(byte[] ndefBytes) {
		ByteArrayBuffer buf = new ByteArrayBuffer(0);

		buf.append(ndefBytes, 0, ndefBytes.length);

		if (ndefBytes.length % blockSize != 0) {
			int padBytes = blockSize - ((ndefBytes.length % blockSize));

			for (int i = 0; i < padBytes; i++)
				buf.append(0);

			BasicChip.logger.putt("Added %d zero bytes to end of write data\n", padBytes);
		}

		return buf.toByteArray();
	}

	public void writeNdefMessage(int startBlock, byte[]ndefBytes) {
		BasicChip.logger.putt("BasicTag.writeNDEFMessage\n");
		BasicChip.logger.putt("BasicTag. not implemented\n");
	}


	public void parseTagDataInfoBlocks(byte[] bytes) {
		BasicChip.logger.putt("BasicTag parseTagDataInfoBlocks NOT IMPLEMENTED\n");
	}

	public int getBlockSize() {
		return blockSize;
	}

	/**
	 * Only stores the text's bytes in userData and raises maxWriteSize when writeSize is larger;
	 * nothing is sent to the tag here.
	 */
	public void writeUserData(int writeSize, String text) {

		BasicChip.logger.putt("BasicTag.writeUserData\n");

		if (writeSize > maxWriteSize)
			maxWriteSize = writeSize;

		userData = new byte[text.getBytes().length];

		System.arraycopy(text.getBytes(), 0, userData, 0, userData.length);
	}

	/**
	 * Rounds the byte size up to whole blocks: 1024 bytes in 4-byte blocks gives (1024 + 3) / 4 =
	 * 256, and 10 bytes gives 3. Each branch below leaves blockNumber equal to that count; they
	 * differ only in what they log.
	 */
	public void readUserData(int size) {
		int bn = (size + blockSize - 1) / blockSize;

		if (blockNumber < bn) {
			BasicChip.logger.putt("BasicTag.readUserData m_iBlockNumber < iBlockNumber m_iBlockNumber =%d\n", bn);
			blockNumber = bn;
		}

		else if (blockNumber > bn) {
			BasicChip.logger.putt("BasicTag.readUserData m_iBlockNumber > iBlockNumber m_iBlockNumber =%d\n", bn);
			blockNumber = bn;
		}

		else if (blockNumber == -1) {
			BasicChip.logger.putt("BasicTag.readUserData m_iBlockNumber == -1\n");
			blockNumber = bn;
		}

		else {
			BasicChip.logger.putt("BasicTag.readUserData m_iBlockNumber = %d\n", blockNumber);
		}

		BasicChip.logger.putt("BasicTag.readUserData from %d size %d\n", 1, size);
		BasicChip.logger.putt("BasicTag.readUserData to block %d\n", blockNumber);

		clearBuffer();

		// Reading starts at block 1 at the earliest; a larger fromBlock that is already set is
		// kept.
		if (fromBlock < 1)
			fromBlock = 1;
	}

	public void onNdefReadSetup() {
	}


	public int getMinBlockCount() {
		return 1;
	}

	public boolean canReadNdef() {
		return false;
	}

	public boolean canWriteNdef() {
		return false;
	}

	public byte[] encodeData(byte [] rawData) {
		return rawData;
	}

	/**
	 * Appends the block's bytes. Then, unless the interface's current task is 0 or 9, and only
	 * after read setup, it checks the whole buffer for the start byte, the end byte and the full
	 * TLV length. When all three hold, blockNumber goes to -1 so the next getNextUserMemoryBlock
	 * call returns -1. iCurBlock is not used.
	 */
	public void appendReadData(int iCurBlock, byte[] readData) {
		buffer.append(readData, 0, readData.length);

		byte[] dta = buffer.toByteArray().clone();

		if ( tagInterface.getCurrentTask() != 0 && tagInterface.getCurrentTask() != 9){
			if (readSetupDone && hasNdefStartAndEnd(dta)  ) {
				if(isNdefDataFull(dta)){
					resetBlockNumber();
				}
			}
		}
	}

	public String getBufferHex() {
		return bytesToHex(buffer.toByteArray(), -1);
	}

	/**
	 * Logs both arrays, then reports whether dataToWrite appears as one contiguous run inside
	 * readData; null in either gives false, and an empty dataToWrite matches at index 0.
	 */
	public static boolean containsData(byte[] dataToWrite, byte[] readData) {

		if (dataToWrite == null || readData == null) {
			BasicChip.logger.putt("BasicTag dataToWrite == null || readData == null !!!!!\n");
			return false;
		}
		BasicChip.logger.putHex(readData);
		BasicChip.logger.putHex(dataToWrite);

		int index = indexOfBytes(readData, dataToWrite);

		BasicChip.logger.putt("BasicTag index %d\n", index);

		if (index >= 0)
			return true;
		return false;
	}

	public byte[] getReadBuffer() {
		return readBuffer;
	}

	public void clearBuffer() {
		buffer.clear();
	}

	/**
	 * The blockNumber parameter hides the field, so the field keeps its value and
	 * getNextUserMemoryBlock still applies it. Example: 4 and 3 set lastReadBlock to 7, so no
	 * block past 6 is returned.
	 */
	public void setReadTagInfoParameters(int startBlock, int blockNumber) {
		
		clearBuffer();
		
		fromBlock = startBlock;
		lastReadBlock = startBlock + blockNumber;

		BasicChip.logger.putt("BasicTag.setReadTagInfoDataParameters from %d to block %d\n", fromBlock, lastReadBlock);
	}

	public void onReset() {
	}

	/**
	 * Returns the first 0x03 index or -1; isNdefDataFull adds 1 to this to reach the length byte.
	 */
	static int findStartByteIndex(byte[] pBytes) {
		for (int i = 0; i < pBytes.length; i++) {
			if (pBytes[i] == 0x03) {
				BasicChip.logger.putt("NDEFMessageTVLParser foundStartByteIndex %d\n", i);
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns iCurBlock + 1 while it stays below both limits, otherwise -1. Example: with
	 * lastReadBlock 7 and blockNumber 256, 5 gives 6 and 6 gives -1.
	 */
	public int getNextUserMemoryBlock(int iCurBlock) {

		BasicChip.logger.putt("BasicTag.getNextUserMemoryBlock iCurBlock = %d m_iLastReadBlock = %d, block number %d\n", iCurBlock, lastReadBlock, blockNumber);

		if (lastReadBlock > 0) {
			if ((iCurBlock + 1) >= lastReadBlock)
				return -1;
		}
		iCurBlock++;
		if (iCurBlock >= blockNumber) {
			return -1;
		}
		else {
			return iCurBlock;
		}
	}

	/**
	 * A size of -1 means the whole array; any other size must not exceed bytes.length. Null gives
	 * an empty string.
	 */
	protected static String bytesToHex(byte[] bytes, int size) {

		String dta = new String("");

		if (bytes == null) {
			return dta;
		}

		int len = bytes.length;

		if (size == -1)
			size = len;

		for (int i = 0; i < size; i++) {
			dta += String.format("", bytes[i]);
		}

		return dta;
	}

	/**
	 * Tries each start position where the pattern still fits and returns the first match. The
	 * result is -1 when there is no match or when smallerArray is longer, because the loop bound
	 * then drops to zero or below.
	 */
	public static int indexOfBytes(byte[] outerArray, byte[] smallerArray) {
		for (int i = 0; i < outerArray.length - smallerArray.length + 1; ++i) {
			boolean found = true;
			for (int j = 0; j < smallerArray.length; ++j) {
				if (outerArray[i + j] != smallerArray[j]) {
					found = false;
					break;
				}
			}
			if (found)
				return i;
		}
		return -1;
	}

	/**
	 * Returns a new array with the bytes in reverse order, so {1, 2, 3} becomes {3, 2, 1}; the
	 * input is left as it is.
	 */
	public static final byte[] changeByteOrder(byte[] byteArrToShort) {
		byte [] shortArr = new byte[byteArrToShort.length];
		
		BasicChip.logger.putt("change byte order\n");

		for (int i = byteArrToShort.length - 1; i >= 0; i--) {
			shortArr[byteArrToShort.length - i -1] = (byte) byteArrToShort[i];
		}
		return shortArr;
	}	
}
