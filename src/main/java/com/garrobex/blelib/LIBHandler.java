/*
 * Bridges an app and a bound BLEService: public calls are checked and turned into Message objects
 * that reach the service through its binder, and the service's replies come back through a
 * registered handler interface, are posted to the main looper and fanned out to client callbacks.
 * Replies stamped with another client ID are dropped, and that ID is regenerated each time the
 * service connects. A list of connected devices, updated from connection-state replies, gates most
 * calls, which answer with small integer codes such as 1 for a null or wrongly sized address and 4
 * for a device not in the list. For TruConnect devices a timed state machine spread over
 * getTruBleName, ProcData and ParseResBle switches the device to remote command mode, reads its
 * name and switches it back to stream mode. Scan events from BLEDevicesScanner go to scanner
 * callbacks through a second, separate dispatcher.
 */
package com.garrobex.blelib;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.garrobex.blelib.truconnect.TruCommands;
import com.garrobex.blelib.truconnect.TruconnectParser;
import com.garrobex.loggerlib.Logger;
import com.garrobex.serialdevicemanager.utilssio.SearchableList;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

/**
 * Implements the four client-facing interfaces in one object; BLEDevicesScanner is built with this
 * instance as its iBLEScanner, so scan events return through the onS* methods near the end.
 */
public class LIBHandler implements LIBHandlerAPI, LIBHandlerAPIscanner, LIBHandlerAPItruconnect, iBLEScanner{
	/**
	 * Logging levels kept in iLogMode; the extra per-callback logging below is switched on by
	 * LOG_MORE as read from BLEService.iLogMode.
	 */
	public static final int LOG_OFF = 0;
	public static final int LOG_ON = 1;
	public static final int LOG_MORE = 2;

	private static final String TAG = BLEService.class.getSimpleName();
	/**
	 * Entries are added when the service reports state 3 and removed on states 0, 1 and 4, on GATT
	 * errors and by ClearAllConnections; most public calls look addresses up here, so a device
	 * missing from this list answers 4.
	 */
	ArrayList<BLEDevice> ListConnectedDevice;// Devices connected at the moment
	/**
	 * Each of the two callback lists holds at most one entry, because the only code that adds to
	 * them clears them first.
	 */
	ArrayList<LIBCallbacks> LIBCallbacksList;
	ArrayList<LIBCallbacksScanner> LIBCallbacksScannerList;
	BLEService mBleServiceBinder;
	/**
	 * Static, so setLoggingMode changes it for every instance.
	 */
	public static int iLogMode = LOG_ON;
	/**
	 * Static and shared by every instance; each constructor and each setLogger call replaces it,
	 * and the service receives whichever logger it holds when the connection comes up.
	 */
	public static Logger gLogger;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Set when the service connects and cleared on every disconnect path; while false,
	 * SendMessToBLEservice sends nothing.
	 */
	boolean mIsBound;
	/**
	 * Filled by setGenuine, one LoggerRestrict per address, looked up with get(address).
	 */
	public SearchableList<LoggerRestrict> listLoggerRestrict;

	/**
	 * Service replies are posted here, so device list updates and client callbacks triggered by
	 * the service run on the main thread.
	 */
	private final Handler mainLoopHandler = new Handler(Looper.getMainLooper());


	/**
	 * Command codes understood by SendCallbackCmdToClient for the scanner callbacks.
	 */
	public final int CMD_FOUD_BLE_DEVICE = 1;
	public final int CMD_SCAN_FINISHED = 2;
	public final int CMD_ERROR_SCANNER = 3;
	public final int CMD_FOUD_BLE_DEVICE_RAW = 4;
	Context mContext;

	/**
	 * Names returned by getStatusBLENAME, indexed by the state value; indices outside 0 to 7 get
	 * "INVALID_STATE".
	 */
	public static final String [] strBLENAME = {"BLENAME_FAILED",
												"BLENAME_START",
												"BLENAME_READ_NAME",
												"BLENAME_SEND_CMD",
												"BLENAME_RECEIVED",
												"BLENAME_SEND_STREAM",
												"BLENAME_FINISHED",
												"BLENAME_BAD_RESULT"
	};

	/**
	 * Steps of the TruConnect name request: ParseResBle stores (current + 1) % 6, so the stored
	 * status runs 0, 1, 2, 3, 4, 5 and wraps back to 0 after the stream step; FINISHED and
	 * BAD_RESULT are only passed to onTruBleName and never stored.
	 */
	public static final int BLENAME_FAILED   = 0;
	public static final int BLENAME_START    = 1;
	public static final int BLENAME_READ_NAME = 3;
	public static final int BLENAME_SEND_CMD = 2;
	public static final int BLENAME_RECEIVED = 4;
	public static final int BLENAME_SEND_STREAM = 5;
	public static final int BLENAME_FINISHED = 6;
	public static final int BLENAME_BAD_RESULT = 7;
	public static final int BLENAME_RETRY = 8;
	/**
	 * Replaced with the current time in milliseconds on each service connection and handed to the
	 * service; BleCmdProcData ignores replies carrying any other value.
	 */
	long CurrentID = 1;	// Client ID for use with BLEService
	/**
	 * Built with the no-argument Handler constructor, so it uses the looper of the thread running
	 * the constructor, which must have one; it runs the rWaitingBleName timeout.
	 */
	private final Handler mHandlerBleName;

	BLEDevicesScanner mDeviceScanner;
	BLEDeviceList mScanList;
	Calendar Cal;

	/**
	 *  Connection to BLE service
	 */
	private ServiceConnection mConnection;

	LIBCallbacks callbacksfn;
	LIBCallbacksScanner callbacks_scannerfn;
	/**
	 * Only builds state; nothing talks to the service until init stores a context and binds.
	 */
	public LIBHandler(BLEDeviceList devList){
		mConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				gLogger.putt("LIBHandler:onServiceConnected !!!!\n");
				mIsBound = true;
				mBleServiceBinder = ((BLEService.BLEBinder) service).getService();
				if(mBleServiceBinder != null){
					// A fresh ID per connection lets replies addressed to an earlier binding be
					// told apart from current ones.
					Cal = Calendar.getInstance();
					CurrentID = Cal.getTimeInMillis();
					gLogger.putt("LIBHandler:Set client ID: %d\n", CurrentID);
					mBleServiceBinder.SetDeviceHandlerInterface(mBleInterface, CurrentID);
					mBleServiceBinder.setLogger(gLogger);
					gLogger.putt("LIBHandler. onBleServiceConnected\n");
				}
				else
					gLogger.putt("LIBHandler. BleServiceBinder == null !!!\n");
				// Clients hear onBLEServiceConnected first; registration (message 1) is sent
				// afterwards, and when the service reports message 1 back, clients get
				// RegistredInService.
				SendCallbackScannerCmdToClient(2, null, null, null);
				// register this client in the service
				Message msg = Message.obtain(null, 1);
				SendMessToBLEservice(msg);
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
				mIsBound = false;
				gLogger.putt("LIBHandler:onServiceDisconnected\n");
				// mIsBound is already false here, so the disconnect messages sent inside do not go
				// out, but clients are still told about every tracked device.
				ServiceDisconnected();
			}
		};

		// The logger is created before the first putt; the connection callbacks above only use
		// gLogger later, once the service binds.
		gLogger = new Logger();
		gLogger.putt("LIBHandler:constructor\n");
		Log.d(TAG, "LIBHandler:constructor");
		mScanList = devList;
		ListConnectedDevice = new ArrayList<BLEDevice>();
		LIBCallbacksList = new ArrayList<LIBCallbacks>();
		LIBCallbacksScannerList = new ArrayList<>();
		listLoggerRestrict = new SearchableList<>();
		mHandlerBleName = new Handler();
	}

	/**
	 * Queues a disconnect without disabling TX notification for every tracked device and reports
	 * onConnectionStatus with status 0, then empties the list; the messages go out only while
	 * mIsBound is true, the client reports in any case.
	 */
	private void ClearAllConnections(){
		for(BLEDevice device : ListConnectedDevice){
			disconnect(device.getAddress(), false);
			SendCallbackScannerCmdToClient(4, device.getAddress(), device.getName(), 0);
		}
		ListConnectedDevice.clear();
	}

	/**
	 * Forgets the binding and the device list without contacting the service or notifying clients.
	 */
	private void FreeBleResourse(){
		gLogger.putt("LIBHandler:FreeBleResourse\n");
		mIsBound = false;
		ListConnectedDevice.clear();
	}

	/**
	 * Messages from BLEService; they are processed on the main looper.
	 */
	BleServiceCmdHandlerInterface mBleInterface = new BleServiceCmdHandlerInterface() {
		// Reads all bundle fields on the caller's thread, checks the client ID, then posts the
		// switch on msg.what to the main looper; msg is recycled at the end of the posted block,
		// so nothing may use it after that.
		@Override
		public void BleCmdProcData(Message msg) {
			gLogger.putt("LIBHandler:BleCmdProcData. Msg=%d\n", msg.what);

			Bundle dataBundle = msg.getData();
			String addr = dataBundle.getString("address");
			int status = dataBundle.getInt("status");
			String info = dataBundle.getString("info");
			byte [] byteData = dataBundle.getByteArray("data");
			// A missing ID reads as 0, which matches neither the initial 1 nor a time-based ID, so
			// such replies are dropped.
			long clientID = dataBundle.getLong("id", 0);
			if(clientID != CurrentID){
				gLogger.putt("LIBHandler:Wrong ID: our id=%d, recieved id=%d\n", CurrentID, clientID);
				return;
			}
			mainLoopHandler.post(() -> {
				switch (msg.what){
					case 1:	// MSG_REGISTER_CLIENT
						gLogger.putt("LIBHandler:MSG_REGISTER_CLIENT\n");
						SendCallbackScannerCmdToClient(1, null, null, null);
						break;
					case 2:	// MSG_UNREGISTER_CLIENT
						gLogger.putt("LIBHandler:MSG_UNREGISTER_CLIENT\n");
						break;
					case 115:	// MSG_NOTIFICATION_OF_CONNECT
						if(dataBundle != null){
							int cound = dataBundle.getInt("cound_device", 0);
							gLogger.putt("LIBHandler:MSG_NOTIFICATION_OF_CONNECT. status=%d cound_device=%d\n", status, cound);
							// The cast assumes the Serializable stored under "devices" is an
							// ArrayList of BLEDevice.
							ArrayList<BLEDevice> ltDevice = (ArrayList<BLEDevice>) dataBundle.getSerializable("devices");
							SendCallbackScannerCmdToClient(9, addr, status, ltDevice);
						}
						break;
					case 114:	// MSG_ACTION_STATE
						gLogger.putt("LIBHandler:MSG_ACTION_STATE Status:%d\n", status);
						// With no LIBCallbacks registered the state change is ignored entirely,
						// including the device list update.
						if(LIBCallbacksList.size() > 0){
							BLEDevice bleDevice = getBleDevice(addr);
							boolean bRSel = true;
							switch (status) {
								// State 3 adds a new BLEDevice named by the info string and stores
								// the status on it.
								case 3:	// device connected
									BLEDevice devB = new BLEDevice(addr, info);
									ListConnectedDevice.add(devB);
									devB.setConnectionStatus(status);
									break;
								case 0:
								case 1:
									RemoveDeviceFromList(addr);
									break;
								case 4:	// connection lost
									// A lost connection for an address not in the list is logged
									// but not reported; every other state, including ones not
									// listed here, goes to onConnectionStatus.
									if(bleDevice == null){
										bRSel = false;
										gLogger.putt("--- LIBHandler:STATE_CONNECTION_LOST when device not connected\n");
									}
									RemoveDeviceFromList(addr);
									break;
							}
							if(bRSel)
								SendCallbackScannerCmdToClient(4, addr, info, status);
						}
						break;
					case 103:	// MSG_ACTION_GATT_ERROR
						gLogger.putt("LIBHandler:MSG_ACTION_GATT_ERROR: %d\n", status);
						RemoveDeviceFromList(addr);
						// GATT errors reach onError with code 8 and the info text; connection
						// errors and empty characteristic lists below use code 9.
						SendCallbackScannerCmdToClient(0, addr, 8, info);
						break;
					case 106:	// STATE_SERVICES_DISCOVERED
						gLogger.putt("LIBHandler:STATE_SERVICES_DISCOVERED\n");
						break;
					case 109:	// MSG_ACTION_GATT_CHARACTERISTIC_WRITE
						gLogger.putt("LIBHandler:MSG_ACTION_GATT_CHARACTERISTIC_WRITE\n");
						// No onDataWrite is sent while isReadingBLEname holds for the address,
						// that is while its TruConnect status is 1, 2 or 3.
						if(!isReadingBLEname(addr))
							SendCallbackScannerCmdToClient(7, addr, info, null);
						break;
					case 110:	// MSG_ACTION_DATA_DESCRIPTION_WRITE
						gLogger.putt("LIBHandler:MSG_ACTION_DATA_DESCRIPTION_WRITE\n");
						break;
					case 107:	// MSG_ACTION_DATA_AVAILABLE_READ
						gLogger.putt("LIBHandler:MSG_ACTION_DATA_AVAILABLE_READ\n");
						// Read results and notifications both go through ProcData, which either
						// feeds the name request or forwards the bytes to onDataRead.
						ProcData(addr, info, byteData);
						break;
					case 108:	// MSG_ACTION_DATA_AVAILABLE
						ProcData(addr, info, byteData);
						break;
					case 11:	// MSG_STOP_SERVICE
						gLogger.putt("LIBHandler:MSG_STOP_SERVICE\n");
						// Handled like an unexpected disconnect: connections are cleared and
						// clients get onBLEServiceDisConnected.
						ServiceDisconnected();
						mIsBound = false;
						break;
					case 112:	// MSG_CONNECTION_ERROR
						gLogger.putt("LIBHandler:MSG_CONNECTION_ERROR\n");
						SendCallbackScannerCmdToClient(0, addr, 9, info);
						break;
					case 111:	// MSG_ON_READ_CHARACTERISTICS
						gLogger.putt("LIBHandler:MSG_ON_READ_CHARACTERISTICS\n");
						if(dataBundle != null){
							ArrayList<ServiceCharacteristic> liString = (ArrayList<ServiceCharacteristic>)dataBundle.getSerializable("CharacteristicsList");
							if(liString == null || liString.size() == 0){
								gLogger.putt("LIBHandler:Couldn't read characteristics\n");
								// A missing or empty characteristic list counts as a failed
								// connection: clients get error 9 and the device is disconnected.
								SendCallbackScannerCmdToClient(0, addr, 9, "Couldn't read characteristics");
								disconnect(addr, false);
							}
							else{
								// The list is cached on the tracked device, if there is one,
								// before clients receive it through onCharacteristics.
								BLEDevice bleDevice = getBleDevice(addr);
								if(bleDevice != null)
									bleDevice.setServiceCharacteristic(liString);
								SendCallbackScannerCmdToClient(5, addr, liString, null);
							}
						}
						break;
					case 113:	// MSG_RESULT_OF_COMMAND
						String addrRes = dataBundle.getString("address");
						// cmd_type must be a valid ordinal of BLEcmdType; any other value throws
						// ArrayIndexOutOfBoundsException inside the posted block.
						BLEcmdType cmdType = BLEcmdType.values()[dataBundle.getInt("cmd_type")];
						int cmdStatus = dataBundle.getInt("status");
						String err_msg = dataBundle.getString("error_message");
						String service = dataBundle.getString("service");
						String characteristic = dataBundle.getString("characteristic");
						String data_str = dataBundle.getString("data_str");
						dataBundle.getBoolean("data_bool");
						byte [] dataBuf = dataBundle.getByteArray("data_bytes");
						// ByteBuffer.wrap does not copy, so the BLECommand shares the bundle's
						// byte array.
						ByteBuffer byteDataLocal = null;
						if(dataBuf != null)
							byteDataLocal = ByteBuffer.wrap(dataBuf);
						BLECommand command = new BLECommand(addrRes, cmdType, service, characteristic, data_str);
						command.setErrorMessage(err_msg);
						command.setStatus(cmdStatus);
						command.setBinaryData(byteDataLocal);
						gLogger.putt("LIBHandler:MSG_RESULT_OF_COMMAND:\n[%s] type:%d status:%d\n", addrRes, cmdType.ordinal(), cmdStatus);
						// The status passed to onResultOfCommand comes from the same "status" key
						// as cmdStatus.
						SendCallbackScannerCmdToClient(10, addr, status, command);
						break;
				}
				// Runs after the switch because msg.what is read inside the posted block; once
				// recycled the message goes back to the pool.
				msg.recycle();
			});
		}
	};
	/**
	 * Shared by onServiceDisconnected, service stop and unbinding; a repeat call with an empty
	 * list only repeats onBLEServiceDisConnected.
	 */
	void ServiceDisconnected(){
		gLogger.putt("LIBHandler:onServiceDisconnected !!!!\n");
		mIsBound = false;
		ClearAllConnections();
		SendCallbackScannerCmdToClient(3, null, null, null);
	}
	/**
	 * data_str carries the characteristic UUID. Data for an untracked address is logged and
	 * dropped; for a TruConnect device with a nonzero status it drives the name request, otherwise
	 * it goes to onDataRead.
	 */
	void ProcData(String addr, String data_str, byte [] data){
		BLEDevice bleDev = getBleDevice(addr);
		if(bleDev == null){
			int len = 0;
			if(data != null)
				len = data.length;
			gLogger.putt( "LIBHandler:ProcData. bleDev == null (addr: %s, Len = %d,  Charact: %s)\n", addr, len, data_str);
		}
		else{
			int TruStatus = bleDev.getTruStatus();
			if(bleDev.isTruConnectDevice() && TruStatus > 0){
				// TruConnect mode characteristic
				if("20b9794f-da1a-4d14-8014-a0fb9cefb2f7".equals(data_str) && data != null && data.length > 0){
					// Any nonempty value on the mode characteristic updates the cached mode before
					// the state checks below, so TruMode already reflects this notification.
					bleDev.setTruMode(data[0]);
				}

				int TruMode = bleDev.getTruMode();
				gLogger.putt("LIBHandler:ProcData[%s] TruStatus=%d TruMode=%d\n", addr, TruStatus, TruMode);

				// While the status is 1 to 5 the mode and data characteristics feed the name
				// request, and data from any other characteristic is not forwarded to onDataRead.
				if(TruStatus >= BLENAME_START && TruStatus <= BLENAME_SEND_STREAM){
					if("20b9794f-da1a-4d14-8014-a0fb9cefb2f7".equals(data_str)){
						if(data != null && data.length > 0){
							switch(data[0]){
								case 1:	// stream mode
									gLogger.putt("LIBHandler:ProcData.Received STREAM_MODE\n");
									// Mode 1 after step 5 ends the request: ParseResBle reports
									// FINISHED, cancels the timeout and the stored status wraps
									// from 5 to 0.
									if(TruStatus == BLENAME_SEND_STREAM){
										ParseResBle(addr, bleDev, TruStatus, 0, null);
										bleDev.truParcer.m_strTotalBuffer = "";
									}
									else if(TruStatus == BLENAME_START){
										gLogger.putt("LIBHandler:ProcData.Received STREAM_MODE. But we tried to set REMOTE_COMMAND_MODE!!!!\n");
										BleNameFailed(bleDev);
									}
									break;
								case 3:	// remote command mode
									gLogger.putt("LIBHandler:ProcData.Received REMOTE_COMMAND_MODE\n");
									// Mode 3 confirmed at step 1: the response header is enabled
									// and the status moves to 2 if that write is accepted.
									if(TruStatus == BLENAME_START){
										ParseResBle(addr, bleDev, TruStatus, setResponseHeader(addr, true), null);
									}
									break;
							}
						}
					}
					else if("cacc07ff-ffff-4c48-8fae-a9ef71b75e26".equals(data_str)){
						// Decoded with the platform default charset and appended to the parser
						// buffer, because a response can span several notifications; parseResponse
						// returns null until the buffer holds a full response.
						String strReceived = new String(data);
						gLogger.putt( "LIBHandler:ProcData. Received string: %s\n", strReceived);
						if(TruMode == 3){
							bleDev.truParcer.m_strTotalBuffer += strReceived;
							String [] res = bleDev.truParcer.parseResponse(TruStatus, bleDev.truParcer.m_strTotalBuffer);
							if(res != null){
								// Cleared once a response is parsed, so the next step's answer
								// starts from an empty buffer.
								bleDev.truParcer.m_strTotalBuffer = "";
								switch (TruStatus){
									case BLENAME_SEND_CMD:
										// The timeout is restarted when the command answer
										// arrives. Later steps rely on the same 6500 ms timer, and
										// BLENAME_FINISHED or BleNameFailed cancel it.
										mHandlerBleName.removeCallbacks(rWaitingBleName);
										mHandlerBleName.postDelayed(rWaitingBleName, 6500);
										ParseResBle(addr, bleDev, TruStatus, setEcho(addr, true), res);
										break;
									// Step 3: the name query is written to the command
									// characteristic and the status moves to 4, where its answer
									// is awaited.
									case BLENAME_READ_NAME:
										ParseResBle(addr, bleDev, TruStatus, writeData(addr, "1cce1ea8-bd34-4813-a00a-c76e028fadcb", "get us v\r\n"), res);
										break;
									// Step 4: res[0] is the name and res[1] the result code; a
									// code equal to CODE_STRING[0] stores the name and reports
									// RECEIVED, any other reports BAD_RESULT with that code.
									// Either way stream mode 1 is written and the status moves to
									// 5.
									case BLENAME_RECEIVED:
										if(res[1].equals(TruconnectParser.CODE_STRING[0])){
											bleDev.setTruName(res[0]);
											SendCallbackScannerCmdToClient(8, addr, BLENAME_RECEIVED, res[0]);
										}
										else{
											SendCallbackScannerCmdToClient(8, addr, BLENAME_BAD_RESULT, res[1]);
										}
										ParseResBle(addr, bleDev, TruStatus, writeMode(addr, 1), res);
										break;
								}
							}
						}
						else if(TruMode == 0){
							// A cached mode of 0 fails the request; a mode other than 0 or 3
							// leaves the data unused.
							gLogger.putt( "LIBHandler:ProcData.MODE still = 0\n");
							BleNameFailed(bleDev);
						}
					}
				}
				else{
					gLogger.putt( "LIBHandler:ProcData[%s] --------\n", addr);
					SendCallbackScannerCmdToClient(6, addr, data_str, data);
				}
			}
			else{
				// Non-TruConnect devices, and TruConnect devices with status 0, get the raw bytes
				// through onDataRead.
				SendCallbackScannerCmdToClient(6, addr, data_str, data);
			}
		}
	}

	/**
	 * True only for a tracked TruConnect device whose status is 1, 2 or 3.
	 */
	boolean isReadingBLEname(String addr){
		BLEDevice bleDev = getBleDevice(addr);
		if(bleDev == null)
			return false;
		else if(bleDev.isTruConnectDevice() ){
			int TruStatus = bleDev.getTruStatus();
			if(TruStatus >= BLENAME_START && TruStatus <= BLENAME_READ_NAME){
				gLogger.putt("LIBHandler:isReadingBLEname [%s]: TRUE\n", addr);
				return true;
			}
		}
		gLogger.putt("LIBHandler:isReadingBLEname [%s]: FALSE\n", addr);
		return false;
	}
	/**
	 * Returns 1 for a bad address, 4 when untracked, 11 for a non-TruConnect device, otherwise the
	 * writeData code for the header command sent to the command characteristic.
	 */
	@Override
	public int setResponseHeader(String addr, boolean bOnOf){
		if(addr == null || addr.length() != 17)
			return 1;
		else if(!isDeviceConnected(addr))
			return 4;
		else if(!isTruConnectDevice(addr))
			return 11;
		else {
			gLogger.putt("LIBHandler:setResponseHeader[%s] = %B\n", addr, bOnOf);
			return writeData(addr, "1cce1ea8-bd34-4813-a00a-c76e028fadcb", TruCommands.ResponseHeaderStr(bOnOf));
		}
	}
	/**
	 * Same checks as setResponseHeader except the TruConnect test, then writes the echo command
	 * string.
	 */
	@Override
	public int setEcho(String addr, boolean bOnOf){
		if(addr == null || addr.length() != 17)
			return 1;
		else if(!isDeviceConnected(addr))
			return 4;
		else {
			gLogger.putt("LIBHandler:setEcho[%s] = %B\n", addr, bOnOf);
			return writeData(addr, "1cce1ea8-bd34-4813-a00a-c76e028fadcb", TruCommands.EchoStr(bOnOf));
		}
	}

	/**
	 * Like setEcho, but sends the prompt command string.
	 */
	@Override
	public int setPrompt(String addr, boolean bOnOf){
		if(addr == null || addr.length() != 17)
			return 1;
		else if(!isDeviceConnected(addr))
			return 4;
		else {
			gLogger.putt("LIBHandler:setPrompt[%s] = %B\n", addr, bOnOf);
			return writeData(addr, "1cce1ea8-bd34-4813-a00a-c76e028fadcb", TruCommands.PromptStr(bOnOf));
		}
	}
	/**
	 * Stores status 0, reports FAILED and then FINISHED to onTruBleName and cancels the timeout; a
	 * null device does nothing.
	 */
	void BleNameFailed(BLEDevice bleDev){
		if(bleDev != null){
			String addr = bleDev.getAddress();
			gLogger.putt("LIBHandler:BleNameFailed [%s] \n", addr);
			bleDev.setTruStatus(BLENAME_FAILED);
			SendCallbackScannerCmdToClient(8, addr, BLENAME_FAILED, null);
			mHandlerBleName.removeCallbacks(rWaitingBleName);
			SendCallbackScannerCmdToClient(8, addr, BLENAME_FINISHED, null);
		}
	}

	/**
	 * Advances the name request after a step's write: iCurCmd is the step just done and res the
	 * code of the write it issued. With res 0 it reports the next step and stores (iCurCmd + 1) %
	 * 6; for example iCurCmd 4 reports SEND_STREAM and stores 5. Any nonzero res fails the request
	 * through BleNameFailed.
	 */
	void ParseResBle(String addr, BLEDevice bleDev, int iCurCmd, int res, String[] strParsed){
		gLogger.putt("LIBHandler:ParseResBle[%s] CurCmd=%d retValue=%d\n", addr, iCurCmd, res);
		if(res == 0){
			switch (iCurCmd){
				case BLENAME_FAILED:
					SendCallbackScannerCmdToClient(8, addr, BLENAME_SEND_CMD, null);
					break;
				case BLENAME_START:
					SendCallbackScannerCmdToClient(8, addr, BLENAME_READ_NAME, null);
					break;
				case BLENAME_SEND_CMD:
				case BLENAME_READ_NAME:
					// strParsed is read only for steps 2 and 3, which ProcData calls with a parsed
					// response; getTruBleName passes null only with steps 0 and 1.
					if(!strParsed[1].equals(TruconnectParser.CODE_STRING[0])){
						SendCallbackScannerCmdToClient(8, addr, BLENAME_BAD_RESULT, strParsed[1]);
					}
					break;
				case BLENAME_RECEIVED:
					SendCallbackScannerCmdToClient(8, addr, BLENAME_SEND_STREAM, null);
					break;
				case BLENAME_SEND_STREAM:
					SendCallbackScannerCmdToClient(8, addr, BLENAME_FINISHED, null);
					mHandlerBleName.removeCallbacks(rWaitingBleName);
					break;
			}
			bleDev.setTruStatus((iCurCmd + 1)%6);
		}
		else{
			BleNameFailed(bleDev);
		}
		gLogger.putt("LIBHandler:end__ParseResBle[%s] CurCmd=%d retValue=%d\n", addr, iCurCmd, res);
	}

	/**
	 * Clears first, so the new callback replaces any earlier one.
	 */
	@Override
	public void SetCallbacks(LIBCallbacks fn){
		gLogger.putt("LIBHandler:SetCallbacks1. Clients:%d \n", LIBCallbacksList.size());
		LIBCallbacksList.clear();
		LIBCallbacksList.add(fn);
		gLogger.putt("LIBHandler:SetCallbacks2. Clients:%d \n", LIBCallbacksList.size());
	}
	/**
	 * Replaces any earlier scanner callback the same way.
	 */
	@Override
	public void SetCallbacksScanner(LIBCallbacksScanner fn){
		gLogger.putt("LIBHandler:SetCallbacksScanner1. Clients:%d \n", LIBCallbacksScannerList.size());
		LIBCallbacksScannerList.clear();
		LIBCallbacksScannerList.add(fn);
		gLogger.putt("LIBHandler:SetCallbacksScanner2. Clients:%d \n", LIBCallbacksScannerList.size());
	}


	/**
	 * Removing a callback that is not registered leaves the list unchanged.
	 */
	@Override
	public void UnregisterCallbacks(LIBCallbacks fn){
		LIBCallbacksList.remove(fn);
		if(BLEService.iLogMode == LOG_MORE){
			gLogger.putt("LIBHandler:SendCallbackScannerCmdToClient. Clients:%d\n", LIBCallbacksList.size());
		}
	}
	@Override
	public void UnregisterCallbacksScanner(LIBCallbacksScanner fn){
		LIBCallbacksScannerList.remove(fn);
	}



	/**
	 * Delivers scan events to the LIBCallbacksScanner list; mess1 and mess2 are cast per command,
	 * so callers must pass the matching types.
	 */
	private void SendCallbackCmdToClient(int cmd, Object mess1, Object mess2){
		Iterator<LIBCallbacksScanner> itr = LIBCallbacksScannerList.iterator();
		LIBCallbacksScanner local_iface;
		while(itr.hasNext()){
			local_iface = itr.next();
			switch (cmd){
				case CMD_FOUD_BLE_DEVICE:
					// mess2 is unboxed to int, so it must be a non-null Integer.
					local_iface.onFoundBLEDevice((BluetoothDevice) mess1, (int)mess2, mScanList);
					break;
				case CMD_SCAN_FINISHED:
					local_iface.onScanFinished();
					break;
				case CMD_ERROR_SCANNER:
					// Only the text reaches onErrorScanner; the error code in mess1 is not passed
					// on.
					local_iface.onErrorScanner((String)mess2);
					break;
				case CMD_FOUD_BLE_DEVICE_RAW:
					local_iface.onFoundBLEDevice((ScanResult) mess1, mScanList);
					break;
				default:
					break;
			}
		}
	}
	/**
	 * Delivers service events to the LIBCallbacks list by numeric command; each case casts mess1
	 * and mess2, for example command 4 expects a String and an Integer and command 8 an Integer
	 * state and a String, and a wrong type throws ClassCastException during dispatch.
	 */
	private void SendCallbackScannerCmdToClient(int cmd, String addr, Object mess1, Object mess2){
		if(BLEService.iLogMode == LOG_MORE){
			gLogger.putt("LIBHandler:SendCallbackScannerCmdToClient. Clients:%d [%s] CMD:%d\n", LIBCallbacksList.size(), addr, cmd);
		}
		Iterator<LIBCallbacks> itr = LIBCallbacksList.iterator();
		LIBCallbacks local_iface;
		while(itr.hasNext()){
			local_iface = itr.next();
			switch (cmd){
				case 0:
					local_iface.onError(addr, (Integer)mess1, (String)mess2);
					break;
				case 1:
					local_iface.RegistredInService();
					break;
				case 2:
					local_iface.onBLEServiceConnected();
					break;
				case 3:
					local_iface.onBLEServiceDisConnected();
					break;
				case 4:
					local_iface.onConnectionStatus(addr, (String)mess1, (Integer)mess2);
					break;
				case 5:
					local_iface.onCharacteristics(addr, (ArrayList<ServiceCharacteristic>) mess1);
					break;
				case 6:
					local_iface.onDataRead(addr, (String) mess1, (byte[]) mess2);
					break;
				case 7:
					local_iface.onDataWrite(addr, (String) mess1);
					break;
				case 8:
					local_iface.onTruBleName(addr, (Integer) mess1, (String) mess2);
					break;
				case 9:
					local_iface.onNotification(addr, (Integer)mess1, (ArrayList<BLEDevice>)mess2);
					break;
				case 10:
					local_iface.onResultOfCommand(addr, (Integer)mess1, (BLECommand)mess2);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Removes the first entry whose address contains addr; leaving the loop right after remove
	 * keeps the for-each iterator from throwing ConcurrentModificationException.
	 */
	private void RemoveDeviceFromList(String addr){
		for(BLEDevice device : ListConnectedDevice){
			if(device.getAddress().contains(addr)){
				ListConnectedDevice.remove(device);
				break;
			}
		}
	}

	/**
	 * Exact address match against the connected list, logged on every call.
	 */
	private boolean isDeviceConnected(String addr){
		boolean res = false;
		for(BLEDevice device : ListConnectedDevice){
			if(device.getAddress().equals(addr)){
				res = true;
				break;
			}
		}
		gLogger.putt("isDeviceConnected[%s]: %B\n", addr, res);
		return res;
	}

	/**
	 * False for a null or wrongly sized address, or when no tracked entry with exactly that
	 * address is a TruConnect device.
	 */
	private boolean isTruConnectDevice(String addr){
		if(addr != null && addr.length() == 17){
			for(BLEDevice device : ListConnectedDevice){
				if(device.getAddress().equals(addr) && device.isTruConnectDevice())
					return true;
			}
		}
		return false;
	}

	/**
	 * Returns the first tracked entry with exactly this address, or null.
	 */
	BLEDevice getBleDevice(String addr){
		for(BLEDevice device : ListConnectedDevice){
			if(device.getAddress().equals(addr))
				return device;
		}
		return null;
	}

	/**
	 * Tears down the binding if there is one, then asks the system to stop the service in every
	 * case; exceptions from unbinding and stopping are logged, not thrown.
	 */
	private void unbindGattService(){
		gLogger.putt("LIBHandler:Unbind&StopGattService. mIsBound:%B\n", mIsBound);
		Intent intent = new Intent(mContext, BLEService.class);
		if(mIsBound){
			// Connected devices are disconnected and the list is emptied before unregistering
			// (what 2), and clients are then told of the disconnect. The message must go before
			// unbinding, because SendMessToBLEservice needs a live binder.
			ClearAllConnections();
			SendMessToBLEservice(Message.obtain(null, 2));
			mIsBound = false;
			ServiceDisconnected();

			try{
				// Unbinding is skipped when no binder was ever received.
				if(mBleServiceBinder != null) {
					mBleServiceBinder.releaseResource();
					mContext.unbindService(mConnection);
				}
			}
			catch (Exception e){
				gLogger.putt("unbindService exception: %s\n", e.getMessage());
			}
		}
		try{
			mContext.stopService(intent);
		}
		catch (Exception e){
			gLogger.putt("unbindGattService.stopService exception: %s\n", e.getMessage());
		}
	}
	/**
	 * Both callback lists are cleared after unbinding, so a later init needs SetCallbacks and
	 * SetCallbacksScanner again before any events reach the client.
	 */
	@Override
	public void deinit(){
		gLogger.putt("LIBHandler:deinit\n");
		unbindGattService();
		LIBCallbacksList.clear();
		LIBCallbacksScannerList.clear();
	}

	/**
	 * Bounds-checked lookup; any value below 0 or at least the array length, such as BLENAME_RETRY
	 * (8), gives "INVALID_STATE".
	 */
	public static String getStatusBLENAME(int blenameState){
		if(blenameState >= 0 && blenameState < strBLENAME.length)
			return strBLENAME[blenameState];
		return "INVALID_STATE";
	}

	@Override
	public void setLoggingMode(int loggingMode){
		iLogMode = loggingMode;
	}

	/**
	 * Sends message 12 with the address and flag; unlike connect, the address is not checked here.
	 */
	@Override
	public void setAutoConnect(String address, boolean reconnect){
		gLogger.putt("LIBHandler:setAutoConnect [%s] reconnect=%B\n", address, reconnect);
		Message msg = Message.obtain(null, 12);
		Bundle bundle = new Bundle();
		bundle.putString("DeviceAddress", address);
		bundle.putBoolean("autoReconnect", reconnect);
		msg.setData(bundle);
		SendMessToBLEservice(msg);
	}
	/**
	 * The service only receives this logger at the next service connection.
	 */
	@Override
	public void setLogger(Logger logger){
		gLogger = logger;
		gLogger.putt("\nblelib-infos:\nblelib ver: %s\n\n", "4.68" );
		gLogger.putt("LIBHandler:Logging: %B (%s)\n", true, gLogger.getFilename());
	}
	/**
	 * Compares the class name with every entry ActivityManager.getRunningServices reports.
	 */
	private boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Use this method to send a message to a service
	 * @param msg Message to be sent to a service
	 */
	private void SendMessToBLEservice(Message msg){
		// The binder is called directly in-process; while unbound the message is dropped and
		// nothing is reported to the caller.
		if(mIsBound){
			mBleServiceBinder.IncomingProc(msg);
		}
	}
	/**
	 * When checkIsMyServiceRunning returns true, an unbound running service has just been stopped
	 * and binding is retried after 250 ms, and this method returns true before the bind result is
	 * known; otherwise it binds at once and returns that result.
	 */
	public boolean bindGattService(){
		gLogger.putt("LIBHandler:bindgattService(). mIsBound=%b\n", mIsBound);
		boolean bServiceRunning = checkIsMyServiceRunning();
		boolean bRet =  true;
		if(bServiceRunning){
			Handler bleServiceHandler = new Handler();
			bleServiceHandler.postDelayed(() -> {
				boolean bRet1 = connectToService();
				gLogger.putt("LIBHandler:bindgattService().postDelayed 250mc. bRet=%b\n", bRet1);
			}, 250);
		}
		else{
			bRet = connectToService();
		}
		gLogger.putt("LIBHandler:bindgattService(). bRet=%b\n", bRet);
		return bRet;
	}
	/**
	 * Returns true only when the service was running unbound and stopService was called; if this
	 * object was bound it unbinds and returns false. Both cases end with FreeBleResourse resetting
	 * the binding flag and device list.
	 */
	boolean checkIsMyServiceRunning() {
		boolean bBLEServiceRunning = false;
		boolean bRet = false;
		bBLEServiceRunning = isMyServiceRunning(mContext, BLEService.class);
		gLogger.putt("++++++++++++++++++ LIBHandler:checkIsMyServiceRunning.bBLEServiceRunning = %B +++++++++++++++++++\n", bBLEServiceRunning);


		if(bBLEServiceRunning || mIsBound){
			if(mIsBound){
				unbindGattService();
				bRet = false;
			}
			else if(bBLEServiceRunning){
				Intent intent = new Intent(mContext, BLEService.class);
				boolean bStopped = mContext.stopService(intent);
				gLogger.putt("LIBHandler:FreeBleResourse.stopService bRet=%b\n", bStopped);
				bRet = true;
			}
			FreeBleResourse();
		}
		return bRet;
	}
	/**
	 * BIND_AUTO_CREATE creates the service if needed, and startService also starts it, so
	 * unbinding alone does not destroy it; only the bind result is returned.
	 */
	boolean connectToService(){
		boolean bRet = false;
		Intent intent = new Intent(mContext, BLEService.class);
		try{
			bRet = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		}
		catch (SecurityException e){
			bRet = false;
			gLogger.putt("LIBHandler:bindgattService. SecurityException: %s\n", e.getMessage());
		}
		try{
			mContext.startService(intent);
		}
		catch (Exception e){
			gLogger.putt("LIBHandler:startService. Exception: %s\n", e.getMessage());
		}

		return bRet;
	}
	/**
	 * Updates the flag on the existing entry for the address or builds a new one, and passes it to
	 * add in both cases.
	 */
	@Override
	public void setGenuine(String address, boolean isGenuine){
		LoggerRestrict loggerRestrict = listLoggerRestrict.get(address);
		if(loggerRestrict != null){
			loggerRestrict.isGenuine = isGenuine;
		}
		else{
			loggerRestrict = new LoggerRestrict(address, isGenuine);
		}
		listLoggerRestrict.add(loggerRestrict);
	}

	/**
	 * Returns 1 for a bad address and 6 when the address is already tracked, otherwise sends
	 * message 3 and returns 0; the device enters the list only when the service later reports
	 * state 3.
	 */
	@Override
	public int connect(String address, boolean autoReconnect){
		gLogger.putt("LIBHandler:connect to [%s] reconnect=%B\n", address, autoReconnect);
		if(address == null || address.length() != 17) return 1;

		if(isDeviceConnected(address)) return 6;

		gLogger.putt("LIBHandler:BLEService.CMD_CONNECT\n");
		Message msg = Message.obtain(null, 3);
		Bundle bundle = new Bundle();
		bundle.putString("DeviceAddress", address);
		bundle.putBoolean("autoReconnect", autoReconnect);
		msg.setData(bundle);
		SendMessToBLEservice(msg);
		return 0;
	}

	/**
	 * Sends message 4 without checking the connected list; the entry leaves the list when the
	 * service reports the new state.
	 */
	@Override
	public int disconnect(String address, boolean disableTxNotification){
		gLogger.putt("LIBHandler:disconnect from [%s]\n", address);
		if(address == null || address.length() != 17) return 1;
		Message msg = Message.obtain(null, 4);
		Bundle bundle = new Bundle();
		bundle.putString("DeviceAddress", address);
		bundle.putBoolean("disableTxNotification", disableTxNotification);
		msg.setData(bundle);
		SendMessToBLEservice(msg);
		return 0;
	}

	/**
	 * With a nonempty service, true only if one entry matches both service and characteristic;
	 * with a null or empty service the first characteristic match is enough. Example: entries (S1,
	 * C) and (S2, C) with service S2 scan past the first and succeed on the second.
	 */
	public boolean isCharacteristicPresent(String service, String charact, ArrayList<ServiceCharacteristic> liString){


		boolean resServ = false, resCharact = false, res = false;
		boolean serviceIsSetted = false;
		serviceIsSetted = (service != null) && (service.length() > 0);

		if(liString != null){
			for (int i = 0; i < liString.size(); i++) {
				ServiceCharacteristic chctrc = liString.get(i);
				String servCurrent = chctrc.getService();
				if(chctrc.getCharacteristic().equals(charact)){
					resCharact = true;
					if(serviceIsSetted){
						if(servCurrent.equals((service))){
							resServ = true;
							break;
						}
					}
					else {
						break;
					}
				}
			}
		}
		if((resCharact & resServ) || (resCharact && !serviceIsSetted))
			res = true;

		gLogger.putt("LIBHandler:isCharacteristicPresent[serv:%B, char:%B]:res:%B  char: %s\n", resServ, resCharact, res, BLEGattAttributes.lookup(charact, charact));
		return res;
	}
	/**
	 * Matches the characteristic UUID alone, ignoring the service.
	 */
	boolean isCharacteristicPresent(String charact, ArrayList<ServiceCharacteristic> liString){
		boolean res = false;
		if(liString != null){
			for (int i = 0; i < liString.size(); i++) {
				ServiceCharacteristic chctrc = liString.get(i);
				if(chctrc.getCharacteristic().equals(charact)){
					res = true;
					break;
				}
			}
		}
		gLogger.putt("LIBHandler:isCharacterisicPresent [%s] : %B\n", BLEGattAttributes.lookup(charact, charact), res);
		return res;
	}

	/**
	 * Delegates with an empty service string.
	 */
	public int readData(String address, String characterist){
		return  readData(address, "", characterist);
	}

	/**
	 * Returns 1 for a bad address or empty characteristic and 4 for an untracked device, otherwise
	 * sends message 7 and returns 0; the value arrives later through ProcData.
	 */
	@Override
	public int readData(String address, String service, String characterist){
		gLogger.putt("LIBHandler:readData [%s] from %s\n", address, BLEGattAttributes.lookup(characterist, characterist));
		if(address == null || address.length() != 17 || characterist == null || characterist.length() < 1) return 1;

		if(!isDeviceConnected(address)) return 4;

		Message msg = Message.obtain(null, 7);
		Bundle bundle = new Bundle();
		bundle.putString("DeviceAddress", address);
		bundle.putString("Service", service);
		bundle.putString("Characteristic", characterist);
		msg.setData(bundle);
		SendMessToBLEservice(msg);

		return 0;
	}

	/**
	 * Accepts any non-null address with a timeout of 0 or more, without checking the address
	 * length or the connected list.
	 */
	@Override
	public int setWriteTimeout(String address, long milis){
		gLogger.putt("LIBHandler:setWriteTimeout [%s] %d\n", address, milis);
		if(address != null && milis >= 0){
			Message msg = Message.obtain(null, 13);
			Bundle bundle = new Bundle();
			bundle.putString("DeviceAddress", address);
			bundle.putLong("WriteTimeout", milis);
			msg.setData(bundle);
			SendMessToBLEservice(msg);
			return 0;
		}
		return 1;
	}

	public int setNotify(String address, String characteristic, boolean bEnable){
		return setNotify(address, "", characteristic, bEnable);
	}
	/**
	 * Same checks as readData, then sends message 6 with the enable flag.
	 */
	@Override
	public int setNotify(String address, String service, String characteristic, boolean bEnable){
		if(address == null || address.length() != 17 || characteristic == null || characteristic.length() < 1) return 1;
		if(!isDeviceConnected(address)) return 4;
		Message msg = Message.obtain(null, 6);
		Bundle bundle = new Bundle();
		bundle.putString("DeviceAddress", address);
		bundle.putString("Service", service);
		bundle.putString("Characteristic", characteristic);
		bundle.putBoolean("bEnable", bEnable);
		msg.setData(bundle);
		SendMessToBLEservice(msg);
		return 0;
	}

	/**
	 * Sends message 8 with the string payload after the address, characteristic and connection
	 * checks.
	 */
	@Override
	public int writeData(String address, String service,  String characteristic, String data){
		gLogger.putt("LIBHandler:writeDataS [%s] %s\n", address, data);
		if(address == null || address.length() != 17 || characteristic == null || characteristic.length() < 1) return 1;
		if(!isDeviceConnected(address)) return 4;
		Message msg = Message.obtain(null, 8);
		Bundle bundle = new Bundle();
		bundle.putString("DeviceAddress", address);
		bundle.putString("Service", service);
		bundle.putString("Characteristic", characteristic);
		bundle.putString("data", data);
		msg.setData(bundle);
		SendMessToBLEservice(msg);
		return 0;
	}
	public int writeData(String address, String characteristic, String data){
		return writeData(address, "", characteristic, data);
	}

	/**
	 * data.array() needs a writable, array-backed buffer and sends the whole backing array
	 * regardless of position and limit; a read-only buffer or one without an accessible array
	 * throws.
	 */
	@Override
	public int writeData(String address, String service,  String characteristic, ByteBuffer data){
		gLogger.putt("LIBHandler:writeDataB [%s]\n", address);
		if(address == null || address.length() != 17 || characteristic == null || characteristic.length() < 1) return 1;
		if(!isDeviceConnected(address)) return 4;
		Message msg = Message.obtain(null, 9);
		Bundle bundle = new Bundle();
		bundle.putString("DeviceAddress", address);
		bundle.putString("Service", service);
		bundle.putString("Characteristic", characteristic);
		bundle.putByteArray("data", data.array());
		msg.setData(bundle);
		SendMessToBLEservice(msg);
		return 0;
	}
	public int writeData(String address, String charact, ByteBuffer data){
		return writeData(address, "", charact, data);
	}

	/**
	 * Writes the one-byte mode to the mode characteristic with an empty service string and returns
	 * 0 once the address and connection checks pass.
	 */
	@Override
	public int writeMode(String address, int mode){
		if(address == null || address.length() != 17 ) return 1;
		if(!isDeviceConnected(address)) return 4;
		writeData(address, "20b9794f-da1a-4d14-8014-a0fb9cefb2f7", ByteBuffer.wrap( new byte[]{ (byte) mode } ));
		return 0;
	}

	/**
	 * The answer to this read updates the cached mode in ProcData.
	 */
	@Override
	public int readMode(String address){
		if(address == null || address.length() != 17 ) return 1;
		if(!isDeviceConnected(address)) return 4;
		readData(address, "20b9794f-da1a-4d14-8014-a0fb9cefb2f7");
		return 0;
	}

	/**
	 * Starts the name request: status is set to 0 and START reported. If the cached mode is not 3,
	 * the name is cleared and mode 3 written; success reports SEND_CMD and stores status 1, and
	 * the mode notification then continues in ProcData. If the mode is already 3, the response
	 * header is written and status 2 stored. On success a 6500 ms timeout is armed.
	 */
	@Override
	public int getTruBleName(String addr){
		gLogger.putt("LIBHandler:getTruBleName[%s]\n", addr);
		int res = 1;
		if(addr == null || addr.length() != 17) return 1;
		BLEDevice bleDev = getBleDevice(addr);
		if(bleDev == null){
			return 4;
		}
		else if(!(bleDev.isTruConnectDevice())){
			return 11;
		}

		// Discards partial responses left over from an earlier request.
		bleDev.truParcer.m_strTotalBuffer = "";
		SendCallbackScannerCmdToClient(8, addr, BLENAME_START, null);
		bleDev.setTruStatus(BLENAME_FAILED);
		int mode = bleDev.getTruMode();
		gLogger.putt( "LIBHandler:Current TruMode: %d\n", mode);
		if(mode != 3){
			bleDev.setTruName("");
			res = writeMode(addr, 3);
			ParseResBle(addr, bleDev, BLENAME_FAILED, res, null);
		}
		else if(mode == 3){
			res = setResponseHeader(addr, true);
			ParseResBle(addr, bleDev, BLENAME_START, res, null);
		}
		if(res == 0){
			gLogger.putt("LIBHandler:postDelayed(rWaitingBleName, 6500) [%s]\n", addr);
			AdressBleName = addr;
			mHandlerBleName.removeCallbacks(rWaitingBleName);
			mHandlerBleName.postDelayed(rWaitingBleName, 6500);
		}
		return res;
	}
	/**
	 * Address the timeout checks; each successful getTruBleName overwrites it, so one request is
	 * timed at a time.
	 */
	String AdressBleName = "";
	// Fails the name request if no answer came in time
	Runnable rWaitingBleName = () ->{
		gLogger.putt("LIBHandler:rWaitingBleName[%s]!!!!\n", AdressBleName );
		// If the device has left the connected list by then, nothing is reported.
		BLEDevice bleDevice = getBleDevice(AdressBleName);
		if(bleDevice != null)
			BleNameFailed(bleDevice);
	};

	/**
	 * Stores the context first, since binding and the service checks use it; returns 2 below API
	 * 18 or without a BluetoothManager, 3 without an adapter, 5 if binding fails, else 0.
	 */
	@Override
	public int init(Context context){
		mContext = context;
		gLogger.putt("LIBHandler:init\n");
		// Use this check to determine whether BLE is supported on the device.  Then you can
		// selectively disable BLE-related features.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return 2;
		}

		// Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
		// BluetoothAdapter through BluetoothManager.
		if(mBluetoothAdapter == null){
			final BluetoothManager mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
			if(mBluetoothManager == null)
				return 2;
			mBluetoothAdapter = mBluetoothManager.getAdapter();
			if(mBluetoothAdapter == null)    // Checks if Bluetooth is supported on the device.
				return 3;
		}
		// The scanner is created once and reused on later init calls.
		if(mDeviceScanner == null)
			mDeviceScanner = new BLEDevicesScanner(mBluetoothAdapter, mScanList, this);

		if(!bindGattService())
			return 5;
		gLogger.putt("LIBHandler.clear():LIBCallbacksList:%d  LIBCallbacksScannerList:%d\n", LIBCallbacksList.size(), LIBCallbacksScannerList.size());
		return 0;
	}

	/**
	 * The scan methods return false until init has created the scanner.
	 */
	@Override
	public boolean startBLEScan(long SCAN_PERIOD){
		if(mDeviceScanner == null)	return false;
		return mDeviceScanner.scanLeDevice(true, SCAN_PERIOD);
	}

	@Override
	public boolean startBLEScan(){
		if(mDeviceScanner == null)	return false;
		return mDeviceScanner.scanLeDevice(true);
	}

	@Override
	public boolean stopBLEScan(){
		if(mDeviceScanner == null)	return false;
		return mDeviceScanner.scanLeDevice(false);
	}

	/**
	 * Passed to the local scanner and, once a binder exists, to the service as well.
	 */
	public void seScanFilter(boolean value){
		gLogger.putt("LIBHandler:seScanFilter: %B\n", value);
		if(mDeviceScanner != null)
			mDeviceScanner.seScanFilter(value);
		if(mBleServiceBinder != null)
			mBleServiceBinder.setDevScannerParams(value);
	}
	public void seScanRecordLogging(boolean value){
		gLogger.putt("LIBHandler:seScanRecordLogging: %B\n", value);
		if(mDeviceScanner != null)
			mDeviceScanner.seScanRecordLogging(value);
	}

	/**
	 * iBLEScanner callbacks from BLEDevicesScanner, forwarded to the scanner callback together
	 * with the shared scan list.
	 */
	@Override
	public void onSFoundBLEDevice(BluetoothDevice device, int rssi){
		SendCallbackCmdToClient(CMD_FOUD_BLE_DEVICE, device, rssi);
	}

	@Override
	public void onSFoundBLEDevice(ScanResult result){
		SendCallbackCmdToClient(CMD_FOUD_BLE_DEVICE_RAW, result, null);
	}

	@Override
	public void onSFinishedScann(){
		SendCallbackCmdToClient(CMD_SCAN_FINISHED, null, null);
	}

	@Override
	public void onSError(int errCode, String errString){
		SendCallbackCmdToClient(CMD_ERROR_SCANNER, errCode, errString);
	}

	@Override
	public boolean isScanning(){
		if(mDeviceScanner != null)
			return mDeviceScanner.isScanning();
		return false;
	}

	/**
	 * Enables the response header and then echo, stopping at the first nonzero code.
	 */
	@Override
	public int prepareForConsole(String addr){
		if(addr == null || addr.length() != 17) return 1;
		if(!isDeviceConnected(addr)) return 4;
		if(!isTruConnectDevice(addr)) return 11;
		gLogger.putt("LIBHandler:prepForConsole\n");
		int res = setResponseHeader(addr, true);
		if(res != 0) return res;
		return setEcho(addr, true);
	}
	/**
	 * Does no address-length check of its own, and a null address returns 4 from the list check;
	 * then header off, echo on and prompt on, stopping at the first nonzero code, so a
	 * non-TruConnect device gets 11 from setResponseHeader.
	 */
	@Override
	public int prepareForTilt(String addr){
		gLogger.putt("LIBHandler:prepForTilt[%s]\n", addr);
		if(!isDeviceConnected(addr)) return 4;
		int res = setResponseHeader(addr, false);
		if(res != 0) return res;
		res = setEcho(addr, true);
		if(res != 0) return res;
		return setPrompt(addr, true);
	}

}
