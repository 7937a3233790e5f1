/*
 * Reads packets from a scanner that marks each packet with the bytes F3 00 00, placed right after
 * a length byte. The payload goes into the shared true-data fields, and any trailing bytes are
 * kept for the next call. Configuration sends nothing and ends the mode at once, and command
 * responses are handled by the base class and only logged.
 */
package com.garrobex.scanners;

import org.apache.http.util.ByteArrayBuffer;

public class CHS7Scanner extends Scanner
{
	String m_strResponse = "";
	
	CHS7Scanner(String strPrefix, String os_name, ScannerCallbacks cbInterface, int iChannel)
	{
		super(strPrefix, os_name, cbInterface, iChannel);
		
		m_iScannerType = 15;
		m_iStartByte = 0;
		m_iActionByte = 0x0D;
		
		ScannerHandler.gLogger.putt("CHS7 scanner object  created\n");
	}
	
	@Override
	protected boolean parsePacket(ByteArrayBuffer response)
	{
		byte[] bArriba = new byte[] {(byte)0xF3, (byte)0x00, (byte)0x00};
		String strArriba = new String(bArriba);
		
		String strResponse = new String(response.toByteArray());
		int iStartPos = strResponse.indexOf(strArriba);
		
		// The marker cannot sit at position 0, because the length byte is read from just before
		// it.
		if (iStartPos > 0)
		{
			int iLength = response.byteAt(iStartPos - 1);
			ScannerHandler.gLogger.putt("CHS7 packet length: %d\n", iLength);
			
			// Example: a marker at 1 with length 10 needs 12 bytes. The payload is then bytes 5 to
			// 9, which is length minus 5, and anything from byte 12 on is saved.
			if (response.length() >= iStartPos + iLength + 1)
			{
				byte[] baTrueData = new byte[iLength - 5];
				byte[] baData = baTrueData;
				
				strResponse.getBytes(iStartPos + 5 - 1, iStartPos + iLength - 1, baData, 0);
				
				m_strTrueData = new String(baData);
				
				m_baTrueData.clear();
				m_baTrueData.append(baData, 0, baData.length);
				
				m_strSavedData.clear();
				
				if (strResponse.length() > iStartPos + iLength + 1)
				{
					String strRest = strResponse.substring(iStartPos + iLength + 1);
					m_strSavedData.append(strRest.getBytes(), 0, strRest.length());
				}
				
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	protected boolean processCommandResponse(ByteArrayBuffer response)
	{
		boolean done = super.processCommandResponse(response);
		
		ScannerHandler.gLogger.putt("CHS7Scanner.processCommandResponse\n");
		
		return done;
	}

	@Override
	public void startConfig()
	{
		ScannerHandler.gLogger.putt("CHS7Scanner.startConfig\n");
		
		super.startConfig();
		
		finishMode();
	}
}
