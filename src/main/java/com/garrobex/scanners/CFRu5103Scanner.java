/*
 * Drives a serial RFID reader by building command frames from a static table, appending a CRC-16
 * and parsing replies back into EPC strings. startConfig queues the work-mode, optional power and
 * inventory commands, then sends the reader-info command directly. Each reply reaches
 * processCommandResponse, which calls processStandardFrame to cut one length-prefixed frame from
 * the saved receive buffer, hands it to Frame for CRC checking and decoding, posts any EPC strings
 * and then sends the next queued command. The static CMD_DATA table is shared by all instances and
 * is rewritten in place by CRC stamping, work-mode copying, the beep setting and the baud-rate
 * setting. A timer empties the receive buffer when an incomplete frame stops growing.
 */
package com.garrobex.scanners;

import org.apache.http.util.ByteArrayBuffer;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class CFRu5103Scanner extends RfidScanner
{	
	/**
	 * Command codes are indexes into CMD_DATA, not the command bytes sent to the reader; CMD_INIT
	 * selects row 1, whose command byte is 0x21.
	 */
	protected static final byte CMD_INIT = 0x01;
	protected static final byte CMD_INVENTORY = 0x02;
	protected static final byte CMD_SET_POWER = 0x03;
	protected static final byte CMD_SET_BAUDRATE = 0x04;
	protected static final byte CMD_GET_WORKMODE = 0x05;
	protected static final byte CMD_SET_WORKMODE = 0x06;
	
	/**
	 * Baud-rate codes of the kind setBaudRate stores in byte 3 of row CMD_SET_BAUDRATE.
	 */
	protected static final byte BAUD9600 = 0;
	protected static final byte BAUD19200 = 1;
	protected static final byte BAUD38400 = 2;
	protected static final byte BAUD57600 = 5;
	protected static final byte BAUD115200 = 6;
	
	/**
	 * Switches only the verbose log lines in processStandardFrame and Frame; the other log calls
	 * always run.
	 */
	static boolean bLogging = true;
	/**
	 * Template frames indexed by the CMD_ constants. Each row holds a length byte that counts the
	 * bytes after it, then the address, the command byte, any parameters and two CRC bytes.
	 * applyCRC16 overwrites the CRC bytes on every send, so the rows are mutable state shared by
	 * all instances.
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
			0x04,					// len
			0x00,					// addr
			0x01,					// cmd (INVENTORY)
			0x00,					// CRC
			0x00					// CRC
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
	
	/**
	 * Receive-buffer contents from the previous incomplete call to processStandardFrame, used to
	 * spot a partial frame that has stopped growing.
	 */
	String	lastReceivedData;
	/**
	 * One-shot timer and its task, which clear m_strSavedData; both are null while no clear is
	 * pending.
	 */
	Timer	 timerClearData;
	TimerTask taskClearData;
	
	/**
	 * Writes the CRC of all but the last two bytes into those two bytes, low byte first, and
	 * returns the same array. Example: a five-byte row gets the CRC of its first three bytes in
	 * positions 3 and 4.
	 */
	protected static byte[] applyCRC16(byte[] baFrame)
	{
		int iCRC;
		iCRC = calcCRC16(baFrame, (baFrame.length - 2));
		
		baFrame[baFrame.length - 2] = (byte)(iCRC & 0xFF);
		baFrame[baFrame.length - 1] = (byte)((iCRC >> 8) & 0xFF);
		return baFrame;
	}
	
	/**
	 * Reflected CRC-16 with polynomial 0x8408 and start value 0xFFFF over the first len bytes,
	 * taking each byte least significant bit first; no final XOR is applied.
	 */
	protected static int calcCRC16(byte[] data, int len)
	{
		int crc = 0xFFFF;
		for (int pos = 0; pos < len; pos++)
		{
			crc ^= data[pos] & 0xFF;
			for (int i = 0; i < 8; i++)
				if ((crc & 0x0001) == 0x0001)
					crc = ((crc >> 1) ^ 0x8408);
				else
					crc = (crc >> 1);
		}
		return crc & 0xFFFF;
	}
	
	public static Frame	instantiateFrame(int iScannerType, byte[] packet)
	{
		return new Frame(iScannerType, packet);
	}

	CFRu5103Scanner(String strPrefix, String os_name, ScannerCallbacks cbInterface, int iChannel)
	{
		super(strPrefix, os_name, cbInterface, iChannel);
		// The scanner type steers branches in processCommandResponse, startConfig and
		// Frame.processInventory; subclasses overwrite it after calling super.
		m_iScannerType = 102;
		ScannerHandler.gLogger.putt("CFRu5103Scanner.constructor\n");
	}
	/**
	 * Sets bit 2 of Mode_state to turn beeping off, or clears it to turn beeping on. The other
	 * work-mode bytes copied from the GET WORKMODE reply are kept, and the SET WORKMODE frame is
	 * then queued. Example: Mode_state 0x01 with beep disabled becomes 0x05.
	 */
	private void setBeep() {
		ScannerHandler.gLogger.putt("CFRu5103Scanner.setBeep: %B\n", scan_params.bBeep);
		if (!scan_params.bBeep) CMD_DATA[CMD_SET_WORKMODE][4] |= 0x04;
		else CMD_DATA[CMD_SET_WORKMODE][4] &= ~0x04;
		ScannerHandler.gLogger.putt("setBeep. Mode_state : 0x%X\n", CMD_DATA[CMD_SET_WORKMODE][4]);
		putCommand(CMD_SET_WORKMODE);
	}
	@Override
	protected boolean parsePacket(ByteArrayBuffer response)
	{
		ScannerHandler.gLogger.putt("CFRu5103Scanner.parsePacket\n");
		return processCommandResponse(response);
	}
	
	@Override
	protected boolean processCommandResponse(ByteArrayBuffer response)
	{
		boolean done = super.processCommandResponse(response);
		ScannerHandler.gLogger.putt("CFRu5103Scanner.processCommandResponse. m_iLastCmdSent:%d\n", m_iLastCmdSent);
		// Dispatches on the last command sent. A branch sets done only when processStandardFrame
		// consumed a complete frame with a valid CRC, so partial data leaves done as the base
		// class returned it.
		switch (m_iLastCmdSent)
		{
			case CMD_INVENTORY:
				if (processStandardFrame())
				{
					// Requeues INVENTORY for these types so that the reader is polled over and
					// over.
					if (m_iScannerType == 102 || m_iScannerType == 105 || m_iScannerType == 107 || m_iScannerType == 108) putCommand(CMD_INVENTORY);
					
					done = true;
				}
				
				break;
			case CMD_INIT:
				if (processStandardFrame())
				{
					finishMode();
					done = true;
				}
				
				break;
				
			case CMD_SET_BAUDRATE:
				if (processStandardFrame())
				{
					finishMode();
					done = true;
				}
				
				break;
				
			case CMD_SET_POWER:
				if (processStandardFrame())
				{
					finishMode();
					done = true;
				}
				
				break;
			case CMD_GET_WORKMODE:
				if (processStandardFrame())
				{
					// Frame has already copied the current work mode into the SET WORKMODE row, so
					// the beep change is applied on top of the reader's existing settings.
					setBeep();
					done = true;
				}
				
				break;
			case CMD_SET_WORKMODE:
				if (processStandardFrame())
				{
					done = true;
				}
				
				break;
		}
		
		if (done)
		{
			// A negative value means no command is pending.
			int next_command = getNextCommand();
			if (next_command > -1)
			{
				sendCommand(next_command);
			}
			else
			{
				if (m_iMode == 3) finishMode();
				if (m_iScannerType == 103 || m_iScannerType == 105 || m_iScannerType == 106) m_iLastCmdSent = CMD_INVENTORY; // commands queue is empty. Treat further responses as INVENTORY
			}
		}
		
		return done;
	}

	boolean processStandardFrame()
	{
		if(bLogging)ScannerHandler.gLogger.putt("CFRu5103Scanner.processStandardFrame\n");
		// The shortest frame Frame accepts has length byte 4, which makes five bytes in all.
		if (m_strSavedData.length() < 5)
		{
			// If the buffer has not changed since the last incomplete call, a one-second clear is
			// armed once; any change cancels it.
			if ( (lastReceivedData != null)&& (lastReceivedData.equals(new String(m_strSavedData.toByteArray()))) )
			{
				if (taskClearData == null)startClearDataTimer(1000,1000000);
			}
			else stopClearDataTimer();
			lastReceivedData = new String(m_strSavedData.toByteArray());
			
			ScannerHandler.gLogger.putt("CFRu5103Scanner.processStandardFrame m_strSavedData.length()<5\n");
			return false;
		}
		
		// The length byte counts the bytes after it. A value above 127 reads as negative, and the
		// whole buffer is then dropped.
		int len = m_strSavedData.byteAt(0);
		
		if (len < 0)
		{
			ScannerHandler.gLogger.putt("Packet has wrong length. clear it\n");
			m_strSavedData.clear();
			return false;
		}
			
		// Adds one for the length byte itself. Example: with the buffer 05 00 01 00 c1 c2 xx, len
		// becomes 6, the first six bytes form the frame and xx stays saved for the next call.
		len++;
		if (len <= m_strSavedData.length())
		{
			stopClearDataTimer();
			byte buff[] = new byte[len];
			System.arraycopy(m_strSavedData.toByteArray(), 0, buff, 0, len);
			
			// Bytes after the frame are kept for the next call.
			if(m_strSavedData.length() > len){
				ScannerHandler.gLogger.putt("CFRu5103Scanner.processStandardFrame remove frame from received data[%d] frame len: %d\n",m_strSavedData.length(),len);
		        byte buff_tmp[] = new byte[m_strSavedData.length() - len];
		        System.arraycopy(m_strSavedData.toByteArray(), len,buff_tmp , 0, m_strSavedData.length() - len);
				m_strSavedData.clear();
				m_strSavedData.append(buff_tmp, 0, buff_tmp.length);
				if(bLogging)ScannerHandler.gLogger.putt("CFRu5103Scanner.processStandardFrame remove frame from received data. We leave[%d]:\n",buff_tmp.length);
				
			}
			else m_strSavedData.clear();
			
			// A frame whose CRC fails has still been removed from the buffer, and false is
			// returned.
			Frame f = new Frame(m_iScannerType, buff);
			if (f.isFrameCorrect())
			{
				if(bLogging)ScannerHandler.gLogger.putt("CFRu5103Scanner.processStandardFrame frame correct!!!\n");
				if (f.getData() != null)
				{
					if(bLogging)ScannerHandler.gLogger.putt("CFRu5103Scanner.processStandardFrame frame correct payload NOT null!!!\n");
					String[] epc_list = f.getEpcList();
					if (epc_list != null)
					{
						if(bLogging)ScannerHandler.gLogger.putt("CFRu5103Scanner.processStandardFrame frame correct epc_list NOT null!!!\n");
						for (String epc: epc_list)
							postData(formatEPC_TID_CSNData(epc, m_strEpcPostingFormat, scan_params.byteOrderPost));
						
					} // epc_list != null
				} // f.getData() != null
				
				m_baTrueData.clear();
				
				return true;
			}// f.isFrameCorrect()
			else{
			  ScannerHandler.gLogger.putt("CFRu5103Scanner.processStandardFrame frame not correct\n");	
			}
		}// len <= m_strSavedData.length()
		else{
			// Frame still incomplete: the same stall check as for short data.
			if ( (lastReceivedData != null)&& (lastReceivedData.equals(new String(m_strSavedData.toByteArray()))) )
			{
				if (taskClearData == null)startClearDataTimer(1000,1000000);
			}
			else stopClearDataTimer();
			lastReceivedData = new String(m_strSavedData.toByteArray());
		}
		return false;
	}
	
	@Override
	public void releaseResource()
	{
		super.releaseResource();
		stopClearDataTimer();
	}
	
	@Override
	protected void sendCommand(int cmd_code)
	{
		ScannerHandler.gLogger.putt("CFRu5103Scanner.sendCommand\n");
		super.sendCommand(cmd_code);
		
		// The CRC is stamped into the shared table row before the row is sent.
		sendData(applyCRC16(CMD_DATA[cmd_code]));
	}

	protected void setBaudRate(byte rate)
	{
		CMD_DATA[CMD_SET_BAUDRATE][3] = rate;
	}
	
	/**
	 * Schedules one run after t1 milliseconds that empties m_strSavedData; the run happens on the
	 * timer's own thread.
	 */
	protected void startClearDataTimer(int t1, int t2){
		ScannerHandler.gLogger.putt("CFRu5103Scanner.startClearDataTimer\n");
        taskClearData = new TimerTask()
        {
			
			@Override
			public void run() {
				ScannerHandler.gLogger.putt("CFRu5103Scanner.startClearDataTimer CLEAR\n");
				m_strSavedData.clear();
			}
		};
        timerClearData = new Timer();
        timerClearData.schedule(taskClearData, t1);
	}

	@Override
	public void startConfig()
	{
		ScannerHandler.gLogger.putt("CFRu5103Scanner.startConfig\n");
		super.startConfig();
		
		// Type 106 gets no startup commands. For other types the reader-info command is sent now,
		// and its reply, handled as CMD_INIT, starts draining the queued work-mode, power and
		// inventory commands.
		if (m_iScannerType != 106)
		{
			putCommand(CMD_GET_WORKMODE);
			if (m_iScannerType == 103 || m_iScannerType == 105)
			{
				putCommand(CMD_SET_POWER);		
				putCommand(CMD_INVENTORY);
			} else {
			putCommand(CMD_INVENTORY);
		    }
			sendCommand(CMD_INIT);
		}
	}
	
	/**
	 * Each step is skipped when its field is already null, so a second call does nothing.
	 */
	protected void stopClearDataTimer(){
		ScannerHandler.gLogger.putt("CFRu5103Scanner.stopClearDataTimer\n");
		if(taskClearData!=null){
			taskClearData.cancel();
		    taskClearData =null;
		}
		if(timerClearData!=null){
		   	timerClearData.cancel();
		   	timerClearData =null;
		}
	}
	
	/**
	 * Decodes one reply laid out as length, address, command, status, data, CRC low and CRC high,
	 * where the length counts every byte after itself.
	 */
	public static class Frame
	{
		int Len;
		int Adr;
		int reCmd;
		int Status;
		byte[] Data;
		int msbCrc;
		int lsbCrc;
		
		String[] list_epc = null;
		int scanner_type;
		boolean bFrameCorrect = false;
		
		Frame(int iScanner, byte[] buffer)
		{
			scanner_type = iScanner;
			Len = buffer[0] & 0xFF;
			
			ScannerHandler.gLogger.putt("frame has length: %d\n", Len);
			ScannerHandler.gLogger.putt("packet has length: %d\n", buffer.length);
			// Rejects buffers that do not hold Len+1 bytes or are too short for the header and
			// CRC; bFrameCorrect then stays false.
			if (Len >= buffer.length || Len < 4)
			{
				ScannerHandler.gLogger.putt("Received frame has length %d but expected %d\n", buffer.length, Len);
				return;
			}
			
			Adr = buffer[1] & 0xFF;
			reCmd = buffer[2] & 0xFF;
			Status = buffer[3] & 0xFF;
			// Data covers bytes 4 through Len-2. Example: Len 11 gives six data bytes at positions
			// 4 to 9, with the CRC at 10 and 11.
			if (Len > 5)
			{
				Data = new byte[Len - 5];
				System.arraycopy(buffer, 4, Data, 0, Len - 5);
			}
			
			lsbCrc = buffer[Len - 1] & 0xFF;
			msbCrc = buffer[Len] & 0xFF;
			
			// The CRC covers every byte before the two CRC bytes, including the length byte.
			int calcCRC = calcCRC16(buffer, Len - 1);
			int crc = ((msbCrc << 8) & 0xFF00) | lsbCrc;
			
			bFrameCorrect = (calcCRC == crc);
			
			if (bLogging)
			{
				ScannerHandler.gLogger.putt("Received frame for command %02X\n", reCmd);
				ScannerHandler.gLogger.putt("Frame length %d\n", Len);
				ScannerHandler.gLogger.putt("Command status %02X\n", Status);
				ScannerHandler.gLogger.putt("Received CRC: %02X\n", crc);
				ScannerHandler.gLogger.putt("Calculated CRC: %02X\n", calcCRC);
				ScannerHandler.gLogger.putt("Frame is correct: %B\n", bFrameCorrect);
			}
			
			// Payload decoding runs only for frames whose CRC matched.
			if (bFrameCorrect) processCommand();
			else ScannerHandler.gLogger.putt("Frame is incorrect - ignore\n");
		}
		
		private void processGetWorkMode()
		{
			ScannerHandler.gLogger.putt("processGetWorkMode\n");
			if (Data != null && Data.length == 6)
			{
				ScannerHandler.gLogger.putt("Read_mode : 0x%X\n",  Data[0]);
				ScannerHandler.gLogger.putt("Mode_state : 0x%X\n", Data[1]);
				ScannerHandler.gLogger.putt("Mem_Inven : 0x%X\n",  Data[2]);
				ScannerHandler.gLogger.putt("First_Adr : 0x%X\n",  Data[3]);
				ScannerHandler.gLogger.putt("Word_Num : 0x%X\n",   Data[4]);
				ScannerHandler.gLogger.putt("Tag_Time : 0x%X\n",   Data[5]);
                int b = (Data[1]>>2)&0x01;
                ScannerHandler.gLogger.putt("Beep (0-on 1-off): %d\n", b);
				// Copies the six work-mode bytes into positions 3 to 8 of the SET WORKMODE row. A
				// later write then sends them back unchanged, apart from what setBeep edits.
				System.arraycopy(Data, 0, CMD_DATA[CMD_SET_WORKMODE], 3, 6);
			}
			else
			{
				ScannerHandler.gLogger.putt("No EPC packets detected\n");
			}
			
		}
		private void processSetWorkMode()
		{
			ScannerHandler.gLogger.putt("processSetWorkMode\n");
			
		}
		
		byte[] getData()
		{
			return Data;
		}

		public String[] getEpcList()
		{
			return list_epc;
		}
		
		public boolean isFrameCorrect()
		{
			return bFrameCorrect;
		}
		
		void processCommand()
		{
			// Dispatches on the command byte echoed by the reader; for an unknown code nothing is
			// decoded and list_epc stays null.
			switch (reCmd)
			{
				case 0x01:
					processInventory();
					break;
					
				case 0x28:
					processSetBaudRate();
					break;
					
				case 0x21:
					processGetReaderInfo();
					break;
					
				case 0x2F:
					processPower();
					break;
					
				case 0x35:
					processSetWorkMode();
					break;
				case 0x36:
					processGetWorkMode();
					break;	
				case 0xEE:
					processInventory6C();
					break;
				case 0x00:
					processInvalidCommand();
					break;
			}
		}
		
		void processGetReaderInfo()
		{
			ScannerHandler.gLogger.putt("processGetReaderInfo\n");
		}
		
		void processInvalidCommand()
		{
			ScannerHandler.gLogger.putt("processInvalidCommand\n");
		}
		
		/**
		 * Data starts with a tag count, or with an antenna byte and then a count for type 103. The
		 * entries that follow each hold one length byte and that many EPC bytes.
		 */
		void processInventory()
		{
			ScannerHandler.gLogger.putt("processInventory\n");
			
			if (Data != null)
			{
				int epc_count = Data[0];
				
				int pos = 1;
				int ant = 0;
				// these readers prepend the antenna number before the tag count
				if (scanner_type == 103)
				{
					ant = Data[0];
					epc_count = (Data.length > 1) ? Data[1] : 0;
					++pos;
					
					ScannerHandler.gLogger.putt("Detected %d EPC packets [ant=%d]\n", epc_count, ant);
				}
				else
				{
					ScannerHandler.gLogger.putt("Detected %d EPC packets\n", epc_count);
				}
				
				
				// A count above 127 reads as negative and becomes zero.
				if (epc_count < 0) epc_count = 0;
				list_epc = new String[epc_count];
				int parsed = 0;
				
				for (int i = 0; i < epc_count; ++i)
				{
					// Stops early instead of reading past Data, and the list is then cut to the
					// entries parsed. Example: count 2 with Data 02 02 AA BB 01 gives one entry,
					// because the second entry needs a byte past the end.
					if (pos >= Data.length)
					{
						ScannerHandler.gLogger.putt("EPC packet %d is out of frame data\n", i);
						break;
					}
					
					int len = Data[pos] & 0xFF;
					
					if (pos + 1 + len > Data.length)
					{
						ScannerHandler.gLogger.putt("EPC packet %d has length %d beyond frame data\n", i, len);
						break;
					}
					
					byte[] epc_packet = new byte[len];
					System.arraycopy(Data, pos + 1, epc_packet, 0, len);
					
					list_epc[i] = arrayToString(epc_packet, len);
					parsed++;
					
					pos += 1 + len;
				}
				
				if (parsed < list_epc.length) list_epc = Arrays.copyOf(list_epc, parsed);
			}
			else
			{
				ScannerHandler.gLogger.putt("No EPC packets detected\n");
			}
		}
		
		/**
		 * Treats the whole data block as a single EPC when it holds at least four bytes.
		 */
		void processInventory6C(){
			ScannerHandler.gLogger.putt("processInventory6C\n");
			ScannerHandler.gLogger.putHex(Data);
			
			if ( (Data!=null) && (Data.length>=4) )
			{
				list_epc = new String[1];
				list_epc[0] = arrayToString(Data, Data.length);
			}
			else
			{
				ScannerHandler.gLogger.putt("No EPC packets detected or packet is not full\n");
			}
		}

		void processPower()
		{
			ScannerHandler.gLogger.putt("processPower\n");
		}
		
		void processSetBaudRate()
		{
			ScannerHandler.gLogger.putt("processSetBaudRate\n");
		}
	}
}
