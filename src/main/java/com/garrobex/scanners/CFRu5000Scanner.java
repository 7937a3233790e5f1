/*
 * Drives an RFID reader over a byte stream: sendCommand writes fixed command frames from CMD_DATA,
 * and each batch of received bytes goes through parsePacket and processCommandResponse, which cut
 * one frame out of the shared m_strSavedData buffer. Each cut frame is handed to the inner Frame
 * class, whose constructor checks header, length and checksum, copies the payload and dispatches
 * on the command byte to parse tag reports or device parameters. Tag ids found are posted one by
 * one through postData, then the next queued command is sent. The static pCFRu5000Scanner, set by
 * the constructor, lets Frame reach the latest scanner instance to show toasts.
 */
package com.garrobex.scanners;

import org.apache.http.util.ByteArrayBuffer;

public class CFRu5000Scanner extends Scanner
{
    /**
     * Set by each constructor call to the newest instance; Frame uses it to show the
     * system-parameter toast, so with several scanners only the last one created shows it.
     */
    public static CFRu5000Scanner pCFRu5000Scanner;
    /**
     * Gates the verbose frame and buffer logging; as a static boolean it defaults to false.
     */
    static boolean bLogging;
    /**
     * Command ids double as row indexes into CMD_DATA and are compared against m_iLastCmdSent in
     * processCommandResponse.
     */
    protected static final byte CMD_CONFIRM_ACTIVE_DATA = 0x01;
    protected static final byte CMD_READ_SYSTEM_PARAM = 0x02;
    protected static final byte CMD_STOP_READ = 0x03;
    protected static final byte CMD_START_READ = 0x04;

    /**
     * Ready-made outgoing frames, each ending in the calculateChecksum byte of the bytes before
     * it; row 0 is empty because no command has id 0.
     */
    protected static final byte[][] CMD_DATA = {
      {},
      {0x53,0x57,0x00,0x03,(byte) 0xFF,(byte) 0x45,0x0F},     // CMD_CONFIRM_ACTIVE_DATA
      {0x53,0x57,0x00,0x03,(byte) 0xFF,0x10,0x44},     // CMD_READ_SYSTEM_PARAM
      {0x53,0x57,0x00,0x03,(byte) 0xFF,0x40,0x14},     // CMD_STOP_READ
      {0x53,0x57,0x00,0x03,(byte) 0xFF,0x41,0x13}      // CMD_START_READ
    };
    String lastReceivedData;
    /**
     * Returns the two's-complement negation of the signed byte sum, so all bytes of a valid frame
     * including the checksum sum to zero modulo 256. Example with the confirm-active-data row:
     * 0x53+0x57+0x00+0x03+(-1)+0x45 = 241, and -241 truncated to a byte is 0x0F, its last byte.
     */
    static private byte calculateChecksum(byte[] vKey, int dLen)
    {
      int i = 0;
      int nSum = 0;

      for (i = 0; i < dLen; i++)
      {
        nSum += vKey[i];
      }

      nSum = -nSum;

      return (byte) nSum;
    }
    
    
    /**
     * One tag report; the -1 and empty defaults stay when its entry in the payload was too short
     * to parse.
     */
    public class TagRu5000 {
    	int type = -1;
        int ant = -1;
        String sTagId = "";
        int rssi = -1;

        TagRu5000()
        {
        }
        TagRu5000(String sTag, int iRfidType, int iAntenna, int iRssi)
        {
            sTagId = sTag;
            type = iRfidType;
            ant = iAntenna;
            rssi = iRssi;
        }
    }

    /**
     * Parsed view of one received frame; all parsing and command dispatch run inside the
     * constructor, so when it returns Data, DevSN and the tag lists are already filled for a valid
     * frame.
     */
    public class Frame
    {
        
        int Len;
        int Adr;
        int Cmd;
        int Status;
        int TagNumber;
        int CheckSum;
        String DevSN ="";
        TagRu5000[] tagList;
        String[] list_epc = null;

        boolean bFrameCorrect = false;

        /**
         * Payload between the 7-byte prefix and the checksum; stays null when the frame is
         * rejected or Len is below 4.
         */
        byte[] Data;

        public boolean isFrameCorrect()
        {
            return bFrameCorrect;
        }

        byte[] getData()
        {
            return Data;
        }

        /**
         * Create packet or frame and fill it with data
         * @param data - packet data
         */
        Frame(byte data[])
        {
          // Frames of 6 bytes or fewer are left unparsed with bFrameCorrect false.
          if(data == null || data.length <= 6) return;
          // Frame length
          Len  = data[3] & 0x000FF;
          Adr    = data[4];
          Cmd    = data[5];
          Status = data[6];
          ScannerHandler.gLogger.putt("Packet(frame) length: %d(%d). Adr:%d Cmd:%d Status:%d\n", data.length, Len, Adr, Cmd, Status);
          int header_len = 4;

          // Expected packet length = value of the Len field + header (4 bytes)
          int ind;
          // Len counts the bytes after the 4-byte start of the frame, so the whole frame is Len +
          // 4 bytes and the checksum is its last byte at index Len + 3. Example: Len 12 gives a
          // 16-byte frame with the checksum at index 15.
          int wait_len = Len + header_len;


          if (wait_len > data.length)
          {
            ScannerHandler.gLogger.putt("Received frame has length %d but expected %d\n", data.length, Len);
            return;
          }

          // Check header
          if ((data[0] != 'C') || (data[1] != 'T'))
          {
            ScannerHandler.gLogger.putt("Frame header is incorrect - ignore\n");
            return;
          }

          ind = wait_len - 1;

          // Get check sum
          CheckSum = data[ind];
          byte ExpectedCheckSum = calculateChecksum(data, ind);

          // The checksum covers every byte before it, header included.
          bFrameCorrect |= (ExpectedCheckSum == CheckSum);

          if (Len >= header_len)
          {
            if (bFrameCorrect == true)
            {
              // Copy payload that follows the 7-byte frame prefix
              Data = new byte[Len - header_len];
              // Payload starts after the header, address, command and status bytes at index 7 and
              // runs Len - 4 bytes, ending just before the checksum; with Len 12 it is bytes 7 to
              // 14.
              System.arraycopy(data, header_len + 3, Data, 0, Len - header_len);
            }
          }

          if(bLogging)
	          {
	            ScannerHandler.gLogger.putt("Received frame of command %02X\n", Cmd);
	            ScannerHandler.gLogger.putt("Reader address: %02X\n", Adr);
	            ScannerHandler.gLogger.putt("Frame length %d\n", Len);
	            ScannerHandler.gLogger.putt("Frame status %02X\n", Status);
	            ScannerHandler.gLogger.putt("Received CRC: %02X\n", CheckSum);
	            ScannerHandler.gLogger.putt("Calculated CRC: %02X\n", ExpectedCheckSum);
	            ScannerHandler.gLogger.putt("Frame is correct: %B\n", bFrameCorrect);
	          }

          if (bFrameCorrect == false)
          {
            ScannerHandler.gLogger.putt("Frame is incorrect - ignore\n");
            return;
          }

          // Begin process logic by command
          processCommand();
        }

        void processCommand()
        {
          if(bLogging) ScannerHandler.gLogger.putt("processCommand: %d\n", Cmd);
          // Cmd is the signed byte from the frame; only the four listed reply codes are handled,
          // and each handler tolerates a null Data.
          switch (Cmd)
          {
          case 0x10: processSystemParam();break;
          case 0x45: processActiveData();break;
          case 0x40: processStopRead();break;          // stop read
          case 0x41: processStartRead();break;             // start read
          default: ScannerHandler.gLogger.putt("processCommand:%d. UNKNOWN COMMAND\n", Cmd); break;
          }
        }


        private void processSystemParam()
        {
          ScannerHandler.gLogger.putt("processSystemParam\n");
          if (Data == null)
          {
            return;
          }
          // Expected payload: soft version, hard version, then a 7-byte device serial, so at least
          // 9 bytes; longer payloads keep only these.
          if ((Data == null) || (Data.length < 9))
          {
            ScannerHandler.gLogger.putt("No SystemParam packets detected\n");
            return;
          }

          int softVersion = Data[0];
          int iHardVersion = Data[1];

          byte[] bDevSN = new byte[7];
          System.arraycopy(Data,2,bDevSN,0,7);
          DevSN = RfidScanner.arrayToString(bDevSN,7);
          // Show device version to the user
          pCFRu5000Scanner.showToast(String.format("Soft:%02X Hard:%02X DevSN:%s", softVersion, iHardVersion, DevSN));
          ScannerHandler.gLogger.putt("Detected %d TAG_ID packets [bDevSN=%s]\n", TagNumber, bDevSN);

        }

        private void processActiveData()
        {
            ScannerHandler.gLogger.putt("processActiveData\n");
            if(Data == null)return;
            // Payload layout: 7-byte device serial, a tag count byte, then per tag a length byte,
            // type, antenna, the tag id bytes and an rssi byte.
            if ((Data == null) || (Data.length < 8))
              {
                ScannerHandler.gLogger.putt("No EPC packets detected\n");
                return;
              }

              byte[] bDevSN = new byte[7];
              System.arraycopy(Data,0,bDevSN,0,7);
              DevSN = RfidScanner.arrayToString(bDevSN,7);
              TagNumber = Data[7] & 0xFF;
              ScannerHandler.gLogger.putt("Detected %d TAG_ID packets [bDevSN=%s]\n", TagNumber, DevSN);
              // Both arrays are sized from the count byte, so entries not reached when the payload
              // runs out stay as default tags in tagList and null in list_epc, which
              // processStandardFrame skips.
              tagList = new TagRu5000[TagNumber];
              list_epc = new String[TagNumber];

              int iOff = 8;
              for (int i = 0; i < TagNumber; i++)
              {
            	tagList[i] = new TagRu5000();
                if (iOff >= Data.length)
                {
                  ScannerHandler.gLogger.putt("Wrong iOff:%d  Data.length:%d\n", iOff, Data.length);
                  break;
                }
                // The low two bits of the length byte are masked off, e.g. 0x0E gives a 12-byte
                // id.
                int iTagLen = (Data[iOff++] & 0xFC);
                // type, antenna, tag id and rssi must all fit in the payload
                if (Data.length <= iOff + 2 + iTagLen)
                {
                  ScannerHandler.gLogger.putt("Wrong TagLen:%d, iOff:%d  Data.length:%d\n", iTagLen, iOff, Data.length);
                  // The entry keeps its defaults; the next iteration reads its length byte from
                  // the current iOff.
                  continue;
                }
                tagList[i].type = Data[iOff++];
                tagList[i].ant = Data[iOff++];

                byte rfidTag[] = new byte[iTagLen];
                System.arraycopy(Data,iOff,rfidTag,0,iTagLen);
            	tagList[i].sTagId = RfidScanner.arrayToString(rfidTag,iTagLen);

                iOff += iTagLen;
                // rssi follows the id, leaving iOff at the next entry's length byte.
                tagList[i].rssi = Data[iOff++];
              
            	 list_epc[i] = tagList[i].sTagId;
                ScannerHandler.gLogger.putt("Tag[type:%d ant:%d rssi:%d]:%s\n", tagList[i].type, tagList[i].ant, tagList[i].rssi, tagList[i].sTagId);
              }   
        }
      /**
       * Start and stop replies carry nothing to parse; they are only logged.
       */
      private void processStartRead()
        {
           ScannerHandler.gLogger.putt("processStartRead\n");
        }
         private void processStopRead()
        {
          ScannerHandler.gLogger.putt("processStopRead\n");
        }
         /**
          * Null until a valid active-data frame with a payload was parsed.
          */
         public String[] getEpcList()
         {
        	 return list_epc;
         }
    }

    /**
     * Registers this instance as the static pCFRu5000Scanner and sets scanner type 106 after the
     * base constructor runs.
     */
    CFRu5000Scanner(String devAddress, String address, ScannerCallbacks cb, int mode)
    {
        super(devAddress, address, cb, mode);

        ScannerHandler.gLogger.putt("CFRu5000Scanner.CFRu5000Scanner\n");

        m_iScannerType = 106;
        pCFRu5000Scanner = this;
    }

  //-----------------------------------------------------------------------------------------------------------------
  //----------------------------------------- Обработка принятых данных и команд ------------------------------------
  //------------------------------------------------------------------------------------------------------------------
  public int indOfHeader(byte data[])
  {
    // Returns the index of the first 'C','T' byte pair, or -1 for null, buffers of 2 bytes or
    // fewer, or no pair found; e.g. bytes x,C,T give 1.
    int ind = -1;

    if (data == null)
      return ind;

    if (data.length <= 2)
      return ind;

    for (int i = 0; i < data.length - 1; i++)
    {
      if ((data[i] == 'C') && (data[i + 1] == 'T'))
      {
        ind = i;
        break;
      }
    }

    return ind;
  }

  /**
   * Cuts at most one frame from m_strSavedData per call: returns false and keeps the buffer when
   * no header or not enough bytes have arrived yet, otherwise removes the frame and everything
   * before its header, parses it, posts its tag ids, and returns true only for a frame with a
   * correct checksum.
   */
  private boolean processStandardFrame()
  {
    if(bLogging) ScannerHandler.gLogger.putt("CFRu5000Scanner.processStandardFrame\n");
      byte[] buf_for_raw = m_strSavedData.toByteArray();
      int iStartBytePos = indOfHeader(buf_for_raw);
      if (iStartBytePos < 0)
        return false;

      // Seven bytes from the header are needed before the length byte at offset 3 and the frame
      // prefix can be read.
      if (m_strSavedData.length() < iStartBytePos + 7)
        return false;

      int len = m_strSavedData.byteAt(iStartBytePos + 3) & 0xFF;

      // A negative length cannot be resynchronised, so the whole buffer is discarded.
      if(len < 0)
      {
          if(bLogging) ScannerHandler.gLogger.putt("Packet has wrong length. clear it\n");
          m_strSavedData.clear();
          return false;
      }
      // Length byte plus the 4 leading bytes is the full frame size, matching Frame.
      len = len + 4;
      
      if (iStartBytePos + len > m_strSavedData.length())
      {
          if(bLogging) ScannerHandler.gLogger.putt("CFRu5000Scanner.processStandardFrame len > m_strSavedData.length exit\n");
          return false;
      }

      byte[] f = new byte[len];
      System.arraycopy(m_strSavedData.toByteArray(), iStartBytePos, f, 0, len);

      // Bytes after the frame are kept for the next call and bytes before the header are dropped.
      // Example: a 20-byte buffer with the header at 2 and length byte 12 holds a 16-byte frame at
      // 2..17, leaving bytes 18 and 19.
      if (m_strSavedData.length() > iStartBytePos + len)
      {
        byte[] localLocalByteArrayBuffer;
        if(bLogging) ScannerHandler.gLogger.putt("CFRu5000Scanner.processStandardFrame remove frame from received data[%d] iStartBytePos[%d] len[%d] frame size: %d\n", m_strSavedData.length(), iStartBytePos, len-4, len);
        int iNewLen = m_strSavedData.length() - iStartBytePos - len;
        localLocalByteArrayBuffer = new byte[iNewLen];

        System.arraycopy(m_strSavedData.toByteArray(),iStartBytePos + len, localLocalByteArrayBuffer, 0, m_strSavedData.length() - iStartBytePos-len);

        m_strSavedData.clear();
        m_strSavedData.append(localLocalByteArrayBuffer,0,iNewLen);
        if(bLogging) ScannerHandler.gLogger.putt("CFRu5000Scanner.processStandardFrame remove frame from received data. We leave[%d]:\n", iNewLen);
      } 
      else
      {
          m_strSavedData.clear();
      }

      // Frame parses and dispatches in its constructor; the frame is already removed from the
      // buffer, so a failed check drops it rather than retrying.
      Frame cfru5000Frame = new Frame(f);

      if (cfru5000Frame.isFrameCorrect())
      {
     	 if(bLogging) ScannerHandler.gLogger.putt("CFRu5000Scanner.processStandardFrame frame correct!!!\n");
     	if(cfru5000Frame.getData() != null)
     	{
     		if(bLogging) ScannerHandler.gLogger.putt("CFRu5000Scanner.processStandardFrame frame correct payload NOT null!!!\n");
     		String[] epc_list = cfru5000Frame.getEpcList();
     		if(epc_list != null)
     		{
     			if(bLogging) ScannerHandler.gLogger.putt("CFRu5000Scanner.processStandardFrame frame correct epc_list NOT null!!! (epc_list.len=%d)\n", epc_list.length);
     			for(String epc: epc_list)
    		    {
     				if(epc != null)
     				{
     					postData(epc);
     				}
    		    }
     		}
     		
     	}
        // m_baTrueData is cleared only after a frame passed its checksum.
        m_baTrueData.clear();
        return true;
      }
      else
      {
    	  ScannerHandler.gLogger.putt("CFRu5000Scanner.processStandardFrame frame not correct\n");
      }
    return false;
  }


    /**
     * Every received packet goes straight to processCommandResponse.
     */
    @Override
    protected boolean parsePacket(ByteArrayBuffer rcv)
    {
    	ScannerHandler.gLogger.putt("CFRu5000Scanner.parsePacket\n");
        return processCommandResponse(rcv);
    }

  @Override
  protected boolean processCommandResponse(ByteArrayBuffer rcv)
  {
    // The base result is kept and OR'ed with whether a frame was handled here.
    boolean result = super.processCommandResponse(rcv);

    ScannerHandler.gLogger.putt("CFRu5000Scanner.processCommandResponse. m_iLastCmdSent:%d\n", m_iLastCmdSent);
    // Every branch tries one frame; only the system-parameter reply also ends the current mode on
    // success.
    switch (m_iLastCmdSent)
    {
    // Обработка ответов на команды, требующих пояснения, что они именно обработаны
    case CMD_CONFIRM_ACTIVE_DATA: result |= processStandardFrame(); break;
    case CMD_STOP_READ          : result |= processStandardFrame(); break;
    case CMD_START_READ         : result |= processStandardFrame(); break;
    case CMD_READ_SYSTEM_PARAM  : if(processStandardFrame())
    							  {
    								result |= true;
    								finishMode();
    							  }
    							  break;
    default: result |= processStandardFrame();
    }

    // After a handled reply the next queued command is sent; with none left, mode 3 is finished.
    if(result)
    {
      int iNewCommand = getNextCommand();
      if(iNewCommand > -1) sendCommand(iNewCommand);
      else
      {
    	  if(m_iMode == 3)
    		  finishMode();
      }
    }
    return result;
  }

  @Override
  protected void sendCommand(int iNewCommand)
  {
    ScannerHandler.gLogger.putt("CFRu5000Scanner.sendCommand: %d\n", iNewCommand);
    // Rows of CMD_DATA are picked by command id; confirm-active-data only records m_iLastCmdSent
    // instead of going through the base sendCommand, and any other id sends nothing.
    switch (iNewCommand)
    {
      case CMD_START_READ:
          super.sendCommand(iNewCommand);
          sendData(CMD_DATA[iNewCommand]);
          break;
          
      case CMD_STOP_READ        : super.sendCommand(iNewCommand);sendData(CMD_DATA[iNewCommand]); break;
      case CMD_CONFIRM_ACTIVE_DATA: m_iLastCmdSent = iNewCommand;sendData(CMD_DATA[iNewCommand]); break;
      case CMD_READ_SYSTEM_PARAM:    super.sendCommand(iNewCommand);sendData(CMD_DATA[iNewCommand]); break;
    }
  }

  public void showToastMessage(String str)
  {
  	showToast(str);
  }
  /**
   * Configuration ends immediately after the base start, with no command sent here.
   */
  @Override
  public void startConfig()
  {
  	ScannerHandler.gLogger.putt("CFRu5000Scanner.startConfig\n");
  	super.startConfig();
  	finishMode();
  }

}
