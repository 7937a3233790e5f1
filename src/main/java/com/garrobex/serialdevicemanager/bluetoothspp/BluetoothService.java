/*
 * Manages serial scanner devices reached over Bluetooth SPP, USB or LLRP. It keeps one BtDevice
 * entry per address in ListDevices and takes numbered command Messages through IncomingProc or
 * IncomingProcLoc, or on mHandler through IncomingHandler. Commands are routed to the device's
 * ScannerHandler or to its transport: BluetoothThread, SdmSingleton/SioUSB or SioLLRP.
 * Connection-status messages drive processConnectionStatus, which creates a ScannerHandler and
 * parse thread on connect and removes the entry on none or disconnected. Received bytes flow into
 * that parse thread, and results come back through ScannerLibCallbacks and the ParseThread
 * listener into sendDataToClients. Call SetContext and SetDeviceHandlerInterface first, because
 * output is dropped while mDHInterface is null.
 */
package com.garrobex.serialdevicemanager.bluetoothspp;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garrobex.bluetoothlib.BluetoothThread;
import com.garrobex.loggerlib.LoggerSinglton;
import org.apache.http.util.ByteArrayBuffer;
import com.garrobex.scanners.ScannerCallbacks;
import com.garrobex.scanners.ScannerHandler;
import com.garrobex.scanners.ScannerParams;
import com.garrobex.serialdevicemanager.SioLLRP;
import com.garrobex.serialdevicemanager.devicemanager.SdmSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.utilssio.SearchableList;
import com.garrobex.siousblib.SioUSB;
import com.garrobex.sioutils.RS4ContactlessConfig;

import java.util.ArrayList;
import java.util.Arrays;

import static com.garrobex.serialdevicemanager.devicemanager.ConstantsSdm.LOG_FULLPATH;
import static com.garrobex.serialdevicemanager.devicemanager.ConstantsSdm.bLogging;
import static com.garrobex.serialdevicemanager.devicemanager.SdmHandler.gLogger;

public class BluetoothService extends Service implements ParseThread.IPacketListener {

    /**
     * Runs a single command Message through IncomingProcLoc on AsyncTask's background thread.
     * onPreExecute and onPostExecute only write log lines, and they run on the main thread.
     */
    private class IncomingProcTask extends AsyncTask<Message, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            gLogger.putt("BluetoothService.IncomingProcTask.Begin\n");

        }

        @Override
        protected Boolean doInBackground(Message... msg) {
            // Cancellation is checked once, before dispatch. A task cancelled by then skips
            // processing and returns null. Under AsyncTask rules a cancelled task gets onCancelled
            // instead of onPostExecute, so the End log line does not appear for it.
            if (!isCancelled()) {
                // Only the first Message is processed; any further varargs are ignored.
                IncomingProcLoc(msg[0]);
                return true;
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Boolean arg) {
            super.onPostExecute(arg);
            gLogger.putt("BluetoothService.IncomingProcTask.End\n");

        }
    }
    /**
     * Filled lazily by startService during onCreate and cleared in releaseResources.
     * WaitConnectionStatus and processConnected read it to look up remote device names, so those
     * paths need onCreate to have run.
     */
    private BluetoothAdapter m_BtAdapter = null;

    /**
     * Registry of known devices, looked up by address string. The code here treats a null from get
     * as "unknown device" and then ignores the command. The literal key "wait_connection" is
     * reserved for the entry used while listening for an incoming SPP connection.
     */
    SearchableList<BtDevice> ListDevices = new SearchableList<>();

    /**
     * One shared callback object is handed to every ScannerHandler built in processConnected. All
     * scanner events, whatever the device, therefore come back through SendMessage or
     * MgapPushVariable with the device address as the key.
     */
    ScannerLibCallbacks scannerCallbacks = new ScannerLibCallbacks();

    /**
     * Set only through SetContext, not from the service itself. It is used for the local broadcast
     * of code 163, the USB connect and disconnect calls, and new ScannerHandlers.
     */
    Context mContext;

    public void SetContext(Context context)
    {
        mContext = context;
    }

    /**
     * Handed to each BluetoothThread and to the USB open/connect calls, so connection-status (113)
     * and received-data (112) messages return through IncomingHandler. The no-argument Handler
     * constructor binds it to the Looper of the thread that creates the service.
     */
    final Handler mHandler = new IncomingHandler();
    /**
     * Returned from every onBind, so all bound clients share this one binder and one service
     * instance.
     */
    BTServiceBinder binder = new BTServiceBinder();

    /**
     * The only sink for outbound messages. Readers copy it into a local before the null check, so
     * one read is used even if SetDeviceHandlerInterface replaces it in between.
     */
    BtServiceCmdHandlerInterface mDHInterface;

    /**
     * Converts scanner-library events into Messages for the registered handler. Each group of
     * codes packs arg1, arg2, string and Bundle in its own way.
     */
    public class ScannerLibCallbacks implements ScannerCallbacks {

        @Override
        public void SendMessage(String strAddr, int msg, int arg1, Object object) {
            // A device missing from ListDevices keeps state 0. It therefore fails the connected
            // check below, and its event is dropped with a log line instead of throwing.
            int state = 0;
            BtDevice bd = ListDevices.get(strAddr);
            if(bd != null) {
                state = bd.getDeviceState();
            }
            // 3 = connected
            if(state != 3 ) {
                gLogger.putt("ScannerLibCallbacks. Scanner %s not connected. command ignored [state: %d]\n", strAddr, state);
                return;
            }
                // Codes are grouped by payload layout. For the first group, a scan "ABC" with arg1
                // 7 goes out as what=msg, arg1=3 (string length), arg2=7 and string "ABC". The
                // object must be a String here, and a null object throws when its length is read.
                switch (msg) {
                    case 12:
                    case 13:
                    case 14:
                    case 109:
                    case 111:
                    case 116:
                    case 118:
                    case 119:
                    case 125:
                    case 161:
                    case 169:
                    case 174:
                    case 183:
                    case 204:
                    case 205:
                    case 206:
                    case 207:
                    case 215: {
                        String scan = (String) object;
                        sendDataToClients(msg, strAddr, scan.length(), arg1, scan, null);
                        break;
                    }
                    // Code 41 carries no payload from the library. The batch list is pulled from
                    // the device's ScannerHandler by sendBatchToClients.
                    case 41:
                        sendBatchToClients(strAddr);
                        break;
                    // Code 103 writes bytes back to the device. The caller's arg1 becomes sendTo's
                    // per-byte delay in milliseconds, and 0 or less writes the whole array at
                    // once.
                    case 103: {
                        if (object != null) {
                            byte data[] = (byte[]) object;
                            sendTo(strAddr, arg1, data);
                        } else {
                            gLogger.putt("ScannerLibCallbacks.handleMessage: MSG_SEND_DATA - NULL data detected!\n");
                        }
                    }
                    break;
                    // Raw data is forwarded under the "data" key. When the array is null, a
                    // message with length 0 and a null "data" entry is still sent, so clients
                    // always get a reply for code 115.
                    case 115: {
                        byte rawData[] = (byte[]) object;
                        gLogger.putt("ScannerLibCallbacks.MSG_POST_RAWDATA\n");
                        if (rawData != null) {
                            Bundle bundle = new Bundle();
                            bundle.putByteArray("data", rawData);
                            sendDataToClients(msg, strAddr, rawData.length, arg1, "", bundle);
                        } else {
                            gLogger.putt("ScannerLibCallbacks.MSG_POST_RAWDATA. empty data\n");
                            Bundle bundle = new Bundle();
                            bundle.putByteArray("data", null);
                            sendDataToClients(msg, strAddr, 0, arg1, "", bundle);
                        }
                    }
                    break;

                    // These codes signal events only: the message carries the address with both
                    // args set to -1 and no string.
                    case 117:
                    case 134:
                    case 156:
                    case 158:
                    case 159:
                    case 162:
                    case 170:
                    case 171:
                    case 172:
                    case 181:
                    case 1162: {
                        sendDataToClients(msg, strAddr, -1, -1, null, null);
                    }
                    break;

                    // For these three codes the order is swapped compared with the first group.
                    // arg1 carries the caller's arg1 and arg2 carries the string length, so
                    // "12345" with arg1 2 gives arg1=2, arg2=5.
                    case 127:
                    case 129:
                    case 130: {
                        String value = (String) object;
                        sendDataToClients(msg, strAddr, arg1, value.length(), value, null);
                    }
                    break;

                    // Only the caller's arg1 is forwarded; arg2 is -1 and there is no string.
                    case 150:
                    case 166:
                    case 180:
                    case 203:
                    case 210:
                    case 211: {
                        sendDataToClients(msg, strAddr, arg1, -1, null, null);
                    }
                    break;

                    // Code 163 leaves through a LocalBroadcastManager broadcast named
                    // "rs4_configuration" instead of mDHInterface, and carries no address. It
                    // needs mContext set and the object to be an RS4ContactlessConfig.
                    case 163:
                        RS4ContactlessConfig rs4ContactlessConfig = (RS4ContactlessConfig)object;
                        Intent intent = new Intent ("rs4_configuration");
                        intent.putExtra("rs4_config",rs4ContactlessConfig);
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                    break;

                    // Unlike the previous group, the caller's arg1 lands in arg2 and arg1 is -1.
                    case 167: {
                        sendDataToClients(msg, strAddr, -1, arg1, null, null);
                    }
                    break;

                    // These codes pass the raw object straight to BtCmdProcDataObj without packing
                    // a Message. Nothing happens when no handler is registered.
                    case 168:
                    case 177: {
                        BtServiceCmdHandlerInterface dh = mDHInterface;
                        if (dh != null) {
                            dh.BtCmdProcDataObj(strAddr, msg, object);
                        }
                    }
                    break;

                    // Codes 175 and 176 are accepted and dropped without the log line that the
                    // default branch writes.
                    case 175:
                    case 176:
                        break;

                    default: {
                        gLogger.putt("***** ScannerLibCallbacks.SendMessage!!! *****\n");
                    }
                }
        }

        @Override
        public void MgapPushVariable(String strAddr, String strVar, String value) {
            Bundle b = new Bundle();
            b.putString("mgap_name", strVar);
            b.putString("mgap_value", value);
            sendDataToClients(201, strAddr, -1, -1, null, b);
        }
    };

    /**
     * Lets an in-process client that binds to the service get the service object. getService is
     * package-private, so only classes in this package can call it.
     */
    public class BTServiceBinder extends Binder {
        BluetoothService getService() {
            return BluetoothService.this;
        }
    }

    /**
     * Handles transport messages posted to mHandler: connection status, received data and client
     * registration. A command Message sent here that is none of these goes to the base Handler,
     * which does nothing with it.
     */
    class IncomingHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String strAddr = "";
            boolean bWaitConn = false;
            if(bundle != null) {
                // The address defaults to "" when the key is missing. The connection-status branch
                // relies on this and ignores messages with an empty address.
                strAddr = bundle.getString("address", "");
                bWaitConn = bundle.getBoolean("wait_connection", false);
            }

            switch (msg.what) {
                case 100: {
                     gLogger.putt("BluetoothService.IncomingHandler.handleMessage: MSG_REGISTER_CLIENT\n");
                     sendDataToClients(100, "", -1, -1, null, null);
                }
                    break;
                case 101: {
                    gLogger.putt("BluetoothService.handleMessage: MSG_UNREGISTER_CLIENT\n");
                }
                    break;

                case 113: {
                    int iStatus = msg.arg1;
                    // Status messages from the listening thread carry "wait_connection". They go
                    // to WaitConnectionStatus, which reports code 1113 instead of 113.
                    if(bWaitConn) {
                        if(gLogger != null) gLogger.putt("BluetoothService.IncomingHandler.MSG_CONNECTION_STATUS.bWaitConn. Address=%s\n", strAddr);
                        WaitConnectionStatus(iStatus, strAddr);
                    } else {
                        if (strAddr.length() > 0) {
                            if(gLogger != null) gLogger.putt("BluetoothService.IncomingHandler.MSG_CONNECTION_STATUS [%s] State=%s\n", strAddr, BluetoothThread.stateToString(iStatus));
                            // The status is processed before clients are told. By the time a
                            // client receives 113 with state 3, the ScannerHandler and parse
                            // thread already exist, and for state 0 or 4 the entry is already
                            // removed.
                            processConnectionStatus(iStatus, strAddr);
                            sendDataToClients(113, strAddr, iStatus, -1, null, null);
                        }
                    }
                }
                break;
                // arg1 is the number of valid bytes in "data". With a 64-byte array and arg1 10,
                // only the first 10 bytes reach processData, which drops them unless the device
                // state is 3.
                case 112: {
                    if(bundle != null) {
                        byte[] data = bundle.getByteArray("data");
                        if(strAddr != null) {
                            // Starts at capacity 0 and grows on append to hold exactly the arg1
                            // bytes copied in.
                            ByteArrayBuffer byteArrayBuffer = new ByteArrayBuffer(0);
                            byteArrayBuffer.append(data, 0, msg.arg1);
                            processData(strAddr, byteArrayBuffer);
                        }
                    }
                }
                break;

                default: {
                    super.handleMessage(msg);
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        gLogger.putt("BluetoothService.onCreate\n");
        startService();
        gLogger.putt("adapter initialized\n");
    }

    /**
     * For every known device this asks the scanner to start its disconnect and then stops the
     * Bluetooth thread. disconnectFrom only touches a BluetoothThread, so USB and LLRP entries get
     * just the scanner disconnect here. The list is then emptied and the adapter reference
     * dropped.
     */
    private void releaseResources() {
        gLogger.putt("BluetoothService.releaseResources\n");
        for (BtDevice d : ListDevices) {
            ScannerHandler sh = d.getScanner();
            if(sh != null) {
                sh.startDisconnect();

            }
            disconnectFrom(d.getAddress());
        }
        ListDevices.clear();
        m_BtAdapter = null;
    }

    @Override
    public void onDestroy() {

        gLogger.putt("BluetoothService.onDestroy\n");
        releaseResources();
    }

    @Override
    public IBinder onBind(Intent intent) {
        gLogger.putt("BluetoothService.onBind\n");
        return binder;
    }

    /**
     * Repeat calls keep the adapter already fetched. getDefaultAdapter returns null on hardware
     * without Bluetooth, and the later getRemoteDevice calls need it non-null.
     */
    private void startService() {
        gLogger.putt("BluetoothService.startService\n");
        if (m_BtAdapter == null) {
            m_BtAdapter = BluetoothAdapter.getDefaultAdapter();
        }
    }

    /**
     * Each call creates a fresh BluetoothThread bound to mHandler and the address, stores it on
     * the entry, then starts a connect. Unknown addresses are ignored, so the entry must already
     * be in ListDevices, as case 102 ensures.
     */
    private void connectTo(String strAddress) {
        gLogger.putt("BluetoothService.connectTo: %s\n", strAddress);
        BluetoothThread btService;
        BtDevice bd = ListDevices.get(strAddress);
        if (bd != null) {
            bd.setBtService(btService = new BluetoothThread(mHandler, strAddress, gLogger));
            btService.setLogging(bLogging, LOG_FULLPATH);
            bd.getBtService().connect(bd.getAddress(), true);
        }
    }

    /**
     * Only entries with a BluetoothThread are disconnected. The entry stays in the list until a
     * status of 0 or 4 comes back through processConnectionStatus.
     */
    private void disconnectFrom(String strAddress) {
        gLogger.putt("BluetoothService.disconnectFrom: %s\n", strAddress);
        BtDevice blDevice = ListDevices.get(strAddress);
        if (blDevice != null) {
            if (blDevice.getAddress().length() >= 0) {
                BluetoothThread btService = blDevice.getBtService();
                if (btService != null) {
                    btService.disconnect();
                }
            } else {
                gLogger.putt("can't disconnect because it is already disconnected\n");
            }
        }
    }

    /**
     * Starting creates an SPP entry under the reserved key "wait_connection", with its own thread
     * in listen mode. A second start while that entry exists does nothing. Stopping goes through
     * processNone, which stops parsing, releases the scanner and removes the entry.
     */
    private void WaitConnection(boolean bStart)
    {

        gLogger.putt("BluetoothService.WaitConnection. bStart\n", bStart);

        if(bStart) {
            BtDevice btDevice = ListDevices.get("wait_connection");
            if(btDevice == null) {
                gLogger.putt("BluetoothService: Create BtDevice\n");
                // device type 1 = SPP
                btDevice = new BtDevice("wait_connection", "wait_connection", "", 1, -1);
                ListDevices.add(btDevice);
                BluetoothThread btService = new BluetoothThread(mHandler, "wait_connection", gLogger);
                btService.setLogging(bLogging, LOG_FULLPATH);
                btDevice.setBtService(btService);
                btService = btDevice.getBtService();
                btService.listen();
            } else {
                gLogger.putt("BluetoothService.WaitConnection: not null\n");
            }
        } else {
            processNone("wait_connection");
        }
    }

    /**
     * Once a connection is accepted (state 3), the placeholder entry gets the peer's name and
     * address from the adapter and state 3. Clients get code 1113 with that name as the string, or
     * an empty string for other states, before the status is processed like a normal connection.
     */
    void WaitConnectionStatus(int iStatus, String strAddress) {
        gLogger.putt("BluetoothService.WaitConnectionStatus: Address=%s State=%s\n", strAddress, SioDevice.getStateString(iStatus));
        
        String strName = "";
        if(iStatus == 3) {
            BtDevice bd = ListDevices.get("wait_connection");
            if(bd != null) {
                BluetoothDevice btDevice = m_BtAdapter.getRemoteDevice(strAddress);
                if(btDevice != null) {
                    strName = btDevice.getName();
                    bd.setName(strName);
                    gLogger.putt("BluetoothService.WaitConnectionStatus.Updated: Address=%s Name=%s\n", strAddress, strName);
                    bd.setAddress(strAddress);
                    bd.setDeviceState(iStatus);
                }
            }
        }
        sendDataToClients(1113, strAddress, iStatus, -1, strName, null);
        processConnectionStatus(iStatus, strAddress);
    }

    /**
     * LLRP disconnects are handed to the SioLLRP singleton by address. The entry itself is not
     * touched here.
     */
    private void disconnectFromLLRP(String strAddress) {
        gLogger.putt("BluetoothService.disconnectFromLLRP: %s\n", strAddress);
        SioLLRP.getInstance().disconnectLLRP(strAddress);
    }

    /**
     * Needs the entry to exist, because its BLE name and name are passed as well as the address.
     * Connection results arrive on mHandler like the Bluetooth ones.
     */
    private void  connectToUSBDevice(String strAddress) {

        gLogger.putt("BluetoothService.connectToUSBDevice: %s\n", strAddress);
        BtDevice bd = ListDevices.get(strAddress);
        if (bd != null) {
            // The USB path tries openWelvavexUsbEM first. SioUSB is used only when that call
            // returns false.
            if(!SdmSingleton.getInstance().openWelvavexUsbEM(mHandler, bd.getBleName(), bd.getAddress(),  bd.getName())) {
                SioUSB.getInstance(mContext).connect(mHandler, bd.getBleName(), bd.getAddress(), bd.getName());
            }
        }
    }

    /**
     * LLRP connects go to the SioLLRP singleton by address only, with no mHandler and no entry
     * fields.
     */
    private void  connectToLLRPDevice(String strAddress) {
        gLogger.putt("BluetoothService.connectToLLRPDevice: %s\n", strAddress);
        SioLLRP.getInstance().connectLLRP(strAddress);
    }


    /**
     * The USB disconnect goes through SioUSB, using the entry's BLE name and address and mHandler
     * for the resulting status.
     */
    private void disconnectFromUSB(String strAddress) {
        gLogger.putt("BluetoothService.disconnectFromUSB: %s\n", strAddress);
        BtDevice blDevice = ListDevices.get(strAddress);
        if (blDevice != null) {
            if (blDevice.getAddress().length() >= 0) {
                SioUSB.getInstance(mContext).disconnect(mHandler, blDevice.getBleName(), blDevice.getAddress());
            } else {
                gLogger.putt("can't disconnect because it is already disconnected\n");
            }
        }
    }

    /**
     * Central packing step for all client output. The address is always written into the Bundle,
     * into the caller's own Bundle if one is given, and obj goes under "string" when non-null. For
     * example, (113, "AA", 3, -1, null, null) yields what=113, arg1=3, arg2=-1 and {address:"AA"}.
     */
    public void sendDataToClients (int msg, String strAddr, int arg1, int arg2, String obj, Bundle data) {
        gLogger.putt("BluetoothService.sendDataToClients [Addr:%s] Msg:%d arg1:%d arg2:%d \n", strAddr, msg, arg1, arg2);
        String str = String.format("Msg=%d Arg1=%d, Arg2=%d", msg, arg1, arg2);
        if (data == null) {
            data = new Bundle();
            data.putString("address", strAddr);
        } else {
            data.putString("address", strAddr);
        }

        if (obj != null) {
            data.putString("string", obj);
        }
        // The Message is obtained with no target Handler, so it is never sent by itself. It is
        // delivered only by the direct, synchronous BtCmdProcData call below, on the caller's
        // thread.
        Message message = Message.obtain(null, msg, arg1, arg2 );
        message.setData(data);
        BtServiceCmdHandlerInterface dh = mDHInterface;
        if(dh != null) {
            dh.BtCmdProcData(message);
        }
    }
    /**
     * Answers code 41 with the scanner's batch list under "scans", and both args set to 0. Nothing
     * is sent when the device is unknown or has no scanner yet.
     */
    private void sendBatchToClients(String strAddress) {
        BtDevice btDevice = ListDevices.get(strAddress);
        if (btDevice != null) {

            ScannerHandler sh = btDevice.getScanner();
            if (sh != null) {
                Bundle b = new Bundle();
                ArrayList<String> lst = sh.getBatchBarcodes();
                b.putStringArrayList("scans", lst);

                sendDataToClients(41, strAddress, 0, 0, null, b);
            }
        }
    }



    /**
     * Routing order for outgoing bytes: a Welvavex device first, then device type 2 (returned to
     * clients as 143), type 4 (written through SioUSB with the service as context), type 5, and
     * finally the Bluetooth thread for all remaining types. Unknown addresses are ignored.
     */
    private void sendTo(String strAddress, int iParam, byte[] data) {
        int iLen = (data != null ? data.length : -1);
        gLogger.putt("BluetoothService.sendTo: %s  iParam=%d Len=%d\n", strAddress, iParam, iLen);
        BtDevice btDevice = ListDevices.get(strAddress);
        if (btDevice != null) {
            // The Welvavex check comes before the device-type checks, so such a device is always
            // routed to clients as 184, whatever its type.
            if(SdmSingleton.getInstance().isWelvavexDevice(strAddress)) {

                Bundle b = new Bundle();
                b.putByteArray("data", data);

                sendDataToClients(184, strAddress, iParam, -1, null, b);

            } else if(btDevice.getDeviceType() == 2) {
                Bundle b = new Bundle();
                b.putByteArray("data", data);

                sendDataToClients(143, strAddress, iParam, -1, null, b);
            } else if(btDevice.getDeviceType() == 4) {
                // USB
                Bundle b = new Bundle();
                b.putByteArray("data", data);
                SioUSB.getInstance(this).write(btDevice.getBleName(), data);
            } else if(btDevice.getDeviceType() == 5) {
                // LLRP
                Bundle b = new Bundle();
                b.putByteArray("data", data);
            } else {
                BluetoothThread bt = btDevice.getBtService();
                // Bluetooth writes only happen while the thread reports state 3. In any other
                // state the bytes are dropped without a log line.
                if (bt != null && bt.getConnectionState() == 3) {
                    // A positive iParam paces the output: one byte per write, then a wait of
                    // iParam ms on the service's monitor. Four bytes with iParam 20 take about 80
                    // ms and block the calling thread. An interrupt ends the loop, so the
                    // remaining bytes are not sent.
                    if (iParam > 0) {
                        try {

                            for (int i = 0; i < data.length; i++) {
                                bt.write(data[i]);
                                synchronized (this) {
                                    this.wait(iParam);
                                }
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // With iParam 0 or less the whole array goes out in one write.
                        bt.write(data);
                    }
                }
            }
        }
    }

    /**
     * Public entry that processes the command synchronously on the caller's thread.
     * IncomingProcTask is the background alternative.
     */
    public void IncomingProc(Message msg) {
        IncomingProcLoc(msg);
    }

    /**
     * Sends code 154 with the scanner's start and action bytes. It reads the scanner from the
     * entry, so it only reports once processConnected has stored one, and is silent before that.
     */
    void SendPacketFlagsToClient(String strAddress) {
        gLogger.putt("BluetoothService:SendPacketFlagsToClient\n");
        BtDevice btDevice = ListDevices.get(strAddress);
        if (btDevice != null) {
            ScannerHandler mScanner = btDevice.getScanner();
            if (mScanner != null) {

                int iSB = mScanner.getStartByte();
                int iAB = mScanner.getActionByte();
                Bundle b = new Bundle();
                b.putInt("start_byte", iSB);
                b.putInt("action_byte", iAB);
                sendDataToClients(154, strAddress, 0, -1, null, b);
            }
        }
    }

    /**
     * Main command dispatcher. Most cases look up the entry by the Bundle's "address" and then
     * call its ScannerHandler. An unknown address or a device without a scanner makes the command
     * a silent no-op, except where a log line is noted.
     */
    public void IncomingProcLoc(Message msg)  {

        Bundle bundle = msg.getData();

        BtDevice btDevice = null;

        String strAddress = "";
        int iConnect = -1;
        // Never changed in this method, so code 103 below always reaches sendTo with delay 0, and
        // Bluetooth devices get a single whole-array write.
        int iSendPacketDelay = 0;
        if(bundle != null) {
            strAddress = bundle.getString("address", "");
        }
        gLogger.putt("BluetoothService.IncomingProcLoc. handleMessage: addr: %s, cmd: %d\n", strAddress, msg.what);

        switch (msg.what) {
            case 100: {
                gLogger.putt("BluetoothService.IncomingProc.MSG_REGISTER_CLIENT\n");
                sendDataToClients(100, "", -1, -1, null, null);

            } break;

            case 101: {
                gLogger.putt("BluetoothService.IncomingProc.MSG_UNREGISTER_CLIENT\n");
            }
            break;

            // A positive arg1 connects and 0 or less disconnects. service_type is read with no
            // default, so a missing key gives 0. The check against -1 then lets that 0 overwrite
            // an existing entry's service type.
            case 102: {
                iConnect = msg.arg1;
                // device types: 1 = SPP, 4 = USB, 5 = LLRP
                int iDeviceType = bundle.getInt("device_type", 1);
                gLogger.putt("BluetoothService:MSG_CONNECT_DISCONNECT Address:%s  iConnect=%d  deive_type=%d\n", strAddress, iConnect, iDeviceType);
                int iServiceType = bundle.getInt("service_type");
                if (iConnect > 0) {
                    btDevice = ListDevices.get(strAddress);
                    if (btDevice == null) {
                        gLogger.putt("BluetoothService: Create BtDevice\n");
                        // A new entry takes its name and BLE name from the Bundle, and they may be
                        // null. When the name is empty, the SPP path in processConnected fills it
                        // from the adapter later.
                        btDevice = new BtDevice(strAddress, bundle.getString("name"), bundle.getString("ble_name"), iDeviceType, bundle.getInt("service_type"));
                        ListDevices.add(btDevice);
                    } else {
                        gLogger.putt("BluetoothService: Try to reuse BtDevice\n");
                        btDevice = ListDevices.get(strAddress);
                        btDevice.setDeviceType(iDeviceType);
                        if(iServiceType != -1) {
                            btDevice.setBleServiceType(iServiceType);
                        }
                    }
                    // Only types 1, 4 and 5 start a connection. For any other type the entry is
                    // created or updated but no transport is opened.
                    if(btDevice.getDeviceType() == 1) {
                        connectTo(btDevice.getAddress());
                    } else if(btDevice.getDeviceType() == 4){
                        connectToUSBDevice(btDevice.getAddress());
                    } else if(btDevice.getDeviceType() == 5) {
                        connectToLLRPDevice(btDevice.getAddress());
                    }
                } else {
                    // On disconnect the scanner is told first, then the transport. The entry is
                    // removed only when a state 0 or 4 status comes back later.
                    btDevice = ListDevices.get(strAddress);
                    if(btDevice != null) {
                        ScannerHandler sh = btDevice.getScanner();
                        if(sh != null) {
                            sh.startDisconnect();
                        }
                        if(btDevice.getDeviceType() == 1) {
                            disconnectFrom(btDevice.getAddress());
                        } else if(btDevice.getDeviceType() == 4){
                            disconnectFromUSB(btDevice.getAddress());
                        } else if(btDevice.getDeviceType() == 5) {
                            disconnectFromLLRP(btDevice.getAddress());
                        }
                    }
                }
            }
            break;

            // Sends the Bundle's "data" bytes to the device through sendTo. Unknown addresses are
            // skipped before any routing.
            case 103: {
                gLogger.putt("BluetoothService.MSG_SEND_DATA\n");
                btDevice = ListDevices.get(strAddress);
                if (btDevice != null) {
                    sendTo(strAddress, iSendPacketDelay,  bundle.getByteArray("data"));
                }
            }
            break;

            // Builds a ScannerParams with only the tag-search fields. Fields not set here keep
            // whatever ScannerParams starts with, and missing string keys give null.
            case 104: {
                if(bundle != null) {
                    ScannerParams scannerParams = new ScannerParams();
                    scannerParams.rfid_constant_read = bundle.getBoolean("rfid_constant_read");
                    scannerParams.tag_type = bundle.getString("tag_type");
                    scannerParams.epc_posting_format = bundle.getString("epc_posting_format");
                    scannerParams.pc_posting_format = bundle.getString("pc_posting_format");
                    scannerParams.crc_posting_format = bundle.getString("crc_posting_format");

                    scannerParams.tid_posting_format = bundle.getString("tid_posting_format");
                    scannerParams.utidu_posting_format = bundle.getString("utidu_posting_format");
                    scannerParams.userdata_posting_format = bundle.getString("userdata_posting_format");

                    scannerParams.write_id_format = bundle.getString("write_id_format");

                    scannerParams.rfid_delimiter = bundle.getString("rfid_delimiter");

                    gLogger.putt("BluetoothService.setTidPostingFormat: %s\n", scannerParams.tid_posting_format);
                    gLogger.putt("BluetoothService:MSG_RFID_START_SEARCHTAGS Address:%s\nbConstantRead=%B strTAG=%s strEpcPostingFormat=%s strpcPostingFormat=%s strcrcPostingFormat=%s strTidPostingFormat=%s strUTidUPostingFormat=%s strUserDataPostingFormat=%s strDelimiter=%s\n",
                            strAddress, scannerParams.rfid_constant_read, scannerParams.tag_type, scannerParams.epc_posting_format, scannerParams.pc_posting_format, scannerParams.crc_posting_format,
                            scannerParams.tid_posting_format, scannerParams.utidu_posting_format, scannerParams.userdata_posting_format, scannerParams.rfid_delimiter);
                    btDevice = ListDevices.get(strAddress);
                    if (btDevice != null) {
                        ScannerHandler sh = btDevice.getScanner();
                        if (sh != null) {
                            sh.StartRfidSearchTag(scannerParams);
                        }
                    }
                }
            }
            break;

            // Asks the device's scanner to stop a tag search; with no scanner, nothing is sent.
            case 105:
                gLogger.putt("BluetoothService:MSG_RFID_STOP_SEARCHTAGS\n");
                gLogger.putt("BluetoothService:MSG_RFID_STOP_SEARCHTAGS Address:%s\n", strAddress);
                btDevice = ListDevices.get(strAddress);
                if(btDevice != null) {
                    ScannerHandler sh = btDevice.getScanner();
                    if(sh != null) sh.sendStopSearchTags();
                }
                break;

            // A missing Bundle or a missing "start_stop" key counts as false, so the command then
            // stops listening.
            case 133: {

                boolean bStart = (bundle != null ? bundle.getBoolean("start_stop") : false);
                gLogger.putt("BluetoothService:MSG_WAIT_CONNECTION. Start:%B\n", bStart);
                WaitConnection(bStart);
            }
            break;

            // Rebuilds the scanner of an existing device under a new name and BLE name. Parsing is
            // stopped and the old scanner released first. processConnected then makes a new
            // ScannerHandler and parse thread and resends the packet flags. The device's
            // connection state is not checked.
            case 160: {
                gLogger.putt("BluetoothService:MSG_UPDATE_DEVICE\n");
                String bleName = "";
                if(bundle != null) {
                    btDevice = ListDevices.get(strAddress);
                    if(btDevice != null) {
                        String strName = bundle.getString("name");
                        bleName = bundle.getString("ble_name");
                        btDevice.stopParsingThread();
                        ScannerHandler sh = btDevice.getScanner();
                        if (sh != null) {
                            sh.releaseResource();
                        }
                        btDevice.setName(strName);
                        btDevice.setBleName(bleName);
                        processConnected(strAddress);
                    }
                    break;
                }
            }
            break;

            case 107:
                gLogger.putt("BluetoothService:MSG_RFID_STOP_SEARCHTAGS_RESP\n");
                break;

            case 106:
                gLogger.putt("BluetoothService:MSG_RFID_START_SEARCHTAGS_RESP Address:%s\n", strAddress);
                break;

            // msg.obj is cast to String and forwarded as the message string, so a non-String obj
            // throws ClassCastException. arg1 and arg2 pass through unchanged.
            case 123:
                gLogger.putt("BluetoothService:MESSAGE_BAD_DATA_FORMAT Address:%s\n", strAddress);
                sendDataToClients(123, strAddress, msg.arg1, msg.arg2, (String)msg.obj, null);
                break;

            // Full scanner configuration. Keys with explicit defaults are auto_off_time 300,
            // bleServiceType -1, and fixed_number_digits, antennas, watch_dog_timer and
            // id_bit_count 0. Other missing ints give 0, booleans false and strings null, and all
            // of them are passed to StartConfig.
            case 120: {
                gLogger.putt("BluetoothService.MSG_RFID_SET_SETTINGS\n");
                if(bundle != null) {
                    ScannerParams scannerParams = new ScannerParams();
                    scannerParams.rfid_constant_read = bundle.getBoolean("rfid_constant_read");
                    scannerParams.rfid_rssi_post = bundle.getBoolean("rfid_rssi_post");
                    scannerParams.show_batt = bundle.getBoolean("show_batt");
                    scannerParams.rfid_scanning_time = bundle.getInt("rfid_scanning_time");
                    scannerParams.rfid_interval_time = bundle.getInt("rfid_interval_time");
                    scannerParams.rfid_reader_power = bundle.getInt("rfid_reader_power");
                    scannerParams.rfid_scanfob_nfc_mode = bundle.getString("rfid_scanfob_nfc_mode");
                    scannerParams.epc_posting_format = bundle.getString("epc_posting_format");
                    scannerParams.pc_posting_format = bundle.getString("pc_posting_format");
                    scannerParams.crc_posting_format = bundle.getString("crc_posting_format");
                    scannerParams.byteOrderPost = bundle.getString("byte_order_post");
                    scannerParams.tid_posting_format = bundle.getString("tid_posting_format");
                    scannerParams.utidu_posting_format = bundle.getString("utidu_posting_format");
                    scannerParams.userdata_posting_format = bundle.getString("userdata_posting_format");

                    scannerParams.write_id_format = bundle.getString("write_id_format");

                    scannerParams.userdata_size = bundle.getString("userdata_size");
                    scannerParams.tag_type = bundle.getString("tag_type");
                    scannerParams.rfid_delimiter = bundle.getString("rfid_delimiter");
                    scannerParams.iStartByte = bundle.getInt("start_byte");
                    scannerParams.iActionByte = bundle.getInt("action_byte");
                    scannerParams.bBeep = bundle.getBoolean("beep");
                    scannerParams.batch_mode = bundle.getBoolean("batch_mode");
                    scannerParams.autoclear_batch = bundle.getBoolean("autoclear_batch");
                    scannerParams.setup_time = bundle.getBoolean("setup_time");
                    scannerParams.bRawMode = bundle.getBoolean("raw_mode");
                    scannerParams.packet_by_timer = bundle.getInt("packet_by_timer");
                    scannerParams.RS4BLEMode = bundle.getBoolean("rs4_ble_mode");
                    scannerParams.auto_off_time = bundle.getInt("auto_off_time", 300);
                    scannerParams.RS4PACSCredentialFormat = bundle.getString("rs4_pacs_credential_format");
                    scannerParams.fixed_number_digits = bundle.getInt("fixed_number_digits", 0);
                    scannerParams.antennas = bundle.getInt("antennas", 0);
                    scannerParams.watch_dog_timer = bundle.getInt("watch_dog_timer", 0);
                    scannerParams.bleServiceType = bundle.getInt("bleServiceType", -1);
                    scannerParams.id_bit_count = bundle.getInt("id_bit_count", 0);
                    scannerParams.nf4_fac_post = bundle.getBoolean("nf4_fac_post");
                    scannerParams.bGroup = bundle.getBoolean("bGroup");
                    scannerParams.scanner_working_mode = bundle.getString("scanner_working_mode");
                    scannerParams.iNeed_to_read_ble_name = bundle.getInt("need_to_read_ble_name");
                    scannerParams.id_bit_count_side = bundle.getBoolean("id_bit_count_side");
                    scannerParams.show_tech_info = bundle.getBoolean("show_tech_info");
                    scannerParams.keyboard_mode = bundle.getBoolean("keyboard_mode");
                    scannerParams.nf4_search_tag_delay = bundle.getInt("nf4_search_tag_delay");

                    gLogger.putt("\nBluetoothService:MSG_RFID_SET_SETTINGS Address:%s\nrfid_constant_read=%B\nbeep=%B\nrfid_rssi_post=%B\nshow_batt=%B\nrfid_scanning_time=%d\nrfid_interval_time=%d\nrfid_reader_power=%d\nrfid_scanfob_nfc_mode=%s\nepc_posting_format=%s\npc_posting_format=%s\ncrc_posting_format=%s\ntid_posting_format=%s\nutidu_posting_format=%s\nstrUserDataPostingFormast=%s\nuserdata_size=%s\ntag_type=%s\nrfid_delimiter=%s\nstart_byte=%d\naction_byte=%d\nbatch_mode=%B\nautoclear_batch=%B\nsetup_time=%B\npacket_by_timer=%B\nrs4_BLE_Mode=%B\nauto_off_time=%d\nRS4PACSCredentialFormat=%s\nbyte_order_post = %s\nfixed_number_digits = %d\nantennas = %d\nwatch_dog_timer = %d\nbleServiceType = %d\nid_bit_count = %d\nnf4_fac_post = %B\nbGroup = %B\nscanner_working_mode=%s\nid_bit_count_side=%s\nshow_tech_info= %B\nkeyboard_mode= %B\nnf4_search_tag_delay= %d\n",
                            strAddress, scannerParams.rfid_constant_read, scannerParams.bBeep, scannerParams.rfid_rssi_post, scannerParams.show_batt, scannerParams.rfid_scanning_time, scannerParams.rfid_interval_time, scannerParams.rfid_reader_power, scannerParams.rfid_scanfob_nfc_mode,
                            scannerParams.epc_posting_format, scannerParams.pc_posting_format, scannerParams.crc_posting_format, scannerParams.tid_posting_format, scannerParams.utidu_posting_format,
                            scannerParams.userdata_posting_format, scannerParams.userdata_size, scannerParams.tag_type, scannerParams.rfid_delimiter, scannerParams.iStartByte, scannerParams.iActionByte,
                            scannerParams.batch_mode, scannerParams.autoclear_batch, scannerParams.setup_time, scannerParams.packet_by_timer, scannerParams.RS4BLEMode, scannerParams.auto_off_time,
                            scannerParams.RS4PACSCredentialFormat, scannerParams.byteOrderPost, scannerParams.fixed_number_digits, scannerParams.antennas, scannerParams.watch_dog_timer, scannerParams.bleServiceType,
                            scannerParams.id_bit_count, scannerParams.nf4_fac_post, scannerParams.bGroup, scannerParams.scanner_working_mode, scannerParams.id_bit_count_side,
                            scannerParams.show_tech_info, scannerParams.keyboard_mode,scannerParams.nf4_search_tag_delay);
                    btDevice = ListDevices.get(strAddress);
                    if (btDevice != null) {
                        ScannerHandler sh = btDevice.getScanner();
                        if (sh != null) {
                            sh.StartConfig(scannerParams);
                        }
                    }
                }
            }
            break;

            // Triggers a scan on the device's scanner; nothing happens if it has none.
            case 122: {
                gLogger.putt("BluetoothService:MSG_SCAN Address:%s\n", strAddress);
                btDevice = ListDevices.get(strAddress);
                if (btDevice != null) {
                    ScannerHandler sh = btDevice.getScanner();
                    if (sh != null) {
                        sh.issueBeam();
                    }
                }
            }
            break;

            // The new EPC comes from the "tag" key and may be null if that key is missing.
            case 126: {
                gLogger.putt("BluetoothService.MSG_WRITE_EPC\n");
                if(bundle != null) {
                    String strNewTag = bundle.getString("tag");
                    gLogger.putt("BluetoothService:MSG_WRITE_EPC Address:%s strNewTag=%s\n", strAddress, strNewTag);
                    btDevice = ListDevices.get(strAddress);
                    if (btDevice != null) {
                        ScannerHandler sh = btDevice.getScanner();
                        if (sh != null) {
                            sh.writeEPC(strNewTag);
                        }
                    }
                }
            }
            break;

            // The Bundle is read as tag, offset and length, but readUserData takes offset, length
            // and tag, in that order.
            case 148: {
                gLogger.putt("MSG_READ_USERDATA\n");
                if(bundle != null) {
                    String strTAG = bundle.getString("tag");
                    int iOffset = bundle.getInt("offset");
                    int iUserDataLength = bundle.getInt("length");
                    gLogger.putt("BluetoothService:MSG_READ_USERDATA Address:%s Tag=%s length=%s offset=%d\n", strAddress, strTAG, iUserDataLength, iOffset);
                    btDevice = ListDevices.get(strAddress);
                    if (btDevice != null) {
                        ScannerHandler sh = btDevice.getScanner();
                        if (sh != null) {
                            sh.readUserData(iOffset, iUserDataLength, strTAG);
                        }
                    }
                }
            }
            break;

            // writeUserData takes tag, data and offset, unlike readUserData's offset-first order.
            case 128: {
                gLogger.putt("MSG_WRITE_USERDATA\n");
                if (bundle != null) {
                    String strTAG = bundle.getString("tag");
                    String userData = bundle.getString("user_data");
                    int iOffset = bundle.getInt("offset");
                    gLogger.putt("BluetoothService:MSG_WRITE_USERDATA Address:%s Tag=%s UD=%s Offset=%d\n", strAddress, strTAG, userData, iOffset);
                    btDevice = ListDevices.get(strAddress);
                    if (btDevice != null) {
                        ScannerHandler sh = btDevice.getScanner();
                        if (sh != null) {
                            sh.writeUserData(strTAG, userData, iOffset);
                        }
                    }
                }
            }
            break;

            case 124: {
                gLogger.putt("BluetoothService:MESSAGE_SETTIME Address:%s\n", strAddress);
                btDevice = ListDevices.get(strAddress);
                if (btDevice != null) {
                    ScannerHandler sh = btDevice.getScanner();
                    if (sh != null) {
                        sh.setCurrentTime();
                    }
                }
            }
            break;

            // Replies with the packet flags only when the device already has a scanner.
            case 153: {
                gLogger.putt("BluetoothService:MESSAGE_GET_PACKET_FLAGS\n");
                SendPacketFlagsToClient(strAddress);
            }
            break;

            case 114: {
                gLogger.putt("BluetoothService:MSG_START_BATCH Address:%s\n", strAddress);
                btDevice = ListDevices.get(strAddress);
                if (btDevice != null) {
                    ScannerHandler sh = btDevice.getScanner();
                    if (sh != null) {
                        sh.startBatch();
                    }
                }
            }
            break;

            // The tag to lock is read from the "payload" key, not "tag" as in the other tag
            // commands.
            case 149: {
                String strTAG;
                gLogger.putt("MESSAGE_LOCK_TAG\n");
                if (bundle != null) {
                    strTAG = bundle.getString("payload");
                    gLogger.putt("BluetoothService:MESSAGE_LOCK_TAG Address:%s payload=%s\n", strAddress, strTAG);
                    btDevice = ListDevices.get(strAddress);
                    if (btDevice != null) {
                        ScannerHandler sh = btDevice.getScanner();
                        if (sh != null) {
                            sh.lockTag(strTAG);
                        }
                    }
                }
            }
            break;

            case 108: {
                gLogger.putt("BluetoothService.MSG_SET_SHOW_BATTERY\n");
                if(bundle != null) {
                    gLogger.putt("BluetoothService:MSG_SET_SHOW_BATTERY Address:%s\n", strAddress);
                    btDevice = ListDevices.get(strAddress);
                    if (btDevice != null) {
                        boolean bShow = bundle.getBoolean("show_batt");
                        ScannerHandler sh = btDevice.getScanner();
                        if (sh != null) {
                            sh.setShowBatt(bShow);
                        }
                    }
                }
            }
            break;

            // The pin is passed to BlueSnapSetup but left out of the log line, which records only
            // the remote address and the two flags.
            case 155: {
                gLogger.putt("BluetoothService:MSG_BLUESNAP_SETUP\n");
                if (bundle != null) {
                    String remoteAddr = bundle.getString("remote_addr");
                    String pin = bundle.getString("pin");
                    boolean bAutoConnect = bundle.getBoolean("auto_connect");
                    boolean bAuthen = bundle.getBoolean("authen");
                    gLogger.putt("BluetoothService:MSG_BLUESNAP_SETUP Address:%s remote_addr=%s auto_connect=%B authen=%B\n", strAddress, remoteAddr, bAutoConnect, bAuthen);
                    btDevice = ListDevices.get(strAddress);
                    if (btDevice != null) {
                        ScannerHandler sh = btDevice.getScanner();
                        if (sh != null) {
                            sh.BlueSnapSetup(remoteAddr, pin, bAutoConnect, bAuthen);
                        }
                    }
                }
            }
            break;

            case 157: {
                gLogger.putt("BluetoothService:MESSAGE_TIMEOUT_WRITE_EPC Address:%s \n", strAddress);
                btDevice = ListDevices.get(strAddress);
                if (btDevice != null) {
                    ScannerHandler sh = btDevice.getScanner();
                    if (sh != null) {
                        sh.TimeoutWriteEPC();
                    }
                }
            }
            break;

            case 152: {
                gLogger.putt("MESSAGE_SET_RAW_MODE\n");
                if (bundle != null) {
                    boolean bRawMode = bundle.getBoolean("rawmode");
                    gLogger.putt("BluetoothService:MESSAGE_SET_RAW_MODE Address:%s RawMode=%B\n", strAddress, bRawMode);
                    btDevice = ListDevices.get(strAddress);
                    if (btDevice != null) {
                        ScannerHandler sh = btDevice.getScanner();
                        if (sh != null) {
                            sh.setRawMode(bRawMode);
                        }
                    }
                }
            }
            break;

            case 144:{
                gLogger.putt("BluetoothService:MSG_SET_NAME_FOR_BLE_DEVICE\n");
                if(bundle != null) {
                    String strBLEName = bundle.getString("ble_name");
                    gLogger.putt("BluetoothService:MSG_SET_NAME_FOR_BLE_DEVICE Address:%s ble_name=%s\n", strAddress, strBLEName);
                    btDevice = ListDevices.get(strAddress);
                    if (btDevice != null) {
                        btDevice.setBleName(strBLEName);
                        ScannerHandler sh = btDevice.getScanner();
                        if (sh != null) {
                            sh.setBleName(strBLEName);
                        }
                    }
                }
            }
            break;

            case 216: {
                gLogger.putt("MESSAGE_SET_IGONRE_SCANNING_MODE\n");
                if (bundle != null) {
                    boolean isIgnore = bundle.getBoolean("isIgnore");
                    gLogger.putt("BluetoothService:MESSAGE_SET_RAW_MODE Address:%s RawMode=%B\n", strAddress, isIgnore);
                    btDevice = ListDevices.get(strAddress);
                    if (btDevice != null) {
                        ScannerHandler sh = btDevice.getScanner();
                        if (sh != null) {
                            sh.setIgnoreScanningMode(isIgnore);
                        }
                    }
                }
            }
            break;

            case 182:  {
                gLogger.putt("BluetoothService:MESSAGE_MESSAGE_SET_RTS_LINE\n");
                if(bundle != null) {
                    int iCmd = bundle.getInt("cmd");
                    int iMS = bundle.getInt("ms");
                    gLogger.putt("BluetoothService:MESSAGE_MESSAGE_SET_RTS_LINE Address:%s cmd=%d mime ms=%d\n", strAddress, iCmd, iMS);
                    btDevice = ListDevices.get(strAddress);
                    if (btDevice != null) {
                        ScannerHandler sh = btDevice.getScanner();
                        if (sh != null) {
                            sh.setRTSline(iCmd, iMS);
                        }
                    }
                }
            }
            break;

            case 183:  {
                gLogger.putt("BluetoothService:MESSAGE_MESSAGE_SET_ITAG_CMD\n");
                if(bundle != null) {
                    int iCmd = bundle.getInt("cmd");
                    int iParam = bundle.getInt("param");
                    gLogger.putt("BluetoothService:MESSAGE_MESSAGE_SET_ITAG_CMD Address:%s cmd=%d mime ms=%d\n", strAddress, iCmd, iParam);
                    btDevice = ListDevices.get(strAddress);
                    if (btDevice != null) {
                        ScannerHandler sh = btDevice.getScanner();
                        if (sh != null) {
                            sh.setITagCmd(iCmd, iParam);
                        }
                    }
                }
            }
            break;

            // The user-data posting format is forced to "OFF" before the mode changes. arg2 == 1
            // turns constant read on and any other value turns it off. The beep flag defaults to
            // false and the third argument is always true.
            case 145: {
                gLogger.putt("BluetoothService:MESSAGE_SET_CONSTANT_READ\n");
                if (bundle != null) {
                    boolean bBeep_rfid = bundle.getBoolean("beep", false);
                    gLogger.putt("MESSAGE_SET_CONSTANT_READ. Address:%s bBeep_rfid=%B\n", strAddress, bBeep_rfid);

                    btDevice = ListDevices.get(strAddress);
                    if (btDevice != null) {
                        ScannerHandler sh = btDevice.getScanner();
                        if (sh != null) {
                            sh.setUserDataPostingFormat("OFF");
                            sh.setConstantRead((msg.arg2 == 1), bBeep_rfid, true);
                        } else {
                            gLogger.putt("MESSAGE_SET_CONSTANT_READ. Address. scanner == null\n");
                        }
                    } else {
                        gLogger.putt("MESSAGE_SET_CONSTANT_READ. Address. BtDevice == null\n");
                    }
                }
            }
            break;

            // The local variant takes only the arg2 == 1 flag and does not touch the posting
            // format.
            case 1145: {
                gLogger.putt("BluetoothService:MESSAGE_SET_CONSTANT_READ_LOCAL\n");
                if (bundle != null) {
                    btDevice = ListDevices.get(strAddress);
                    if (btDevice != null) {
                        ScannerHandler sh = btDevice.getScanner();
                        if (sh != null) {
                            sh.setConstantReadLocal((msg.arg2 == 1));
                        }
                    }
                }
            }
            break;

            // The NDEF bytes are logged twice, as a decimal list and as hex, before being written
            // at the given offset with the Bundle's "id".
            case 151: {
                gLogger.putt("MESSAGE_WRITE_NDEF\n");
                if (bundle != null) {
                    byte[] ndef_data = bundle.getByteArray("ndef_data");

                    String strId = bundle.getString("id");
                    int iOffset = bundle.getInt("offset");
                    gLogger.putt("BluetoothService:MESSAGE_WRITE_NDEF Address:%s data=%s strId=%s iOffset=%d\n", strAddress, Arrays.toString(ndef_data), strId, iOffset);

                    gLogger.putHex(ndef_data);

                    btDevice = ListDevices.get(strAddress);
                    if (btDevice != null) {
                        ScannerHandler sh = btDevice.getScanner();
                        if (sh != null) {
                            sh.writeNDEFMessage(strId, ndef_data, iOffset);
                        }
                    }
                }
            }
            break;

            // The string under "ndx" is passed to writeHDXProtocol with offset 0; no offset is
            // read from the Bundle.
            case 208: {
                gLogger.putt("MESSAGE_WRITE_NDX\n");
                if (bundle != null) {
                    String ndx_data = bundle.getString("ndx");
                    gLogger.putt("BluetoothService:MESSAGE_WRITE_NDX Address:%s data=%s \n", strAddress, ndx_data);
                    btDevice = ListDevices.get(strAddress);
                    if (btDevice != null) {
                        ScannerHandler sh = btDevice.getScanner();
                        if (sh != null) {
                            sh.writeHDXProtocol(ndx_data, 0);
                        }
                    }
                }
            }
            break;

            // getByte returns 0 when "afi" is missing, so a Bundle without the key writes 0.
            case 209: {
                gLogger.putt("BluetoothService.MSG_WRITE_AFI\n");
                if(bundle != null) {
                    byte bAFI = bundle.getByte("afi");
                    gLogger.putt("BluetoothService:MSG_WRITE_AFI Address:%s bAFI=0x%X\n", strAddress, bAFI);
                    btDevice = ListDevices.get(strAddress);
                    if (btDevice != null) {
                        ScannerHandler sh = btDevice.getScanner();
                        if (sh != null) {
                            sh.writeAFI(bAFI);
                        }
                    }
                }
            }
            break;

            // Same inputs as code 151, but it calls the scanner's read-check variant of the NDEF
            // write.
            case 202: {
                gLogger.putt("MESSAGE_WRITE_NDEF_WITH_READ_CHECK\n");
                if (bundle != null) {
                    byte[] ndef_data = bundle.getByteArray("ndef_data");
                    String strId = bundle.getString("id");
                    int iOffset = bundle.getInt("offset");
                    gLogger.putt("BluetoothService:MESSAGE_WRITE_NDEF_WITH_READ_CHECK Address:%s data=%s strId=%s iOffset=%d\n", strAddress, Arrays.toString(ndef_data), strId, iOffset);
                    btDevice = ListDevices.get(strAddress);
                    if (btDevice != null) {
                        ScannerHandler sh = btDevice.getScanner();
                        if (sh != null) {
                            sh.writeNDEFMessageWithReadCheck(strId, ndef_data, iOffset);
                        }
                    }
                }
            }
            break;

            // Starts reading the RS4 contactless configuration. The result comes back as code 163,
            // which ScannerLibCallbacks broadcasts locally.
            case 165:
                gLogger.putt("BluetoothService:MESSAGE_RS4_CONTACTLESS_CONFIG_FOR_READING\n");
                if(bundle != null) {
                    btDevice = ListDevices.get(strAddress);
                    if (btDevice != null) {
                        ScannerHandler sh = btDevice.getScanner();
                        if (sh != null) {
                            sh.startRS4ContactlessConfigReading();
                        }
                    }
                }
                break;

            // The config must be stored as a Serializable RS4ContactlessConfig. A missing one
            // gives null and the command is skipped.
            case 164:
                gLogger.putt("BluetoothService:MESSAGE_RS4_CONTACTLESS_CONFIG_FOR_WRITING\n");
                if(bundle != null) {
                    RS4ContactlessConfig contactlessConfig = (RS4ContactlessConfig)bundle.getSerializable("rs4_contactless_config");
                    btDevice = ListDevices.get(strAddress);
                    if (btDevice != null) {
                        if(contactlessConfig != null) {
                            ScannerHandler sh = btDevice.getScanner();
                            if (sh != null) {
                                sh.setupRS4ContactlessConfig(contactlessConfig);
                            }
                        }
                    }
                }
            break;

            // Data with a characteristic id: arg1 bytes are copied and passed with the
            // "characteristic" string as scanner id. processData still drops them unless the
            // device state is 3.
            case 212: {
                Bundle b = msg.getData();
                if(b != null) {
                    byte[] data = b.getByteArray("data");
                    String strScanner = b.getString("characteristic", "");
                    btDevice = ListDevices.get(strAddress);
                    if (btDevice != null) {
                        ByteArrayBuffer byteArrayBuffer = new ByteArrayBuffer(0);
                        if(data != null) {
                            byteArrayBuffer.append(data, 0, msg.arg1);
                            processData(strAddress, strScanner, byteArrayBuffer);
                        } else {
                            gLogger.putt("data = NULL!!!\n");
                        }
                    } else {
                        gLogger.putt("BluetoothService.handleMessage: MSG_RECEIVE_DATA_B - NULL data detected!\n");
                    }
                } else {
                    gLogger.putt("BluetoothService.handleMessage: MSG_RECEIVE_DATA_B - bundle == null!\n");
                }
            }
            break;

            // A missing "mode" key sends mode 0 to the scanner.
            case 214: {
                gLogger.putt("BluetoothService.MSG_SET_KEYBOARD_MODE\n");
                if (bundle != null) {
                    gLogger.putt("BluetoothService:MSG_SET_KEYBOARD_MODE Address:%s\n", strAddress);
                    btDevice = ListDevices.get(strAddress);
                    if (btDevice != null) {
                        int iMode = bundle.getInt("mode", 0);
                        ScannerHandler sh = btDevice.getScanner();
                        if (sh != null) {
                            sh.setKeyboardMode(iMode);
                        } else {
                            gLogger.putt("BluetoothService:MSG_SET_KEYBOARD_MODE Address:%s SCANNER NOT FOUND\n", strAddress);
                        }
                    }
                }
            }
            break;

            // Same status handling as IncomingHandler's case 113, but without the wait_connection
            // branch, so a listening placeholder's status sent here is reported as plain 113.
            case 113: {
                int iStatus = msg.arg1;
                if(strAddress.length() > 0) {
                    gLogger.putt("BluetoothService.MSG_CONNECTION_STATUS [%s] State=%s\n", strAddress, BluetoothThread.stateToString(iStatus));
                    processConnectionStatus(iStatus, strAddress);
                    sendDataToClients(113, strAddress, iStatus, -1, null, null);
                }
            }
            break;

            // Unknown codes are only logged; nothing is sent back to clients.
            default:{
                gLogger.putt("BluetoothService:UNKNOWN_COMMAND [%d]\n", msg.what);
                break;
            }

        }
    }

    /**
     * Returns null both for unknown addresses and for known devices that have not reached
     * processConnected yet.
     */
    public ScannerHandler getScanner(String strAddr) {
        BtDevice bd = ListDevices.get(strAddr);
        if(bd != null) {
            return bd.getScanner();
        }
        return null;
    }

    /**
     * Incoming data without a characteristic id is passed on with an empty scanner id.
     */
    private void processData(String strAddr, ByteArrayBuffer byteArrayBuffer) {
        processData(strAddr, "",byteArrayBuffer);
    }

    /**
     * Bytes reach the device's ParseThread only while its stored state is 3.
     * processConnectionStatus sets that state before creating the thread. Data for an unconnected
     * device is logged and dropped, and data for a connected device without a parse thread is
     * dropped silently.
     */
    private void processData(String strAddr, String strScannerID, ByteArrayBuffer byteArrayBuffer) {
        int deviceState = 0;
        BtDevice bd = ListDevices.get(strAddr);
        if(bd != null) {
            deviceState = bd.getDeviceState();
        }

        // 3 = connected
        if(deviceState == 3) {
            if(bd != null) {
                ParseThread parseThread = bd.getParsingThread();
                if (parseThread != null) {
                    parseThread.putData(strScannerID, byteArrayBuffer);
                }
            }
        } else {
            gLogger.putt("BluetoothService.processData. Device [%s] is not connected yet!!!!!!!!!!!!!\n", strAddr);
        }
    }

    /**
     * Tear-down path for state 0, state 4 and stop-wait. Parsing is stopped before the scanner is
     * released so that no parsed data reaches a released scanner, and then the entry leaves the
     * list.
     */
    private void processNone(String strAddr) {
        gLogger.putt("BluetoothService.processNone Address:%s\n", strAddr);
        BtDevice btDevice = ListDevices.get(strAddr);

        if(btDevice != null) {
            btDevice.stopParsingThread();
            ScannerHandler sh = btDevice.getScanner();
            if(sh != null) {
                sh.releaseResource();
            }
            ListDevices.remove(strAddr);
        }
    }

    /**
     * Creates the ScannerHandler for a device that just connected. SPP devices get service type -1
     * and, when the name is empty, the name the adapter reports. Other types use the entry's
     * stored service type. setScanner must come before SendPacketFlagsToClient, because that
     * method reads the scanner back from the entry.
     */
    private void processConnected(String strAddr) {

        BtDevice tBtDevice = ListDevices.get(strAddr);
        if(tBtDevice != null) {
            if (strAddr != null && strAddr.length() > 0) {

                int iDeviceType = tBtDevice.getDeviceType();
                    gLogger.putt("BluetoothService.processConnected Address:%s DeviceType=%d\n", strAddr, iDeviceType);
                    gLogger.putt("BluetoothService.Param ScannerHandler\nAddd=%s\nName=%s\nBleName=%s\nDeviceType=%d\nEnableLogging=%B\nPath=%s\n", strAddr, tBtDevice.getName(), tBtDevice.getBleName(), iDeviceType, bLogging, LOG_FULLPATH);
                    ScannerHandler sh;
                    // device type 1 = SPP
                    if (iDeviceType == 1) {
                        String btName = tBtDevice.getName();

                        if (btName == null || btName.length() == 0) {
                            // Needs m_BtAdapter from onCreate. BluetoothAdapter.getRemoteDevice
                            // throws IllegalArgumentException for an address that is not a valid
                            // Bluetooth address.
                            BluetoothDevice d = m_BtAdapter.getRemoteDevice(strAddr);
                            btName = d.getName();
                            tBtDevice.setName(btName);
                        }

                        gLogger.putt("BluetoothService.new ScannerHandler SPP 1\n");

                        sh = new ScannerHandler(btName, strAddr, tBtDevice.getBleName(), scannerCallbacks, iDeviceType, gLogger, mContext, -1);
                        gLogger.putt("BluetoothService.new ScannerHandler SPP 2\n");

                    } else {
                        gLogger.putt("BluetoothService.new ScannerHandler BLE\\USB 1\n");
                        sh = new ScannerHandler(tBtDevice.getName(), strAddr, tBtDevice.getBleName(), scannerCallbacks, iDeviceType, gLogger, mContext, tBtDevice.getServiceType());
                        gLogger.putt("BluetoothService.new ScannerHandler BLE\\USB 2\n");
                    }
                    sh.Logging(bLogging, LOG_FULLPATH);
                    tBtDevice.setScanner(sh);
                    // The service passes itself as the parse thread's packet listener, so parsed
                    // packets return through sendDataToClients(ByteArrayBuffer, String) below.
                    tBtDevice.startParsingThread(sh, this);
                    SendPacketFlagsToClient(strAddr);
            }
        }

    }

    /**
     * The state is stored first so that processData sees it, then 0 and 4 remove the entry and 3
     * builds the scanner. For example, 3 for a known address creates the scanner and parse thread,
     * then calls notifyConnection(3) on the new scanner. Unknown addresses are ignored entirely.
     */
    private void processConnectionStatus(int iStatus, String strAddr) {
        LoggerSinglton.getInstance().putt("BluetoothService.processConnectionStatus Address:%s iStatus=%d\n", strAddr, iStatus);
        BtDevice btDevice = ListDevices.get(strAddr);
        if(btDevice != null) {
            btDevice.setDeviceState(iStatus);
            // 0 = none, 3 = connected, 4 = disconnected
            switch (iStatus) {
                case 0:
                    processNone(strAddr);
                    break;
                case 3:
                    processConnected(strAddr);
                    break;
                case 4:
                    processNone(strAddr);
                    break;
                default:
                    break;
            }
            // The entry was fetched before the switch. Even after processNone has removed it, its
            // scanner, if the entry still holds one, gets notifyConnection with the final state.
            ScannerHandler sh = btDevice.getScanner();
            if(sh != null) {
                sh.notifyConnection(iStatus);
            }
        }
    }

    @Override
    public void sendDataToClients(ByteArrayBuffer byteArrayBuffer, String strAddr) {
        String val;
        val = String.valueOf(byteArrayBuffer);
        Bundle b;
        b = new Bundle();
        b.putByteArray("data", byteArrayBuffer.toByteArray());
        sendDataToClients(112, strAddr, val.length(), -1, val, b);
    }

    @Override
    public boolean onUnbind(Intent intent){
        gLogger.putt("BluetoothService.onUnbind\n");
        return super.onUnbind(intent);
    }

    /**
     * Replaces the single output sink. Passing null stops all client delivery except the local
     * broadcast for code 163.
     */
    public void SetDeviceHandlerInterface(BtServiceCmdHandlerInterface dh) {
        mDHInterface = dh;
    }
}
