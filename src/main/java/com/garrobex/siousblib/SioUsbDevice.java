/*
 * Opens a USB serial reader either through the FTDI D2XX library or through the Android USB host
 * API, then runs a background thread that polls the device and passes each received chunk to
 * SioUSB.getInstance(context).sendRawDataToClient, tagged with the device address. openDevice
 * picks a baud rate from the attached name and tries the FTDI path first. If that path is
 * unavailable or fails, it falls back to a raw UsbDeviceConnection. write and closeDevice both act
 * on the single UsbThread held in m_thread, so openDevice must succeed before write is called. The
 * reader loop and callers on other threads share the thread's fields: cancel2 clears ftDevice or
 * usbInterface, and that is what ends the matching read loop. The chosen baud rate is only applied
 * on the FTDI path, through setConfig with 8 data bits, one stop bit, no parity and no flow
 * control.
 */
package com.garrobex.siousblib;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.util.Log;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import java.util.Arrays;

public class SioUsbDevice {
	private static final String TAG = "SioUsbDevice";
	private static final boolean D = true;
	UsbManager     m_usbManager;
	String 	       m_strDeviceName; 
	String         m_strDeviceAddress;
	Context        context;
	/**
	 * Assigned by a successful openDevice and cleared by closeDevice; write dereferences it
	 * without a check, so it must be set whenever write runs.
	 */
	UsbThread      m_thread;
	
	// for FTDI
	D2xxManager ftdid2xx;
	Handler handler;
	UsbDevice usbDevice;
	String attachedUSBDeviceName;
	int attemptToReconnect = 1;
	
	/**
	 * If the FTDI manager can't be obtained, ftdid2xx stays null and openDevice skips every FTDI
	 * step and goes straight to the Android API.
	 */
	public SioUsbDevice( Context context) 
	{
		Log.d(TAG,"create SioUsbDevice()");
		// The application context is kept because the reader thread later uses it to reach
		// SioUSB.getInstance.
		this.context    = context.getApplicationContext();
		m_usbManager    = (UsbManager)context.getSystemService(Context.USB_SERVICE);
		try
		{
			ftdid2xx = D2xxManager.getInstance(context);
		}
		catch(D2xxManager.D2xxException e)
		{
			Log.d(TAG,"create SioUsbDevice() D2xxManager.D2xxException");
			SioUSB.gLogger.putt("SioUsbDevice.unable to get FTDI instance: %s\n",e.toString());
		}
	}

	/**
	 * A second call does nothing because m_thread is cleared after cancel2; there is no join, so
	 * the reader loop finishes on its own once cancel2 has cleared its device or interface.
	 */
	public void closeDevice(){
	    Log.d(TAG, "closeDevice");
		SioUSB.gLogger.putt("SioUsbDevice.closeDevice\n");
		if(null != m_thread) {
			m_thread.cancel2();
            m_thread = null;
		}

	}
	
    /**
     * Returns true once a reader thread has been started. Returns false when the Android fallback
     * can't open the device or finds no interface with subclass 0 and protocol 0. usbDevice must
     * be non-null because its name is read right away.
     */
    public boolean openDevice(Handler handler, UsbDevice usbDevice, String attachedUSBDeviceName) {
    	int baudRate = 115200;
    	this.handler = handler;
    	this.usbDevice = usbDevice;
    	this.attachedUSBDeviceName = attachedUSBDeviceName;
    	
    	Log.d(TAG,"openDevice()" + usbDevice.getDeviceName());
		SioUSB.gLogger.putt("SioUsbDevice.openDevice %s [%s]\n",usbDevice.getDeviceName(),attachedUSBDeviceName);
		int vid = usbDevice.getVendorId();
		int pid = usbDevice.getProductId();
		// The result is only logged; a false result does not stop the FTDI attempt below.
		boolean setVideResult = ftdid2xx != null && ftdid2xx.setVIDPID(vid, pid);
		SioUSB.gLogger.putt("*** SioUsbDevice. ftdid2xx.setVIDPID(0x%04X, 0x%04X). Result:%B ***\n",vid, pid, setVideResult);
		
		// Only entries 0, 2 and 3 of this array are compared below.
		String [] allNamesDevices = {"idChamp EM-RS3","idChamp EM-RS4","idChamp EM-NF2","idChamp EM-NF3","idChamp EM-NF4","idChamp NF4"};
		// pick the serial baud rate from the attached device name
		if(null != attachedUSBDeviceName){
			// The branches are tested in order, so the first match wins; for example, a name
			// containing "NF4" gets 9600 unless it equals entry 5, 6 or 7 of
			// ConstantsUSB.ASSIGNED_USB_DEVICE_NAMES, which gives 38400.
			if(attachedUSBDeviceName.equals(ConstantsUSB.ASSIGNED_USB_DEVICE_NAMES[5]) || 
			   attachedUSBDeviceName.equals(ConstantsUSB.ASSIGNED_USB_DEVICE_NAMES[6]) || 
			   attachedUSBDeviceName.equals(ConstantsUSB.ASSIGNED_USB_DEVICE_NAMES[7])) {
				baudRate=38400; 
				Log.d(TAG,"baudRate " + baudRate + usbDevice.getDeviceName());
				SioUSB.gLogger.putt("SioUsbDevice.openDevice baudRate %d\n",baudRate);
			}
			else if(attachedUSBDeviceName.equals(allNamesDevices[0]) ||          //"idChamp EM-RS3"
					attachedUSBDeviceName.equals(ConstantsUSB.ASSIGNED_USB_DEVICE_NAMES[2]) ||
					attachedUSBDeviceName.equals(ConstantsUSB.ASSIGNED_USB_DEVICE_NAMES[9]) ||
					attachedUSBDeviceName.equals(allNamesDevices[3]) ||           //"idChamp EM-NF3"
					-1 < attachedUSBDeviceName.indexOf("OEM200")||
					-1 < attachedUSBDeviceName.indexOf("NF3") ||
					-1 < attachedUSBDeviceName.indexOf("RS3") ||
					-1 < attachedUSBDeviceName.indexOf("NF4")
			   ) {
				baudRate=9600;
				Log.d(TAG,"baudRate " + baudRate + usbDevice.getDeviceName());
				SioUSB.gLogger.putt("SioUsbDevice.openDevice baudRate %d\n",baudRate);
	    	} 
			else if(attachedUSBDeviceName.equals(allNamesDevices[2]) ||       //"idChamp EM-NF2"
			        attachedUSBDeviceName.equals(ConstantsUSB.ASSIGNED_USB_DEVICE_NAMES[1]) ||
					-1 < attachedUSBDeviceName.indexOf("NF2")
			   ) {
				baudRate=19200;
				Log.d(TAG,"baudRate " + baudRate + usbDevice.getDeviceName());
				SioUSB.gLogger.putt("SioUsbDevice.openDevice baudRate %d\n",baudRate);
	    	} 
			else if(
					attachedUSBDeviceName.equals(ConstantsUSB.ASSIGNED_USB_DEVICE_NAMES[12])||
					attachedUSBDeviceName.equals(ConstantsUSB.ASSIGNED_USB_DEVICE_NAMES[3]) ||
					attachedUSBDeviceName.equals(ConstantsUSB.ASSIGNED_USB_DEVICE_NAMES[13])||
					attachedUSBDeviceName.equals(ConstantsUSB.ASSIGNED_USB_DEVICE_NAMES[14])||
					attachedUSBDeviceName.equals(ConstantsUSB.ASSIGNED_USB_DEVICE_NAMES[15])||
					attachedUSBDeviceName.equals(ConstantsUSB.ASSIGNED_USB_DEVICE_NAMES[16])||
					attachedUSBDeviceName.equals(ConstantsUSB.ASSIGNED_USB_DEVICE_NAMES[17])
				) {
				baudRate   = 57600;
				Log.d(TAG,"baudRate " + baudRate + usbDevice.getDeviceName());
				SioUSB.gLogger.putt("SioUsbDevice.openDevice baudRate %d\n",baudRate);
	    	}else{
	    		baudRate = 115200;
				String s = String.format("default baudRate: %d DeviceName: %s", baudRate, usbDevice.getDeviceName());
				Log.d(TAG, s);
				SioUSB.gLogger.putt("SioUsbDevice.openDevice: %s\n",s);
	    	}
    	}
		else {
			baudRate = 115200;
			Log.d(TAG,"baudRate " + baudRate + usbDevice.getDeviceName());
			SioUSB.gLogger.putt("SioUsbDevice.openDevice baudRate %d\n",baudRate);
		}
        
        // Both values are set before either path is taken, because the reader loop tags every
        // chunk with m_strDeviceAddress.
        m_strDeviceName    = SioUSBUtils.getUSBDeviceName(usbDevice);
		m_strDeviceAddress = SioUSBUtils.getUSBDeviceAddress(usbDevice);
		// Rebuilds the FTDI library's device list before isFtDevice and openByUsbDevice query it.
		if(ftdid2xx != null) {
			ftdid2xx.createDeviceInfoList(context);
		}
		
		if(ftdid2xx != null && ftdid2xx.isFtDevice(usbDevice)){
			Log.d(TAG,"FTDI device is detected. use FTDI lib");
			SioUSB.gLogger.putt("SioUsbDevice.FTDI device is detected. use FTDI lib\n");
			FT_Device ftdevice = ftdid2xx.openByUsbDevice(context, usbDevice);
			if(ftdevice != null) {
				ftdevice.resetDevice();
				Log.d(TAG,"FTDI device opened:" + ftdevice.isOpen());
				SioUSB.gLogger.putt("SioUsbDevice.FTDI device opened: %B\n",ftdevice.isOpen());
				// The FTDI constructor only stores the baud rate; setConfig applies it when run
				// starts on the new thread.
				m_thread = new UsbThread(ftdevice, baudRate);
				m_thread.start();
				return true;
			}
			// A null FT_Device falls through to the Android API attempt below instead of returning
			// false.
			Log.d(TAG,"unable to open FTDI device");
			SioUSB.gLogger.putt("SioUsbDevice.unable to open FTDI device\n");
		}
	
		Log.d(TAG,"Try to use Android API");
		SioUSB.gLogger.putt("SioUsbDevice.Try to use Android API\n");
		// UsbManager.openDevice returns null when the device can't be opened, which ends in false.
		UsbDeviceConnection connection = m_usbManager.openDevice(usbDevice);
		if(connection != null){
			Log.d(TAG,"create SioUsbDevice()");
			m_thread = new UsbThread(connection, usbDevice);
			// When no matching interface exists, the constructor returns before claiming anything,
			// so the connection is closed here and m_thread is cleared to keep a half-built thread
			// out of write and closeDevice.
			if(null == m_thread.usbInterface){
				connection.close();
				m_thread = null;
				return false;
			}
			m_thread.start();
			return true;
		}
		return false;
    }
	
	/**
	 * Logs the bytes as hex, then sends them on the caller's thread through writeData.
	 */
	public void write(byte buf[])
	{
		Log.d(TAG,"SioUsbDevice.write");
		SioUSB.gLogger.putt("SioUsbDevice.write: ");
		SioUSB.gLogger.putHex(buf);
		
		m_thread.writeData(buf);
	}
	
	public String getDeviceName(){
		return m_strDeviceName;
	}
	
	/**
	 * One instance serves one open device. The FTDI constructor sets ftDevice, and the other
	 * constructor sets connection and usbInterface; run picks its loop by whether ftDevice is
	 * null.
	 */
	private class UsbThread extends Thread
	{
		/**
		 * A non-null value marks the Android path as live: runAndroidApi2 loops while it is set,
		 * and cancel2 clears it.
		 */
		UsbInterface usbInterface;
		UsbDeviceConnection connection;
		UsbEndpoint inEndpoint;
		UsbEndpoint outEndpoint;
		FT_Device ftDevice;
		int 	baudRate;
		
		/**
		 * The baud rate here is only a placeholder, since this path never configures a serial
		 * rate.
		 */
		public UsbThread(UsbDeviceConnection conn, UsbDevice device)
		{
			ftDevice = null;
			baudRate = 115200;
			
			Log.d(TAG,"UsbThread");
			SioUSB.gLogger.putt("SioUsbDevice.UsbThread\n");
		    
			connection    = conn;
		    // findInterface returns null when no interface has subclass 0 and protocol 0, and the
		    // constructor then stops early.
		    usbInterface  = findInterface(device);
		    if(null == usbInterface)
		    	return;
		    
		    int count = usbInterface.getEndpointCount();
		    Log.d(TAG,"number of end points found:" + count);
		    SioUSB.gLogger.putt("SioUsbDevice.number of end points found: %d\n",(Integer)count);
		    
		    for(int ndx = 0; ndx < count; ndx++)
		    {
		        UsbEndpoint ep = usbInterface.getEndpoint(ndx);
		        // 128 and 0 are UsbConstants.USB_DIR_IN and USB_DIR_OUT; if several endpoints
		        // share a direction, the last one scanned is kept, and one left unmatched stays
		        // null.
		        if(ep.getDirection() == 128)
		        {   
		        	Log.d(TAG,"IN endpoint found");
		        	SioUSB.gLogger.putt("SioUsbDevice.IN endpoint found\n");
		        	inEndpoint = ep;
		        }
		        
		        if(ep.getDirection() == 0)
		        {
		        	Log.d(TAG,"OUT endpoint found");
		        	SioUSB.gLogger.putt("SioUsbDevice.OUT endpoint found\n");
		            outEndpoint = ep;
		        }
		    }
		    
		    // Passing true forces the claim by detaching any kernel driver bound to the interface;
		    // the returned boolean is ignored.
		    connection.claimInterface(usbInterface, true);
		}
		
		/**
		 * Returns the first interface with subclass 0 and protocol 0, without checking the
		 * interface class, or null when the device is null or nothing matches.
		 */
		private UsbInterface findInterface(UsbDevice device)
    	{
    		if(null == device)
    			return null;
    		
    		int interfaceCounts = device.getInterfaceCount();
    		Log.d(TAG,"interfaceCounts : " + interfaceCounts);
    		boolean bFound = false;
    		UsbInterface tempIntf, ourIntf = null;
    		for(int ndx = 0; ndx < interfaceCounts; ndx++){
    			tempIntf = device.getInterface(ndx);
    			if(0 == tempIntf.getInterfaceSubclass() && 0 == tempIntf.getInterfaceProtocol()){
    				Log.d(TAG,"findInterface: Found Reader");
    				SioUSB.gLogger.putt("findInterface[Cnt:%d][ind:%d]: Found Reader\n",interfaceCounts,ndx);
    				bFound = true;
    				ourIntf = tempIntf;
    				break;
    			}
    		}
    		
    		if(!bFound){
    			Log.d(TAG,"findInterface: No Reader");
    			SioUSB.gLogger.putt("findInterface[%d]: No Reader\n",interfaceCounts);
    		}
    		
    		return ourIntf;
    	}
	    
		/**
		 * Purges with the two flag values before storing the device; the read loop configures the
		 * port later, on the new thread.
		 */
		public UsbThread(FT_Device ft_device, int baud)
		{
			Log.d(TAG,"create SioUsbDevice()");
			SioUSB.gLogger.putt("SioUsbDevice.UsbThread - FTDI version\n");
			ft_device.purge((byte)1);
			ft_device.purge((byte)2);
			ftDevice = ft_device;
			ftDevice.isOpen();
			baudRate = baud;
		}
		
		/**
		 * The Android path counts as connected as soon as connection is set; the FTDI path also
		 * requires the library to report the device as open.
		 */
		public boolean isConnected()
		{
			if(null != connection || (null != ftDevice && true == ftDevice.isOpen()))
				return true;
			return false;
		}
		
		@Override
		public void run()
		{
			if(ftDevice != null){
				runFtdiApi(baudRate);
			}
			else{
				runAndroidApi2();
			}
		}

		/**
		 * bulkTransfer blocks for up to 1000 ms, and a 50 ms sleep follows every pass, including
		 * passes that read data. The same 2048-byte array is handed out every time, with readSize
		 * marking how many leading bytes are new.
		 */
		void runAndroidApi2()
		{
		    Log.d(TAG,"runAndroidApi()");
			SioUSB.gLogger.putt("SioUsbDevice.UsbThread.runAndroidApi\n");
		    int    readSize = 0;
		    byte[] buf      = new byte[2048];
		    
		    // The loop ends when cancel2 has released the interface. A transfer that returns zero
		    // or a negative value is skipped and polling resumes after the sleep.
		    while(null != usbInterface){
				readSize = connection.bulkTransfer(inEndpoint, buf, 2048, 1000);
			    if(readSize > 0)
			    {	
			    	// Invoke callback
			    	Log.d(TAG,"\"Raw data length: " + readSize);
			    	SioUSB.gLogger.putt("SioUsbDevice.Raw data (%d)\n",readSize);
			    	SioUSB.getInstance(context).sendRawDataToClient(buf, m_strDeviceAddress, readSize);
			    }

				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Configures 8N1 with no flow control, activates the device, then polls getQueueStatus
		 * without sleeping. Each pass holds the device's lock, so cancel2 cannot close the device
		 * in the middle of a read.
		 */
		void runFtdiApi(int baudRate)
		{
			Log.d(TAG, "UsbThread.runFtdiApi()");
			SioUSB.gLogger.putt("SioUsbDevice.UsbThread.runFtdiApi\n");
			int    readSize = 0;
			byte[] buf      = new byte[2048];
			setConfig(baudRate, (byte) 8, (byte) 1, (byte) 0, (byte) 0);
			setDeviceActive(true);
			while(true) {
				// the device is cleared on cancel, which ends the loop
				FT_Device device = ftDevice;
				if (device == null) {
					break;
				}
				synchronized (device) {
					try {
						int iavailable = ftDevice.getQueueStatus();
						if (iavailable > 0) {
							Log.d(TAG, "available data in queue, length" + iavailable);
							SioUSB.gLogger.putt("available data in queue (%d)\n", iavailable);
							// read for max of buffer size
							if (iavailable > 2048) {
								iavailable = 2048;
							}
							readSize = ftDevice.read(buf, iavailable);
							if (readSize > 0) {
								// Invoke callback
								Log.d(TAG, "Raw data length: " + readSize);
								SioUSB.gLogger.putt("SioUsbDevice.Raw data (%d)\n", readSize);
								SioUSB.getInstance(context).sendRawDataToClient(buf, m_strDeviceAddress, readSize);
							}
						}
					} catch (NullPointerException e) {
						break;
					}
				}
			}
		}
	
	    /**
	     * The FTDI path writes the whole array in one call. The Android path sends one byte per
	     * transfer with a 100 ms timeout and a 50 ms pause, so 10 bytes take at least 500 ms. A
	     * byte whose transfer returns 0 or less is not retried.
	     */
	    public void writeData(byte[] data){
	    	
			Log.d(TAG,"write()" + Arrays.toString(data));
			SioUSB.gLogger.putt("SioUsbDevice.Send raw data (%d)\n",data.length);
			int writeSize=0;
			if(isConnected() && ftDevice != null){
				// for FTDI API
				Log.d(TAG,"try to send data to FTDI device" + data.length);
				SioUSB.gLogger.putt("SioUsbDevice.try to send data to FTDI device (%d)\n",data.length);
				try {
					// isOpen is checked again because the device may have been closed since
					// isConnected ran.
					if(ftDevice.isOpen())
						writeSize = ftDevice.write(data,data.length,false);
					else{
						SioUSB.gLogger.putt("SioUsbDevice.write ftDev closed!\n");
					}
				} catch (Exception e) {
					SioUSB.gLogger.putt("SioUsbDevice.write exception: %s\n",e.getMessage());
					Log.d(TAG,"written bytes Exception! " + e.getMessage());
					writeSize = 0;
				}
				SioUSB.gLogger.putt("SioUsbDevice.written bytes %d\n",writeSize);
				Log.d(TAG,"written bytes " + writeSize);
			}
			else{
				if(null != connection && null != outEndpoint){
					// send one byte per transfer
					byte[] tmpData = new byte[1];
					for(int ndx=0; ndx<data.length; ++ndx){
						tmpData[0] = data[ndx];
						Log.d(TAG,"try to send data " + tmpData.length);
						SioUSB.gLogger.putt("SioUsbDevice.try to send data (%d)\n",tmpData.length);
						writeSize = connection.bulkTransfer(outEndpoint, tmpData, tmpData.length, 100);
						if(0 < writeSize){
							Log.d(TAG,"create SioUsbDevice()");	
							SioUSB.gLogger.putt("SioUsbDevice.Sent data (%d)\n",writeSize);
						}
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	    
		/**
		 * Closing under the device's lock waits for any read that runFtdiApi is doing. Clearing
		 * ftDevice ends the FTDI loop, and clearing usbInterface ends the Android loop.
		 */
		public void cancel2() 
		{
			Log.d(TAG, "cancel()");
			SioUSB.gLogger.putt("SioUsbDevice.UsbThread.cancel\n");
			if(ftDevice != null){
				synchronized(ftDevice){
					if(true == ftDevice.isOpen()){
						try{
					        ftDevice.close();
						}
						catch(Exception e){
							SioUSB.gLogger.putt("SioUsbDevice.UsbThread.cancel %s\n",e.getMessage());
						}
					}
				}
				ftDevice = null;
			}
			
			if(usbInterface != null)
	        {
				connection.releaseInterface(usbInterface);
				connection.close();
				usbInterface = null;
			}
		}
		
		/**
		 * Returns without changes if the device isn't open. Each switch maps its argument to the
		 * library value, and out-of-range input falls back to the first case; for example,
		 * stopBits 1 becomes 0, and flowControl 2 becomes 512. runFtdiApi passes (baud, 8, 1, 0,
		 * 0), which yields data bits 8, stop bits 0, parity 0 and flow control 0.
		 */
		public void setConfig(int baud, byte dataBits, byte stopBits, byte parity, byte flowControl) 
	    {	
	        // configure device
	        if (!ftDevice.isOpen())
	        {
	            Log.e("j2xx", "SetConfig: device not open");
	            return;
	        }
	 
	        // configure our port
	        // reset to UART mode for 232 devices
	        ftDevice.setBitMode((byte) 0,(byte)0);
	 
	        ftDevice.setBaudRate(baud);

	        switch (dataBits)
	        {
	            case 7:
	                dataBits = 7;
	                break;
	            case 8:
	                dataBits = 8;
	                break;
	 
	            default:
	                dataBits = 8;
	                break;
	        }
	        
	        switch (stopBits)
	        {
	            case 1:
	                stopBits = 0;
	                break;
	            case 2:
	                stopBits = 2;
	                break;
	 
	            default:
	                stopBits = 0;
	                break;
	        }
	        
	        switch (parity)
	        {
	            case 0:
	                parity = 0;
	                break;
	            case 1:
	                parity = 1;
	                break;
	            case 2:
	                parity = 2;
	                break;
	            case 3:
	                parity = 3;
	                break;
	            case 4:
	                parity = 4;
	                break;
	 
	            default:
	                parity = 0;
	                break;
	        }
	        
	        ftDevice.setDataCharacteristics(dataBits, stopBits, parity);
	        
	        short flowCtrlSetting;
	        switch (flowControl)
	        {
	            case 0:
	            	flowCtrlSetting = 0;
	                break;
	            case 1:
	            	flowCtrlSetting = 256;
	                break;
	            case 2:
	            	flowCtrlSetting = 512;
	                break;
	            case 3:
	                flowCtrlSetting = 1024;
	                break;
	 
	            default:
	            	flowCtrlSetting = 0;
	                break;
	        }
	 
	        ftDevice.setFlowControl(flowCtrlSetting, (byte) 11, (byte) 13);
	    }
		
		/**
		 * runFtdiApi only calls this with true, which purges with flag 2 and restarts the
		 * library's input task; false stops that task.
		 */
		public void setDeviceActive(boolean bActive)
		{
			if(bActive)
			{
				ftDevice.purge((byte) 2);
				ftDevice.restartInTask();
				
			}
			else
			{
				ftDevice.stopInTask();
			}
		}
	}
}
