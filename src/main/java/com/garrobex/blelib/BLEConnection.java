/*
 * Manages one Bluetooth LE GATT connection to a single device: opening and closing it, discovering
 * services, reading, writing and subscribing to characteristics, and reporting every outcome to
 * one iBLEConnection listener as action strings plus a state code (0 disconnected, 1 failed, 2
 * connecting, 3 connected, 4 lost, 5 disconnecting). Requests leave through connect, the
 * read/write/notification methods and the disconnect methods, and results come back on the
 * BLEBluetoothGattCallback instance that connectDevice hands to connectGatt. Two separate timeout
 * schemes run side by side. The first is a single Handler runnable whose branch is picked by
 * timeoutStage (connect 7000 ms, disconnect 700 ms, service discovery 3500 ms). The second is a
 * java.util.Timer that watches the pendingOperations bit mask for reads, writes and descriptor
 * writes. The callbacks and the public methods share the gatt, address, state and
 * pendingOperations fields, and pendingOperations is changed under lock.
 */
package com.garrobex.blelib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

// --------------------------------------------------------------------------------------------------------------
class BLEConnection
{
	/**
	 * Listener that receives every outcome. OnBLEData carries an action string, a text slot and
	 * status and data values; the text slot holds the device name, a characteristic or descriptor
	 * UUID, or an error text depending on the action. OnBleConnectionStatus carries the state
	 * code, and OnBleOperationTimeout fires when a pending read or write gets no callback in time.
	 */
	public interface iBLEConnection
	{
		void OnBLEData(String address, String Action, String DeviceName, int Status, byte[] Data);
		void OnBleOperationTimeout(String address);
		void OnBleConnectionStatus(String address, String Devicename, int status);
	}
	static int				instanceCount = 0;
	Context					context;
	private BluetoothDevice	device;
	TimerTask				testDataTask;
	Timer					testDataTimer;

	/**
	 * Monitor guarding pendingOperations and the write timer fields; both the GATT callbacks and
	 * startWriteTimer/stopWriteTimer take it before touching them.
	 */
	private Object lock;

	final Handler taskHandler  = new Handler();
	// ----------------------------------------------------------------------------
	public class BLEBluetoothGattCallback extends BluetoothGattCallback
	{

		/**
		 * Central failure path. It appends a description for the status codes it knows (for
		 * example 8 gives "Bluetooth LE error[8]: Could not establish a connection in specified
		 * period.") and leaves any other code with just the prefix. It then moves the state to
		 * lost or failed, notifies the listener, and closes the gatt only when auto-reconnect is
		 * off.
		 */
		public void SendError(String address, int status)
		{
			BLEService.gLogger.putt("SendError\n");
			String errStr = String.format("Bluetooth LE error[%d]", status);
			switch (status)
			{
				case 19:
					errStr += ": Remote device has forced a disconnect.";
					break;
				case 8:
					errStr += ": Could not establish a connection in specified period.";
					break;

				case 15:
					errStr += ": GATT INSUFFICIENT ENCRYPTION(you need to pair with the remote BLE device)";
					break;

				case -157:
					errStr += ": GATT is null or BLE characteristic is null";
					break;

				case 133:
				case -123:
					errStr += ": GATT_ERROR";
					break;
				case -127: case 129:
					errStr += ": GATT internal error";
					break;
				case 128: case -128:
					errStr += ": GATT no resources";
					break;
				case -115: case 141:
					errStr += ": GATT already open";
					break;
			}
			BLEService.gLogger.putt(errStr+"\n");

			// The stage timeout is cancelled first so that a connect or discovery timeout cannot
			// fire later and report a second failure for the same attempt.
			timeoutHandler.removeCallbacks(timeoutRunnable);
			// An error while connected (3) is reported as lost (4); an error at any other stage
			// counts as a failed attempt (1).
			if (state == 3)
			{
				state = 4;
			}
			else
			{
				state = 1;
			}
			String localAddr = address;
			// Callers pass an empty string when the gatt or its device was null, so the
			// connection's own address is used for the report.
			if (localAddr.length() == 0) localAddr = BLEConnection.this.address;

			listener.OnBleConnectionStatus(localAddr, deviceName, state);
			listener.OnBLEData(localAddr, "com.garrobex.bluetooth.le.ACTION_GATT_ERROR", errStr,
					status, null);

			if (gatt != null)
			{
				// With auto-reconnect on, the gatt is left open; connect passes the same flag to
				// connectGatt as its autoConnect argument, so the open object can be brought back
				// up by the stack.
				if (autoReconnect == false)
				{
					BLEService.gLogger.putt("BLECallback: refreshDeviceCache & close Gatt\n");

					gatt.close();
					gatt = null;
					busy = false;
				}
			}

		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
		{
			String address;
			if (gatt != null && gatt.getDevice() != null)
			{
				address = gatt.getDevice().getAddress();
			}
			else
			{
				address = "";
			}

			if (characteristic != null)
			{
				final String uuid = characteristic.getUuid().toString();

				byte[] data = characteristic.getValue();
				int dataSize = -1;
				if (data != null)
				{
					dataSize = data.length;
				}
				BLEService.gLogger.putt("BLECallback:onCharacteristicChanged_1. Addr=%s Len=%d characteristic=%s\nOperationComplete:%d\n", gatt.getDevice().getAddress(), dataSize, BLEGattAttributes.lookup(uuid, uuid), pendingOperations);

				synchronized (lock)
				{
					// A notification clears the read bit (4), not a bit of its own, so an incoming
					// notification also ends a pending read wait, as onCharacteristicRead does.
					// The Timer is stopped only when no other bit is still set.
					pendingOperations &= ~4;
					if (pendingOperations == 0)
					{
						stopWaitingTimer();
					}
				}
				BLEService.gLogger.putt("BLECallback:onCharacteristicChanged_2. OperationComplete:%d\n", pendingOperations);
				// The ready flag is recomputed from every value that arrives here, so a change on
				// the status characteristic can flip ready either way.
				updateReadyFlag(characteristic);
				listener.OnBLEData(address, "com.garrobex.bluetooth.le.ACTION_DATA_AVAILABLE_CHANGED",
						uuid, 0, data);
			}
			else
			{
				BLEService.gLogger.putt("BLECallback:onCharacteristicChanged. Null!!!!\n");
				// -157 is a code of this class: SendError turns it into the "GATT is null or BLE
				// characteristic is null" text.
				SendError(address, -157);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
		{
			String address;
			if (gatt != null && gatt.getDevice() != null)
			{
				address = gatt.getDevice().getAddress();
			}
			else
			{
				address = "";
			}

			if (characteristic != null)
			{
				final String uuid = characteristic.getUuid().toString();

				byte[] data = characteristic.getValue();

				int dataSize = -1;
				if (data != null)
				{
					dataSize = data.length;
				}
				BLEService.gLogger.putt("BLECallback:onCharacteristicRead_1. Addr=%s status=%d Len=%d characteristic=%s\nOperationComplete:%d\n",
										gatt.getDevice().getAddress(), status, dataSize, BLEGattAttributes.lookup(uuid, uuid), pendingOperations);

				synchronized (lock)
				{
					// Clearing the read bit before checking the status means a failed read still
					// ends the wait, and the failure is then reported through SendError rather
					// than as a timeout.
					pendingOperations &= ~4;
					if (pendingOperations == 0)
					{
						stopWaitingTimer();
					}
				}
				BLEService.gLogger.putt("BLECallback:onCharacteristicRead_2. OperationComplete:%d\n", pendingOperations);
				updateReadyFlag(characteristic);

				if (status == BluetoothGatt.GATT_SUCCESS)
				{
					listener.OnBLEData(address, "com.garrobex.bluetooth.le.ACTION_DATA_AVAILABLE_READ",
							characteristic.getUuid().toString(), status, data);
				}
				else
				{
					SendError(address, status);
				}
			}
			else
			{
				BLEService.gLogger.putt("BLECallback:onCharacteristicChanged. Null!!!!\n");
				SendError(address, -157);
			}

		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
		{
			String address;
			if (gatt != null && gatt.getDevice() != null)
			{
				address = gatt.getDevice().getAddress();
			}
			else
			{
				address = "";
			}

			final String uuid = characteristic.getUuid().toString();
			BLEService.gLogger.putt("BLECallback:onCharacteristicWrite_1. Addr=%s status=%d characteristic=%s\nOperationComplete:%d\n",
									gatt.getDevice().getAddress(), status, BLEGattAttributes.lookup(uuid, uuid), pendingOperations);

			synchronized (lock)
			{
				// Bit 1 is the characteristic-write wait armed by writeCharacteristic; clearing it
				// here, whatever the status, keeps OnBleOperationTimeout from firing for a write
				// that did complete.
				pendingOperations &= ~1;
				if (pendingOperations == 0)
				{
					stopWaitingTimer();
				}
			}
			BLEService.gLogger.putt("BLECallback:onCharacteristicWrite_2. OperationComplete:%d\n", pendingOperations);
			updateReadyFlag(characteristic);

			if (LIBHandler.iLogMode == 2)
			{
				BLEService.gLogger.putt("*** BLECallback:bWaitingOperationComplete = false\n");
			}
			// On success the listener gets the characteristic's current value as data; on failure
			// the GATT status goes through SendError, which may close the gatt.
			if (status == BluetoothGatt.GATT_SUCCESS)
			{
				byte[] data = characteristic.getValue();
				listener.OnBLEData(address, "com.garrobex.bluetooth.le.ACTION_GATT_CHARACTERISTIC_WRITE", uuid, status, data);
			}
			else
			{
				SendError(address, status);
			}
		}

		/**
		 * Handles every link change reported by the stack. It resets ready, pending operations and
		 * busy, and drops callbacks that repeat the last state for this device. On connect it
		 * starts service discovery under a 3500 ms timeout. On disconnect it reports the result,
		 * refreshes the cache and closes the gatt, and a non-success status is routed to
		 * SendError.
		 */
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
		{
			String intentAction;

			if (gatt != null)
			{
				String address = gatt.getDevice().getAddress();
				String name = gatt.getDevice().getName();

				int bondState = gatt.getDevice().getBondState();
				BLEService.gLogger.putt(
						"BLECallback:onConnectionStateChange.[%s] %s BOUND_STATE:%d status=%d newState=%d currState=%d, bAutoReconnect=%B\n",
						address, name, bondState, status, newState, connectionState, autoReconnect);

				ready = false;
				// Any outstanding read or write cannot complete across a link change, so all
				// pending bits and the operation Timer are cleared here rather than left to time
				// out.
				stopWriteTimer();
				busy = false;

				if (status == BluetoothGatt.GATT_SUCCESS)
				{
					// connectionState starts at -1, so the first callback is never treated as a
					// repeat; later repeats are ignored only when they come from this connection's
					// device id or name.
					if (connectionState == newState)
					{
						if (address.equals(deviceId) || name.equals(deviceName))
						{
							BLEService.gLogger.putt("BLECallback:onConnectionStateChange.The same state!!!!\n");
							return;
						}
					}
					connectionState = newState;
					if (newState == BluetoothProfile.STATE_CONNECTED)
					{
						discoveryTimedOut = false;
						// Cancels the stage-1 connect timeout posted by connect; without this the
						// 7000 ms runnable would later report a failure for a connection that
						// succeeded.
						timeoutHandler.removeCallbacks(timeoutRunnable);

						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
						{
							BLEService.gLogger.putt("mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)\n");
							if (BLEConnection.this.gatt != null)
							{
								BLEConnection.this.gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
							}
						}

						// closeGatt and disconnectWithRefresh empty the address field, so a
						// connect that arrives after a disconnect was requested is reported as
						// error 100 instead of as a new connection.
						if (BLEConnection.this.address.length() > 0)
						{
							BLEService.gLogger.putt("BLECallback:onConnectionStateChange.Connected to GATT server.\n");

							deviceName = describeDevice(gatt.getDevice());
							state = 3;

							listener.OnBLEData(BLEConnection.this.address, "com.garrobex.bluetooth.le.ACTION_GATT_CONNECTED",
											   deviceName, status, null);
							listener.OnBleConnectionStatus(BLEConnection.this.address, deviceName, state);

							// The discovery timer is posted before discoverServices is called, so
							// a discovery that never answers still ends in the stage-3 timeout.
							// discoverAttempts counts the tries until onServicesDiscovered resets
							// it.
							startServicesTimer();
							discoverAttempts ++;
							boolean startSD = false;
							if (BLEConnection.this.gatt != null)
							{
								startSD = BLEConnection.this.gatt.discoverServices();
							}
							BLEService.gLogger.putt("BLECallback:onConnectionStateChange.Attempting to read services[attempt: %d]:%B\n", discoverAttempts, startSD);
						}
						else
						{
							BLEService.gLogger.putt("BLECallback:onConnectionStateChange.Connected but mBluetoothDeviceAddress == Empty.\n");
							this.SendError(address, 100);
						}
					}
					else if (newState == BluetoothProfile.STATE_DISCONNECTED)
					{
						BLEService.gLogger.putt("BLeService.Disconnected from GATT server.\n");
						timeoutHandler.removeCallbacks(timeoutRunnable);

						if (address.length() == 0) address = BLEConnection.this.address;

						state = 0;
						String localAddr = address;

						// discoveryTimedOut is set only by the stage-3 timeout before it calls
						// disconnectWithRefresh, so the disconnect that follows is reported as
						// ACTION_GATT_FAIL with state 1 instead of a plain disconnect.
						if (discoveryTimedOut == true)
						{
							discoveryTimedOut = false;
							state = 1;
							intentAction = "com.garrobex.bluetooth.le.ACTION_GATT_FAIL";

							BLEService.gLogger.putt("BLeService.Disconnected changed to FAIL(TimeoutDiscoveringServices).\n");
						}
						else
						{
							intentAction = "com.garrobex.bluetooth.le.ACTION_GATT_DISCONNECTED";
						}

						listener.OnBleConnectionStatus(localAddr, deviceName, state);
						listener.OnBLEData(localAddr, intentAction, deviceName, status, null);
						lastAddress = "";

						if (BLEConnection.this.gatt != null)
						{
							// The stack's cached service table is dropped through
							// refreshDeviceCache before closing, so the next connection discovers
							// services afresh.
							refreshDeviceCache(BLEConnection.this.gatt);
						}

						// The gatt passed to the callback is closed even if the field was already
						// nulled by another path; the field is then cleared so later calls see no
						// connection.
						gatt.close();

						if (BLEConnection.this.gatt != null)
						{
							BLEConnection.this.gatt = null;
						}
						busy = false;
					}
				}
				else
				{
					connectionState = newState;
					BLEService.gLogger.putt("BLeService.Bad connection Status [%d].\n", status);
					this.SendError(address, status);
				}
			}
			else
			{
				BLEService.gLogger.putt("BLECallback:BLeService.onConnectionStateChange. Null!!!!\n");
				this.SendError("", -157);
			}
		}

		/**
		 * Reports a descriptor read using the connection's stored address, not the gatt's device
		 * address. No pending bit is cleared here, since no method in this class arms a wait for
		 * descriptor reads.
		 */
		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
		{
			final String uuid = descriptor.getUuid().toString();

			BLEService.gLogger.putt("BLECallback:onDescriptorRead status=%d descriptor=%s\n",
									status, BLEGattAttributes.lookup(uuid, uuid));
			listener.OnBLEData(address, "com.garrobex.ACTION_DATA_DESCRIPTION_READ",
					uuid, status, null);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
		{
			String address;
			if (gatt != null && gatt.getDevice() != null)
			{
				address = gatt.getDevice().getAddress();
			}
			else
			{
				address = "";
			}

			final String uuid = descriptor.getUuid().toString();
			BLEService.gLogger.putt("BLECallback:onDescriptorWrite_1 status=%d descriptor=%s\nOperationComplete:%d\n",
									status, BLEGattAttributes.lookup(uuid, uuid), pendingOperations);
			synchronized (lock)
			{
				// Bit 2 is the descriptor-write wait armed by applyCharacteristicNotification when
				// notifications or indications are switched.
				pendingOperations &= ~2;
				if (pendingOperations == 0)
				{
					stopWaitingTimer();
				}
			}

			BLEService.gLogger.putt("BLECallback:onDescriptorWrite_2 OperationComplete:%d\n", pendingOperations);

			// Only insufficient encryption (15) is treated as an error here, and that error runs
			// SendError's state change and possible close. Any other status, failures included, is
			// forwarded as a normal descriptor-write result with that status.
			if (status != BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION)
			{
				listener.OnBLEData(address, "com.garrobex.le.ACTION_DATA_DESCRIPTION_WRITE",
						uuid, status, null);
			}
			else
			{
				SendError(address, BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION);
			}
		}

		/**
		 * The MTU, PHY and RSSI callbacks only log; none of them changes state or reaches the
		 * listener.
		 */
		@Override
		public void onMtuChanged(BluetoothGatt gatt, int mtu, int status)
		{
			super.onMtuChanged(gatt, mtu, status);
			BLEService.gLogger.putt("BLECallback:onMtuChanged status=%d mtu=%d\n",
									status, mtu);
		}

		@Override
		public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status)
		{
			super.onPhyUpdate(gatt, txPhy, rxPhy, status);
			BLEService.gLogger.putt("BLECallback:onPhyUpdate status=%d txPhy=%d rxPhy=%d\n",
									status, txPhy, rxPhy);
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
		{
			super.onReadRemoteRssi(gatt, rssi, status);
			BLEService.gLogger.putt("BLECallback:onReadRemoteRssi status=%d rssi=%d\n",
									status, rssi);
		}

		/**
		 * A successful discovery cancels the stage-3 timeout and reports the device name. The
		 * service list is not built here; findCharacteristic works only after a caller has run
		 * collectServiceCharacteristics on the gatt.
		 */
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status)
		{
			String address;
			if (gatt != null && gatt.getDevice() != null)
			{
				address = gatt.getDevice().getAddress();
			}
			else
			{
				address = "";
			}

			BLEService.gLogger.putt("BLECallback:onServicesDiscovered[attempts:%d]. Addr=%s status=%d\n",
									discoverAttempts, address, status);
			discoverAttempts = 0;
			if (status == BluetoothGatt.GATT_SUCCESS)
			{
				timeoutHandler.removeCallbacks(timeoutRunnable);
				listener.OnBLEData(address, "com.garrobex.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED",
						deviceName, status, null);
			}
			else
			{
				SendError(address, status);
			}
		}

	}

	// 0 disconnected, 1 failed, 2 connecting, 3 connected, 4 lost, 5 disconnecting
	int 					state = 0;
	/**
	 * Last newState reported by the stack (-1 before any callback), kept only to detect repeated
	 * connection callbacks.
	 */
	private int				connectionState = -1;
	/**
	 * Set by connectDevice and cleared by every close path; each public operation checks it for
	 * null before touching the device.
	 */
	private BluetoothGatt	gatt = null;
	
	/**
	 * Target address while a connection is wanted. The disconnect paths clear it to "" and move
	 * the old value to lastAddress, and callbacks use the empty value to tell that a disconnect is
	 * under way.
	 */
	String					address = "";
	/**
	 * Holds the address across a requested disconnect so the timeout runnable can still report to
	 * the right device after address has been emptied.
	 */
	private String			lastAddress = "";

	/**
	 * Starts as the isPaired constructor argument and is replaced by each connect call. It decides
	 * whether SendError closes the gatt and is passed to connectGatt as autoConnect.
	 */
	private boolean 		autoReconnect;
	private String			deviceName;
    /**
     * Device address fixed at construction. Unlike address it is never cleared, so toString and
     * the repeat-state check keep working after a disconnect.
     */
    private String          deviceId;
	boolean					discoveryTimedOut;
	/**
	 * Dropped by closeGatt and recreated by connect before connectDevice, so each new connectGatt
	 * call after a close gets a fresh callback object.
	 */
	private BLEBluetoothGattCallback gattCallback;
	boolean					ready = false;
	/**
	 * Runs timeoutRunnable after a delay. Only one runnable exists, and timeoutStage, set just
	 * before posting, decides which of the three timeout cases it handles.
	 */
	private Handler 		timeoutHandler;
	// bit mask of awaited operations: 1 write, 2 descriptor write, 4 read
	volatile int 					pendingOperations = 0;

	Runnable		timeoutRunnable;
	/**
	 * Each startWriteTimer call creates a new Timer and therefore a new timer thread;
	 * stopWaitingTimer cancels it and nulls the field.
	 */
	volatile Timer					writeTimer = null;
	volatile TimerTask				writeTimeoutTask;
	/**
	 * The Timer thread posts its timeout work to this Handler, so the check and the listener call
	 * run on the handler's thread rather than on the timer thread.
	 */
	final Handler                   mainHandler  = new Handler();
	private long		timeoutMillis;
	// 1 connecting, 2 disconnecting, 3 discovering services
	int             timeoutStage;
	int				discoverAttempts;
	/**
	 * Set from the connectGatt result in connect and cleared on every close, error or timeout
	 * path; readers see it through isBusy, and clearBusy resets it.
	 */
	private boolean					busy;

	/**
	 * Pairs of service UUID and characteristic UUID as strings, refilled by
	 * collectServiceCharacteristics and searched by findCharacteristic.
	 */
	ArrayList<ServiceCharacteristic>		serviceCharacteristics = null;

	iBLEConnection	listener = null;

	// --------------------------------------------------------------------------------------------------------------
	public BLEConnection(BluetoothDevice device, Context context, iBLEConnection listener, boolean isPaired)
	{
		this.timeoutStage = 0;
		discoverAttempts = 0;
		this.busy = false;
		this.serviceCharacteristics = null;
		this.listener = null;
		this.discoveryTimedOut = false;
		this.testDataTimer = null;

		this.context = context;
		this.device = device;
		this.listener = listener;
		// The name falls back to the address when the device reports none (see describeDevice), so
		// listeners always get a non-null text.
		this.deviceName = describeDevice(device);

		this.address = device.getAddress();
        this.deviceId = this.address;

		BLEService.gLogger.putt("*** created BLEConnection [%s] %s\n",this.deviceId, this.deviceName);

		this.lock = new Object();

		serviceCharacteristics = new ArrayList<ServiceCharacteristic>();
		this.gattCallback = new BLEBluetoothGattCallback();
		this.autoReconnect = isPaired;

		// Connect timeout used by startConnectTimer; the disconnect (700 ms) and discovery (3500
		// ms) waits use their own values.
		this.timeoutMillis = 7000;
		this.timeoutHandler = new Handler();
		// Single timeout handler for all three stages. Stage 1 (connect) and stage 2 (disconnect)
		// report, then fall through to the shared teardown below. Stage 3 (discovery) returns
		// early and leaves the gatt open.
		this.timeoutRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				BLEConnection.this.busy = false;

				String localAddr = BLEConnection.this.address;
				// During a requested disconnect address is "", so reports fall back to lastAddress
				// to name the device.
				if (BLEConnection.this.address.equals("")) localAddr = BLEConnection.this.lastAddress;

				if (timeoutStage == 1) // connect
				{
					BLEService.gLogger.putt("BLEConnection.rConnDisconn.ACTION_CONNECTING_FAIL.\n");
					// A connect timeout while already connected means the device stopped
					// answering, so it is reported as lost and a full disconnect with cache
					// refresh is started; otherwise the attempt simply failed.
					if (BLEConnection.this.state == 3)
					{
						BLEConnection.this.state = 4;
					}
					else
					{
						BLEConnection.this.state = 1;
					}

					BLEConnection.this.listener.OnBleConnectionStatus(localAddr, BLEConnection.this.deviceName, BLEConnection.this.state);
					BLEConnection.this.listener.OnBLEData(localAddr, "com.garrobex.bluetooth.le.ACTION_GATT_FAIL", BLEConnection.this.deviceName, 0, null);
					lastAddress = "";
					if (BLEConnection.this.state == 4)
					{
						BLEService.gLogger.putt("BLEConnection.rConnDisconn.ACTION_CONNECTING_FAIL. Device no response after connect. Do disconnect\n");
						disconnectWithRefresh();
					}
				}
				else if (timeoutStage == 2)
				{
					BLEService.gLogger.putt("BLEConnection.rConnDisconn.ACTION_GATT_DISCONNECTED.\n");

					String intentAction;
					BLEConnection.this.state = 0;
					// The disconnect callback did not arrive within 700 ms, so this branch reports
					// the disconnect itself. It uses the same fail-or-disconnected choice as
					// onConnectionStateChange.
					if (discoveryTimedOut == true)
					{
						discoveryTimedOut = false;
						BLEConnection.this.state = 1;
						intentAction = "com.garrobex.bluetooth.le.ACTION_GATT_FAIL";

						BLEService.gLogger.putt("BLeService.rConnDisconn.Disconnected changed to FAIL(TimeoutDiscoveringServices).\n");
					}
					else
					{
						intentAction = "com.garrobex.bluetooth.le.ACTION_GATT_DISCONNECTED";
					}
					BLEConnection.this.listener.OnBleConnectionStatus(localAddr, BLEConnection.this.deviceName, BLEConnection.this.state);
					BLEConnection.this.listener.OnBLEData(localAddr, intentAction, BLEConnection.this.deviceName, 0, null);
					lastAddress = "";

				}
				else if (timeoutStage == 3)  // Read SERVICES Timeout
				{
					BLEService.gLogger.putt("BLEConnection.rConnDisconn.WaitingReadingServices[attempt:%d].\n", discoverAttempts);
					// -158 and the TIMEOUT_DISCOVERING_BLE_SERVICE text mark a discovery timeout
					// for the listener; the disconnect that follows is turned into
					// ACTION_GATT_FAIL through discoveryTimedOut.
					BLEConnection.this.listener.OnBLEData(address, "com.garrobex.bluetooth.le.ACTION_GATT_ERROR", "TIMEOUT_DISCOVERING_BLE_SERVICE", -158, null);
					discoveryTimedOut = true;

					disconnectWithRefresh();

					// Returning here skips the teardown, so the gatt stays open until
					// disconnectWithRefresh's disconnect callback or its stage-2 timeout closes
					// it.
					return;
				}

				// Shared teardown for stages 1 and 2: the stage is reset, the gatt is
				// disconnected, closed and nulled, and any pending operation wait is cleared.
				BLEConnection.this.timeoutStage = 0;
				if (BLEConnection.this.gatt != null)
				{
					BLEConnection.this.gatt.disconnect();
					// The field is checked again after disconnect because the disconnect call may
					// run a path that has already closed and nulled it.
					if (BLEConnection.this.gatt != null)
					{
						BLEConnection.this.gatt.close();
					}
					BLEConnection.this.gatt = null;
				}
				BLEConnection.this.stopWriteTimer();
			}
		};
	}
	// --------------------------------------------------------------------------------------------------------------
	public BluetoothGatt getBluetoothGatt()
	{
		return gatt;
	}
	// --------------------------------------------------------------------------------------------------------------
	String getDeviceName()
	{
		return this.deviceName;
	}
	// --------------------------------------------------------------------------------------------------------------
	public int getPendingOperations()
	{
		return pendingOperations;
	}
	// --------------------------------------------------------------------------------------------------------------
	boolean isBusy()
	{
		return busy;
	}
	// --------------------------------------------------------------------------------------------------------------
	public boolean isReady()
	{
		return ready;
	}
	// --------------------------------------------------------------------------------------------------------------
	public void handleConnectionLost ()
	{
		this.timeoutHandler.removeCallbacks(this.timeoutRunnable);

		this.state = 4;
		listener.OnBleConnectionStatus(this.address, this.deviceName, this.state);
		listener.OnBLEData(this.address, "com.garrobex.bluetooth.le.ACTION_GATT_LOST", this.deviceName, 0, null);

		if (this.gatt != null)
		{
			this.lastAddress = "";
			this.gatt.disconnect();
			// A 5 ms pause between disconnect and close gives the stack a moment to process the
			// disconnect before the object is released.
			SystemClock.sleep(5);

			if (this.gatt != null)
			{
				this.gatt.close();
				this.gatt = null;
			}
			this.busy = false;
		}
	}
	// --------------------------------------------------------------------------------------------------------------
	boolean reconnect()
	{
		BLEService.gLogger.putt("BLEConnection.reconnect\n");
		if (address != null && address.length() > 0)
		{
			return connect(address, autoReconnect);
		}
		return false;
	}
	// --------------------------------------------------------------------------------------------------------------
	public void stopTestDataTimer()
	{
		BLEService.gLogger.putt("BLEConnection:startTestDataTimer\n");
		if (testDataTask != null)
		{
			testDataTask.cancel();
			testDataTask = null;
		}
		if (testDataTimer != null)
		{
			testDataTimer.cancel();
			testDataTimer = null;
		}
	}
	// --------------------------------------------------------------------------------------------------------------
	public void stopWaitingTimer()
	{
		if (writeTimeoutTask != null)
		{
			BLEService.gLogger.putt("*** BLEConnection:stopTimerWaiting()\n");
			writeTimeoutTask.cancel();
			writeTimeoutTask = null;
		}
		if (writeTimer != null)
		{
			writeTimer.cancel();
			writeTimer = null;
		}
	}
	// --------------------------------------------------------------------------------------------------------------
	public void stopWriteTimer()
	{
		synchronized (lock)
		{
			int save = pendingOperations;
			if (pendingOperations > 0)
			{
				pendingOperations = 0;
			}

			BLEService.gLogger.putt("*** BLEConnection:stopTimerWaitingForWrite.\nOperationComplete:%d [%d]\n", pendingOperations, save);
			stopWaitingTimer();
		}
	}
	// --------------------------------------------------------------------------------------------------------------
	@Override
	public String toString()
	{
		return getDeviceId();
	}
	// --------------------------------------------------------------------------------------------------------------
	private void startServicesTimer()
	{
		timeoutStage = 3;
		BLEService.gLogger.putt("BLeService.Start waiting timer[WaitingReadingServices]: %d\n", 3500);
		timeoutHandler.postDelayed(this.timeoutRunnable, 3500L);
	}
	// --------------------------------------------------------------------------------------------------------------
	private void closeGatt()
	{
        if (this.gatt != null)
        {
			this.state = 0;
			listener.OnBleConnectionStatus(this.address, this.deviceName, this.state);
            this.lastAddress = this.address;
			this.address = "";
			gatt.disconnect();
			SystemClock.sleep(5);

            if (this.gatt != null)
            {
                this.gatt.close();
            }
            this.gatt = null;
			// The callback is dropped as well; connect creates a new one before the next
			// connection.
			this.gattCallback = null;
            this.busy = false;
        }
	}
	// --------------------------------------------------------------------------------------------------------------
	public void disconnect()
	{
		stopTestDataTimer();
		this.timeoutHandler.removeCallbacks(this.timeoutRunnable);

	    closeGatt();
	}

	/**
	 * Graceful disconnect. With a gatt it reports state 5, refreshes the cache and calls
	 * disconnect, and the disconnect callback or a 700 ms stage-2 timeout finishes the job; it
	 * returns true. Without a gatt it reports disconnected at once and returns false.
	 */
	public boolean disconnectWithRefresh()
	{
		final long TIMEOUT_BLE_OPERATION = 700;

		stopWriteTimer();
		boolean result = true;
		if (gatt != null)
		{
			// The stage-2 timer is posted before disconnect so that a missing callback still ends
			// in a disconnected report and teardown.
			startTimeoutTimer(TIMEOUT_BLE_OPERATION);

			lastAddress = address;
            this.address = "";
            this.state = 5;
            // address was just emptied, so localAddr is always lastAddress here, the address the
            // connection had before this call.
            String localAddr = address;
            if (address.equals("")) localAddr = lastAddress;
            listener.OnBleConnectionStatus(localAddr, this.deviceName, this.state);

			if (this.gatt != null)
			{
                refreshDeviceCache(gatt);
			}

			if (this.gatt != null)
			{
				gatt.disconnect();
			}
			// The field is kept until the disconnect callback, or the stage 2 timeout, closes the
			// gatt.
			this.busy = false;
		}
		else
		{
			BLEService.gLogger.putt("BLeService.BluetoothAdapter not initialized\n");
			this.timeoutHandler.removeCallbacks(this.timeoutRunnable);
			this.state = 0;
			listener.OnBleConnectionStatus(this.address, this.deviceName, this.state);
			listener.OnBLEData(this.address, "com.garrobex.bluetooth.le.ACTION_GATT_DISCONNECTED", this.deviceName, 0, null);
			lastAddress = "";
			result = false;
		}

		return result;
	}
	// --------------------------------------------------------------------------------------------------------------
	public String getDeviceId()
	{
		return deviceId;
	}
	// --------------------------------------------------------------------------------------------------------------
	boolean isAutoReconnect()
	{
		return autoReconnect;
	}
	// --------------------------------------------------------------------------------------------------------------
	public void readBatteryLevel()
	{
		BLEService.gLogger.putt("=== BLEConnection.getBattery===.\n");

		if (gatt == null)
		{
			BLEService.gLogger.putt("BLEConnection.getBattery. BluetoothAdapter not initialized\n");
			return;
		}

		String ServUUID = "0000180f-0000-1000-8000-00805f9b34fb";
		BluetoothGattService	service = gatt.getService(UUID.fromString(ServUUID));

		if (service == null)
		{
			BLEService.gLogger.putt("BLEConnection.getBattery. Battery service not found!");
			return;
		}

		ServUUID = "00002a19-0000-1000-8000-00805f9b34fb";
		BluetoothGattCharacteristic charac =
				service.getCharacteristic(UUID.fromString(ServUUID));

		if (charac == null)
		{
			BLEService.gLogger.putt("BLEConnection.getBattery. Battery level not found!");
			return;
		}
		readCharacteristic(charac);
	}
	// --------------------------------------------------------------------------------------------------------------
	public int 	getState()
	{
		return this.state;
	}
	// --------------------------------------------------------------------------------------------------------------
	private void startConnectTimer()
	{
		timeoutStage = 1;
		BLEService.gLogger.putt("BLeService.Start waiting timer: %d\n", timeoutMillis);
		this.timeoutHandler.postDelayed(this.timeoutRunnable, timeoutMillis);
	}
	// --------------------------------------------------------------------------------------------------------------
	public boolean writeCharacteristic(BluetoothGattCharacteristic ch)
	{
		boolean status = false;

		String comment = "<empty>";
		if (gatt == null)
		{
			BLEService.gLogger.putt("BLeService.BluetoothAdapter not initialized\n");
			return false;
		}

		boolean isCharacteristicWriteable = isWriteable(ch);
		if (false == isCharacteristicWriteable)
		{
			BLEService.gLogger.putt("BLeService.isCharacteristicWriteable = false\n");
			return false;
		}

		// Characteristics in this list are written without response; every other writable
		// characteristic uses the default acknowledged write.
		if ("1cce1ea8-bd34-4813-a00a-c76e028fadcb".equals(ch.getUuid().toString()) ||
				"43c29edf-2f0a-4c43-aa22-489d169ec752".equals(ch.getUuid().toString()) ||
				"00002a06-0000-1000-8000-00805f9b34fb".equals(ch.getUuid().toString()) ||
				"90f80002-137b-4adb-b340-fcac2437cd55".equals(ch.getUuid().toString()) ||
				"0000ffe1-0000-1000-8000-00805f9b34fb".equals(ch.getUuid().toString()) ||
				"3cc30002-cb91-4947-bd12-80d2f0535a30".equals(ch.getUuid().toString()))
		{
			ch.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
			comment = "WRITE_TYPE_NO_RESPONSE";
		}
		else
		{
			ch.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
			comment = "WRITE_TYPE_DEFAULT";
		}

		status = gatt.writeCharacteristic(ch);
		BLEService.gLogger.putt("BLeService.writeCharacteristic status[%s] = %B\n", comment, status);
		if (status == true)
		{
			startWriteTimer(1, 750);
		}
		else
		{
			stopWriteTimer();
		}
		return status;
	}
	// --------------------------------------------------------------------------------------------------------------
	void setAutoReconnect(boolean val)
	{
		this.autoReconnect = val;
	}
	// --------------------------------------------------------------------------------------------------------------
	public boolean setCharacteristicNotification(BluetoothGattCharacteristic charac, boolean turnOn)
	{
		boolean status = false;

		BLEService.gLogger.putt("[addr=%s] BLeService.BluetoothAdapter setCharacteristicNotification\n", this.address);
		if (gatt == null)
		{
			BLEService.gLogger.putt("BLeService.BluetoothAdapter not initialized\n");
			return false;
		}
		status = applyCharacteristicNotification(charac, turnOn);
		return status;
	}
	// --------------------------------------------------------------------------------------------------------------
	public boolean isIndicatable(BluetoothGattCharacteristic charac)
	{
		return (charac.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
	}
	// --------------------------------------------------------------------------------------------------------------
	public void clearBusy()
	{
		this.busy = false;
	}
	// --------------------------------------------------------------------------------------------------------------
	static String describeDevice(BluetoothDevice device)
	{
		String name = "";
		if (device != null)
		{
			name = device.getName();
			if (name == null)
			{
				name = device.getAddress();
				if (name == null)
				{
					name = "";
				}
			}
		}
		return name;
	}
	// --------------------------------------------------------------------------------------------------------------
	public boolean isNotifiable(BluetoothGattCharacteristic charac)
	{
		return (charac.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
	}
	// --------------------------------------------------------------------------------------------------------------
	public boolean readCharacteristic(BluetoothGattCharacteristic ch)
	{
		boolean status = false;

		if (gatt == null)
		{
			BLEService.gLogger.putt("BLeService.BluetoothAdapter not initialized\n");
			return false;
		}
		boolean isCharacteristicReadable = isReadable(ch);

		if (isCharacteristicReadable == true)
		{
			try
			{
				status = gatt.readCharacteristic(ch);
				BLEService.gLogger.putt("BLeService.readCharacteristic: %B\n", status);
				startWriteTimer(4, 1000);
			}
			catch (Exception ex)
			{
				BLEService.gLogger.putt("Exception readCharacteristic: %s\n", ex.getMessage().toString());
				return false;
			}
		}
		else
		{
			BLEService.gLogger.putt("isCharacteristicReadable = false\n");
		}

		return status;
	}
	// --------------------------------------------------------------------------------------------------------------
	public static boolean isReadable(BluetoothGattCharacteristic charac)
	{
		return (charac.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0;
	}
	// --------------------------------------------------------------------------------------------------------------
	public boolean connect(String address, boolean reconnect)
	{
		BLEService.gLogger.putt("BLEConnection.connect. addr=%s, Reconnect=%B\n", address, reconnect);
		this.autoReconnect = reconnect;
		// Removes any earlier stage timeout so an old connect, disconnect or discovery timer
		// cannot fire during this new attempt.
		this.timeoutHandler.removeCallbacks(timeoutRunnable);

		if (address == null || address.length() == 0)
		{
			BLEService.gLogger.putt("BLEConnection.BluetoothAdapter not initialized or unspecified address.\n");
			return false;
		}

		if (gatt != null)
		{
			if (gatt.getDevice().getAddress().equals(address) == false)
			{
				BLEService.gLogger.putt("BLEConnection.connect.close() mBluetoothGatt!=null.\n");
				gatt.close();
				gatt = null;
				// Waits 500 ms after closing another device's gatt before a new connection is
				// opened.
				waitMillis(500);
			}
		}
		if (this.address == null || !address.equals(this.address) || this.gatt == null)
		{
			BLEService.gLogger.putt("BLEConnection.Trying to create a new connection.\n");
			this.address = address;

			this.state = 2;
			listener.OnBleConnectionStatus(address, this.deviceName, this.state);
			listener.OnBLEData(this.address, "com.garrobex.bluetooth.le.ACTION_GATT_CONNECTING", this.deviceName, 0, null);

			startConnectTimer();
			if (this.gattCallback == null) this.gattCallback = new BLEBluetoothGattCallback();
			// connectDevice always targets the device given at construction, whatever address was
			// passed. If connectGatt returns null, busy stays false and the failure shows up only
			// when the stage-1 timeout fires after 7000 ms.
			busy = connectDevice(device, reconnect);
			return true;
		}
		else
		{
			BLEService.gLogger.putt("BLeService.Trying to use an existing mBluetoothGatt for connection.\n");
			// Reusing the gatt keeps its callback; only this path can return false after the
			// address check, when the stack refuses to reconnect.
			if (gatt != null && gatt.connect())
			{
				BLEService.gLogger.putt("mBluetoothGatt.connect() = TRUE\n");
				this.state = 2;
				listener.OnBleConnectionStatus(address, this.deviceName, this.state);
				listener.OnBLEData(this.address, "com.garrobex.bluetooth.le.ACTION_GATT_CONNECTING", this.deviceName, 0, null);

				startConnectTimer();

				return true;
			}
			else
			{
				BLEService.gLogger.putt("mBluetoothGatt.connect() = FALSE\n");
				return false;
			}
		}
	}
	// --------------------------------------------------------------------------------------------------------------
	public static boolean refreshDeviceCache(BluetoothGatt gatt)
	{
		BLEService.gLogger.putt("BLEConnection.refreshDeviceCache\n");

		boolean result = false;
		try
		{
			 Method localMethod = gatt.getClass().getMethod("refresh");
			 if(localMethod != null)
			 {
			  result = (Boolean) localMethod.invoke(gatt);
			 }
		 }
		catch(Exception localException)
		{
			BLEService.gLogger.putt("BLEConnection.refreshDeviceCache: An exception occured while refreshing device\n");
		}
		return result;
	}
	// --------------------------------------------------------------------------------------------------------------
	public static boolean isWriteable(BluetoothGattCharacteristic charac)
	{
		return (charac.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE |
				BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0;
	}
	// --------------------------------------------------------------------------------------------------------------
	private boolean connectDevice(BluetoothDevice device, boolean connect)
	{
		BluetoothManager manager=(BluetoothManager)this.context.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter adapter=null;
		if(manager != null)
		{
			adapter=manager.getAdapter();
		}

		if(adapter != null)
		{
			if(adapter.isDiscovering())
			{
				BLEService.gLogger.putt("*** BLEConnection.cancelDiscovery!!! ***\n");

				adapter.cancelDiscovery();
				SystemClock.sleep(100);
			}
		}

		String model =  android.os.Build.MODEL;
		String product =  android.os.Build.PRODUCT;


		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
		{
			BLEService.gLogger.putt("LOLLIPOP\n");

			BLEService.gLogger.putt("f_connect. [%s] [autoConnect: %B]\n", model, connect);

			Method connectGattMethod = null;
			int    transport         = BluetoothDevice.TRANSPORT_LE;

			try
			{
				// The method is found before the field, so a failed field lookup still leaves the
				// method usable, and transport keeps BluetoothDevice.TRANSPORT_LE as its value.
				connectGattMethod = device.getClass()
						.getMethod("connectGatt", Context.class, boolean.class, BluetoothGattCallback.class,
								int.class);

				transport = device.getClass()
						.getDeclaredField("TRANSPORT_LE")
						.getInt(null);
				BLEService.gLogger.putt("*** transport = %d\n", transport);

			}
			catch (NoSuchMethodException e)
			{
				BLEService.gLogger.putt("LOLLIPOP NoSuchMethodException: %s\n", e.getMessage());
				e.printStackTrace();
			}
			catch (IllegalAccessException e)
			{
				e.printStackTrace();
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			catch (NoSuchFieldException e)
			{
				BLEService.gLogger.putt("LOLLIPOP NoSuchFieldException: %s\n", e.getMessage());
				e.printStackTrace();
			}

			if (connectGattMethod != null)
			{
				try
				{
					BLEService.gLogger.putt("connectGattMethod.invoke. transport = %d\n", transport);
					this.gatt = (BluetoothGatt) connectGattMethod
							.invoke(device, this.context, connect, this.gattCallback, transport);
				}
				catch (IllegalAccessException e)
				{
					BLEService.gLogger.putt("LOLLIPOP IllegalAccessException: %s\n", e.getMessage());
					e.printStackTrace();
					// Nulling the method after a failed invoke sends control to the direct
					// connectGatt call below, so one attempt to connect is still made.
					connectGattMethod = null;
				}
				catch (IllegalArgumentException e)
				{
					BLEService.gLogger.putt("LOLLIPOP IllegalArgumentException: %s\n", e.getMessage());
					e.printStackTrace();
					connectGattMethod = null;
				}
				catch (InvocationTargetException e)
				{
					BLEService.gLogger.putt("LOLLIPOP InvocationTargetException: %s\n", e.getMessage());
					e.printStackTrace();
					connectGattMethod = null;
				}
			}
			if (connectGattMethod == null)
			{
				BLEService.gLogger.putt("NORMAL CONNECT. TRANSPORT_LE. transport = %d\n", transport);
				this.gatt = device.connectGatt(this.context, connect, this.gattCallback, BluetoothDevice.TRANSPORT_LE);
			}
		}
		else
		{
			BLEService.gLogger.putt("OLD CONNECT\n");
			this.gatt = device.connectGatt(this.context, connect, this.gattCallback);
		}

		if (this.gatt == null)
		{
			BLEService.gLogger.putt("connectGatt returned NULL\n");
			return false;
		}

		return true;
	}
	/**
	 * Stage 2 makes the shared runnable report a disconnect and tear down when no disconnect
	 * callback arrives within the given time.
	 */
	private void startTimeoutTimer(long timeoutMillis)
	{
		timeoutStage = 2;
		BLEService.gLogger.putt("BLeService.Start waiting timer: %d\n", timeoutMillis);
		this.timeoutHandler.postDelayed(this.timeoutRunnable, timeoutMillis);
	}
	// --------------------------------------------------------------------------------------------------------------
	void updateReadyFlag(BluetoothGattCharacteristic characteristic)
	{
		// Only this one characteristic drives the ready flag; its first value byte must be 3 for
		// the connection to count as ready. An empty value counts as not ready.
		if (characteristic.getUuid().toString().equals("20b9794f-da1a-4d14-8014-a0fb9cefb2f7"))
		{
			byte[] value = characteristic.getValue();
			if (value != null && value.length > 0 && value[0] == 3)
			{
				ready = true;
			}
			else
			{
				ready = false;
			}
		}
	}
	// --------------------------------------------------------------------------------------------------------------
	private boolean applyCharacteristicNotification(BluetoothGattCharacteristic charac, boolean turnon)
	{
		if (this.gatt == null)
		{
			BLEService.gLogger.putt("BLeService.f_notif.mBluetoothGatt[%s] = null\n", address);
			return false;
		}

		boolean isCharacteristicNotifiable = isNotifiable(charac);
		boolean isCharacteristicIndication = isIndicatable(charac);
		String char_uuid = charac.getUuid().toString();
		BLEService.gLogger.putt("BLeService[%s]. isCharacteristicNotifiable=%B isCharacteristicIndication=%B\n", BLEGattAttributes.lookup(char_uuid, char_uuid), isCharacteristicNotifiable, isCharacteristicIndication);

		// A characteristic with neither property cannot be subscribed, so nothing is written and
		// no wait is armed.
		if (!(isCharacteristicNotifiable||isCharacteristicIndication))
		{
			BLEService.gLogger.putt("isCharacteristicNotifiable = false\n");
			return false;
		}

		try
		{
			boolean setCharacteristicNotification = this.gatt.setCharacteristicNotification(charac, turnon);
			BLEService.gLogger.putt("BLeService.setCharacteristicNotification [addr=%s] return = %B\n", address, setCharacteristicNotification);
		}
		catch (Exception ex)
		{
			BLEService.gLogger.putt("BLeService.setCharacteristicNotification Exception: %s\n", ex.getMessage());
			return false;
		}

		UUID uuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
		BluetoothGattDescriptor charNotifyDescriptor = charac.getDescriptor(uuid);

		// When the device exposes no configuration descriptor, its actual descriptors are logged
		// and a new one with the standard UUID and permission value 128 is created so the write
		// has an object to go through.
		if (charNotifyDescriptor == null)
		{
			int code = 0;
			for (BluetoothGattDescriptor des : charac.getDescriptors())
			{
				BLEService.gLogger.putt("%d. BluetoothGattDescriptor: %s", code, des.getUuid().toString());
				code++;
			}

			BLEService.gLogger.putt("BLeService.setCharacteristicNotification.charNotifyDescriptor=null. try via new\n");
			charNotifyDescriptor = new BluetoothGattDescriptor(uuid, 128);

		}

		charac.addDescriptor(charNotifyDescriptor);


		// When both properties are present, notification wins over indication; turning off writes
		// the disable value for either kind.
		if (turnon)
		{
			if (isCharacteristicNotifiable)
			{
				charNotifyDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			}
			else if (isCharacteristicIndication)
			{
				charNotifyDescriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
			}

		}
		else
		{
			charNotifyDescriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
		}

		boolean status;
		try
		{
			status = this.gatt.writeDescriptor(charNotifyDescriptor);
			BLEService.gLogger.putt("BLeService.setCharacteristicNotification.writeDescriptor: %B\n", status);
			// Arms a 2000 ms wait on bit 2, which onDescriptorWrite clears.
			startWriteTimer(2, 2000);
		}
		catch (Exception ex)
		{
			BLEService.gLogger.putt("Exception writeDescriptor: %s\n", ex.getMessage().toString());
			return false;
		}

		return status;
	}
	// --------------------------------------------------------------------------------------------------------------
	public void waitMillis(int millis)
	{
		synchronized (this)
		{
			long time = millis;
			try
			{
				this.wait(time);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}
	// --------------------------------------------------------------------------------------------------------------
	public ArrayList<ServiceCharacteristic> collectServiceCharacteristics(BluetoothGatt gatt)
	{
		serviceCharacteristics.clear();
		int level0 = -1;
		int level1 = -1;

		List<BluetoothGattService> gattServices = gatt.getServices();

		if (gattServices != null)
		{
			level0 = gattServices.size();
			level1 = 0;
		}

		for (BluetoothGattService gattService : gattServices)
		{
			String serviceUuid = gattService.getUuid().toString();
			List<BluetoothGattCharacteristic> gattCharacteristics =
					gattService.getCharacteristics();

			// Loops through available Characteristics.
			for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics)
			{
				String charUuid = gattCharacteristic.getUuid().toString();
				serviceCharacteristics.add(new ServiceCharacteristic(serviceUuid, charUuid));
				level1++;
			}
		}
		BLEService.gLogger.putt("BLECallbackgetServices: services: %d, characteristics: %d\n", level0, level1);


		return serviceCharacteristics;
	}
	// --------------------------------------------------------------------------------------------------------------
	public BluetoothGattCharacteristic findCharacteristic(String characteristic)
	{
		String serviceUuid = null;
		for(ServiceCharacteristic sch: serviceCharacteristics)
		{
			if(sch.getCharacteristic().equals(characteristic))
			{
				serviceUuid = sch.getService();
			}
		}
		if(gatt == null || serviceUuid == null|| characteristic == null)
			return null;

		BluetoothGattCharacteristic result = null;
		try
		{
			BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));
			if (service != null)
			{
				result = service.getCharacteristic(UUID.fromString(characteristic));
			}
		}
		catch (Exception ex)
		{
			BLEService.gLogger.putt("getCharacteristic exceeption: %s\n", ex.toString());
			BLEService.gLogger.putt("stack: %s\n", Log.getStackTraceString(ex));
		}

		return result;
	}
	// --------------------------------------------------------------------------------------------------------------
	public BluetoothGattCharacteristic getCharacteristic2(String serviceUUID, String characteristicUUID)
	{
		if(gatt == null || serviceUUID == null || characteristicUUID == null)
			return null;

		BluetoothGattCharacteristic result = null;
		try
		{
			result = gatt.getService(UUID.fromString(serviceUUID)).getCharacteristic(UUID.fromString(characteristicUUID));
		}
		catch (Exception ex)
		{
			BLEService.gLogger.putt("getCharacteristic exceeption: %s\n", ex.toString());
			BLEService.gLogger.putt("stack: %s\n", Log.getStackTraceString(ex));
		}

		return result;
	}
	// --------------------------------------------------------------------------------------------------------------
	public void startWriteTimer(int operation, int timeoutMillis)
	{
		// Fallback deadline used when a caller passes 0 ms.
		final int TIMEOUT = 300;
		synchronized (lock)
		{
			this.pendingOperations |= operation;

			BLEService.gLogger.putt("BLEConnection:doTimerWaitingForWrite: %d. Time: %d ms\nOperationComplete:%d\n",
									operation, timeoutMillis, pendingOperations);

			// An older task is cancelled without clearing its bits, so earlier operations remain
			// pending under the new deadline.
			if (null != this.writeTimeoutTask)
			{
				BLEService.gLogger.putt("BLEConnection:doTimerWaitingForWrite(): task_timer is not null !!!!\n");
				stopWaitingTimer();
			}

			this.writeTimeoutTask = new TimerTask()
			{
				@Override
				public void run()
				{
					mainHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							BLEService.gLogger.putt("BLEConnection:doTimerWaitingForWrite.run().  OperationComplete:%d\n", pendingOperations);
							// The lock is taken again on the handler thread because a completion
							// callback may have cleared the bits between the Timer firing and this
							// code running.
							synchronized (lock)
							{
								int save = pendingOperations;
								stopWaitingTimer();
								// The listener is told only if some bit is still set; when
								// everything completed in the meantime, the task just stops the
								// Timer.
								if (save > 0)
								{
									listener.OnBleOperationTimeout(address);
									pendingOperations = 0;
								}
							}
						}
					});
				}
			};
			try
			{
				if (null != this.writeTimeoutTask)
				{
					if (timeoutMillis == 0)
					{
						timeoutMillis = TIMEOUT;
					}
					writeTimer = new Timer();
					// The task is scheduled with a repeat period, but its first run calls
					// stopWaitingTimer, which cancels the Timer, so normally it acts once.
					writeTimer.schedule(writeTimeoutTask, timeoutMillis, timeoutMillis);
				}
			}
			catch (Exception ex)
			{
				BLEService.gLogger.putt("BLEConnection:doTimerWaitingForWrite: Exception: %s\n", ex.getMessage());
				stopWriteTimer();
			}
		}
	}
	// --------------------------------------------------------------------------------------------------------------
}
// --------------------------------------------------------------------------------------------------------------
