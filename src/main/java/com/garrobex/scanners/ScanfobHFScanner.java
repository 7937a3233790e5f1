/*
 * Builds and sends the HF reader's ASCII command frames (ISO15693 or ISO14443A) by extending the
 * UHF scanner, overriding command framing, packet parsing and the user-data read and write flows.
 * Each frame starts with "$:", holds hex-text fields and ends in CR LF. Read commands are stored
 * in CMD_DATA[9] before they are queued or sent. parsePacket runs a two-step flow: when a write or
 * user-data read is pending, the first parsed tag response supplies the UID, which sets the static
 * size limits and triggers the write or read command. All methods share inherited state (m_iMode,
 * m_strTrueData, CMD_DATA, the command list), so the order of putCommand and sendCommand calls
 * matters.
 */
package com.garrobex.scanners;

import static com.garrobex.scanners.ScannerHandler.gLogger;

import org.apache.http.util.ByteArrayBuffer;

import java.nio.charset.StandardCharsets;

public class ScanfobHFScanner extends ScanfobUHFScanner {

	/**
	 * Static and not final, so every instance shares it. setMaxWriteSizeByTagType rewrites both
	 * limits each time a tag UID is seen.
	 */
	private static int MAX_WRITE_SIZE = 100;
	/**
	 * Divided by 4, this gives the most blocks one read frame asks for: 32 gives 8 blocks.
	 */
	private static int MAX_READ_SIZE = 32;

	/**
	 * UID type codes, compared with the byte that getUidType parses from characters 4 and 5 of a
	 * response.
	 */
	private static final int UID_TYPE_SLIX = 0x01;
	private static final int UID_TYPE_MF = 0x35;
	private static final int UID_TYPE_MIFARE_Ultralight_EV1 = 0xC5;
	private static final int UID_TYPE_MIFARE_Ultralight_EV1_1 = 0x23;

	ScanfobHFScanner( String address, String name, ScannerCallbacks parent, int readerType ) {

		super( address, name, parent, readerType);

		// These values are set after super() so they replace any that the parent constructor set.
		m_iScannerType	= 7;

		m_iStartByte	= 0;
		m_iActionByte	= 13;
		m_iEpcOffset	= 0;

		gLogger.putt("ScanfobHF scanner object created\n");
	}

	/**
	 * Parses the two hex characters at indices 4 and 5 as the UID type; a response whose
	 * characters there are "35" yields 0x35. A string shorter than six characters, or non-hex
	 * characters there, is logged and gives 0, which later takes the default size limits.
	 */
	private int getUidType(String strResponse) {
		int iUidType = 0;
		try {
			iUidType = Integer.parseInt(strResponse.substring(4, 6), 16);
			gLogger.putt("UID type: %02X\n", iUidType);
		}
		catch (NumberFormatException e) {
			gLogger.putt("getUidType NumberFormatException: %s\n", e.toString());
		}
		catch (StringIndexOutOfBoundsException e) {
			gLogger.putt("getUidType StringIndexOutOfBoundsException: %s\n", e.toString());
		}
		return iUidType;
	}

	/**
	 * MF and both Ultralight EV1 codes give 8/8 (two blocks per read), SLIX gives 4 write and 8
	 * read (two blocks per read), and any other type, including 0 from a failed parse, gives 32/32
	 * (eight blocks).
	 */
	private void setMaxWriteSizeByTagType(String strResponse) {
		int iUidType = getUidType(strResponse);
		switch (iUidType) {
			case UID_TYPE_MF:
			case UID_TYPE_MIFARE_Ultralight_EV1:
			case UID_TYPE_MIFARE_Ultralight_EV1_1:
				MAX_WRITE_SIZE = 2 * 4;
				MAX_READ_SIZE = 2 * 4;
				break;
			case UID_TYPE_SLIX:
				MAX_WRITE_SIZE = 4;
				MAX_READ_SIZE = 8;
				break;
			default:
				MAX_WRITE_SIZE = 8 * 4;
				MAX_READ_SIZE = 8 * 4;
				break;
		}
	}

	@Override
	protected byte[] makeReadUserDataCommand(int iOffset, int iBankSize, String strTagID ) {

		byte[] read_user_data_command;

		// Only an exact case-insensitive match of the first SCANFOB_NFC_MODE entry builds the
		// ISO15693 frame; every other value builds the ISO14443A frame.
		if(scan_params.rfid_scanfob_nfc_mode.equalsIgnoreCase(Constants.SCANFOB_NFC_MODE[0]))//ISO15693
			read_user_data_command = makeReadUserDataCommand15693(iOffset, iBankSize, strTagID);
		else//ISO14443A
			read_user_data_command = makeReadUserDataCommand14443A(iOffset, iBankSize, strTagID);

		return read_user_data_command;
	}

	/**
	 * The frame is 18 bytes plus the tag ID, so a 16-character ID gives 34 bytes: a 10-byte
	 * header, the ID copied as is, a four-hex-digit offset, a two-hex-digit block count, then CR
	 * LF. When more blocks are asked for than MAX_READ_SIZE / 4, only that many go in this frame,
	 * the rest stays in iOveralBankNumToRead and lastReadBlock moves forward by the chunk. For
	 * example, with MAX_READ_SIZE 8 a request for 5 blocks sends 2 and leaves 3. Otherwise both
	 * counters are reset to 0.
	 */
	protected byte[] makeReadUserDataCommand15693(int iOffset, int iBankSize, String strTagID ) {

		gLogger.putt("ScanfobHF.makeReadUserDataCommand for tag %s from offset %d and banks %d\n", strTagID, iOffset, iBankSize );

		int iResultCommandLength  = 1 /*$*/ + 1 /*:*/ + 4 /*ND*/ + 4 /*CF*/ + strTagID.length() + 4 /*offset*/ + 2 /*banks*/ + 2 /*\r\n*/;
		int iAbsoluteBankNum = iBankSize;

		iOveralBankNumToRead = iBankSize;

		if( iAbsoluteBankNum > MAX_READ_SIZE / 4 ) {
			gLogger.putt("ScanfobHF.makeReadUserDataCommand  iOveralBankNumToRead > (MAX_READ_SIZE / 4)\n");
			iBankSize = MAX_READ_SIZE / 4;
			iOveralBankNumToRead -= iBankSize;
			lastReadBlock += iBankSize;
		}
		else {
			iOveralBankNumToRead = 0;
			lastReadBlock = 0;
		}

		//CF field
		String pc_value_string	= String.format("%02X", iBankSize);
		String user_data_offset = String.format("%04X", iOffset);

		gLogger.putt( "ScanfobHF.makeReadUserDataCommand15693. iBankNum=%d iOffset=%d )\n", iBankSize, iOffset );
		
		byte[] ret_command  = new byte[iResultCommandLength];
		ret_command[0]  = (byte)'$';
		ret_command[1]  = (byte)':';
		ret_command[2]  = (byte)'1';
		ret_command[3]  = (byte)'E';
		ret_command[4]  = (byte)'0';
		ret_command[5]  = (byte)'0';
		ret_command[6]  = (byte)'2'; //pass tag id
		ret_command[7]  = (byte)'3';
		ret_command[8]  = (byte)'0';
		ret_command[9]  = (byte)'5';
		System.arraycopy(strTagID.getBytes(), 0, ret_command, 10, strTagID.length());
		ret_command[10 + strTagID.length()]  = (byte)user_data_offset.charAt(0);
		ret_command[11 + strTagID.length()]  = (byte)user_data_offset.charAt(1);
		ret_command[12 + strTagID.length()]  = (byte)user_data_offset.charAt(2);
		ret_command[13 + strTagID.length()]  = (byte)user_data_offset.charAt(3);
		ret_command[14 + strTagID.length()]  = (byte)pc_value_string.charAt(0); //bank count as two ASCII hex characters
		ret_command[15 + strTagID.length()]  = (byte)pc_value_string.charAt(1);
		ret_command[iResultCommandLength - 2]  = (byte)'\r';
		ret_command[iResultCommandLength - 1]  =  (byte)'\n';

		CMD_DATA[9] = ret_command;	//read user data command

		return ret_command;
	}

	/**
	 * Uses the same chunking and counters as the ISO15693 builder, but the frame is always 18
	 * bytes and carries no tag ID; strTagID is only logged.
	 */
	protected byte[] makeReadUserDataCommand14443A(int iOffset, int iBankSize, String strTagID ) {

		gLogger.putt("ScanfobHF.makeReadUserDataCommand14443A for tag %s from offset %d and banks %d\n", strTagID, iOffset, iBankSize );

		int iAbsoluteBankNum = iBankSize;

		iOveralBankNumToRead = iBankSize;

		if( iAbsoluteBankNum > MAX_READ_SIZE / 4 ) {
			gLogger.putt("ScanfobHF.makeReadUserDataCommand14443A  iOveralBankNumToRead > (MAX_READ_SIZE / 4)\n");
			iBankSize = MAX_READ_SIZE / 4;
			iOveralBankNumToRead -= iBankSize;
			lastReadBlock += iBankSize;
		}
		else {
			iOveralBankNumToRead = 0;
			lastReadBlock = 0;
		}

		//CF field
		String pc_value_string	= String.format("%02X", iBankSize);
		String user_data_offset = String.format("%04X", iOffset);

		gLogger.putt( "ScanfobHF.makeReadUserDataCommand14443A. iBankNum=%d iOffset=%d )\n", iBankSize, iOffset );

		byte[] ret_command  = new byte[18];
		ret_command[0]  = (byte)'$';
		ret_command[1]  = (byte)':';
		ret_command[2]  = (byte)'0';
		ret_command[3]  = (byte)'E';
		ret_command[4]  = (byte)'0';
		ret_command[5]  = (byte)'0';
		ret_command[6]  = (byte)'3';
		ret_command[7]  = (byte)'3';
		ret_command[8]  = (byte)'0';
		ret_command[9]  = (byte)'5';
		ret_command[10] = (byte)user_data_offset.charAt(0);
		ret_command[11] = (byte)user_data_offset.charAt(1);
		ret_command[12] = (byte)user_data_offset.charAt(2);
		ret_command[13] = (byte)user_data_offset.charAt(3);
		ret_command[14] = (byte)pc_value_string.charAt(0); //bank count as two ASCII hex characters
		ret_command[15] = (byte)pc_value_string.charAt(1);
		ret_command[16] = (byte)'\r';
		ret_command[17] =  (byte)'\n';

		CMD_DATA[9] = ret_command;	//read user data command

		return ret_command;
	}

	/**
	 * The text becomes bytes through ISO_8859_1, passes through fitHeaderLength, then becomes hex
	 * text placed after the tag ID, offset and block count. The two length characters count
	 * everything after the four-byte "$:LL" prefix, CR LF included.
	 */
	@Override
	protected byte[] makeWriteUserDataCommand(String strTagID, String strDataToWrite, int iOffset ) {
		int iNumBanks;
		byte[] bDataToWrite = fitHeaderLength(strDataToWrite.getBytes(StandardCharsets.ISO_8859_1), strTagID);
		byte[] ret_command;

		String strHex = RfidScanner.arrayToString(bDataToWrite, bDataToWrite.length);

		if (!isCurGenuine) {
			gLogger.putt("ScanfobHFScanner.makeWriteUserDataCommand: %s\n", "Unlicensed SDM.");
		} else {
			gLogger.putt("ScanfobHFScanner.makeWriteUserDataCommand: %s\n", strHex);
		}

		// The length written into the header is the hex payload plus 14 plus the tag ID length and
		// must fit two hex characters. Example: 10 data bytes and a 16-character tag give 20 hex
		// characters, a length of 50 (0x32), and a frame of 54 bytes.
		int iResultCommandLength = strHex.length() + 14 + strTagID.length();	//payload length

		// Rounds the hex length up to whole 4-character blocks: 20 characters give (19 / 4) + 1 =
		// 5 blocks. Empty hex still gives 1, because -1 / 4 truncates to 0.
		iNumBanks = (strHex.length() - 1) / 4 + 1;

		String payload_len_string = String.format("%02X", iResultCommandLength);

		String pc_value_string	= String.format("%02X", iNumBanks);
		String user_data_offset = String.format("%04X", iOffset);

		int iTotalLength = iResultCommandLength + 4;

		ret_command  = new byte[iTotalLength];
		ret_command[0]  = (byte)'$';
		ret_command[1]  = (byte)':';
		ret_command[2]  = (byte)payload_len_string.charAt(0);
		ret_command[3]  = (byte)payload_len_string.charAt(1);
		ret_command[4]  = (byte)'0'; //L
		ret_command[5]  = (byte)'0';
		ret_command[6]  = (byte)'2'; //TI(tag ID)
		ret_command[7]  = (byte)'4';
		ret_command[8]  = (byte)'0'; //ND
		ret_command[9]  = (byte)'0';
		System.arraycopy(strTagID.getBytes(), 0, ret_command, 10, strTagID.length());
		//CF field
		ret_command[10 + strTagID.length()] = (byte)user_data_offset.charAt(0);
		ret_command[11 + strTagID.length()] = (byte)user_data_offset.charAt(1);
		ret_command[12 + strTagID.length()] = (byte)user_data_offset.charAt(2);
		ret_command[13 + strTagID.length()] = (byte)user_data_offset.charAt(3);
		//CD
		ret_command[14 + strTagID.length()] = (byte)pc_value_string.charAt(0); //bank count as two ASCII hex characters
		ret_command[15 + strTagID.length()] = (byte)pc_value_string.charAt(1);

		int addr = 16 + strTagID.length();
		System.arraycopy(strHex.getBytes(), 0, ret_command, addr, strHex.length());

		ret_command[iTotalLength - 2] = (byte)'\r';
		ret_command[iTotalLength - 1] = (byte)'\n';

		return ret_command;
	}
//==================================================================================================================================
	@Override
	protected boolean parsePacket( ByteArrayBuffer byteBuffer ) {

		// A leading 0x7F byte is dropped, then the parent's parsePacketOrig parses the buffer.
		// When parsing succeeds on more than one byte, either a pending write is sent, a pending
		// user-data read is built and sent, or the data is reformatted. Both pending cases return
		// false.
		gLogger.putt("ScanfobHFScanner.parsePacket\n");

		//check if the 1st byte is 0x7F or not
		byte[] bDataFirst = byteBuffer.toByteArray();
		// The buffer must hold at least one byte, or indexing [0] throws. Casting the byte 0x7F
		// gives 127, so the comparison matches it.
		short sFirstByte = (short)bDataFirst[0]; //check byte
		if(sFirstByte == 0x7F) {
			gLogger.putt("0x7F found!\n");
			byteBuffer.clear();
			byteBuffer.append(bDataFirst, 1,  bDataFirst.length - 1 );
		}

		// The copy is taken before parsing and is only used for the length check below.
		ByteArrayBuffer	newByteBuffer = new ByteArrayBuffer( byteBuffer.length() );
		newByteBuffer.append( byteBuffer.toByteArray(),0, byteBuffer.length());

		boolean	bRetVal = super.parsePacketOrig( byteBuffer );

		//-----------------------------------------------------------------------------------------------------

		if( bRetVal && newByteBuffer.length()  > 1 ) { //packet was parsed

			stopResponseTimer();

			if( m_bWriteUserData ) {
				m_iMode = 6;	//write user data mode


				// The parsed tag text becomes the write target, and its UID type sets the limits
				// before the write frame is built.
				String strShortTagId = m_strTag = m_strTrueData;
				setMaxWriteSizeByTagType(strShortTagId);

				if (!isCurGenuine) {
					gLogger.putt("have tag, try to write user data: %s\n", "Unlicensed SDM.");
				} else {
					gLogger.putt("have tag, try to write user data: %s\n", m_strTag);
				}

				//we have tag info
				//enable constant read mode
				CMD_DATA[2][12] = (byte)'0'; //enable constant read mode
				CMD_DATA[2][13] = (byte)'1'; //enable constant read mode

				// Command 14 is queued before 2. sendCommand rebuilds 14 from m_strTag,
				// m_strUserData and m_iDataOffset instead of reading CMD_DATA.
				putCommand( 14 );	//write user data
				putCommand( 2 );
				sendCommand( 2 );

				// Clearing the flag stops the next parsed packet from starting the write again.
				m_strTrueData	= "";
				m_bWriteUserData= false;		//reset flag
				bRetVal			= false;
			}
			else if( m_bUserDataPost ) {
				gLogger.putt("Try to read user's data\n");

				m_iDataOffset = 0;
				m_iDataLength = m_iUserDataSize ;

				String strShortTagId = m_strTrueData;

				//Mifare Ultralight EV1 tags: user memory starts at block 4
				int iUidType = getUidType(strShortTagId);
				// Both the offset and lastReadBlock start at 4 for these types instead of 0.
				if(iUidType == UID_TYPE_MIFARE_Ultralight_EV1 || iUidType == UID_TYPE_MIFARE_Ultralight_EV1_1) {
					m_iDataOffset = 4;
					lastReadBlock = 4;
				}

				// Rounds the byte count up to 4-byte blocks: 10 bytes give 3 blocks, and 0 bytes
				// still give 1.
				int	iNumBanks   = (m_iDataLength - 1) / 4 + 1;

				m_strLatestUD	= "";			//don't come here by accident

				// Only a response containing "$:080000" has its UID pulled out with getEPCData;
				// otherwise the whole parsed text is used as the UID.
				if (m_strTrueData.contains("$:080000")) {

					m_strLatestEPC = getEPCData( m_strTrueData) ;

					//set UID as current data
					m_strTrueData 	= m_strLatestEPC;
					m_strLatestPC_EPC	= m_strLatestEPC;

					setMaxWriteSizeByTagType(m_strLatestEPC);

					gLogger.putt("ScanfobHF 1 Try to read user's data offset = %s, m_iDataLength =%d, m_strLatestEPC =%s\n", m_iDataOffset, m_iDataLength, m_strLatestEPC);

					//build command
					CMD_DATA[9] = makeReadUserDataCommand( m_iDataOffset, iNumBanks, m_strLatestEPC );

					m_baTrueData.clear();
					m_strSavedData.clear();
					m_strTrueData	= "";
					m_iMode			= 8;	//read user data mode

					sendCommand( 9 );

				} else {

					gLogger.putt("no tag cnt info in packet\n");
					//set UID as current data
					m_strLatestEPC 	= m_strTrueData;
					m_strLatestPC_EPC	= m_strTrueData;

					setMaxWriteSizeByTagType(m_strLatestEPC);

					gLogger.putt("ScanfobHF 2 Try to read user's data offset = %s, m_iDataLength =%d, m_strLatestEPC =%s\n", m_iDataOffset, m_iDataLength, m_strLatestEPC);

					//build command
					CMD_DATA[9] = makeReadUserDataCommand( m_iDataOffset, iNumBanks, m_strLatestEPC );

					m_baTrueData.clear();
					m_strSavedData.clear();
					m_strTrueData	= "";
					m_iMode			= 8;	//read user data mode

					// In constant read mode the read frame is queued and command 2 is sent first;
					// otherwise the read frame goes out at once.
					if(m_bConstantRead) {
						gLogger.putt("constant read mode IS enabled, need to disable it for reading UD\n" );
						putCommand(9);
						sendCommand(2);

					}
					else {
						sendCommand( 9 );
					}

				}
				showProgress( true, "Reading tag...");

				bRetVal			= false;
			}
			else {
				//we have a same packet however full packet might be different
				m_strLatestEPC 		= m_strTrueData;
				m_strTrueData 		= formatData();
				m_baTrueData.clear();
				m_baTrueData.append(m_strTrueData.getBytes(), 0, m_strTrueData.length());
			}

			// When isCurGenuine is false, the log shows a placeholder instead of the tag data.
			if (!isCurGenuine) {
				gLogger.putt("parsed packet: %s\n", "Unlicensed SDM.");
			} else {
				gLogger.putt("parsed packet: %s\n", m_strTrueData);
				gLogger.putt("rest packet: %s\n", new String(m_baTrueData.toByteArray()));
			}

		}

		return bRetVal;
	}

	/*******\
	* readUserData - reads user level data from specified tag
	\*******/
	@Override
	public void readUserData( int iOffset, int iLength, String strTagID ) {

		m_iDataOffset	= iOffset;
		m_strLatestEPC	= strTagID;
		m_iDataLength	= iLength;

		// Turns the byte length into a block count (10 bytes give 3 blocks), while m_iDataLength
		// keeps the byte count.
		iLength 	= (iLength - 1) / 4 + 1;

		if (!isCurGenuine) {
			gLogger.putt("ScanfobHFScanner.readUserData. Offset:%d Length:%d[%d]  Tag:%s \n", iOffset, iLength, m_iDataLength, "Unlicensed SDM.");
		} else {
			gLogger.putt("ScanfobHFScanner.readUserData. Offset:%d Length:%d[%d]  Tag:%s \n", iOffset, iLength, m_iDataLength, strTagID);
		}


		CMD_DATA[9] = makeReadUserDataCommand( iOffset, iLength, strTagID );

		m_baTrueData.clear();
		m_strSavedData.clear();
		m_strTrueData		= "";
		m_iMode				= 8;	//read user data mode

		// As in parsePacket's constant-read path, the read frame is queued and command 2 goes out
		// first.
		putCommand(9);
		sendCommand(2);
	}

	@Override
	protected void sendCommand( int iCmdNum ) {	//virtual

		gLogger.putt("ScanfobHFScanner.sendCommand: %d\n", iCmdNum);

		// The response code is reset and the command number recorded before any data is sent.
		m_iResponseCode = 0;
		m_iLastCmdSent	= iCmdNum;

		switch( iCmdNum) {
			case 2:
				// Byte 13 of command 2 is set again on every send, so earlier edits to it are
				// overwritten.
				CMD_DATA[2][13] = (byte)'1'; //get response
				sendData( CMD_DATA[iCmdNum] );
				break;
			case 14:	//write user data
				sendData( makeWriteUserDataCommand( this.m_strTag, this.m_strUserData, this.m_iDataOffset ) );
				break;
			case 13:	//write tag id
				sendData( ScanfobUHFScanner.makeWriteIdCommand( m_strNewTagId ) );
				break;
			default:
				sendData( CMD_DATA[iCmdNum] );
				break;
		}
	}

	/*******\
	* sendConstantReadMode - sets up continuous read mode, which allows reading for multiple tags withuut reissuing
	* the read command. Tag appears in the response field as long as it's in the reading field;
	\*******/
	@Override
	public void sendConstantReadMode() {
		// Differs from sendSingleReadMode only in queuing command 1 instead of 2; both set the
		// same bytes and mode 3.
		gLogger.putt("ScanfobHFScanner.sendConstantReadMode\n");

		CMD_DATA[2][12] = (byte)'0'; //enable constant read mode
		CMD_DATA[2][13] = (byte)'1'; //enable constant read mode
		m_iMode = 3;
		putCommand( 1 );				//indispensable!
		sendCommand( 3 );
	}

	@Override
	public void sendSingleReadMode() {
		gLogger.putt("ScanfobHFScanner.sendSingleReadMode\n");

		m_iMode = 3;

		CMD_DATA[2][12] = (byte)'0'; //enable constant read mode
		CMD_DATA[2][13] = (byte)'1'; //enable constant read mode
		putCommand( 2 );				//indispensable!
		sendCommand( 3 );
	}

	public void setIsoMode(String m_strIsoMode) {
		// Null or any value other than the first SCANFOB_NFC_MODE entry selects reader mode 2.
		// startConfig reads this value; makeReadUserDataCommand checks scan_params instead.
		gLogger.putt("ScanfobHF scanner setIsoMode: %s\n", m_strIsoMode);

		if(m_strIsoMode != null && m_strIsoMode.equalsIgnoreCase(Constants.SCANFOB_NFC_MODE[0]))//ISO15693
			m_ReaderMode = 1;
		else//ISO14443A
			m_ReaderMode = 2;
	}

	@Override
	public void startConfig() {
		gLogger.putt("ScanfobHF.startConfig\n");

		// Clearing first drops any queued commands, so the mode command and 17 come before
		// whatever the parent's startConfig adds.
		m_lstCommands.clear();
		putCommand( (m_ReaderMode == 1) ?	//ISO15693
				8 :
				7  );

		putCommand( 17 );
		super.startConfig();
	}

	public void writeAFI(byte bAFI) {	//virtual
		// Only stores the value; nothing is sent here.
		gLogger.putt("ScanfobHFScanner.writeAFI: 0x%X\n", bAFI);

		m_bAFI			= bAFI;
	}

	@Override
	public void writeNDEFMessage(String strTagId, byte[] msg, int m_iOffset) {
		// Writes nothing and reports message code 129 through SendMessage.
		gLogger.putt("HFScanner writeNDEFMessage: NOW NOT SUPPORTED\n");
		SendMessage(129, 0, "");
	}

	@Override
	public void writeUserData( String strTagID, String strUserData, int iOffset ) {

		// With a tag ID, the write frame is sent at once. With null, constant read starts, and
		// parsePacket writes to the first tag it parses. m_bWriteUserData is set in both cases, so
		// the next successfully parsed packet takes parsePacket's write branch.
		gLogger.putt("ScanfobHFScanner.writeUserData: Tag:%s Offset:%d Data:%s\n", strTagID, iOffset, strUserData );

		m_strTag 		= strTagID;
		m_iDataOffset	= iOffset;
		m_strUserData	= strUserData;
		m_iLastCmdSent	= 0;
		m_iMode			= 6;	//write user data mode

		m_bWriteUserData = true;
		m_lstCommands.clear();

		if( m_strTag != null ) {

			sendCommand( 14 );

		} else {
			m_iLastCmdSent	= -1;
			m_lstCommands.clear();
			sendConstantReadMode();		//make sure we have tag;

		}
	}

}
