package com.garrobex.scanners;

public class CFRu5202Scanner extends CFRu5103Scanner
{
	/**
	 * Indexed by the inherited CMD_* codes, in the same order as the parent's table. As a static
	 * field it hides, rather than overrides, CFRu5103Scanner.CMD_DATA.
	 */
	protected static final byte[][] CMD_DATA =
	{
		// [0]
		{
			// empty
		},

		// [1]
		{
			0x04,					// len
			0x00,					// addr
			0x21,					// cmd (GET READER INFO)
			0x00,					// CRC
			0x00					// CRC
		},
		
		// [2]
		{
			0x02,
			0x00,					// addr
			0x01,					// cmd (INVENTORY)
			0x00,					// CRC
			0x00,					// CRC
			0x00,					// <== LAST ANTENNA
			0x00,					// TIME BETWEEN ANTENNA
			(byte)0x80,				// MODE
			0x0A                    // TOTAL TIME
		},
		
		
		// [3]
		{
			0x05,					// len
			0x00,					// addr
			0x2F,					// cmd (SET RF PARAMS)
			0x1E,					// power
			0x00,					// CRC
			0x00					// CRC
		},

		// [4]
		{
			0x05,					// len
			0x00,					// addr
			0x28,					// cmd (SET BAUDRATE)
			0x02,					// baudrate
			0x00,					// CRC
			0x00					// CRC
		},
		
		// [5]
		{
			0x04,					// len
			0x00,					// addr
			0x36,					// cmd (GET WORKMODE)
			0x00,					// CRC
			0x00					// CRC
		},
		
		// [6]
		{
			0x0A,					// len
			0x00,					// addr
			0x35,					// cmd (SET WORKMODE)
			0x00,					// Read_mode
			0x00,					// Mode_state
			0x00,					// Mem_Inven
			0x00,					// First_Adr
			0x00,					// Word_Num
			0x00,					// Tag_Time
			0x00,					// CRC
			0x00					// CRC
		}
	};

	CFRu5202Scanner(String strPrefix, String os_name, ScannerCallbacks cbInterface, int iChannel)
	{
		super(strPrefix, os_name, cbInterface, iChannel);
		// Type 108 is one of the types whose inventory is re-queued after every answer. Its
		// inventory data starts with the tag count, with no antenna byte.
		m_iScannerType = 108;
		ScannerHandler.gLogger.putt("CFRu5202Scanner.constructor\n");
	}
}
