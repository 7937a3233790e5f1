/*
 * Turns hex text read from RFID tags into the text a scanner posts, and holds each scanner's
 * posting settings. The static helpers convert hex text to bytes, decimal, ASCII or reordered
 * text. formatEPC_TID_CSNData may reverse the byte order and trim bits, then picks a converter by
 * the format's position in Constants.DATA_POSTING_FORMAT_LIST; formatUserData does the same for
 * user memory with USER_DATA_POSTING_FORMAT_LIST. The setters store format strings and derive the
 * matching post flags. The NDEF helpers turn user-data hex into bytes for
 * getNdefMessageFromUserData or getNdefRecordsFromUserData.
 */
package com.garrobex.scanners;

import org.apache.http.util.ByteArrayBuffer;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import java.math.BigInteger;

/*
 * General class for RFID scanner
 */
public abstract class RfidScanner extends Scanner {
	protected boolean m_bConstantRead = false;
	/**
	 * Each posting format string below is paired with an m_b...Post flag. Its setter turns the
	 * flag off only when the format equals DATA_POSTING_FORMAT_LIST[0]; m_strWriteIDFormat has no
	 * flag.
	 */
	protected String m_strEpcPostingFormat;
	protected String m_strTidPostingFormat; 
	protected String m_strUTidUPostingFormat;
	protected String m_strUserDataPostingFormat;
	protected String m_strWriteIDFormat;
	protected String m_strDelimiter = "";
	protected String m_strpcPostingFormat;
	protected String m_strcrcPostingFormat;
	/**
	 * The EPC flag starts true because the constructor's default EPC format is LIST[1], not
	 * LIST[0]. The pc and crc flags start false to match their LIST[0] defaults.
	 */
	protected boolean m_bEpcPost = true;
	protected boolean m_bRssiPost = false;
	protected boolean m_bpcPost = false;
	protected boolean m_bcrcPost = false;
	
	protected boolean m_bTidPost = false;
	protected boolean m_bUTidUPost = false; 	
	protected boolean m_bUserDataPost = false;
	protected boolean m_bUserDataReadCmd = false;
	protected boolean m_isReadOnlyUserDataNDEF = false;
	/**
	 * Size in bytes, replaced by setUserDataSize; a "2K" setting gives 2048.
	 */
	protected int m_iUserDataSize = 64;
	/** use it if start/stop bytes read offset set*/
	protected int m_iEpcOffset = 0;
	
	RfidScanner (String strName, String strAddress, ScannerCallbacks callback, int iScannerType) {
		super (strName, strAddress, callback, iScannerType);	
		m_strEpcPostingFormat = Constants.DATA_POSTING_FORMAT_LIST[1];		
		m_strpcPostingFormat = Constants.DATA_POSTING_FORMAT_LIST[0];
		m_strcrcPostingFormat = Constants.DATA_POSTING_FORMAT_LIST[0];
		
		// TID, UTidU, user-data and write-ID formats start empty, so their flags stay false until
		// a setter runs.
		m_strTidPostingFormat = "";		
		m_strUTidUPostingFormat = "";	
		m_strUserDataPostingFormat = "";
		m_strWriteIDFormat = "";
	}
	
	/**
	 * Passing -1 as iLen formats the whole array; any other value formats that many leading bytes.
	 * Each byte becomes two uppercase hex digits, and a negative byte such as (byte)0xFF becomes
	 * "FF".
	 */
	protected static String arrayToString(byte[] array, int iLen) {
		String strRet = new String("");
		int iLen2 = array.length;
		if (iLen != -1)
			iLen2 = iLen;
		for (int i = 0; i < iLen2; ++i) {
			strRet += String.format("%02X", array[i]); 
		}
		return strRet;
	}
	
	/**
	 * Parses hex text into bytes, two characters per byte: "ABC" is padded to "0ABC" and gives
	 * {0x0A, 0xBC}.
	 */
	public static byte[] asciiToHex(String asciiStr) {
		ByteArrayBuffer ba = new ByteArrayBuffer(1);
		String strFull;
		int i;
		
		// A leading zero is added to odd-length text so the last digit does not end up alone.
		if (asciiStr.length() % 2 == 1) {
			asciiStr = "0" + asciiStr;
		}
					
		byte[] bytes = getBytesArrayPrintable(asciiStr.getBytes());
		// The loop bound comes from the count of printable bytes, while the pairs are read from
		// the padded string. A pair that is not hex is logged and left out of the result.
		for (i = 0; i < bytes.length - 1; i += 2) {
			strFull = asciiStr.substring(i, i + 2);
			
			try {
				int byte0 = (Integer) Integer.decode("0x" + strFull);
				ba.append(byte0);
			} catch (NumberFormatException e) {
				ScannerHandler.gLogger.putt("can't convert block to int: %s\n", strFull);
			}
		}
		
		return ba.toByteArray();
	}
	
	/**
	 * A null array gives an empty string.
	 */
	public static String binToHex (byte bin[]) {
		String strRet = new String("");
		
		if (bin != null) {
			for (int i = 0; i < bin.length; ++i) {
				String strHex = String.format("%02X", bin[i]);
				strRet += strHex; 
			}
		}	
		
		return strRet;
	}
		/**
		 * Reverses the order of 4-byte groups but keeps the byte order inside each group. For
		 * example, "11223344AABBCCDD" becomes "AABBCCDD11223344".
		 */
		public static final String convertToScanfob(String bigEndianEpc){
			ScannerHandler.gLogger.putt("convert to Scanfob format\n");
			String result = "";
			String tmpStr = "";
			int inputSize = bigEndianEpc.length();
			while (true) {
				if (inputSize <= 0)
					break;
				// Pairs are taken from the end and prepended, so tmpStr builds up in the original
				// order until it holds 8 characters. Leftover pairs short of a full group are
				// dropped, so "0011223344" gives "11223344".
				tmpStr = bigEndianEpc.substring(inputSize - 2, inputSize) + tmpStr;
				if (tmpStr.length() == 8) {
					result += tmpStr;
					tmpStr = "";
				}
				inputSize -= 2;				
			}

			return result;
		}
		
	protected void WriteIdReturn () {
		SendMessage (158, -1, null);
	}	
	
	/* do convertsion, post formatting */
	public static String formatEPC_TID_CSNData (String strBigEndianData, String strEpcPostingFormat, String strEpcPostingByteOrder) {
		// Only even-length text can have its order reversed; odd-length text skips that step and
		// goes straight to conversion.
		String strRet = strBigEndianData;
		
		/* change byte order if need */
		if ((strBigEndianData.length() % 2 == 0) && 
				(strEpcPostingByteOrder.contentEquals (Constants.DATA_POSTING_BYTE_ORDER [1]))) {
			ScannerHandler.gLogger.putt ("change byte order to little endian\n");
			// Reverses by whole character pairs: "A1B2C3" becomes "C3B2A1".
			String strLittleEndian="";   
			int inputSize = strBigEndianData.length();
			while (true) {
				if (inputSize <= 0) break;
			    strLittleEndian += strBigEndianData.substring(inputSize-2, inputSize);
			    inputSize -= 2;
			}
			strRet = strLittleEndian;
			ScannerHandler.gLogger.putt ("formatEPC_TID_CSNData with bit count change byte order to little endian result = %s\n", strRet);
		}
		
		/* convert ASCII, DEC formats */
		if (! strEpcPostingFormat.contentEquals (Constants.DATA_POSTING_FORMAT_LIST [1])) {
			// DATA_POSTING_FORMAT_LIST[1] leaves the hex text unchanged. Index 2 gives ASCII,
			// index 4 gives one decimal per byte, index 5 gives ASCII and then reverses it in
			// groups of four, and index 6 gives the RFID Journal text.
			if (strEpcPostingFormat.contentEquals (Constants.DATA_POSTING_FORMAT_LIST [2])) { /* convert to ASCII */
				String tmp = hexToAscii(strRet);
				strRet = new String (tmp);
			} else if(strEpcPostingFormat.contentEquals (Constants.DATA_POSTING_FORMAT_LIST [4])){
				ScannerHandler.gLogger.putt ("try to convert ASCII to DEC BYTEWISE\n");			
				String tmp = hexToDec1128(strRet);
				strRet = new String (tmp);
			}
			else if(strEpcPostingFormat.contentEquals (Constants.DATA_POSTING_FORMAT_LIST [5])){
				ScannerHandler.gLogger.putt ("try to convert gen-prob1\n");						
				String tmp = hexToGenProb1(hexToAscii(strRet));
				strRet = new String (tmp);
			}
			else if(strEpcPostingFormat.contentEquals (Constants.DATA_POSTING_FORMAT_LIST [6])){
				ScannerHandler.gLogger.putt ("try to convert RFID Journal 2013\n");						
				String tmp = hexToRFIDJournal2013(strRet);
				strRet = new String (tmp);
			}
			else {
				// Any other format string, including LIST[0] and LIST[3], reads the whole hex
				// value as one number, so "FF" gives "255".
				ScannerHandler.gLogger.putt ("try to convert ASCII to DEC\n");			
				strRet = hexToBigDec(strRet);	
			}
		}
			
		return strRet;
	}
	
	/* post formatting of user data */
	protected static String formatUserData (String strUserDataHex, String strUserDataPostingFormat) {
		// Index 1 leaves the hex unchanged, index 2 gives ASCII, and index 6 gives RFID Journal
		// text. Every other user-data format falls through to one big decimal number.
		String strRet = strUserDataHex;
		ScannerHandler.gLogger.putt ("selected converter: %s\n", strUserDataPostingFormat);
		
		if (strUserDataPostingFormat.contentEquals (Constants.USER_DATA_POSTING_FORMAT_LIST [1])) {
			ScannerHandler.gLogger.putt ("newPACS received HEX values\n");
		} else if (strUserDataPostingFormat.contentEquals (Constants.USER_DATA_POSTING_FORMAT_LIST [2])) {
			ScannerHandler.gLogger.putt ("try to convert ASCII\n");
			String tmp = hexToAscii(strRet);
			strRet = new String (tmp);
		}
		else if(strUserDataPostingFormat.contentEquals (Constants.USER_DATA_POSTING_FORMAT_LIST [6])){
			ScannerHandler.gLogger.putt ("try to convert RFID Journal 2013\n");
			String tmp = hexToRFIDJournal2013(strRet);
			strRet = new String (tmp);
		}
		else {
			ScannerHandler.gLogger.putt ("try to convert ASCII to DEC\n");
			strRet = hexToBigDec(strRet);
		}
		
		return strRet;
	}
	
	/* return dec value in String */
    public static String hexToBigDec(String hex) {
    	
    	// Empty or non-hex input gives "", never null.
    	ScannerHandler.gLogger.putt("hexToBigDec: \"%s\"\n", hex);
    	
    	String result = null;
    	try {
    		BigInteger bi;
    		// When the text ends in CRLF, every CRLF pair is removed before parsing, not just the
    		// last one.
    		if (hex.endsWith("\r\n")) 
    			bi = new BigInteger(hex.replace("\r\n", ""), 16);
    		else
    			bi = new BigInteger(hex, 16);
        	result = bi.toString();
        	ScannerHandler.gLogger.putt("hexToBigDec result: \"%s\"\n", result);
        } catch (NumberFormatException e) {
        	result = "";
        	ScannerHandler.gLogger.putt("unable to convert hex to DEC: %s\n", e.toString());
        }
    	
    	return result;
    }
    
    /* return dec value in String */
    protected static String hexToDec(String hex) {
        // Writes each byte as decimal with no separator, so "0A10" gives "1016". A trailing odd
        // digit is ignored.
        String result = new String("");
        byte[] buf;
     
        buf = hex.getBytes();
        String strByte;
        
        int i = 0;
        while (i < buf.length - 1) {
            strByte = hex.substring(i, i + 2);
            try {
            	int intValue=(Integer) Integer.decode ("0x" + strByte);
                result += String.format ("%d", intValue);
            } catch (NumberFormatException e) {
            	// A non-hex pair wipes out the digits built so far, and decoding goes on with the
            	// next pair.
            	result = "";
            }
            i += 2;
        }
     
        return result;
    }
    
    /**
     * Same per-byte decimal logic as hexToDec; it is the converter picked for
     * DATA_POSTING_FORMAT_LIST[4].
     */
    private static String hexToDec1128(String hex){
        String result = new String("");
        byte[] buf;
     
        buf = hex.getBytes();
        String strByte;
        
        int i = 0;
        while (i < buf.length - 1) {
            strByte = hex.substring(i, i + 2);
            try {
            	int intValue=(Integer) Integer.decode ("0x" + strByte);
                result += String.format ("%d", intValue);
            } catch (NumberFormatException e) {
            	result = "";
            }
            i += 2;
        }
     
        return result;    	
    }
    
    /**
     * Reverses the characters in each block of four. For example, "ABCDEFGHI" gives "DCBA" +
     * "HGFE" + "I" = "DCBAHGFEI". Text of one character or less gives "".
     */
    public static String hexToGenProb1(String hex){
    	String res = "";
    	if ((hex != null) && (hex.length() > 1)) {
    		int i = 0;    
         	try{
         		for (i = 0; i < hex.length(); i += 4) { 
         			// The substring asks for five characters but only the first four are used.
         			// Near the end it throws, and the catch block handles the final block.
         			String substr = hex.substring(i, i +5);	        			
         			for (int j = 0; j < 4; j++){	         			
         				res+= substr.charAt(3-j);	         					        			
         			}	        			
         		}    	
         	}catch(IndexOutOfBoundsException e){	         		
         		// After the exception, i marks the first character not yet used. For "ABCDEFGH", i
         		// is 4 and "EFGH" is reversed whole to "HGFE".
         		if (i < hex.length()) {	         			
         			String substr = hex.substring(i);
         			for (int j = 0; j < substr.length(); j++)	         			
         				res += substr.charAt(substr.length()-1-j);        		        			        			
         		}	    		           		    		
         	}	        	
    	}
    	
    	return res;
    }    
    
    // convert Hex data: skip start/end markers and nulls, separator becomes comma
    public static String hexToRFIDJournal2013(String data){
    	// The text is read in character pairs. For example, "0241144200" gives 'A', ',' and 'B',
    	// which makes "A,B".
    	ScannerHandler.gLogger.putt("hexToRFIDJournal2013\n");    	
    	ScannerHandler.gLogger.putt("data in Scanfob hex: %s\n", data);
        String result = new String("");
        byte[] buf;
     
        if ((data != null) && (data.length() > 1)) {
 	        buf = data.getBytes();
 	        int i = 0;
 	        String strByte;
 	        while (i < buf.length) {
 	            strByte = data.substring(i, i + 2);
 	            int resInt = 0;	            
 	            try {
 	                resInt = (Integer)Integer.decode ("0x" + strByte).intValue();
 	            } catch (NumberFormatException e) {
 	            	ScannerHandler.gLogger.putt("Integer.decode NumberFormatException %s\n", e.getMessage());
 	                // A pair that is not hex is skipped without adding anything to the result.
 	                i += 2;
 	                continue;
 	            }
 	            
 	        	ScannerHandler.gLogger.putt("decoded value: %d\n", resInt);
 	            
	     	   	if (resInt == 0x02) {  // start marker
	     		  ScannerHandler.gLogger.putt("start marker found\n");	     	   		
	     	   	} else if (resInt == 0x1A) {  // end marker
	     		  ScannerHandler.gLogger.putt("end marker found\n");	     	   		
	     	   	}else if (resInt == 0x00) {  // nul marker
	     	   		ScannerHandler.gLogger.putt("null found, don't place it\n");
	     	   	} else {
		     	   	if (resInt == 0x14) {  // separator
		     	   	  // 0x14 is written as 0x2C, a comma. Every other byte that is kept goes in as
		     	   	  // the character with that code.
		     	   	  resInt = 0x2C;
		     	   	  ScannerHandler.gLogger.putt("separator found\n");
		     	   	}	            
			        result += String.format ("%c", resInt);
		        }	//not endMakrer
		     	   		     	   		
	            i += 2;
 	        }  //while  
        }
        ScannerHandler.gLogger.putt("data in ascii after decoding: %s\n", result);
        
        return result;
   	
    }
    
    /* do convertsion, post formatting */
	public static String formatEPC_TID_CSNData (String strBigEndianData, String strEpcPostingFormat, 
			String strEpcPostingByteOrder, int id_bit_count, boolean bitsFromStart) {
		// The steps must run in order: byte reversal, then bit trimming on the reordered value,
		// then format conversion. So a bit count measures bits after any reversal.
		String strRet = new String(strBigEndianData);
		
		/* change byte order if need */
		ScannerHandler.gLogger.putt("formatEPC_TID_CSNData with id_bit_count\n");		
		if ((strBigEndianData.length() % 2 == 0) && 
				(strEpcPostingByteOrder.contentEquals (Constants.DATA_POSTING_BYTE_ORDER [1]))) {
			ScannerHandler.gLogger.putt ("change byte order to little endian\n");
			String strLittleEndian="";   
			int inputSize = strBigEndianData.length();
			while (true) {
				if (inputSize <= 0) break;
			    strLittleEndian += strBigEndianData.substring(inputSize-2, inputSize);
			    inputSize -= 2;
			}
			strRet = strLittleEndian;
			ScannerHandler.gLogger.putt ("change byte order to little endian rsult = %s\n", strRet);
		}
 		
		/* cut unneeded bits respect to id_bit_count*/ 
		if (id_bit_count > 0) {
			// Non-hex text throws NumberFormatException out of this method; nothing here catches
			// it. The result of trimming is lowercase hex without leading zeros.
			BigInteger bi = new BigInteger (strRet, 16);	    	
			String bs = bi.toString(2);		
			if (bitsFromStart == true) {		
				// Pads the binary string to four bits per hex character, so the leading zeros of
				// the hex text count toward the leading bits.
				while (bs.length() < strRet.length() * 4)
					bs = "0" + bs;
				if (id_bit_count <= bs.length()) {
					// For example, "F0" with id_bit_count 4 gives bits "11110000", keeps "1111",
					// and yields "f". A count above the padded length leaves strRet unchanged.
					String bs2 = bs.substring(0, id_bit_count);		
					bi = new BigInteger (bs2, 2);	
					strRet = bi.toString(16);	
					ScannerHandler.gLogger.putt ("formatEPC_TID_CSNData1 with id_bit_count res =%s\n", strRet);
				} else
					ScannerHandler.gLogger.putt ("formatEPC_TID_CSNData1 with id_bit_count wrong params\n");
			} else {
				// Here the binary string is not padded, so idx is counted from the highest set
				// bit. "F0" with a count of 4 keeps "0000" and yields "0".
				int idx=(bs.length() - id_bit_count);
				// If the count covers all the significant bits, idx is 0 or less and the value is
				// left untrimmed.
				if (idx > 0) {
					String bs2 = bs.substring(idx, bs.length());
					bi = new BigInteger (bs2, 2);	
					strRet = bi.toString(16);	
					ScannerHandler.gLogger.putt ("formatEPC_TID_CSNData with id_bit_count res =%s\n", strRet);
				} else
					ScannerHandler.gLogger.putt ("formatEPC_TID_CSNData with id_bit_count wrong params\n");
			}	
		}
		
		/* convert ASCII, DEC formats */
		if (! strEpcPostingFormat.contentEquals (Constants.DATA_POSTING_FORMAT_LIST [1])) {
			if (strEpcPostingFormat.contentEquals (Constants.DATA_POSTING_FORMAT_LIST [2])) { /* convert to ASCII */
				String tmp = hexToAscii(strRet);
				strRet = new String (tmp);	
				ScannerHandler.gLogger.putt ("formatEPC_TID_CSNData with id_bit_count res ASCII=%s\n", strRet);
			} else if(strEpcPostingFormat.contentEquals (Constants.DATA_POSTING_FORMAT_LIST [4])){
				ScannerHandler.gLogger.putt ("try to convert ASCII to DEC BYTEWISE\n");			
				String tmp = hexToDec1128(strRet);
				strRet = new String (tmp);
			}
			else if(strEpcPostingFormat.contentEquals (Constants.DATA_POSTING_FORMAT_LIST [5])){
				ScannerHandler.gLogger.putt ("try to convert gen-prob1\n");				
				String tmp = hexToGenProb1(hexToAscii(strRet));
				strRet = new String (tmp);
			}
			else if(strEpcPostingFormat.contentEquals (Constants.DATA_POSTING_FORMAT_LIST [6])){
				ScannerHandler.gLogger.putt ("try to convert RFID Journal 2013\n");				
				String tmp = hexToRFIDJournal2013(strRet);
				strRet = new String (tmp);
			}
			else {				
				ScannerHandler.gLogger.putt ("try to convert ASCII to DEC\n");			
				strRet = hexToBigDec(strRet);
				ScannerHandler.gLogger.putt ("formatEPC_TID_CSNData with id_bit_count res dec=%s\n", strRet);
			}
		}
			
		return strRet;
	}
   
    /**
     * Decodes pairs into characters. A first character of 0x7F is skipped, which moves the pairing
     * over by one. Null or one-character input gives "".
     */
    public static String hexToAscii (String bigEndianData) {
    	ScannerHandler.gLogger.putt("try to convert HEX to ASCII\n");
    	
        String result = new String("");
        byte[] buf;
     
        if ((bigEndianData != null) && (bigEndianData.length() > 1)) {
	        buf = bigEndianData.getBytes();
	        int i = 0;
	        String strByte;
	        /* skip first character IF it is 0x7F */
	        if ((short) buf [0] == 0x7F) 
	        	i = 1;
	        
	        while (i < buf.length - 1) {
	            strByte = bigEndianData.substring(i, i + 2);
	            int resInt = 0;
	            
	            try {
	                resInt = (Integer)Integer.decode ("0x" + strByte).intValue();
	            } catch (NumberFormatException e) {
	            	ScannerHandler.gLogger.putt("hexToAscii.NumberFormatException\n");
	                resInt = 0;
	            }
	            
	            
	            // Zero bytes before any text are skipped. The first zero after text ends decoding,
	            // so "0041420043" gives "AB". A non-hex pair counts as zero.
	            if (resInt != 0) {
	            	result += String.format ("%c", resInt);
	            } else {    	                  
	            	if ((result.length() > 0))  {
		            	break ;
		            }
	            }
	            
	            i += 2;
	        }
        }
        
        return result;
    }
   
    
    /* converts data from hex (ascii hex) to byte array */
    public static byte[] hexStringToByteArray(String s) {
        // Each pair of characters becomes one byte, high nibble first: "1F" gives 0x1F. The output
        // length is half the text length, rounded down.
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                                 + Character.digit(s.charAt(i+1), 16));
        }
        
        return data;
    }
    
    /**
     * Counts the bytes to keep first, then copies them, so the result array has exactly that size.
     * It keeps every byte that is not an ISO control character, plus LF and CR.
     */
    protected static byte[] getBytesArrayPrintable (byte b []) {
    	int cnt=0, k;
    	for (k=0; k < b.length; ++k) {
    		if ((Character.isLetterOrDigit(b[k])) ||
    					! Character.isISOControl(b[k]))  {
    			++cnt;
    		} else {
    			if (b[k] == 0x0A || b[k] == 0x0D) {
    				 ++cnt;
    			}
    		}
    	}
    	
    	byte [] b2 = new byte[cnt];
    	k = 0;
    	for (int i = 0; i < b.length; ++i) {
    		if ((Character.isLetterOrDigit (b[i])) ||
    				! Character.isISOControl(b[i])) {
    			b2[k++] = b[i];
    		} else {
    			if (b[i] == 0x0A || b[i] == 0x0D) {
    				b2[k++] = b[i];
    			}
    		}
    	}
    	return b2;
    }
    
 	
 	//return: card type recognized from ATQA, SAK and UID length (1..3), 0 if unknown
 	public static final int getCardType (byte [] atqa, byte sak, byte ats [], byte uid []) {
 		// Returns 1, 2 or 3 only when the two ATQA bytes, the SAK byte and the UID length all
 		// match one row; otherwise it returns 0. A null uid gives 0. SAK is masked to 0..255 so
 		// that it compares as unsigned.
 		int iRet = 0;
 		if (atqa[0] == 0x00 &&
 				atqa[1] == 0x04 &&				
 				(sak & 0x000000FF) == 0x08 &&
 				uid != null && uid.length == 4) {
 			iRet = 1;
 		} else if (atqa[0] == 0x00 &&
 				atqa[1] == 0x44 &&				
 				(sak & 0x000000FF) == 0x00 &&
 				uid != null && uid.length == 7) {
 				iRet = 2;
 		} else if (atqa[0] == 0x03 &&
 				atqa[1] == 0x44 &&				
 				(sak & 0x000000FF) == 0x20 &&
 				uid != null && uid.length == 7) {
 				iRet = 3;
 		}
 		
 		return iRet;
 	}	
 	
	 //returns memory size as text, e.g. "64 bytes" or "8 kbytes"
	 public static String prepareUserDataSizeMsg(int iMemSize) {
		 String strReturn;
		 // Sizes of 8192 and up are shown in whole kbytes with integer division, so 9000 shows as
		 // "8 kbytes". Smaller sizes are shown in bytes, so 4096 shows as "4096 bytes".
		 if (iMemSize >= 8192) {
			 strReturn = iMemSize/1024 + " kbytes";
		 } else {
			 strReturn = iMemSize + " bytes";
		 }
		 
		 return strReturn;
	 }
	 /*
     * tries to parse NDEF message from user data HEX String
     */
    protected NdefMessage formatNDEFMessageUserData(String strUserDataHex, int scannerType) {		
		// The hex is converted to bytes and passed to getNdefMessageFromUserData with the scanner
		// type. If that returns null, the scanner sends message code 123 with a text and returns
		// null. A NumberFormatException is logged and also gives null.
		ScannerHandler.gLogger.putt("try to get NDEF Message [scanner type: %d]\n", scannerType);
		NdefMessage ndefRecords = null;
		try {
			ndefRecords = getNdefMessageFromUserData(hexStringToByteArray(strUserDataHex), scannerType);
			if (ndefRecords != null) {
				ScannerHandler.gLogger.putt("### found NDEF message  newPACS it ###\n");
				return ndefRecords;
			} else {
				ScannerHandler.gLogger.putt("###  NDEF message NOT found ###\n");
				SendMessage (123, -1, "NDEF message NOT found");
			}
		} catch (NumberFormatException e) {
			ScannerHandler.gLogger.putt("formatUserData NumberFormatException %s\n", e.toString());
		}
		
		return null;				
    }
    
    /*
     * tries to parse NDEF records from user data HEX String
     */
    protected NdefRecord formatNDEFUserData(String strUserDataHex) {
		// Works like formatNDEFMessageUserData but returns a single record and sends no message
		// when nothing is found.
		ScannerHandler.gLogger.putt("try to get NDEF\n");
		NdefRecord ndefRecords = null;
		try {
			// Each hex pair becomes one byte, so leading zero bytes and high bits are kept as is.
			byte [] realUserData = hexStringToByteArray(strUserDataHex);
			ndefRecords = getNdefRecordsFromUserData(realUserData);
			if (ndefRecords != null) {
				ScannerHandler.gLogger.putt("### found NDEF records  newPACS it ###\n");
				return ndefRecords;
			} else {
				ScannerHandler.gLogger.putt("###  NDEF records NOT found ###\n");
			}
		} catch (NumberFormatException e) {
			ScannerHandler.gLogger.putt("formatUserData NumberFormatException %s\n", e.toString());
		}
		
		return null;				
    }
    
    /**
     * These write and tuning methods do nothing in this class; a subclass must override them to
     * have any effect.
     */
    public void writeNDEFMessageWithReadCheck (String password, byte[] byteNDEFMsg, int memSize) {}	/* write to NDEF */
    public void writeNDEFMessage (String password, byte[] byteNDEFMsg, int memSize) {}	/* write to NDEF */
    public void writeNDX (String NDX, int idx) {}    
    
	public void setPower (int iPower) {}
    public void setScanningTime (int iSTime) {}
    public void setIntervalTime (int iTime) {}
    
	public static final String genProb1ToHex(String codedString){
		return codedString;
	}
	
	public void setConstantRead (boolean enable) {
    	m_bConstantRead = enable;
    	ScannerHandler.gLogger.putt("RfidScanner.setConstantRead: %s\n", enable ? "true" : "false");
    }
	
	public void setDelimiter (String strNewValue) {
    	ScannerHandler.gLogger.putt("RfidScanner.setDelimiter: %s\n", strNewValue);
    	
    	// The checks ignore case and run one after another. An unknown value leaves the current
    	// delimiter unchanged.
    	if (strNewValue.equalsIgnoreCase ("space")) {
    		m_strDelimiter = " ";
    	}
    	if (strNewValue.equalsIgnoreCase ("comma")) {
    		m_strDelimiter = ",";
    	}    	
    	if (strNewValue.equalsIgnoreCase ("dot")) {
    		m_strDelimiter = ".";
    	}
    	if (strNewValue.equalsIgnoreCase ("off")) {
    		m_strDelimiter = "";
    	}
    	// For this constant the stored delimiter is the constant's own text.
    	if (strNewValue.equalsIgnoreCase (Constants.DATA_DELIMITER_NEWPOST[4])) {
    		m_strDelimiter = Constants.DATA_DELIMITER_NEWPOST[4];
    	}
	}
	
	/* handler for EPC Posting format change */
	public void setEpcPostingFormat (String strFormat) {
    	ScannerHandler.gLogger.putt("RfidScanner.setEpcPostingFormat: %s\n", strFormat);
    	m_strEpcPostingFormat = strFormat;
    	// Posting is turned off only when the format equals LIST[0]; any other string, even one
    	// not in the list, turns it on.
    	m_bEpcPost = ! m_strEpcPostingFormat.contentEquals(Constants.DATA_POSTING_FORMAT_LIST[0]);
	}
	
	/* Handler for pc Posting format change */
	public void setpcPostingFormat (String strFormat) {
		ScannerHandler.gLogger.putt("RfidScanner.setpcPostingFormat: %s\n", strFormat);
    	m_strpcPostingFormat = strFormat;
    	m_bpcPost = ! m_strpcPostingFormat.contentEquals(Constants.DATA_POSTING_FORMAT_LIST[0]);
	}

	/* Handler for crc Posting format change */
	public void setcrcPostingFormat (String strFormat) {
		ScannerHandler.gLogger.putt("RfidScanner.setcrcPostingFormat: %s\n", strFormat);
    	m_strcrcPostingFormat = strFormat;
    	m_bcrcPost = ! m_strcrcPostingFormat.contentEquals(Constants.DATA_POSTING_FORMAT_LIST[0]);
	}
		
	public void setTidPostingFormat (String strFormat) {
    	ScannerHandler.gLogger.putt("RfidScanner.setTidPostingFormat: %s\n", strFormat);

    	m_strTidPostingFormat = strFormat;
    	m_bTidPost = ! m_strTidPostingFormat.contentEquals(Constants.DATA_POSTING_FORMAT_LIST[0]);
	}
	
	public void setUserDataPostingFormat (String strFormat) {
    	ScannerHandler.gLogger.putt("RfidScanner.setUserDataPostingFormat: %s\n", strFormat);
    	
    	m_strUserDataPostingFormat = strFormat;
    	m_bUserDataPost = ! m_strUserDataPostingFormat.contentEquals(Constants.DATA_POSTING_FORMAT_LIST[0]);
    }
	
	public void setWriteIDFormat (String strFormat) {
    	ScannerHandler.gLogger.putt("RfidScanner.setWriteIDFormat: %s\n", strFormat);
    	
    	// No post flag is derived for the write-ID format.
    	m_strWriteIDFormat = strFormat;
    }
	
	public void setUTidUPostingFormat (String strFormat) {
    	ScannerHandler.gLogger.putt("RfidScanner.setUTidUPostingFormat: %s\n", strFormat);

    	m_strUTidUPostingFormat = strFormat;
    	m_bUTidUPost = ! m_strUTidUPostingFormat.contentEquals(Constants.DATA_POSTING_FORMAT_LIST[0]);
	}	
    
    public void setRssiPost (boolean enable) {
    	m_bRssiPost = enable;
    	ScannerHandler.gLogger.putt("RfidScanner.setRSSIpost: %s\n", enable ? "true" : "false");
    }
    
    /* set user data size in bytes */
    void setUserDataSize (String strSize) {
    	ScannerHandler.gLogger.putt("RfidScanner.setUserDataSize: %s\n", strSize);
    
    	String str = strSize;
    	int multipler = 1;
    	// A trailing K or k, in either case, multiplies by 1024, so "2K" gives 2048 and "64" gives
    	// 64.
    	if (str.endsWith ("K") || str.endsWith("k")) { //kbytes
    		str = str.substring(0, str.length() - 1);
    		multipler = (int) 1024;    		
    	}
    	
    	try {
    		 // Text that does not parse, such as "abc" or a bare "K", leaves the previous size in
    		 // place.
    		 m_iUserDataSize = Integer.parseInt(str) * multipler;
    		 ScannerHandler.gLogger.putt("user data size in bytes: %d\n", m_iUserDataSize);
    	} catch (NumberFormatException e) {
    		// invalid size is ignored
    	}
    }
    
    public void setIsReadOnlyUserDataNDEF (boolean readOnly) {
    	m_isReadOnlyUserDataNDEF = readOnly;
    	ScannerHandler.gLogger.putt("RfidScanner.setIsReadOnlyUserDataNDEF: %b\n", m_isReadOnlyUserDataNDEF);
    }    
}
