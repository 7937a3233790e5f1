/*
 * Splits a reader response into its data and its two trailing status bytes, and maps known status
 * words to text. The status is read big-endian, so bytes 90 00 give 0x9000.
 */
package com.garrobex.sionfclib;

class PCSCResponse {
	private byte [] responseData;
	private int statusCode;
	/**
	 * getStatusMessage picks entries by index, so inserting an entry shifts every mapping after
	 * it.
	 */
	public static final String [] statusMessages = {
        "Successful", 					// 9000
        "End of data reached before Le bytes (Le is greater than data length)",
        "No Response from media (Time Out)",
        "Wrong APDU length",
        "Function not supported",
        "Block not authenticated (Security status not satisfied )",
        "Illegal block number (File not found)",
        "Wrong parameter (P1 or P2)",
        "Operation failed",				// 6f00
        "Wrong Le; SW2 encodes the exact number of available data bytes",
        "Key structure incorrect",
        "Key Number not valid",			// 0x6988
        "Illegal block number",			// 0x6581
	};
	
	/**
	 * Expects at least two bytes. A null response leaves status 0 and data null, and a response of
	 * exactly two bytes also leaves data null.
	 */
	public PCSCResponse(byte[] response) {
		if(response != null) {
			statusCode  =  (response[response.length-2] & 0xFF) << 8;
			statusCode |= (response[response.length-1] & 0xFF);
			
			if(response.length > 2) {
				responseData = new byte[response.length-2];
				System.arraycopy(response, 0, responseData, 0, response.length-2);
			}
		}
	}
	
	public byte [] getResponseData() {
		return responseData;
	}
	
	public int getStatusCode() {
		return statusCode;
	}
	
	public static final String getStatusMessage(int code) {
		// Any 0x6Cxx status maps to the Wrong Le message whatever the low byte is; other codes
		// must match exactly, and unknown ones give an empty string.
		if ((code & 0xff00) == 0x6c00)
			return statusMessages[9];
		
		switch (code) {
			case (0x9000) : return statusMessages[0];
			case (0x6282) : return statusMessages[1];
			case (0x6400) : return statusMessages[2];
			case (0x6700) : return statusMessages[3];
			case (0x6A81) : return statusMessages[4];
			case (0x6982) : return statusMessages[5];
			case (0x6984) : return statusMessages[10];
			case (0x6988) : return statusMessages[11];
			case (0x6B00) : return statusMessages[7];
			case (0x6A82) : return statusMessages[6];
			case (0x6F00) : return statusMessages[8];
			case (0x6581) : return statusMessages[12];
		}
		
		return "";
		
	}
}
